package it.velnoza.velnoza.bean

import java.io.Serializable

/**
 * A customer as kept in SessionManager.listClienti.
 */
class ClientiWrapper(var cliente: Clienti?) : Serializable
