/*
 * Models one order row exchanged as JSON through Gson, together with the variations attached to
 * it. Rows are matched in equals by article code, exit, description, variations and price, while
 * ComandaComparator sorts them by the fixed-width string built in buildInternalKey. Variations
 * should reach a row through addVariazioni, which fills both the list and the normalized string
 * that equals compares; assigning mVariazioni directly leaves the two out of step. cloneComanda
 * copies fields into a row the caller supplies and rebuilds the variations the same way, whereas
 * clone gives a shallow copy that shares the list.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import it.velnoza.velnoza.activity.comanda.SelezionaArticoliFragment.ArticoliItem
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.VelnoZaUtil

import java.io.Serializable
import java.util.Comparator

/**
 * Open so ListComande_ can extend it; Cloneable is what lets clone call Object.clone without
 * throwing.
 */
open class Comanda : Serializable, Cloneable {

    private val TAG = Comanda::class.java.simpleName

    @SerializedName("CodEan")
    @Expose
    var codEan: String? = null

    @SerializedName("idAbbina")
    @Expose
    var idAbbina: Int? = null

    @SerializedName("idProg")
    @Expose
    var idProg: Int? = null

    @SerializedName("IsPrinted")
    @Expose
    var isPrinted: Boolean? = null

    @SerializedName("NumPosto")
    @Expose
    var numPosto: String? = null

    @SerializedName("IsPreparato")
    @Expose
    var isPreparato: Boolean? = null

    @SerializedName("IsOldPreparazione")
    @Expose
    var isOldPreparazione: Boolean? = null

    @SerializedName("Reparto")
    @Expose
    var reparto: Int? = null

    var mVariazioni: MutableList<ArticoliItem.Variazione>? = ArrayList()
    /**
     * The JVM name avoids a clash with the explicit getVariazioni method, whose signature this
     * getter would otherwise share.
     */
    val variazioni: MutableList<ArticoliItem.Variazione>? @JvmName("variazioniList") get() = mVariazioni

    /**
     * Set only by addVariazioni and compared in equals.
     */
    var variazioniNorm: String? = null

    /**
     * Only the value "s" matters here, in buildInternalKey.
     */
    var isNota: String? = null

    @SerializedName("idComanda")
    @Expose
    var idComanda: String? = null

    @SerializedName("NumSala")
    @Expose
    var numSala: Int? = null

    @SerializedName("NumTavolo")
    @Expose
    var numTavolo: Int? = null

    @SerializedName("CodArticolo")
    @Expose
    var codArticolo: String? = null

    @SerializedName("DeskArticolo")
    @Expose
    var deskArticolo: String? = null

    @SerializedName("Prezzo")
    @Expose
    var prezzo: Double? = null

    @SerializedName("Qta")
    @Expose
    var qta: Double? = null

    @SerializedName("Inviato")
    @Expose
    var inviato: Boolean? = null

    @SerializedName("Uscita")
    @Expose
    var uscita: Int? = null




    /*
        This is an IMPORTANT key for Comande Comparing to builld uique Key by item
     */
    fun buildInternalKey() : String {

        // Throws if codArticolo is null; a one-character code is zero-padded to two, e.g. "5"
        // gives "05".
        var codArticolo: String = this.codArticolo!!

        // Codes longer than two characters keep only their first two, so "1234" gives "12".
        codArticolo = codArticolo.padStart(2, '0').substring(0,2)

        // Any non-digit in the segment, e.g. "A1", turns it into "00", so all such codes share one
        // key segment.
        if (!org.apache.commons.lang3.StringUtils.isNumeric(codArticolo.trim({ it <= ' ' }))) {

            codArticolo = "00";

        }
        Log.v(TAG, "-- buildInternalKey codArt: " + codArticolo + "(" + this.codArticolo + ") -> " + deskArticolo)

        // Negative exits are folded to their absolute value and offset by 10000, so "uscita" 3 and
        // -3 both give 10003, keeping the segment five digits for values below 90000. A missing
        // exit counts as 0.
        val uscitaLetta = this.uscita ?: 0
        var uscita =if(uscitaLetta > 0) uscitaLetta else uscitaLetta *(-1);
        uscita += 10000;

        // A missing progressive gives 10001, the same as 1 or -1; otherwise the absolute value is
        // offset by 10000 like the exit.
        var idProg = 10001;
        if(this.idProg != null) idProg = (if( this.idProg!! > 0) this.idProg!! else (this.idProg!!) *(-1)) + 10000

        // A note flag of "s", in any case and with surrounding whitespace, forces 99999, so the
        // note sorts after rows with the same exit and code whose progressive stays five digits.
        if(isNota != null) {
            if ((isNota!!).trim({ it <= ' ' }).equals("s",true)) {
                idProg = 99999
            }
        }

        // Example: exit 2, code "7", progressive 3 gives "10002" + "07" + "10003" =
        // "100020710003".
        return  uscita.toString() + codArticolo + idProg

    }

