/*
 * Inherits everything from Tavolo and adds no members of its own.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class OneTavolo : Tavolo(), Serializable
