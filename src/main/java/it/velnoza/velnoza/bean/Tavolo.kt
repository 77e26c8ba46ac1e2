/*
 * Models one table's order state as a Gson-mapped, Java-serializable bean, each annotated field
 * binding to the JSON key named in its @SerializedName. Most String getters replace a null field
 * with an empty string and store it back, so once read the field stays non-null for later readers
 * and for serialization. getTimeDelivery also rewrites its stored value into colon form. toString
 * goes through these getters, so printing an instance normalises those fields too.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Declared open so it can be subclassed; its private fields are reachable only through the get/set
 * methods below.
 */
open class Tavolo : Serializable {

    /**
     * status and alert get no lazy default: their getters can return null, unlike most text
     * getters below.
     */
    @SerializedName("Status")
    @Expose
    private var status: String? = null

    @SerializedName("Alert")
    @Expose
    private var alert: String? = null

    @SerializedName("ExitAlert")
    @Expose
    var exitAlert: String? = null

    @SerializedName("Flag")
    @Expose
    var flag: String? = null

    @SerializedName("Coperti")
    @Expose
    var coperti: String? = null

    @SerializedName("TipoCoperto")
    @Expose
    var tipocoperto: String? = null

    /**
     * The only Int among the JSON values; it stays null, not 0, when NumBaby is missing.
     */
    @SerializedName("NumBaby")
    @Expose
    var numBaby: Int? = null

    /**
     * Double? so a missing Totale stays null; setTotale, unlike the other setters, also accepts
     * null.
     */
    @SerializedName("Totale")
    @Expose
    private var totale: Double? = null

    @SerializedName("DtDelivery")
    @Expose
    private var dtDelivery: String? = null

    @SerializedName("TimeDelivery")
    @Expose
    private var timeDelivery: String? = null

    @SerializedName("Note")
    @Expose
    private var note: String? = null

    @SerializedName("NameTable")
    @Expose
    private var nameTable: String? = null

    @SerializedName("NameTable2")
    @Expose
    private var nameTable2: String? = null

    @SerializedName("NameTable3")
    @Expose
    private var nameTable3: String? = null

    @SerializedName("Chat")
    @Expose
    private var chat: String? = null

    @SerializedName("Aggiornato")
    @Expose
    private var aggiornato: String? = null

    @SerializedName("Visibile")
    @Expose
    private var visibile: String? = null

    @SerializedName("IdTable")
    @Expose
    var idTable: String? = null

    @SerializedName("IdSala")
    @Expose
    var idSala: String? = null

    @SerializedName("DtInizio")
    @Expose
    private var dtInizio: String? = null

    @SerializedName("TimeInizio")
    @Expose
    private var timeInizio: String? = null

    @SerializedName("NumTable")
    @Expose
    var numTable: String? = null

    @SerializedName("IdCamer")
    @Expose
    var idCamer: String? = null

    @SerializedName("Uscita")
    @Expose
    var uscita: String? = null

    @SerializedName("ItemsLeft")
    @Expose
    private var itemsLeft: String? = null

    @SerializedName("ItemsList")
    @Expose
    private var itemsList: String? = null

    @SerializedName("sIdComanda")
    @Expose
    var sIdComanda: String? = null

    @SerializedName("DtExit")
    @Expose
    private var dtExit: String? = null

    @SerializedName("TimeExit")
    @Expose
    private var timeExit: String? = null

    @SerializedName("Prenotazione")
    @Expose
    private var prenotazione: String? = null

    var tipoCoperto: String? = null

    /** The customer picked for this table's order. */
    var codiceCliente: String? = null

    fun getStatus(): String? {
        return status
    }

    fun setStatus(status: String) {
        this.status = status
    }

    fun getAlert(): String? {
        return alert
    }

    fun setAlert(alert: String) {
        this.alert = alert
    }

    fun getTotale(): Double? {
        return totale
    }

    fun setTotale(totale: Double?) {
        this.totale = totale
    }

    /**
     * Swaps null for "" and writes it back, the pattern repeated by the text getters down to
     * getPrenotazione; a JSON null therefore reads as an empty note.
     */
    fun getNote(): String {
        if (note == null) {
            note = ""
        }
        return note!!
    }

    /**
     * Setters take non-null Strings, so callers can only reset these fields to "" rather than
     * null; Gson writes fields directly and is not bound by this.
     */
    fun setNote(note: String) {
        this.note = note
    }

    fun getNameTable(): String {
        if (nameTable == null) {
            nameTable = ""
        }
        return nameTable!!
    }

    fun setNameTable(nameTable: String) {
        this.nameTable = nameTable
    }

    fun getNameTable2(): String {
        if (nameTable2 == null) {
            nameTable2 = ""
        }
        return nameTable2!!
    }

    fun setNameTable2(nameTable2: String) {
        this.nameTable2 = nameTable2
    }

    fun getNameTable3(): String {
        if (nameTable3 == null) {
            nameTable3 = ""
        }
        return nameTable3!!
    }

    fun setNameTable3(nameTable3: String) {
        this.nameTable3 = nameTable3
    }

