/*
 * Lists the tavoli of one sala in a vertical RecyclerView and keeps that list in step with
 * storage. onCreateView takes the SalaInfo from the fragment arguments, and initTavoli builds the
 * title and a TavoloInfoAdapter from it. Each onResume calls notifyChange(), which swaps salaInfo
 * for the stored sala with the same idSala and pushes its tavoli to the adapter. The host activity
 * calls notifyChange(SalaInfo) after adding a tavolo, giving the new list without reading storage.
 * Both refreshes skip the update while mAdapter is null, that is, until initTavoli has run. A
 * loading overlay is available when the host implements OverlayLoader.
 */
package it.velnoza.velnoza.activity.menu

import android.annotation.SuppressLint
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
import it.velnoza.velnoza.bean.server.TavoloInfo
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

class ManageTavoliFragment : Fragment(){
    private val TAG = "ManageTavoliFragment"

    private var mListaTavoli: RecyclerView? = null
    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mAdapter: TavoloInfoAdapter? = null


    /**
     * Starts as the copy from the arguments and is replaced by the stored sala on each resume;
     * notifyChange(SalaInfo) leaves it unchanged.
     */
    var salaInfo: SalaInfo?=null


    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private var mListener: OnCompleteFragmentInteractionListener? = null


    private var mRootView: View? = null
    private var mTitle: TextView? = null

    /**
     * Set in onAttach only when the host implements OverlayLoader; while it is null, showOverlay
     * and hideOverlay do nothing.
     */
    var mOvlLoader: OverlayLoader? = null


    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader) {
            mOvlLoader = context
        }
    }

    /**
     * Mostra l'overlay di caricamento dell'activity
     */
    fun showOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    /**
     * Nasconde l'overlay di caricamento dell'activity
     */
    fun hideOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreateView runs before onResume, so the adapter normally exists here and the list
        // reflects tavoli saved while the fragment was stopped.
        notifyChange()
    }

    /**
     * When several stored sale share the idSala, the last one wins; when none matches, the
     * previous salaInfo is kept and its tavoli are shown again.
     */
    fun notifyChange() {
        val listaSale = StorageUtil.loadAllSale(requireContext()).listaSale
        if(listaSale != null){
            for (sala in listaSale){
                if(sala.idSala == salaInfo?.idSala){
                    salaInfo = sala
                }
            }
        }

        if(mAdapter != null){
            mAdapter?.updateList(buildItems(salaInfo?.listaTavoli))
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    /**
     * The title is built by concatenating strings, which this lint check would otherwise flag.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View? {

        // Read each time the view is created, so a recreated view starts from the argument copy
        // until onResume reloads it from storage.
        salaInfo = arguments?.getSerializable(Constants.ARG_SALA_INFO) as SalaInfo?

        mRootView = inflater.inflate(R.layout.fragment_lista_tavoli, container, false)
        mListaTavoli = mRootView?.findViewById(R.id.lista_tavoli)
        mTitle = mRootView?.findViewById(R.id.lista_tavoli_title)

        // If the activity is not alive, the adapter is never created and later calls to
        // notifyChange leave the list untouched.
        if (Util.isActivityAlive(activity)) {
            initTavoli(salaInfo)
        }

        return mRootView
    }



    fun initTavoli(salaInfo: SalaInfo?) {
        Log.i(TAG, "salaInfo: " + salaInfo )
        // For example, "<lista_tavoli_title> - <label_sala> " followed by nomeSala.
        mTitle?.text = getString(R.string.lista_tavoli_title) + " - " +getString(R.string.label_sala) +" " +salaInfo?.nomeSala

        mLayoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)

        mAdapter = TavoloInfoAdapter(requireActivity(), buildItems(salaInfo?.listaTavoli))

        mListaTavoli?.layoutManager = mLayoutManager
        mListaTavoli?.adapter = mAdapter
        val mDividerItemDecoration = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
        mListaTavoli!!.addItemDecoration(mDividerItemDecoration)

    }

    /**
     * Keeps the order of listaTavoli, with one item per tavolo; a null list gives an empty list.
     */
    private fun buildItems(listaTavoli: List<TavoloInfo>?) : List<TavoloInfoItem> {
        val items = ArrayList<TavoloInfoItem>()
        if (listaTavoli != null) {
            for (tavolo in listaTavoli) {
                items.add(TavoloInfoItem(tavolo))
            }
        }
        return items
    }

    fun onButtonPressed(operation: Int) {
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    /**
     * Listener notified when an operation in this fragment is completed.
     */
    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    private fun initFragment() {

    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Unlike notifyChange(), this also calls notifyDataSetChanged after updateList, and it shows
     * the given sala without storing it in the salaInfo field.
     */
    fun notifyChange(salaInfo: SalaInfo) {
        if(mAdapter != null){
            mAdapter?.updateList(buildItems(salaInfo.listaTavoli))
        }
        mAdapter?.notifyDataSetChanged()
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ManageTavoliFragment.
         */
        fun newInstance(param1: String?, param2: String?): ManageTavoliFragment {
            // The param values are stored under ARG_PARAM1 and ARG_PARAM2 and read back in
            // onCreate, unless a caller replaces the arguments Bundle.
            val fragment = ManageTavoliFragment()
            val args =
                Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