    fun getVariazioni(): MutableList<ArticoliItem.Variazione>? {
        return mVariazioni
    }

    fun addVariazioni(variazioni: MutableList<ArticoliItem.Variazione>?) {

        try {

            // Computed from the list as passed in, before its last item is rewritten below, and
            // kept even if a later step throws.
            variazioniNorm = VelnoZaUtil.buildVariazioniAsString(variazioni);

            if(mVariazioni == null) {
                mVariazioni = ArrayList<ArticoliItem.Variazione>()
            }

            // A null argument throws here and the empty catch swallows it, leaving mVariazioni as
            // it was.
            var size = variazioni!!.size;

            if(size > 0) {

                // Only the last variation changes, and the change is made on the caller's own
                // object, so the argument list sees it too.
                var _item = variazioni.get(size -1);
                var _var =_item.variazione;
                if(_var != null) _var = (_var).trim({ it <= ' ' });
                var _aux: String? = _var;
                // The text was just trimmed, so it never ends with a newline here and every
                // non-empty last item gets rewritten.
                if(_aux != null && !_aux.endsWith("\n")){
                    if(_aux.length > 0){
                        // Produces the trimmed text followed by a newline; running it again on
                        // that result gives the same text, since trimming removes the newline
                        // first.
                        _item.variazione = """
                        $_aux
                        
                        """.trimIndent()
                        variazioni.set(size -1, _item);
                    }
                }
            }

            // Appends the same Variazione objects after any already held, not copies of them.
            mVariazioni!!.addAll(variazioni)

        } catch (e: Exception){
        }

    }

    /**
     * Object.clone copies fields shallowly, so the clone and the original share one mVariazioni
     * list.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Comanda {
        return super.clone() as Comanda
    }

    override fun equals(obj: Any?): Boolean {

        if(obj is Comanda){

            val target = obj as Comanda;

            var targetVariazioni = false;

            // Evaluated first but only used once code, exit and description have matched.
            targetVariazioni = checkSameVariazioni(variazioniNorm, target.variazioniNorm)

            // Code, exit and description must each be non-null on both sides; two nulls never
            // match. Quantity, progressive, table and seat are not compared.
            if(codArticolo != null && target.codArticolo != null
                    && codArticolo!!.equals(target!!.codArticolo!!, true)) {

                if(uscita != null && target.uscita != null && uscita == target.uscita) {
                    if (deskArticolo != null && target.deskArticolo != null
                            && deskArticolo!!.trim({ it <= ' ' }).equals(target.deskArticolo!!.trim({ it <= ' ' }), true)
                            && targetVariazioni) {


                        // Price counts only when both rows have one; if either is null they match,
                        // e.g. 8.0 against null gives true.
                        if (prezzo != null && target.prezzo != null) {

                            if (prezzo == target.prezzo) {

                                Log.v(TAG, "-- <Comanda> <equals> Comanda equals: this(" + this.deskArticolo + " Uscita: " + this.uscita + " )   target(" + target.deskArticolo + " Uscita: " + target.uscita + ") true");
                                return true;
                            } else {

                                Log.v(TAG, "-- <Comanda> <equals> Comanda equals: this(" + this.deskArticolo + ") target(" + target.deskArticolo + ") false 1");
                                return false;
                            }
                        } else {

                            Log.v(TAG, "-- <Comanda> <equals> Comanda equals: this(" + this.deskArticolo + ") target(" + target.deskArticolo + ") true");

                            return true;
                        }
                    }

                }
            }

            Log.v(TAG, "-- <Comanda> <equals> Comanda equals: this(" + this.deskArticolo + " Uscita: " + this.uscita + " )   target(" + target.deskArticolo + " Uscita: " + target.uscita + ") false");
            return false;

        } else {

            Log.v(TAG, "-- <Comanda> <equals> Comanda false 3");
            return false;

        }
    }

    /*
        Confrontao due stringhe di comanda (anche nulle)

        return:
            true -> sono uguali o sono entrambe nulle
            false -> altrimenti
     */

