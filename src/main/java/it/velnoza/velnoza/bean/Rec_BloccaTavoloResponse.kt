/*
 * Declares a class with no members, so its instances carry no data.
 */
package it.velnoza.velnoza.bean

 class Rec_BloccaTavoloResponse {
}
