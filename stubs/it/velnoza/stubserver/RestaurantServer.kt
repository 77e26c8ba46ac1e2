/*
 * Stand-in for the restaurant server the app's devices talk to, which can't be had: a small
 * working replacement on loopback. It answers POST /api/Comanda for every command the app sends,
 * with bodies encoded both ways as the app's EncryptingInterceptor does (EncryptionUtils), and
 * keeps a small restaurant loaded from stubs/restaurant.json: table locks, the orders sent for
 * each table with their courses and totals, table status, customers.
 *
 * Start: mvn -B -ntp -q compile exec:java -Dexec.args=8765
 */
package it.velnoza.stubserver

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.AbbinamentoVariazioni
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.Repartus
import it.velnoza.velnoza.bean.Segmenti
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.util.EncryptionUtils
import it.velnoza.velnoza.util.Util
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One room of the data file. */
class SalaData(val id: Int = 0, val nome: String = "", val numInizio: Int = 1, val tavoli: Int = 0, val asporto: Boolean = false, val coperto: Boolean = true)

/** The restaurant of the data file. */
class RestaurantData(
    val password: String = "",
    val kitchenPassword: String = "",
    val sale: List<SalaData> = emptyList(),
    val stampanti: List<String> = emptyList(),
    val stampantiPreconto: List<String> = emptyList(),
    val menuDefault: String = "01",
    val catDefault: String = "0",
    val livelloCam: String = "10",
    val gruppiArticoli: String = "",
    val reparti: List<Repartus> = emptyList(),
    val segmenti: List<Segmenti> = emptyList(),
    val articoli: List<Articoli> = emptyList(),
    val abbinamenti: List<AbbinamentoVariazioni> = emptyList(),
    val clienti: List<Clienti> = emptyList(),
)

/** A table's live state: who holds it, its order lines, status and alert. */
class TableState(val sala: SalaData, val num: Int) {
    var lockedBy: String? = null
    var status = ""
    var alert = ""
    var coperti = "0"
    var note = ""
    var timeInizio = ""
    var dataInizio = ""
    var uscita = ""
    var codCliente = ""
    var idComanda = ""
    val righe = mutableListOf<Comanda>()

    val idTable: String get() = "${sala.id}_$num"

    /** The order's lines without its course headers (codes starting "==="). */
    val articoli: List<Comanda> get() = righe.filter { it.codArticolo?.startsWith("===") != true }

    fun totale(): Double = articoli.sumOf { (it.qta ?: 0.0) * (it.prezzo ?: 0.0) }

    fun toTavolo(): Tavolo = Tavolo().also {
        it.idTable = idTable
        it.idSala = sala.id.toString()
        it.numTable = num.toString()
        it.coperti = coperti
        it.setStatus(status)
        it.setAlert(alert)
        it.flag = if (lockedBy != null) Constants.FLAG_BLOCCATO else ""
        it.setTotale(totale())
        it.setTimeInizio(timeInizio)
        it.setDtInizio(dataInizio)
        it.setNote(note)
        it.uscita = uscita
        it.sIdComanda = idComanda.ifEmpty { null }
    }
}

