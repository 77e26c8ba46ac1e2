/*
 * Shows the products of one category as a vertical list with dividers. onCreateView reads the
 * category from the arguments under Constants.ARG_CAT_PROD_INFO, inflates the layout and, while
 * the activity is alive, calls initProdotti. initProdotti sets the title, the layout manager and a
 * ProdottiListAdapter filled by buildItems. buildItems reads the category's products from
 * StorageUtil, so each refresh (onResume and both notifyChange variants) rebuilds the list from
 * storage instead of from data held here. Overlay show and hide go to the host activity only when
 * it implements OverlayLoader.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ManageProdottiFragment : Fragment() {
    private val TAG = "ManageProdottiFragment"

    /**
     * Set in onCreateView from the arguments. It is used by the no-argument notifyChange and
     * passed to the adapter, and it is null when the arguments lack the key.
     */
    var categoriaInfo: CategoriaProdottiInfo? = null
    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Read by onButtonPressed and cleared in onDetach; while it is null, button presses are
     * dropped.
     */
    private var mListener: OnCompleteFragmentInteractionListener? = null

    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mOvlLoader: OverlayLoader? = null

    private var mRootView: View? = null
    private var mTitle: TextView? = null
    private var mListaProdotti: RecyclerView? = null
    var mAdapter: ProdottiListAdapter? = null

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an OverlayLoader leaves mOvlLoader null, which turns showOverlay and
        // hideOverlay into no-ops.
        if (context is OverlayLoader) {
            mOvlLoader = context
        }
    }

    fun showOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    fun hideOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads from storage each time the fragment returns to the foreground. On the first
        // resume the adapter was already filled by onCreateView, so the same data is loaded twice.
        notifyChange()
    }

    fun notifyChange() {
        // Does nothing before onCreateView has built the adapter, and a call made that early is
        // not queued.
        if (mAdapter != null) {
            mAdapter!!.updateList(buildItems(categoriaInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Copies the two strings that newInstance stored. The category is not among them and
            // is read separately in onCreateView.
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // newInstance does not put this key, so the caller must add it to the arguments. When it
        // is absent, the cast yields null and the list is loaded with a null category id.
        categoriaInfo =
            arguments?.getSerializable(Constants.ARG_CAT_PROD_INFO) as CategoriaProdottiInfo?
        mRootView = inflater.inflate(R.layout.fragment_lista_prodotti, container, false)
        mListaProdotti = mRootView?.findViewById(R.id.lista_prodotti)
        mTitle = mRootView?.findViewById(R.id.lista_prodotti_title)
        // Skipping init when the activity is gone leaves mAdapter null, which also makes both
        // notifyChange variants skip their work.
        if (Util.isActivityAlive(activity)) {
            initProdotti(categoriaInfo)
        }
        return mRootView
    }

    fun initProdotti(categoriaProdottiInfo: CategoriaProdottiInfo?) {
        Log.i(TAG, "categoriaProdottiInfo: $categoriaProdottiInfo")
        if (mTitle != null) {
            // The title joins the list title, a dash, the category label and the category name,
            // separated by spaces.
            mTitle?.text =
                getString(R.string.lista_prodotti_title) + " - " + getString(R.string.label_categoria) + " " + categoriaProdottiInfo?.nomeCategoria
        }
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Items come from the parameter but the adapter gets the categoriaInfo field; both are the
        // same object when called from onCreateView.
        mAdapter = ProdottiListAdapter(requireActivity(), categoriaInfo, buildItems(categoriaProdottiInfo))

        if (mListaProdotti != null) {
            mListaProdotti!!.layoutManager = mLayoutManager
        }
        if (mListaProdotti != null) {
            mListaProdotti!!.adapter = mAdapter
        }
        val dividerItemDecoration =
            DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        // Each call adds one more divider decoration to the same RecyclerView, so repeated calls
        // on one view draw repeated dividers.
        mListaProdotti!!.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Returns a fresh list with one ProdottoItem per stored product, in storage order, or an empty
     * list when storage has no product list for the category.
     */
    private fun buildItems(categoriaProdottiInfo: CategoriaProdottiInfo?): MutableList<ProdottoItem> {
        val list: MutableList<ProdottoItem> = ArrayList()
        val prodottosXCategoria = StorageUtil.loadProdottiXCategoria(categoriaProdottiInfo?.idCategoria, requireContext())
        if ((prodottosXCategoria.listaProdotti != null)) {
            for (prodottoInfo in prodottosXCategoria.listaProdotti!!) {
                list.add(ProdottoItem(prodottoInfo))
            }
        }
        return list
    }

    /**
     * Forwards the operation code to the listener unchanged, or drops it when none is set.
     */
    fun onButtonPressed(operation: Int) {
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Unlike the no-argument version, this uses the given category instead of categoriaInfo and
     * also calls notifyDataSetChanged after updateList. categoriaInfo itself is left unchanged.
     */
    fun notifyChange(categoriaProdottiInfo: CategoriaProdottiInfo) {
        if (mAdapter != null) mAdapter?.updateList(buildItems(categoriaProdottiInfo))

        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    companion object {
        /**
         * Builds the fragment with the two strings in its arguments, which onCreate reads back.
         */
        fun newInstance(param1: String?, param2: String?): ManageProdottiFragment {
            val fragment = ManageProdottiFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    private fun initFragment() {
    }
}
