/*
 * Element type of ListComande, inheriting every member of Comanda unchanged.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class ListComande_ : Comanda(), Serializable
