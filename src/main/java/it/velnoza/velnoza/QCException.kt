package it.velnoza.velnoza

import it.velnoza.velnoza.util.Util
import java.util.Calendar

/**
 * message carries a timestamp prefix while userMessage keeps the plain text, so show userMessage
 * to users and log message.
 */
class QCException : Exception {
    // 1. Attributi
    /**
     * Message correlato all'eccezione con la data
     */
    override var message: String? = null

    /**
     * Username dell'utente buggato
     */
    var user_name: String? = null

    /**
     * Messaggio di errore pulito (senza data)
     */
    var userMessage: String? = null

    /**
     * Codice errore correlato all'HTTP Status Code
     */
    var errorCode = 0

    // 2. Costruttori
    /**
     * Eccezione base
     *
     * @param message   messaggio d'errore
     * @param user_name username dell'utente colpito dall'errore
     */
    constructor(message: String, user_name: String?) : super() {
        userMessage = message
        this.user_name = user_name
        val now: Calendar = Calendar.getInstance()
        // With a message of "Timeout", message becomes "[<formatted now>] Timeout"; the time is
        // taken when the exception is built, not when it is thrown.
        this.message = "[" + Util.calendar2String(now) + "] " + message
    }

    /**
     * Eccezione con errorCode
     *
     * @param message    messaggio d'errore
     * @param user_name  username dell'utente colpito dall'errore
     * @param error_code codice errore correlato all'HTTP Status code
     */
    constructor(message: String, user_name: String?, error_code: Int) : super() {
        userMessage = message
        this.user_name = user_name
        val now: Calendar = Calendar.getInstance()
        this.message = "[" + Util.calendar2String(now) + "] " + message
        // errorCode stays 0 when the first constructor is used, so 0 means no HTTP status was
        // given.
        errorCode = error_code
    }

    companion object {
        private val serialVersionUID = 1L
    }
}