    fun getChat(): String {
        if (chat == null) {
            chat = ""
        }
        return chat!!
    }

    fun setChat(chat: String) {
        this.chat = chat
    }

    fun getAggiornato(): String {
        if (aggiornato == null) {
            aggiornato = ""
        }
        return aggiornato!!
    }

    fun setAggiornato(aggiornato: String) {
        this.aggiornato = aggiornato
    }

    fun getVisibile(): String {
        if (visibile == null) {
            visibile = ""
        }
        return visibile!!
    }

    fun setVisibile(visibile: String) {
        this.visibile = visibile
    }

    fun getDtDelivery(): String {
        if (dtDelivery == null) {
            dtDelivery = ""
        }
        return dtDelivery!!
    }

    fun setDtDelivery(dtDelivery: String) {
        this.dtDelivery = dtDelivery
    }

    // Turns a four-digit "HHMM" value into "HH:MM"
    fun getTimeDelivery(): String {
        // Normalise null to "" first so the length and contains checks below cannot throw.
        if (timeDelivery == null) {
            timeDelivery = ""
        }
        // Example: "1930" becomes "19:30" and is stored back, so later calls return it unchanged;
        // "19:30", "930" and "" pass through untouched because they already hold a colon or are
        // not four characters long.
        if (timeDelivery!!.length != 0) {
            if (!timeDelivery!!.contains(":")) {
                if (timeDelivery!!.length == 4) {
                    // There is no digit check, so any four-character string without a colon, such
                    // as "ABCD", becomes "AB:CD".
                    val ti1 = timeDelivery!!.substring(0, 2)
                    val ti2 = timeDelivery!!.substring(2, 4)
                    timeDelivery = "$ti1:$ti2"
                }
            }
        }
        return timeDelivery!!
    }

    fun setTimeDelivery(timeDelivery: String) {
        this.timeDelivery = timeDelivery
    }

    fun getDtInizio(): String {
        if (dtInizio == null) {
            dtInizio = ""
        }
        return dtInizio!!
    }

    fun setDtInizio(dtInizio: String) {
        this.dtInizio = dtInizio
    }

    fun getTimeInizio(): String {
        if (timeInizio == null) {
            timeInizio = ""
        }
        return timeInizio!!
    }

    fun setTimeInizio(timeInizio: String) {
        this.timeInizio = timeInizio
    }

    /**
     * Typed String? but never returns null after the check above; getTimeExit behaves the same
     * way.
     */
    fun getDtExit(): String? {
        if (dtExit == null) {
            dtExit = ""
        }
        return dtExit
    }

    fun setDtExit(dtExit: String) {
        this.dtExit = dtExit
    }

    fun getTimeExit(): String? {
        if (timeExit == null) {
            timeExit = ""
        }
        return timeExit
    }

    fun setTimeExit(timeExit: String) {
        this.timeExit = timeExit
    }

    fun getItemsLeft(): String {
        if (itemsLeft == null) {
            itemsLeft = ""
        }
        return itemsLeft!!
    }

    fun setItemsLeft(itemsLeft: String) {
        this.itemsLeft = itemsLeft
    }

    fun getItemsList(): String {
        if (itemsList == null) {
            itemsList = ""
        }
        return itemsList!!
    }

    fun setItemsList(itemsList: String) {
        this.itemsList = itemsList
    }

    fun getPrenotazione(): String {
        if (prenotazione == null) {
            prenotazione = ""
        }
        return prenotazione!!
    }

    fun setPrenotazione(prenotazione: String) {
        this.prenotazione = prenotazione
    }

    /**
     * Reads status, alert, flag and the numeric and public fields directly, so those print as
     * "null" when unset, but reads most text fields through their getters, so building this string
     * turns their nulls into "" and reformats timeDelivery. dtExit, timeExit, tipoCoperto and
     * codiceCliente are not included.
     */
    override fun toString(): String {
        return "Tavolo{" +
                "idTable=" + idTable +
                ", idSala='" + idSala + '\'' +
                ", sIdComanda=" + sIdComanda +
                ", dtInizio=" + getDtInizio() +
                ", timeInizio=" + getTimeInizio() +
                ", numTable=" + numTable +
                ", idCamer=" + idCamer +
                ", uscita=" + uscita +
                ", status=" + status +
                ", alert=" + alert +
                ", flag=" + flag +
                ", coperti=" + coperti +
                ", numBaby=" + numBaby +
                ", totale=" + totale +
                ", tipocoperto=" + tipocoperto +
                ", dtDelivery=" + getDtDelivery() +
                ", timeDelivery=" + getTimeDelivery() +
                ", note=" + getNote() +
                ", nameTable=" + getNameTable() +
                ", nameTable2=" + getNameTable2() +
                ", nameTable3=" + getNameTable3() +
                ", chat=" + getChat() +
                ", prenotazione=" + getPrenotazione() +
                ", aggiornato=" + getAggiornato() +
                ", visibile=" + getVisibile() +
                ", itemsLeft=" + getItemsLeft() +
                ", itemsList=" + getItemsList() +
                ", exitAlert=" + exitAlert +
                '}'
    }
}
