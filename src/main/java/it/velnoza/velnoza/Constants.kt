/*
 * Gathers app-wide string keys, command names, status letters and timing values in one singleton
 * object, so every caller reads the same value. Most entries are `var`, so any code can reassign
 * them at runtime, and every other reader then sees the new value.
 */
package it.velnoza.velnoza

object Constants {
    val ARG_SALA_INFO: String = "sala_info"
    val ARG_CAT_PROD_INFO: String = "cat_prod_info"
    val ARG_PROD_INFO: String = "prod_info"
    /**
     * Colour string in `#AARRGGBB` form: black with a partly transparent alpha.
     */
    var OVERLAY_BG: String ="#4D000000"
    @JvmField
    var OVERLAY_FADE_TIME = 100
    /**
     * Nullable type, but declared `val` and set to false, so it never becomes null or true.
     */
    val FORCE_TABLET_PORTRAIT: Boolean? = false

    var PUSHUP_ANIMATION_TIME = 100
    var PUSHDOWN_ANIMATION_TIME = 100
    var SIDE_PANEL_IN_ANIMATION_TIME = 100
    var SIDE_PANEL_OUT_ANIMATION_TIME = 100

    /**
     * Each marker keeps its trailing spaces as part of the value.
     */
    var XXX_FREEDESKNOQTA = "-#-#-#-#-#   "
    var XXX_FREEDESK = "----------   "
    var XXX_FREEART = "####ART####  "
    var XXX_VAR_CON_PREZZO = "####VAR####  "
    var XXX_FREENOTA = "####NOTA###  "
    var XXX_CODICE_USCITA = "==========   "
    var XXX_USCITA = "--- "

    @JvmField
    var SHARED_IP_SERVER = "ip_server"
    var SHARED_LOGIN = "login"
    var SHARED_CHECKMOSTRA = "S"
    var SHARED_LENNOTE = "len_note"
    var SHARED_GRUPPIARTICOLI = "gruppiarticoli"
    var SHARED_PASSWORD = "password"
    @JvmField
    var SHARED_PORT = "port"
    var SHARED_UUID = "uuid"
    var SHARED_LANG = "lang"
    var SHARED_TABLESIZE = "numcolonne"
    var SHARED_TABLESREFRESH = "refreshautomatico"
    var SHARED_CATPREDEFINITA = "categoriapred"
    var SHARED_MENUPREDEFINITO = "menupred"
    var SHARED_ACT_AS_SERVER = "act_as_server"

    /**
     * Commands are plain strings.
     */
    var CMD_SEND_RICERCAELENCOCLIENTI = "SendRicercaElencoCLienti"
    var CMD_REGISTRA_DEVICE = "RegistraDevice"
    var CMD_SEND_CONFIG = "SendConfig"
    var CMD_SEND_REPARTI = "SendReparti"
    var CMD_SEND_SEGMENTI = "SendSegmenti"
    var CMD_SEND_ABBINAVARIAZ = "SendAbbinaVariazioni"
    var CMD_SEND_ARTICOLI = "SendArticoli"
    var CMD_SEND_TAVOLI = "SendTavoli"
    var CMD_BLOCCA_TAVOLO = "BloccaTavolo"
    var CMD_IMPEGNA_TAVOLO = "ImpegnaTavolo"
    var CMD_IMPEGNA_BLOCCA_TAVOLO = "ImpegnaBloccaTavolo"
    var CMD_SBLOCCA_TAVOLO = "SbloccaTavolo"
    var CMD_RECEIVE_COMANDA = "ReceiveComanda"
    var CMD_RECEIVE_COMANDA_SCONTRINO = "ReceiveComandaScontrino"
    var CMD_RECEIVE_COMANDA_NOPRINT = "ReceiveComandaNoPrint"
    var CMD_RECEIVE_COMANDA_STANDBY = "ReceiveComandaStandBy"
    var CMD_REQUEST_USCITA = "RequestUscita"
    var CMD_SEND_CHAT = "InviaMessaggio"
    var CMD_REQUEST_CONTO = "AskForBill"
    var CMD_SEND_STAMPAPRECONTO = "RequestPrintPreconto"
    var CMD_SEND_CHIUDITAVOLO = "RequestChiudeTavolo"
    var CMD_SEND_STAMPASCONTRINO = "RequestPrintScontrino"

    /**
     * Codes are single letters and repeat across groups: "C" is both closed status and
     * `ALERT_CHIESTO_CONTO`, and "S" is also `SHARED_CHECKMOSTRA`.
     */
    var STATUS_TAVOLO_RISERVATO = "R"
    var STATUS_TAVOLO_APERTO = "A"
    var STATUS_TAVOLO_PAGATO = "S"
    var STATUS_TAVOLO_ANNULLATA = "X"
    var STATUS_TAVOLO_CHIUSO = "C"
    var STATUS_TAVOLO_DISABILITATO = "D"

    var FLAG_BLOCCATO = "B"
    var ALERT_IN_PAGAMENTO = "P"
    var ALERT_CHIESTO_CONTO = "C"
    var ALERT_PRECONTO = "Z"

    /** Article code prefixes of fidelity and gift cards. */
    var TAG_FIDELITY = "FIDELITY"
    var TAG_GIFTCARD = "GIFTCARD"
    var COMANDA_START_UPDATE_PAGE = 0
}
