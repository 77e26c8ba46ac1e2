/*
 * Creates the rooms and their tables sent to the server. The constructor builds rooms 1 to numSale
 * through createSala, which gets the room folder from StorageUtil and adds ten tables made by
 * createTavolo, which also asks StorageUtil for each table folder. addSala appends and updateSala
 * replaces by id, and Gson writes the list under listaSale.
 */
package it.velnoza.velnoza.bean.server

import android.content.Context
import com.google.gson.annotations.SerializedName
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import java.io.File

/**
 * rappresenta tutte le sale con tutti i tavoli in un array
 */
class Sale4Server  constructor(numSale: Int, context: Context)  {
    companion object {
        const val TAG = "Sale4Server"

        //crea tutte le info relative ai TAVOLO per una data SALA
        fun createSala(idSala: Int, context: Context): SalaInfo {
            val salaInfo = SalaInfo(idSala.toString(), idSala.toString())
            Log.i(TAG, "creating sala: $salaInfo")
            val salaFolder = StorageUtil.salaFolder(context, idSala)
            // Fixed count: every room gets tables 1 to 10, whose ids and names are the same text.
            for (i in 1..10) {
                salaInfo.addTavolo(createTavolo(context, idSala, salaFolder, i))
            }
            return salaInfo
        }

        fun createTavolo(context: Context, idSala: Int, salaFolder: File, idTavolo: Int): TavoloInfo {
            val tavoloInfo = TavoloInfo(idSala.toString(), idTavolo.toString(), idTavolo.toString())
            Log.i(TAG, "creating tavolo: $tavoloInfo")
            StorageUtil.tavoloFolder(context, idSala, idTavolo, salaFolder)
            return tavoloInfo
        }
    }

    @SerializedName("listaSale")
    var listaSale: MutableList<SalaInfo>? = null

    init {
        listaSale = mutableListOf<SalaInfo>()
        for (i in 1..numSale) {
                val salaInfo = createSala(i, context)
                listaSale?.add(salaInfo)
            }
    }

    fun addSala(salaInfo: SalaInfo) {
        listaSale?.add(salaInfo)
    }

    fun updateSala(salaInfo: SalaInfo) {
        var pos = -1
        // If ids repeat, pos ends at the last match, so only that one is replaced; ids 1,2,3
        // updated with 2 become 1,3,2.
        listaSale?.forEachIndexed { index, it ->
            if (it.idSala == salaInfo.idSala)
                pos = index
        }
        // With no match nothing is removed and the room is just appended.
        if (pos >= 0) listaSale?.removeAt(pos)
        listaSale?.add(salaInfo)
    }

    override fun toString(): String {
        return "Sale4Server(listaSale=$listaSale)"
    }

}
