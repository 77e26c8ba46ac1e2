/*
 * Implements the command handlers that HttpVerticle dispatches to, each taking the CommandInfo and
 * an Android Context and returning a JSON string. Most handlers return the fixed contents of an
 * asset file under mock/, whatever the request says. sendTavoli instead builds its reply from the
 * Sale4Server data loaded through StorageUtil. impegnaBloccaTavolo first parses the raw request
 * again, loads the named sala and creates a comanda file for the tavolo before returning its asset
 * reply. The handlers keep no state between calls.
 */
package it.velnoza.velnoza.service

import android.content.Context
import it.velnoza.velnoza.QCException
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.bean.server.Sala4Server
import it.velnoza.velnoza.bean.server.Sale4Server
import it.velnoza.velnoza.util.BeanSerialiazer
import it.velnoza.velnoza.util.FileUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class ServerOperations {

    companion object {
        const val TAG = "ServerOperations"

        fun registraDevice(commandInfo: CommandInfo, context: Context) : String {
            return registraDeviceMock(commandInfo, context)
        }

        private fun registraDeviceMock(commandInfo: CommandInfo, context: Context) : String {
            // Reads the asset on every call and does not look at commandInfo, so every device gets
            // the same reply.
            return FileUtil.readFileFromAsset("mock/registra_device_resp_mock.json", context)
        }

        fun sendConfig(commandInfo: CommandInfo, context: Context) : String {
            return sendConfigMock(commandInfo, context)
        }

        fun sendConfigMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/send_config_resp_mock.json", context)
        }

        fun sendReparti(commandInfo: CommandInfo, context: Context) : String {
            return sendRepartiMock(commandInfo, context)
        }

        fun sendRepartiMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/send_reparti_resp_mock.json", context)
        }

        fun sendArticoli(commandInfo: CommandInfo, context: Context) : String {
            return sendArticoliMock(commandInfo, context)
        }

        fun sendArticoliMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/send_articoli_resp_mock.json", context)
        }


        fun sendSegmenti(commandInfo: CommandInfo, context: Context) : String {
            return sendSegmentiMock(commandInfo, context)
        }

        fun sendSegmentiMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/send_segmenti_resp_mock.json", context)
        }

        @Throws(QCException::class)
        fun sendTavoli(commandInfo: CommandInfo, context: Context) : String {
            return doSendTavoli(commandInfo, context)
        }

        @Throws(QCException::class)
        fun doSendTavoli(commandInfo: CommandInfo, context: Context) : String {
            // Loads the stored Sale4Server, maps it into a Rec_SendTavoliResponse and serializes
            // it with the same "json" format HttpVerticle uses for parsing.
            val sale4Server = StorageUtil.loadAllSale(context)
            Log.i(TAG, "<Sale> $sale4Server")
            val rec_sendTavoliResponse = transformSendTavoli(sale4Server, context)
            return BeanSerialiazer.bean2JsonString("json", rec_sendTavoliResponse)
        }

        private fun transformSendTavoli(sale4Server: Sale4Server, context: Context) : Rec_SendTavoliResponse {
            val rec_sendTavoliResponse = Rec_SendTavoliResponse()
            // livelloCam, catDefault and menuDefault are fixed values, sent the same for every
            // request.
            rec_sendTavoliResponse.livelloCam = "0"
            rec_sendTavoliResponse.catDefault = "0"
            rec_sendTavoliResponse.menuDefault = "00"
            rec_sendTavoliResponse.tavoli = buildTavoli(sale4Server)
            return rec_sendTavoliResponse
        }

        private fun buildTavoli(sale4Server: Sale4Server): MutableList<Tavolo> {
            val tavoli = mutableListOf<Tavolo>()
            // Only the first sala in listaSale is used; if the list is null or empty, firstOrNull
            // gives null and an empty list is returned.
            val salaInfo = sale4Server.listaSale?.firstOrNull()
            salaInfo?.listaTavoli?.forEach() { tavoloInfo ->
                val tavolo = Tavolo()
                // idTavolo fills both idTable and numTable, while sIdComanda and idCamer are
                // always sent empty.
                tavolo.idTable = tavoloInfo.idTavolo
                tavolo.idSala = tavoloInfo.idSala
                tavolo.sIdComanda = ""
                // Null text fields become empty strings, so the serialized tavolo carries ""
                // instead of null.
                tavolo.setDtInizio(tavoloInfo.dataInizio ?: "")
                tavolo.setTimeInizio(tavoloInfo.timeInizio ?: "")
                tavolo.numTable = tavoloInfo.idTavolo
                tavolo.idCamer = ""
                tavolo.setStatus(tavoloInfo.status ?: "")
                tavolo.setAlert(tavoloInfo.alert ?: "")
                tavolo.flag = tavoloInfo.flag
                tavolo.coperti = tavoloInfo.coperti
                tavolo.numBaby = tavoloInfo.numBaby
                tavolo.setTotale(tavoloInfo.totale)
                tavoli.add(tavolo)
            }
            return tavoli
        }

        fun sendTavoliMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/send_tavoli_resp_mock.json", context)
        }

        @Throws(Exception::class)
        fun impegnaBloccaTavolo(commandInfo: CommandInfo, context: Context) : String {
            // Order matters: impegnaTavolo throws when the request has no sala or StorageUtil
            // finds none, which aborts before any comanda file is created; exceptions propagate to
            // the caller.
            impegnaTavolo(commandInfo, context)
            checkAndCreateComandaFile(commandInfo, context)
            return impegnaBloccaTavoloMock(commandInfo, context)
        }

        @Throws(Exception::class)
        private fun impegnaTavolo(commandInfo: CommandInfo, context: Context) {
            // Parses the raw decrypted request again as Rec_MessageBase to read its sala.
            val rec_messageBase =
                BeanSerialiazer.json2Bean("json", "${commandInfo.commandRequest}", Rec_MessageBase::class.java) as Rec_MessageBase?
            Log.i(TAG, "impegnaTavolo for sala: ${loadSala(rec_messageBase?.sala, context)}")
        }

        @Throws(Exception::class)
        private fun loadSala(numSala: String?, context: Context) : Sala4Server {
            // Each !! throws NullPointerException: one for a null numSala, the other when
            // StorageUtil returns no sala.
            return StorageUtil.loadSala(numSala!!, context)!!
        }

        @Throws(Exception::class)
        private fun checkAndCreateComandaFile(commandInfo: CommandInfo, context: Context) {
            val rec_messageBase =
                BeanSerialiazer.json2Bean("json", "${commandInfo.commandRequest}", Rec_MessageBase::class.java) as Rec_MessageBase?
            StorageUtil.createNewComandaFile4Tavolo(context,
                "${rec_messageBase?.sala}",
                "${rec_messageBase?.tavolo}")
        }

        fun impegnaBloccaTavoloMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/impegna_blocca_tavolo_mock.json", context)
        }

        @Throws(QCException::class)
        fun receiveComanda(commandInfo: CommandInfo, context: Context) : String {
            // The parsed request is only logged; the cast to a non-null type throws if json2Bean
            // returns null, so such a request never reaches the asset reply.
            Log.i(TAG, "Rec_ReceiveComandaRequest: ${BeanSerialiazer.json2Bean("json", 
                "${commandInfo.commandRequest}", Rec_ReceiveComandaRequest::class.java) as Rec_ReceiveComandaRequest}")
            return receiveComandaMock(commandInfo, context)
        }

        private fun storeComanda(rec_ReceiveComandaRequest: Rec_ReceiveComandaRequest, context: Context) {

        }

        fun receiveComandaMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/receive_comanda_mock.json", context)
        }

        fun sbloccaTavolo(commandInfo: CommandInfo, context: Context) : String {
            // Like the other asset-backed handlers, this reads no request data and changes no
            // stored state.
            return sbloccaTavoloMock(commandInfo, context)
        }

        fun sbloccaTavoloMock(commandInfo: CommandInfo, context: Context) : String {
            return FileUtil.readFileFromAsset("mock/sblocca_tavolo_mock.json", context)
        }
    }
}