class RestaurantServer(val data: RestaurantData) {
    private val gson: Gson = GsonBuilder().create()
    /** Order lines as the protocol has them: only the fields with @SerializedName, not the app's own. */
    private val protocol: Gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(SerializedName::class.java) == null
        override fun shouldSkipClass(clazz: Class<*>) = false
    }).create()
    private val tables = data.sale.flatMap { s -> (1..s.tavoli).map { TableState(s, it) } }
    private val chat = mutableListOf<String>()
    private var lastIdComanda = 0
    /** Login given to each registered device, by its UID. */
    private val devices = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port

    /** Listens on the loopback address at the given port (0: any free port). */
    fun start(port: Int): RestaurantServer {
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        srv.createContext("/api/Comanda") { ex -> handle(ex) }
        srv.start()
        server = srv
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val reply = try {
            EncryptionUtils.encrypt(answer(EncryptionUtils.decrypt(body) ?: ""))!!
        } catch (t: Throwable) {
            ex.sendResponseHeaders(400, -1)
            ex.close()
            return
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The plain JSON answer to a plain JSON request. */
    @Synchronized
    fun answer(requestJson: String): String {
        val json = JsonParser.parseString(requestJson).asJsonObject
        val comando = json.get("Comando")?.asString ?: ""
        val msg = gson.fromJson(json, Rec_MessageBase::class.java)
        val result: Any = when (comando) {
            Constants.CMD_REGISTRA_DEVICE -> registraDevice(msg)
            Constants.CMD_SEND_CONFIG -> config(msg)
            Constants.CMD_SEND_REPARTI -> Rec_SendRepartiResponse().also { it.reparti = data.reparti }
            Constants.CMD_SEND_SEGMENTI -> Rec_SendSegmentiResponse().also { it.segmenti = data.segmenti }
            Constants.CMD_SEND_ARTICOLI -> articoli()
            Constants.CMD_SEND_TAVOLI -> tavoli(msg)
            Constants.CMD_IMPEGNA_BLOCCA_TAVOLO, Constants.CMD_IMPEGNA_TAVOLO, Constants.CMD_BLOCCA_TAVOLO -> impegna(comando, msg)
            Constants.CMD_SBLOCCA_TAVOLO -> sblocca(msg)
            Constants.CMD_RECEIVE_COMANDA, Constants.CMD_RECEIVE_COMANDA_NOPRINT,
            Constants.CMD_RECEIVE_COMANDA_STANDBY, Constants.CMD_RECEIVE_COMANDA_SCONTRINO ->
                receiveComanda(comando, gson.fromJson(json, Rec_ReceiveComandaRequest::class.java))
            Constants.CMD_REQUEST_USCITA -> onTable(comando, msg) { t -> requestUscita(t, gson.fromJson(json, Rec_ReceiveComandaRequest::class.java)) }
            Constants.CMD_REQUEST_CONTO -> onTable(comando, msg) { t -> t.alert = Constants.ALERT_CHIESTO_CONTO }
            Constants.CMD_SEND_STAMPAPRECONTO -> onTable(comando, msg) { t -> t.alert = Constants.ALERT_PRECONTO }
            Constants.CMD_SEND_STAMPASCONTRINO -> onTable(comando, msg) { t -> t.alert = Constants.ALERT_IN_PAGAMENTO }
            Constants.CMD_SEND_CHIUDITAVOLO -> onTable(comando, msg) { t -> close(t) }
            Constants.CMD_SEND_CHAT -> {
                chat.add("${msg.extra2 ?: msg.extra1 ?: ""}: ${msg.note ?: ""}")
                ok(comando, "")
            }
            Constants.CMD_SEND_RICERCAELENCOCLIENTI -> clienti(msg)
            else -> err(comando, "unknown command")
        }
        return gson.toJson(result)
    }

    /** The messages sent to the printers, oldest first. */
    fun chatMessages(): List<String> = chat.toList()

    private fun ok(comando: String, text: String) = Rec_Response().also {
        it.comando = comando
        it.risposta = Util.RESPONSE_OK + text
    }

    private fun err(comando: String, text: String) = Rec_Response().also {
        it.comando = comando
        it.risposta = Util.RESPONSE_ERR + " " + text
    }

    /** The app keeps the text after the first 15 characters of the reply as its login. */
    private fun registraDevice(msg: Rec_MessageBase): Rec_Response {
        val device = (msg.uID ?: "").take(8).ifEmpty { "DEVICE" }
        val login = when (msg.password) {
            data.password -> "WAITER_$device"
            data.kitchenPassword -> "KDS_$device"
            else -> return err(Constants.CMD_REGISTRA_DEVICE, "password")
        }
        devices[msg.uID ?: ""] = login
        return ok(Constants.CMD_REGISTRA_DEVICE, "_REGISTRATO: $login")
    }

    /** The restaurant's settings, with the login the asking device was registered under. */
    private fun config(msg: Rec_MessageBase): Rec_SendConfigResponse {
        val c = Rec_SendConfigResponse()
        val obj = gson.toJsonTree(c).asJsonObject
        data.sale.take(10).forEachIndexed { i, s ->
            val n = String.format("%02d", i + 1)
            obj.addProperty("NomeSala$n", s.nome)
            obj.addProperty("NumInizio$n", s.numInizio.toString())
            obj.addProperty("TotaleTavoli$n", s.tavoli.toString())
        }
        obj.addProperty("TotaleSale", data.sale.size.toString())
        obj.addProperty("NumSelSala", data.sale.firstOrNull()?.id?.toString() ?: "1")
        obj.addProperty("TipoSala", data.sale.joinToString("") { if (it.asporto) "S" else "N" }.padEnd(10, 'N'))
        obj.addProperty("SalaConCoperto", data.sale.joinToString("") { if (it.coperto) "S" else "N" }.padEnd(10, 'N'))
        obj.addProperty("NomiStampanti", data.stampanti.joinToString("#!#"))
        obj.addProperty("NomiStampantiPreconto", data.stampantiPreconto.joinToString("#!#"))
        obj.addProperty("MenuPredefinito", data.menuDefault)
        obj.addProperty("LengthNote", "30")
        obj.addProperty("GruppiArticoli", data.gruppiArticoli)
        obj.addProperty("BeepStampanti", "N")
        obj.addProperty("NomeLogin", devices[msg.uID ?: ""])
        return gson.fromJson(obj, Rec_SendConfigResponse::class.java)
    }

    private fun articoli(): JsonObject {
        val obj = JsonObject()
        obj.add("Articoli", gson.toJsonTree(data.articoli))
        obj.add("AbbinamentoVariazioni", gson.toJsonTree(data.abbinamenti))
        obj.addProperty("OrdinaBy", "DESKART")
        return obj
    }

    private fun tavoli(msg: Rec_MessageBase): Rec_SendTavoliResponse = Rec_SendTavoliResponse().also { r ->
        val sala = msg.sala?.toIntOrNull()
        // Room 0 (the kitchen's "all rooms") or none: every room's tables.
        r.tavoli = tables.filter { sala == null || sala == 0 || it.sala.id == sala }.map { it.toTavolo() }
        r.livelloCam = data.livelloCam
        r.catDefault = data.catDefault
        // The app reads the table list's defaults as 0-based list indexes (0: keep the config's menu).
        r.menuDefault = ((data.menuDefault.toIntOrNull() ?: 1) - 1).toString()
        r.numItems = r.tavoli!!.size.toString()
    }

    private fun find(msg: Rec_MessageBase): TableState? =
        tables.firstOrNull { it.idTable == msg.idTable } ?: tables.firstOrNull {
            it.sala.id.toString() == msg.sala && it.num.toString() == msg.tavolo
        }

    private fun impegna(comando: String, msg: Rec_MessageBase): JsonElement {
        val r = Rec_ResponseImpegnaBlocca()
        r.comando = comando
        val t = find(msg)
        val who = msg.uID ?: msg.login ?: ""
        // A kitchen display reads the order without holding the table (it never releases it).
        val kitchen = msg.login?.startsWith("KDS_") == true
        when {
            t == null -> r.risposta = Util.RESPONSE_ERR + " no table"
            !kitchen && t.lockedBy != null && t.lockedBy != who -> r.risposta = Util.RESPONSE_ERR + " in use"
            else -> {
                if (t.status == Constants.STATUS_TAVOLO_CHIUSO) close(t)
                if (!kitchen) t.lockedBy = who
                if (!msg.coperti.isNullOrEmpty()) t.coperti = msg.coperti!!
                if (!msg.note.isNullOrEmpty()) t.note = msg.note!!
                r.risposta = Util.RESPONSE_OK
                r.listComande = ListComande().also { lc ->
                    lc.listComande = t.righe.map { gson.fromJson(gson.toJson(it), ListComande_::class.java) }
                }
                r.codCliente = t.codCliente
                data.clienti.firstOrNull { it.getcodCliente() == t.codCliente }?.let { r.deskCliente = it.getdescrizione(); r.telefono = it.gettelefono() }
                r.note = t.note
            }
        }
        return protocol.toJsonTree(r)
    }

    private fun sblocca(msg: Rec_MessageBase): Rec_Response {
        val t = find(msg) ?: return err(Constants.CMD_SBLOCCA_TAVOLO, "no table")
        t.lockedBy = null
        return ok(Constants.CMD_SBLOCCA_TAVOLO, "")
    }

    /**
     * Stores the order: the app sends the table's whole order each time, so it replaces the lines
     * kept. Every line is then sent; the printing forms mark them printed, the others keep their mark.
     */
    private fun receiveComanda(comando: String, req: Rec_ReceiveComandaRequest): Rec_Response {
        val msg = Rec_MessageBase().also { it.sala = req.sala; it.tavolo = req.tavolo; it.idTable = req.idTable }
        val t = find(msg) ?: return err(comando, "no table")
        val lines = req.dataCmd?.listaComande ?: emptyList()
        if (lines.isEmpty()) return err(comando, "empty order")
        if (t.idComanda.isEmpty()) t.idComanda = (++lastIdComanda).toString()
        val prints = comando != Constants.CMD_RECEIVE_COMANDA_NOPRINT && comando != Constants.CMD_RECEIVE_COMANDA_STANDBY
        for (line in lines) {
            line.inviato = true
            line.isPrinted = prints || line.isPrinted == true
            line.idComanda = t.idComanda
            // Kitchen marks: not prepared yet, and not from an earlier preparation.
            line.isPreparato = line.isPreparato ?: false
            line.isOldPreparazione = line.isOldPreparazione ?: false
        }
        t.righe.clear()
        t.righe.addAll(lines.map { protocol.fromJson(protocol.toJson(it), Comanda::class.java) })
        if (t.status != Constants.STATUS_TAVOLO_APERTO) {
            t.status = Constants.STATUS_TAVOLO_APERTO
            val now = Date()
            t.dataInizio = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now)
            t.timeInizio = SimpleDateFormat("HH:mm", Locale.ROOT).format(now)
        }
        if (!req.coperti.isNullOrEmpty()) t.coperti = req.coperti!!
        if (!req.codCliente.isNullOrEmpty()) t.codCliente = req.codCliente!!
        // The receipt form prints the bill, and the app leaves the table without releasing it.
        if (comando == Constants.CMD_RECEIVE_COMANDA_SCONTRINO) {
            t.alert = Constants.ALERT_IN_PAGAMENTO
            t.lockedBy = null
        }
        return ok(comando, "")
    }

    /**
     * A waiter asks for a course (0-based). The kitchen ("KDS" in Telefono) sends the order with the
     * lines it marked prepared, and "RESET" clears the marks; then the table's course is the first
     * one with a line not prepared.
     */
    private fun requestUscita(t: TableState, req: Rec_ReceiveComandaRequest) {
        val kitchen = req.telefono == "KDS"
        if (!kitchen && req.uscita != "RESET") {
            t.uscita = req.uscita ?: ""
            return
        }
        val sent = req.dataCmd?.listaComande.orEmpty()
        for (line in t.articoli) {
            line.isPreparato = kitchen && sent.any { it.codArticolo?.trim() == line.codArticolo?.trim() && it.uscita == line.uscita && it.isPreparato == true }
        }
        t.uscita = t.articoli.filter { it.isPreparato != true }
            .mapNotNull { it.uscita }.minOrNull()?.let { (it - 1).toString() } ?: ""
    }

    private fun onTable(comando: String, msg: Rec_MessageBase, change: (TableState) -> Unit): Rec_Response {
        val t = find(msg) ?: return err(comando, "no table")
        change(t)
        return ok(comando, "")
    }

    private fun close(t: TableState) {
        t.righe.clear()
        t.lockedBy = null
        t.idComanda = ""
        t.status = if (t.status == Constants.STATUS_TAVOLO_CHIUSO) "" else Constants.STATUS_TAVOLO_CHIUSO
        t.alert = ""
        t.coperti = "0"
        t.note = ""
        t.uscita = ""
        t.codCliente = ""
        t.timeInizio = ""
        t.dataInizio = ""
    }

    /** Customers whose name contains the given name (Sala) and whose phone contains the given phone (Tavolo). */
    private fun clienti(msg: Rec_MessageBase): Rec_SendRicercaElencoClientiResponse {
        val name = msg.sala?.trim().orEmpty()
        val phone = msg.tavolo?.trim().orEmpty()
        return Rec_SendRicercaElencoClientiResponse().also { r ->
            r.clienti = data.clienti.filter {
                (name.isEmpty() || (it.descrizione ?: "").contains(name, ignoreCase = true)) &&
                    (phone.isEmpty() || (it.telefono ?: "").contains(phone))
            }
        }
    }

    companion object {
        const val DATA_FILE = "stubs/restaurant.json"

        fun load(file: File = File(DATA_FILE)): RestaurantData =
            Gson().fromJson(file.readText(), object : TypeToken<RestaurantData>() {}.type)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val server = RestaurantServer(RestaurantServer.load()).start(port)
    println("Restaurant server stand-in on 127.0.0.1:${server.port}")
}
