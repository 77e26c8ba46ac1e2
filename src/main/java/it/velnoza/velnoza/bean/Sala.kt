/*
 * Holds a room record whose properties are all assigned from the constructor in init, overriding
 * their declared defaults, with prenotazioni always starting empty; it renders either as its bare
 * name or as a fuller debug string.
 */
package it.velnoza.velnoza.bean

class Sala(id: Int, nomeSala: String?, numTavoli: Int?, numInizio: Int?, isAsporto: Boolean, isCoperto: Boolean) {
    var idSala : Int? = 0
    var nomeSala : String?
    var numTavoli : Int? = 0
    var numInizioSala : Int? = 0
    var salaIsAsporto: Boolean
    var salaIsCoperto = true
    var prenotazioni: String

    init {
        idSala = id
        this.nomeSala = nomeSala
        this.numTavoli = numTavoli
        numInizioSala = numInizio
        this.salaIsAsporto = isAsporto
        salaIsCoperto = isCoperto
        prenotazioni = ""
    }

    override fun toString(): String {
        // Throws NullPointerException when nomeSala is null.
        return nomeSala!!
    }

    fun printSala(): String {
        // Leaves out salaIsAsporto and salaIsCoperto.
        return "Sala{" +
                "idSala=" + idSala +
                ", nomeSala='" + nomeSala + '\'' +
                ", numTavoli=" + numTavoli +
                ", numInizioSala=" + numInizioSala +
                ", prenotazioni=" + prenotazioni +
                '}'
    }
}
