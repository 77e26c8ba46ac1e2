/*
 * Lists every stored sala as a vertical list with dividers, ordered by numeric id. onCreateView
 * inflates the layout and, while the activity is alive, calls initSale. initSale sets the title,
 * loads all sale from StorageUtil and attaches a SalaInfoAdapter built by buildItems. notifyChange
 * is called from onResume and by ManageSaleActivity after it saves a new sala; it reloads from
 * storage and passes the rebuilt list to the adapter. Overlay show and hide go to the host only
 * when it implements OverlayLoader.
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
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ManageSaleFragment : Fragment() {
    private val TAG = "ManageSaleFragment"
    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Read by onButtonPressed and cleared in onDetach; while it is null, presses are dropped.
     */
    private var mListener: OnCompleteFragmentInteractionListener? = null

    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mOvlLoader: OverlayLoader? = null

    private var mRootView: View? = null
    private var mTitle: TextView? = null
    private var mListaSale: RecyclerView? = null
    /**
     * Created in initSale. It stays null if the activity was gone at onCreateView, and
     * notifyChange then skips the update.
     */
    var mAdapter: SalaInfoAdapter? = null

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host leaves mOvlLoader null, so showOverlay and hideOverlay do nothing.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // When the fragment comes from ManageSaleActivity, its arguments are the intent
            // extras, so these keys are read from there and may be absent.
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "<lifecycle> onResume")
        // Reloads from storage on every resume, so the list matches storage after returning from
        // another screen. The first resume repeats the load already done by initSale.
        notifyChange()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "<lifecycle> onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_lista_sale, container, false)
        mListaSale = mRootView?.findViewById(R.id.lista_sale)
        mTitle = mRootView?.findViewById(R.id.lista_sale_title)
        if (Util.isActivityAlive(activity)) {
            initSale()
        }
        return mRootView
    }

    fun initSale() {
        if (mTitle != null) {
            mTitle?.text = getString(R.string.lista_sale_title)
        }

        val context = requireContext()
        // The full set is loaded on each call, and the fragment keeps no copy of it.
        val saleSerialized = StorageUtil.loadAllSale(context)

        // Questo e' un elemento di tipo RecyclerView.LayoutManager
        // - va bene tutto cio' che eredita da questo tipo
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Per creare l'adapter devo passare un elenco di elementi da mostrare: in questo caso un elenco di sale
        // Questa funzione (definita piu' in basso), crea un elenco di elementi (List<SalaInfoItem>
        // a partire da un elenco di SalaInfo
        mAdapter = SalaInfoAdapter(
            requireActivity(),
            buildItems(saleSerialized.listaSale)
        )


        if (mListaSale != null) mListaSale!!.setLayoutManager(mLayoutManager)

        if (mListaSale != null) mListaSale!!.setAdapter(mAdapter)


        val dividerItemDecoration =
            DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
        // One decoration is added per call, and initSale is called only from onCreateView, once
        // per inflated view.
        mListaSale!!.addItemDecoration(dividerItemDecoration)

        // Ora abbiamo tutti gli elementi che servono per visualizzare le sale (mListaSale + mAdapter + mLayoutManager)
    }

    // Creo una lista di oggetti SalaInfoItem a partire dalla lista di SalaInfo, ordinata per id
    private fun buildItems(listaSale: List<SalaInfo>?): MutableList<SalaInfoItem> {
        val result: MutableList<SalaInfoItem> = ArrayList()
        if (listaSale != null) {
            // Example: ids "10", "2" and "1" give 1, 2, 10, where a text sort would give 1, 10, 2.
            // toInt throws on any non-numeric id, and null ids come first.
            val listaOrdinata = listaSale.sortedBy { it.idSala?.toInt() }
            listaOrdinata.forEach { sale ->
                result.add(SalaInfoItem(sale))
            }
        }
        return result
    }

    fun onButtonPressed(operation: Int) {
        // Passes the code through unchanged, or drops it when no listener is set.
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    fun notifyChange() {
        // requireContext makes this throw if the fragment is not attached, so callers may invoke
        // it only while it is attached.
        val sale = StorageUtil.loadAllSale(requireContext())
        // No separate notifyDataSetChanged is called here, so the refresh depends on updateList.
        if (mAdapter != null) mAdapter?.updateList(buildItems(sale.listaSale))
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    companion object {
        /**
         * Stores the two strings as arguments; ManageSaleActivity then replaces that bundle with
         * its intent extras.
         */
        fun newInstance(param1: String?, param2: String?): ManageSaleFragment {
            val fragment = ManageSaleFragment()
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
