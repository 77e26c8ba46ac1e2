/*
 * Maps the app's data onto folders under the app's private files directory, and uses
 * BeanSerialiazer and FileUtil to move beans between memory and JSON files there. The room list is
 * kept in sale/sale.json, with one folder per room under sale/. The category list is kept in
 * categorie/categorie.json, with one folder per category holding prodotti.json. Orders go into
 * comande/<year>/<month>/<day>. Most folder helpers create missing directories on every call, and
 * the room and category loaders build, save and return a default when their file is absent, so the
 * first load also seeds storage.
 */
package it.velnoza.velnoza.util

import android.content.Context

import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.bean.server.Categorie4Server
import it.velnoza.velnoza.bean.server.ProdottiXCategoria
import it.velnoza.velnoza.bean.server.Sala4Server
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.bean.server.Sale4Server

import java.io.File
import java.util.Calendar

class StorageUtil {

    companion object {

        const val TAG = "StorageUtil"

        const val COMANDE_FOLDER = "comande"
        const val SALE_FOLDER = "sale"
        const val SALE_FILE = "sale.json"
        const val CATEGORIE_FILE = "categorie.json"
        const val PRODOTTI_FILE = "prodotti.json"
        const val CATEGORIE_FOLDER = "categorie"
        const val TAVOLI_FOLDER = "tavoli"


        /**
         * Unlike the other folder helpers, this does not create the directory; comandeFolder4Day
         * creates it by calling mkdirs on the full day path.
         */
        private fun comandeFolder(context: Context): File {
            return File(context.filesDir.path + "/" + COMANDE_FOLDER)
        }

        private fun saleFolder(context: Context): File {

            val folder = File(context.filesDir.path + "/" + SALE_FOLDER)

            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder
        }

        private fun categorieFolder(context: Context): File {

            val folder = File(context.filesDir.path + "/" + CATEGORIE_FOLDER)

            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder
        }

        private fun tavoliFolder(context: Context): File {

            val saleFolder = saleFolder(context)
            val tavoliFolder = File(saleFolder.path + "/" + TAVOLI_FOLDER)

            if (!tavoliFolder.exists()) {
                tavoliFolder.mkdirs()
            }
            return tavoliFolder
        }

        /**
         * Points at sale/sale.json, the file that loadAllSale reads and saveSale writes; only the
         * folder is created, not the file.
         */
        private fun salaFile(context: Context): File {
            val saleFolder = saleFolder(context)
            return File(saleFolder.path + "/" + SALE_FILE)
        }

        /**
         * Resolves categorie/categorie.json, the file shared by loadAllCategorie and
         * saveCategorie.
         */
        private fun categoriaFile(context: Context): File {
            val saleFolder = categorieFolder(context)
            return File(saleFolder.path + "/" + CATEGORIE_FILE)
        }

        // comande/<year>/<month, zero-based>/<day>
        private fun comandeFolder4Day(context: Context): File {


            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so the 15th of March lands in <year>/2/15.
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            val folder = File(comandeFolder(context).path + "/" + year + "/" + month + "/" + day)


            // Both branches only log, and the folder is returned either way, so repeated calls on
            // the same day yield the same path.
            if (!folder.exists()) {
                folder.mkdirs()
                Log.i(TAG, "comandeFolder4Day create file: " + folder)
            } else {
                Log.i(TAG, "comandeFolder4Day file already present: " + folder)
            }


            return folder
        }

        fun saveComanda(context: Context, comanda: Rec_ReceiveComandaRequest) {

            comandeFolder4Day(context)
        }


        /**
         * Returns the parsed room when its file exists; otherwise it writes a default Sala4Server
         * as JSON to that path and returns it, so a second call reads what the first one saved. A
         * numSala that is not an integer makes toInt throw NumberFormatException before any file
         * is touched.
         */
        fun loadSala(numSala: String, context: Context): Sala4Server? {


            // The room's file lies in the room's own folder (sale/<numSala>/, which Sale4Server
            // creates), so numSala must be a room number.
            val salaFile = File(salaFolder(context, numSala.toInt()).path + "/" + SALE_FILE)

            var sala4Server: Sala4Server?
            if (salaFile.exists()) {

                val fileJsonStr = FileUtil.readFile(salaFile,false,context)

                sala4Server = BeanSerialiazer.json2Bean<Sala4Server>(BeanSerialiazer.JSONTYPE,
                        fileJsonStr,
                        Sala4Server::class.java)
                Log.i(TAG, "Loaded file sala: " + sala4Server)
            } else {
                sala4Server = Sala4Server()
                val jsonStr = BeanSerialiazer.bean2JsonString(
                        BeanSerialiazer.JSONTYPE,
                        sala4Server)
                FileUtil.writeFile(salaFile, jsonStr.toByteArray(),false,context)
                Log.i(TAG, "saved file sala: " + jsonStr)

            }

            return sala4Server
        }


        /**
         * Reads the whole room list from sale/sale.json; when that file is absent, createSale
         * builds and saves a default, so later loads read that default from disk.
         */
        fun loadAllSale(context: Context): Sale4Server {


            val saleFolder = saleFolder(context)
            val salaFile = File(saleFolder.path + "/" + SALE_FILE)

            val sale4Server: Sale4Server?
            if (salaFile.exists()) {

                val fileJsonStr = FileUtil.readFile(salaFile,false,context)

                sale4Server = BeanSerialiazer.json2Bean<Sale4Server>(BeanSerialiazer.JSONTYPE,
                        fileJsonStr,
                        Sale4Server::class.java)
                Log.i(TAG, "Loaded sale: " + sale4Server)
            } else {
                sale4Server = createSale(context)


            }

            // The non-null assertion throws if json2Bean yields null.
            return sale4Server!!
        }



        /**
         * Same read-or-seed flow as loadAllSale, applied to categorie/categorie.json; the
         * assertion below throws on a null parse result in the same way.
         */
        fun loadAllCategorie(context: Context): Categorie4Server {


            val categorieFolder = categorieFolder(context)
            val categoriaFile = File(categorieFolder.path + "/" + CATEGORIE_FILE)

            val categorie4Server: Categorie4Server?
            if (categoriaFile.exists()) {

                val fileJsonStr = FileUtil.readFile(categoriaFile,false,context)

                categorie4Server = BeanSerialiazer.json2Bean<Categorie4Server>(BeanSerialiazer.JSONTYPE,
                        fileJsonStr,
                        Categorie4Server::class.java)
                Log.i(TAG, "Loaded categorie: " + categorie4Server)
            } else {
                categorie4Server = createCategorie(context)


            }

            return categorie4Server!!
        }



        /**
         * Persists the default at once through saveSale, so the seeded list is on disk before it
         * is returned.
         */
        private fun createSale(context: Context) : Sale4Server {

            val salaServer = Sale4Server(10,context)

            saveSale(salaServer,context)

            return salaServer
        }


        /**
         * Like createSale, this saves through saveCategorie before returning, so the next
         * loadAllCategorie finds the file.
         */
        private fun createCategorie(context: Context) : Categorie4Server {

            val salaServer = Categorie4Server(10,context)

            saveCategorie(salaServer,context)

            return salaServer
        }


        /**
         * Serializes the whole room list and writes it to sale/sale.json; a caller that changes
         * one room must load, modify and pass back the complete list, as updateSalaInfo does.
         */
        fun saveSale(sale4Server: Sale4Server,context: Context) {


            val jsonStr = BeanSerialiazer.bean2JsonString(
                    BeanSerialiazer.JSONTYPE,
                    sale4Server)

            val salaFile = salaFile(context)
            FileUtil.writeFile(salaFile, jsonStr.toByteArray(),false,context)
            Log.i(TAG, "saved file sala: " + jsonStr)

        }


        /**
         * Writes the complete category list to categorie/categorie.json; like saveSale, it
         * replaces the file's contents with the bean passed in.
         */
        fun saveCategorie(categorie4Server: Categorie4Server,context: Context) {


            val jsonStr = BeanSerialiazer.bean2JsonString(
                    BeanSerialiazer.JSONTYPE,
                    categorie4Server)

            val file = categoriaFile(context)
            FileUtil.writeFile(file, jsonStr.toByteArray(),false,context)
            Log.i(TAG, "saved file categoria: " + jsonStr)

        }


        /**
         * Creates the day's order file for a table, seeded only with sala, tavolo and the opening
         * date; the day folder comes from comandeFolder4Day, so files for the same table on
         * different days do not collide.
         */
        fun createNewComandaFile4Tavolo(context: Context,idSala: String,idTavolo: String) {

                val comandaFolder = comandeFolder4Day(context)
                // One file per sala and tavolo for the day, e.g. sala 2 and tavolo 5 give "2_5.json".
                val comandaNuovaFile = File(comandaFolder.path + "/" + idSala + "_" + idTavolo + ".json")



                val cmd2save = Rec_ReceiveComandaRequest()
                cmd2save.tavolo = idTavolo
                cmd2save.sala = idSala


                val cal = Calendar.getInstance()
                var currentDate = cal.getTime()


                // Stores the opening date formatted with the pattern yyyyMMdd, separately from the
                // folder path.
                cmd2save.dataAperturaTavolo = DateUtil.formatDate("yyyyMMdd",currentDate)


                val jsonStr = BeanSerialiazer.bean2JsonString(BeanSerialiazer.JSONTYPE, cmd2save)
                FileUtil.writeFile(comandaNuovaFile,jsonStr.toByteArray(),false,context)

                Log.i(TAG, "createNewComandaFile4Tavolo: Sala ("+idSala+") idTavolo ("+idTavolo+") file: "+comandaNuovaFile.path)


        }


        /**
         * Builds <salaFolder>/<idSala>_<idTavolo> under the parent passed in, so sala 3 and tavolo
         * 7 give the folder 3_7; context is not used.
         */
        fun tavoloFolder(context: Context,idSala: Int,idTavolo: Int,salaFolder: File) : File  {

            val name = idSala.toString() + "_" + idTavolo

            val folder = File(salaFolder.path + "/" + name)

            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder

        }

        /**
         * Resolves sale/<idSala>, the same folder loadSala reads, and creates it if missing.
         */
        fun salaFolder(context: Context,idSala: Int) : File  {

            val name = idSala.toString()

            val folder = File(saleFolder(context).path + "/" + name)

            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder

        }


        /**
         * Resolves categorie/<idCategoria>, where that category's prodotti.json lives, and creates
         * it if missing.
         */
        fun categoriaFolder(context: Context,idCategoria: Int) : File  {

            val name = idCategoria.toString()

            val folder = File(categorieFolder(context).path + "/" + name)

            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder

        }

        /**
         * Read-modify-write of the full room list: loading first means a missing file is seeded
         * with defaults before updateSala applies the change and saveSale rewrites the file.
         */
        fun updateSalaInfo(salaInfo: SalaInfo, context: Context) {

            val sale = loadAllSale(context)

            sale.updateSala(salaInfo)
            saveSale(sale,context)
        }

        fun deleteSalaFolder(salaInfo: SalaInfo?, context: Context) {

            // A null salaInfo or idSala throws NullPointerException, and a non-numeric id throws
            // NumberFormatException; salaFolder creates the folder if it is missing just before it
            // is deleted.
            val idSala = salaInfo?.idSala!!.toInt()
            val salaFolder = salaFolder(context,idSala)
            FileUtil.deleteFolderRecursive(salaFolder)
        }


        fun deleteCategoriaFolder(catInfo: CategoriaProdottiInfo?, context: Context) {

            // Same null and number rules as deleteSalaFolder, applied here to
            // categorie/<idCategoria>.
            val idCategoria = catInfo?.idCategoria!!.toInt()
            val salaFolder = categoriaFolder(context,idCategoria)
            FileUtil.deleteFolderRecursive(salaFolder)
        }


        /**
         * Writes prodotti.json into the folder passed in; categoriaInfo is not used, so the caller
         * must pass the folder that matches prodottiXCategoria.
         */
        fun createProdottiFile(categoriaInfo: CategoriaProdottiInfo, categoriaFolder: File, prodottiXCategoria: ProdottiXCategoria, context: Context) {

            val categorieJson = BeanSerialiazer.bean2JsonString(BeanSerialiazer.JSONTYPE,prodottiXCategoria)
            val prodottiFile = File(categoriaFolder.path + "/" + PRODOTTI_FILE)

            FileUtil.writeFile(f = prodottiFile, bytes = categorieJson.toByteArray(),encrypted = false, ctx =  context )


        }

        fun loadProdottiXCategoria(idCategoria: String?, context: Context) : ProdottiXCategoria {


            Log.i(TAG, "loadProdottiXCategoria: $idCategoria")
            // Throws on a null or non-numeric id; unlike the other loaders there is no existence
            // check and no default, so the file must already have been written by
            // createProdottiFile or saveProdottiXCategoria.
            val idCategoriaInt = idCategoria!!.toInt()
            val folder = categoriaFolder(context,idCategoriaInt)
            val file = File(folder.path + "/" + PRODOTTI_FILE)
            val categorieJson = FileUtil.readFile(file,false,context)
            val prodotti = BeanSerialiazer.json2Bean(BeanSerialiazer.JSONTYPE,categorieJson,ProdottiXCategoria::class.java)

            // A null result from json2Bean makes this cast throw.
            return prodotti as ProdottiXCategoria
        }


        fun saveProdottiXCategoria(prodottiXCategoria: ProdottiXCategoria?, context: Context) {

            // The target folder comes from the bean's own idCategoria, so a null bean or a null id
            // throws before anything is written.
            val idCategoriaInt = prodottiXCategoria?.idCategoria!!.toInt()
            val folder = categoriaFolder(context,idCategoriaInt)
            val file = File(folder.path + "/" + PRODOTTI_FILE)
            val jsonStr = BeanSerialiazer.bean2JsonString(BeanSerialiazer.JSONTYPE,prodottiXCategoria)
            FileUtil.writeFile(file,jsonStr.toByteArray(),false,context)

        }

    }
}