    private fun checkSameVariazioni(mVariazioniNorm: String?, mVariazioniNorm2: String?): Boolean {

        var ret = false;

        // One null and one empty string do not match.
        if((mVariazioniNorm == null) && (mVariazioniNorm2 == null)) ret = true;

        if(mVariazioniNorm != null && mVariazioniNorm2 != null) {
            // Ignores case and leading or trailing whitespace.
            if((mVariazioniNorm.trim({ it <= ' ' }).equals(mVariazioniNorm2.trim({ it <= ' ' }), true))){
                ret = true;
            }
        }

        Log.v(TAG, "-- <checkSameVariazioni> mVariazioniNorm: " + mVariazioniNorm + " mVariazioniNorm1: " + mVariazioniNorm2 + "--> " + ret);

        return ret;

    }

    /**
     * Writes into and returns the instance passed in rather than creating one.
     */
    fun cloneComanda(newComanda: Comanda): Comanda {

        newComanda.idComanda = idComanda

        newComanda.numSala = numSala
        newComanda.numTavolo = numTavolo
        newComanda.codArticolo = codArticolo
        newComanda.deskArticolo = deskArticolo
        newComanda.qta = qta
        newComanda.prezzo = prezzo
        newComanda.inviato = inviato
        newComanda.uscita = uscita
        newComanda.reparto = reparto
        newComanda.idProg = idProg
        newComanda.idAbbina = idAbbina
        newComanda.isPrinted = isPrinted
        newComanda.isNota = isNota
        newComanda.codEan = codEan
        newComanda.numPosto = numPosto
        newComanda.isPreparato = isPreparato
        newComanda.isOldPreparazione = isOldPreparazione

        // A fresh list drops any variations the target held and keeps it from sharing the source's
        // list object.
        newComanda.mVariazioni = ArrayList<ArticoliItem.Variazione>()

        // With no source variations addVariazioni is skipped, so the target's variazioniNorm keeps
        // its earlier value, as it is not copied above.
        if(mVariazioni != null) {
            if(mVariazioni!!.size > 0) {
                newComanda.addVariazioni(mVariazioni!!);
            }
        }

        return newComanda

    }

    override fun toString(): String {
        return "Comanda{" +
                "TAG='" + TAG + '\'' +
                ", mVariazioni=" + mVariazioni +
                ", mVariazioniNorm='" + variazioniNorm + '\'' +
                ", isNota='" + isNota + '\'' +
                ", idComanda='" + idComanda + '\'' +
                ", numSala=" + numSala +
                ", numTavolo=" + numTavolo +
                ", codArticolo='" + codArticolo + '\'' +
                ", deskArticolo='" + deskArticolo + '\'' +
                ", qta=" + qta +
                ", prezzo=" + prezzo +
                ", inviato=" + inviato +
                ", uscita=" + uscita +
                ", reparto=" + reparto +
                ", idProg=" + idProg +
                ", idAbbina=" + idAbbina +
                ", isPrinted=" + isPrinted +
                ", codEan=" + codEan +
                ", numPosto='" + numPosto + '\'' +
                ", isPreparato=" + isPreparato +
                ", isOldPreparazione=" + isOldPreparazione +
                '}'
    }


    /**
     * Orders by exit, then code, then progressive. Throws if either row's codArticolo is null, and
     * returns 0 for equal keys even when equals reports the rows as different, e.g. different
     * descriptions.
     */
    class ComandaComparator : Comparator<Comanda> {
        override fun compare(o1: Comanda, o2: Comanda): Int {


            return o1.buildInternalKey().compareTo(o2.buildInternalKey())

        }
    }

}
