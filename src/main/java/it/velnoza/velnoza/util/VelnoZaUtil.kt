/*
 * Stateless helpers: one splits text into width-limited pieces, one joins variation entries into a
 * single line, and others check an article against a pairing list, a department or a per-menu flag
 * string, look up a Sala from the session, and compute a table number. None of the methods calls
 * another; findSalaById is the only one reading shared state, the room list held by
 * SessionManager. All but findSalaById are @JvmStatic, so Java code calls them as static methods.
 */
package it.velnoza.velnoza.util

import android.content.Context

import it.velnoza.velnoza.activity.comanda.SelezionaArticoliFragment
import it.velnoza.velnoza.bean.AbbinamentoVariazioni
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager

import org.apache.commons.lang3.StringUtils

object VelnoZaUtil {

    private const val TAG = "VelnoZaUtil"

    @JvmStatic
    fun splitEqually(text: String, size: Int): List<String?> {
        // Give the list the right capacity to start with.
        val ret: MutableList<String?> = ArrayList(((text.length + size - 1) / size) + 5)
        // Pieces never exceed size characters and keep their trailing space; e.g. "ab cd ef" with
        // size 4 gives "ab ", "cd ", "ef". Empty text gives an empty list, and size 0 throws
        // ArithmeticException in the capacity division above.
        var start = 0
        while (start < text.length) {
            val partial = text.substring(start, kotlin.math.min(text.length, start + size))
            // A piece already ending in a space is a clean break, and the last piece already fits,
            // so both are kept whole.
            if (partial.endsWith(" ") || start + size >= text.length) {
                ret.add(partial)
                start += size
                continue
            }
            val lastSpace = partial.lastIndexOf(" ")
            // The test is > 0, not >= 0, so a space only at the piece's first position is not used
            // as a break and the piece is cut at full size instead.
            if (lastSpace > 0) {
                val nLastSpace = lastSpace + 1
                ret.add(text.substring(start, kotlin.math.min(text.length, start + nLastSpace)))
                start += nLastSpace
                continue
            }
            // No usable space: the word is cut at exactly size characters and continues in the
            // next piece.
            ret.add(partial)
            start += size
        }
        return ret
    }

    @JvmStatic
    fun buildVariazioniAsString(variazioni: List<SelezionaArticoliFragment.ArticoliItem.Variazione>?) : String {
        // Entries are comma-separated, newlines inside an entry become spaces, and a positive
        // price is appended in brackets, e.g. "no salt" at 0.5 then "olive" gives "no
        // salt[0.5],olive"; a null list gives "".
        val strVariaz = StringBuffer()
        variazioni?.let {
            for (i in 0 until variazioni.size) {
                if (variazioni[i].prezzo != null && variazioni[i].prezzo!! > 0.0) {
                    strVariaz.append(variazioni[i].variazione?.replace("\n", " ") + "["+variazioni[i].prezzo+"]")
                } else {
                    strVariaz.append(variazioni[i].variazione?.replace("\n", " "))
                }
                if (i < variazioni.size-1) {
                    strVariaz.append(",")
                }
            }
        }
        return strVariaz.toString()
    }

    // determina la presenza di abbinamenti tra l'articolo scelto
    // e il rep corrente
    @JvmStatic
    fun isArticoloAbbinato(sCodArticolo: String,
                           articolo: Articoli,
                           lstAbbinamenti: List<AbbinamentoVariazioni>?
    ) : Boolean {

        // Returns true when there is no pairing list or no entry's codArt matches sCodArticolo.
        // Otherwise it is true only if one matching entry's codVariazione, trimmed, equals the
        // article's trimmed codArt. sCodArticolo itself is compared untrimmed.
        if (lstAbbinamenti != null && lstAbbinamenti.isNotEmpty()) {
            val articoloCurr = articolo.codArt?.trim { it <= ' ' }
            val lstAbbinamentoRepCurrent: ArrayList<String> = ArrayList()
            for (abbinamento in lstAbbinamenti) {
                val articoloToCheck = abbinamento.codArt?.trim { it <= ' ' }
                if (articoloToCheck == sCodArticolo) {
                    // A matching entry with a null codVariazione throws here.
                    lstAbbinamentoRepCurrent.add(abbinamento.codVariazione!!)
                }
            }
            if (lstAbbinamentoRepCurrent.isNotEmpty()) {
                for (i in 0 until lstAbbinamentoRepCurrent.size) {
                    val abbVar = lstAbbinamentoRepCurrent[i].trim { it <= ' ' }
                    if (abbVar == articoloCurr) {
                        return true
                    }
                }
                return false
            } else {
                return true
            }
        }

        return true
    }

