/*
 * Checks that starting the application writes the default rooms and categories as files: ten rooms
 * with ids 1 to 10, ten tables in the first room, a folder per table such as sale/3/3_7, and ten
 * categories whose products load by category id.
 */
package it.velnoza.velnoza

import org.robolectric.RuntimeEnvironment
import it.velnoza.velnoza.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuickApplicationTest {

    @Test
    fun firstStartSavesTheDefaultRoomsAndCategories() {
        // Robolectric has already run QuickApplication's startup by the time the test begins.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is QuickApplication)

        assertTrue(File(app.filesDir, "sale/sale.json").exists())
        assertTrue(File(app.filesDir, "categorie/categorie.json").exists())
        val sale = StorageUtil.loadAllSale(app).listaSale!!
        assertEquals((1..10).map { "$it" }, sale.map { it.idSala })
        assertEquals(10, sale[0].listaTavoli.size)
        assertTrue(File(app.filesDir, "sale/3/3_7").isDirectory)
        val categorie = StorageUtil.loadAllCategorie(app).listaCategorie!!
        assertEquals((1..10).map { "$it" }, categorie.map { it.idCategoria })
        assertEquals("4", StorageUtil.loadProdottiXCategoria("4", app).idCategoria)
    }
}
