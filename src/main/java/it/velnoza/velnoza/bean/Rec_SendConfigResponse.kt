/*
 * Holds configuration received as JSON, with Gson mapping each @SerializedName key and keeping
 * every value as a nullable string. Per-room data comes in two shapes. One is the numbered fields
 * 01 to 10, which are separate properties with no array behind them. The other is the flag strings
 * TipoSala and SalaConCoperto, where character i - 1 belongs to room i. getTipoSala and
 * getSalaConCoperto read those flag strings by room number, and the custom setters on lengthNote,
 * tipoSala and salaConCoperto normalise a value only when code assigns it.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.apache.commons.lang3.StringUtils

class Rec_SendConfigResponse {
    @SerializedName("BeepStampanti")
    @Expose
    var beepStampanti: String? = null
    @SerializedName("CamAskBill")
    @Expose
    var camAskBill: String? = null
    @SerializedName("GruppiArticoli")
    @Expose
    var gruppiArticoli: String? = null
    @SerializedName("LengthNote")
    @Expose
    var lengthNote: String? = null
        set(lengthNote) {
            var lengthNote = lengthNote
            // Any value that is null, not a plain integer, or below 5 is replaced by "23";
            // otherwise the string is stored unchanged. For example, "40" stays "40", while "3"
            // and "-1" become "23". " 40" and "abc" make parseInt throw, which is logged and also
            // gives "23".
            if (lengthNote != null) {
                try {
                    // The value is compared as an int, but the original string is what gets
                    // stored, so "007" stays "007".
                    if (Integer.parseInt(lengthNote) < 5) lengthNote = "23"
                    field = lengthNote
                } catch (e: Throwable) {
                    e.printStackTrace()
                    lengthNote = "23"
                    field = lengthNote
                }

            } else {
                lengthNote = "23"
                field = lengthNote
            }

        }
    @SerializedName("MenuPredefinito")
    @Expose
    var menuPredefinito: String? = null
    @SerializedName("MenuPredAsporto")
    @Expose
    var menuPredAsporto: String? = null
    @SerializedName("NomeSala01")
    @Expose
    var nomeSala01: String? = null
    @SerializedName("NomeSala02")
    @Expose
    var nomeSala02: String? = null
    @SerializedName("NomeSala03")
    @Expose
    var nomeSala03: String? = null
    @SerializedName("NomeSala04")
    @Expose
    var nomeSala04: String? = null
    @SerializedName("NomeSala05")
    @Expose
    var nomeSala05: String? = null
    @SerializedName("NomeSala06")
    @Expose
    var nomeSala06: String? = null
    @SerializedName("NomeSala07")
    @Expose
    var nomeSala07: String? = null
    @SerializedName("NomeSala08")
    @Expose
    var nomeSala08: String? = null
    @SerializedName("NomeSala09")
    @Expose
    var nomeSala09: String? = null
    @SerializedName("NomeSala10")
    @Expose
    var nomeSala10: String? = null
    @SerializedName("NomeSalaSG01")
    @Expose
    var nomeSalaSG01: String? = null
    @SerializedName("NomeSalaSG02")
    @Expose
    var nomeSalaSG02: String? = null
    @SerializedName("NomeSalaSG03")
    @Expose
    var nomeSalaSG03: String? = null
    @SerializedName("NomeSalaSG04")
    @Expose
    var nomeSalaSG04: String? = null
    @SerializedName("NomeSalaSG05")
    @Expose
    var nomeSalaSG05: String? = null
    @SerializedName("NomeSalaSG06")
    @Expose
    var nomeSalaSG06: String? = null
    @SerializedName("NomeSalaSG07")
    @Expose
    var nomeSalaSG07: String? = null
    @SerializedName("NomeSalaSG08")
    @Expose
    var nomeSalaSG08: String? = null
    @SerializedName("NomeSalaSG09")
    @Expose
    var nomeSalaSG09: String? = null
    @SerializedName("NomeSalaSG10")
    @Expose
    var nomeSalaSG10: String? = null
    @SerializedName("NumSelSala")
    @Expose
    var numSelSala: String? = null
    @SerializedName("NumInizio01")
    @Expose
    var numInizio01: String? = null
    @SerializedName("NumInizio02")
    @Expose
    var numInizio02: String? = null
    @SerializedName("NumInizio03")
    @Expose
    var numInizio03: String? = null
    @SerializedName("NumInizio04")
    @Expose
    var numInizio04: String? = null
    @SerializedName("NumInizio05")
    @Expose
    var numInizio05: String? = null
    @SerializedName("NumInizio06")
    @Expose
    var numInizio06: String? = null
    @SerializedName("NumInizio07")
    @Expose
    var numInizio07: String? = null
    @SerializedName("NumInizio08")
    @Expose
    var numInizio08: String? = null
    @SerializedName("NumInizio09")
    @Expose
    var numInizio09: String? = null
    @SerializedName("NumInizio10")
    @Expose
    var numInizio10: String? = null
    @SerializedName("TipoSala")
    @Expose
    var tipoSala: String? = null
        set(tipoSala) {
            var tipoSala = tipoSala
            // Assigning null throws a NullPointerException here before anything is stored, so the
            // previous value stays in place.
            var integer = tipoSala!!.length
            // Values shorter than 10 get padded so that per-room lookups by index stay in range
            if (integer < 10) {
                val stringBuilder = StringBuilder()
                        .append(tipoSala)
                // rightPad(" ", 10) yields ten spaces, so "SNS" becomes "SNS" followed by ten
                // spaces (13 characters). A value of 10 or more characters is stored as it is.
                tipoSala = stringBuilder.append(StringUtils.rightPad(" ", 10)).toString()
                field = tipoSala
            } else {
                field = tipoSala
            }

        }

    @SerializedName("SalaConCoperto")
    @Expose
    var salaConCoperto: String? = null
        set(scc) {
            var scc = scc
            // Follows the same rule as tipoSala: null throws, and a shorter value such as "SN" is
            // stored as "SN" plus ten spaces (12 characters), so rooms 3 to 12 read a space rather
            // than "S".
            var integer = scc!!.length
            if (integer < 10) {
                val stringBuilder = StringBuilder()
                        .append(scc)
                scc = stringBuilder.append(StringUtils.rightPad(" ", 10)).toString()
                field = scc
            } else {
                field = scc
            }

        }
    @SerializedName("NomiStampanti")
    @Expose
    var nomiStampanti: String? = null
    @SerializedName("NomiStampantiPreconto")
    @Expose
    var nomiStampantiPreconto: String? = null
    @SerializedName("TotaleSale")
    @Expose
    var totaleSale: String? = null
    @SerializedName("TipoCoperto1")
    @Expose
    var tipoCoperto1: String? = null
    @SerializedName("TotaleTavoli01")
    @Expose
    var totaleTavoli01: String? = null
    @SerializedName("TipoCoperto2")
    @Expose
    var tipoCoperto2: String? = null
    @SerializedName("NomeLogin")
    @Expose
    var nomeLogin: String? = null
    @SerializedName("TotaleTavoli02")
    @Expose
    var totaleTavoli02: String? = null
    @SerializedName("TotaleTavoli03")
    @Expose
    var totaleTavoli03: String? = null
    @SerializedName("TotaleTavoli04")
    @Expose
    var totaleTavoli04: String? = null
    @SerializedName("TotaleTavoli05")
    @Expose
    var totaleTavoli05: String? = null
    @SerializedName("TotaleTavoli06")
    @Expose
    var totaleTavoli06: String? = null
    @SerializedName("TotaleTavoli07")
    @Expose
    var totaleTavoli07: String? = null
    @SerializedName("TotaleTavoli08")
    @Expose
    var totaleTavoli08: String? = null
    @SerializedName("TotaleTavoli09")
    @Expose
    var totaleTavoli09: String? = null
    @SerializedName("TotaleTavoli10")
    @Expose
    var totaleTavoli10: String? = null

    /**
     * iSala is 1-based, so room 1 reads character 0. With tipoSala "SNS" padded, getTipoSala(3) is
     * true and getTipoSala(4) is false. Gson sets the field without the padding setter, so a room
     * past the end is padded here and reads false. Throws if tipoSala is null or iSala is below 1.
     */
    fun getTipoSala(iSala: Int): Boolean {
        val t = tipoSala!!.padEnd(iSala).substring(iSala - 1, iSala)
        return t.startsWith("S")
    }

    /**
     * Does the same lookup as getTipoSala on salaConCoperto: padEnd(iSala) extends the string with
     * spaces to at least iSala characters, and the character at iSala - 1 is tested. With "NS",
     * room 2 is true and rooms 1 and 5 are false. iSala 0 makes substring(-1, 0) throw.
     */
    fun getSalaConCoperto(iSala: Int): Boolean {
        val sc = salaConCoperto!!.padEnd(iSala).substring(iSala - 1, iSala)
        return sc.startsWith("S")
    }
}
