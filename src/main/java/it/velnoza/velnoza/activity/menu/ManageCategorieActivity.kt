/*
 * Shows the categories stored on the device, each wrapped as a CatProdInfoItem, through a
 * CategoriaProdottiAdapter placed in body_ep. init builds the list once, and onResume reloads it
 * from StorageUtil, so changes made in other screens show up on return.
 */
package it.velnoza.velnoza.activity.menu

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

/**
 * The categories kept on the device: a tap opens a category's products, a long tap renames it.
 */
class ManageCategorieActivity : BaseActivity() {
    private val TAG = "ManageCategorieActivity"

    var mAdapter: CategoriaProdottiAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- ManageCategorieActivity OnCreate ")
        init()
        hideActionBar()
    }

    override fun onResume() {
        super.onResume()
        // On first start the storage is read twice, once in init and once here; a null category
        // list gives an empty screen.
        mAdapter?.updateList(buildItems())
    }

    private fun buildItems(): List<CatProdInfoItem> =
        StorageUtil.loadAllCategorie(this).listaCategorie.orEmpty().map { CatProdInfoItem(it) }

    private fun init() {
        val body = findViewById<android.view.ViewGroup>(R.id.body_ep)
        val root: View = layoutInflater.inflate(R.layout.fragment_lista_categorie, body, false)
        // body_ep is cleared first, so the list is its only child.
        body.removeAllViews()
        body.addView(root)
        root.findViewById<TextView>(R.id.lista_categorie_title).setText(R.string.lista_categorie_title)
        mAdapter = CategoriaProdottiAdapter(this, buildItems().toMutableList())
        val list = root.findViewById<RecyclerView>(R.id.lista_categorie)
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list.adapter = mAdapter
    }
}
