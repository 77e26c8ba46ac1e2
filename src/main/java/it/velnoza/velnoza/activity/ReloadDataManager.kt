package it.velnoza.velnoza.activity

/**
 * Questa interfaccia fornisce un ‘metodo di supporto’ per il collegamento tra due Activity,
 * utilizzato per consentire ad un’Activity di forzare il refresh dei dati dell’altra.
 *
 */
interface ReloadDataManager {

    /**
     * Questo metodo fornisce la possibilità di ricaricare i dati quando si ritorna da un’Activity collegata ad un’altra.
     *
     * @param fullReload - parametro che può essere usato per decidere il tipo di reload da utilizzare
     * @param sExtra - stringa utilizzata su qualche implementazione per eseguire il reload dei dati
     */
    fun reloadData(fullReload: Boolean, sExtra: String)
}