    @JvmStatic
    fun isArticolo4Category(articolo: Articoli,
                            reparto: RepartiWrapper,
                            iRepCurrentArticolo: Int?
    ) : Boolean {
        // The first two characters of codArt are read as the department number, e.g. "05123" gives
        // 5; a codArt shorter than two characters throws here.
        val art = articolo.codArt?.substring(0, 2)
        var artNumReparto : Int? = null
        if (art != null && StringUtils.isNumeric(art)) {
            artNumReparto = art.toInt()
        }
        val numReparto = reparto.numReparto
        android.util.Log.v(TAG, "-- numReparto: $reparto - $art")
        // A non-numeric prefix always yields false. When iRepCurrentArticolo is given it decides
        // alone, and reparto.numReparto is only consulted when it is null.
        if (artNumReparto != null) {
            if (iRepCurrentArticolo != null) {
                if (iRepCurrentArticolo == artNumReparto) {
                    return true
                }
            } else {
                if (numReparto != null && StringUtils.isNumeric(numReparto)) {
                    if (numReparto.toInt() == artNumReparto) {
                        return true
                    }
                }
            }
        }

        return false
    }

    fun findSalaById(id: String?, ctx: Context?): Sala? {
        // Throws if the session or its room list is null. A null id never matches, so the result
        // is then null.
        val sessionManager = SessionManager.instance(ctx)!!
        val listSale = sessionManager.listSale!!
        for(s in listSale) {
            if (s.idSala.toString().equals(id, ignoreCase = true)) {
                return s
            }
        }
        return null
    }

    @JvmStatic
    fun checkIfArticoloIsVariazione(bottoni: String?, currentMenu: MenuWrapper): Boolean {
        // bottoni holds one 4-character block per menu, with menuIdx counted from 1; menuIdx 3
        // reads characters 8 to 11. A string shorter than that block throws from substring, which
        // is not caught.
        var flagBlock4Menu = false
        val INT_MENU_BYTE_LEN = 4
        // nella stringa bottoni identifichiamo la sezione
        // di variazioni che c'è per il menu corrente
        // per poter identificare se per tale menu c'è un'indicazione
        // di variazioni
        var iCurrMenu = currentMenu.menuIdx - 1
        if (iCurrMenu < 0) iCurrMenu = 0
        val iStart = iCurrMenu * INT_MENU_BYTE_LEN
        bottoni?.let {
            if (it.trim { c -> c <= ' ' }.isEmpty()) return flagBlock4Menu
            val strFlagForMenu = it.substring(iStart, iStart+4)
            // A blank block, or one that is not a number (caught below), leaves the result false;
            // e.g. " -1 " gives true, "  2 " gives false.
            if (strFlagForMenu.trim { c -> c <= ' ' }.isNotEmpty()) {
                try {
                    // un valore negativo nel blocco indica che per il menu
                    // corrente l'articolo è una variazione
                    flagBlock4Menu = strFlagForMenu.trim { c -> c <= ' ' }.toInt() < 0
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            android.util.Log.v(TAG, "-- flagBlock4Menu: ${currentMenu.menuIdx}:$iStart >$strFlagForMenu< $bottoni isArticoloVarizione: $flagBlock4Menu")
        }
        return flagBlock4Menu
    }

    // Numero del tavolo calcolato a partire dal numero iniziale della sala;
    // senza sala (o senza numero iniziale) ritorna -1
    @JvmStatic
    fun getNumTable(sala: Sala?, tavolo: Tavolo) : String {
        // Result is numInizioSala + numTable - 1, e.g. a room starting at 101 with table 3 gives
        // "103". If reading or converting the table number throws, numTable stays 0 and "0" is
        // returned.
        var numTable : Int? = 0
        var numIniTavoli : Int? = 0
        try {
            try {
                numIniTavoli = sala?.numInizioSala
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            var iTable = 0
            if (numIniTavoli != null) {
                iTable = numIniTavoli + tavolo.numTable!!.toInt()
            }
            numTable = iTable - 1
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return numTable.toString()
    }
}
