/*
 * Lets the user add a product to a category or edit an existing one, saving the category's product
 * list through StorageUtil. onCreateView binds the form views and, when the host activity is
 * alive, initFragment reads the category and an optional ProdottoItem from the arguments: no item
 * means create mode, otherwise the fields are prefilled for editing. In both modes the same button
 * gets a click handler that checks the four fields in order and rejects duplicate names. It then
 * shows the overlay, writes storage, and finishes the host activity after a short delay. The
 * overlay comes from the attached context when it implements OverlayLoader.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.bean.server.ProdottiXCategoria
import it.velnoza.velnoza.bean.server.ProdottoInfo
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

class CreateProdottoFragment : Fragment() {
    /**
     * Set in onAttach only when the context implements OverlayLoader; otherwise it stays null and
     * showOverlay and hideOverlay do nothing.
     */
    var mOvlLoader: OverlayLoader? = null
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mListener: OnCompleteFragmentInteractionListener? = null
    private var mRootView: View?=null
    private var btnCreaProdotto:Button?=null
    private var title: TextView?=null
    /**
     * Category whose product list is read and written; its idCategoria selects which stored
     * ProdottiXCategoria is loaded.
     */
    var categoriaInfo: CategoriaProdottiInfo?=null
    /**
     * Product being edited; null selects create mode both in initFragment and in
     * isProductNamePresent.
     */
    var prodottoItem: ProdottoItem?=null
    private var nomeProdotto: EditText?=null
    private var prezzo1: EditText?=null
    private var prezzo2: EditText?=null
    private var prezzo3: EditText?=null
    /**
     * Bound to the main looper so the delayed overlay hide and activity finish run on the UI
     * thread.
     */
    private var handler = Handler(Looper.getMainLooper())


    private val TAG = "CreateProdottoFragment"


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

    fun showOverlay(){
        if(mOvlLoader!=null){
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    fun hideOverlay(){
        if(mOvlLoader!=null){
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional here; without them both params stay null.
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView=inflater.inflate(R.layout.fragment_crea_prodotto, container, false)
        btnCreaProdotto=mRootView?.findViewById(R.id.btn_crea_prodotto)
        title=mRootView?.findViewById(R.id.title_categoria)
        nomeProdotto=mRootView?.findViewById(R.id.nome_prodotto)
        prezzo1=mRootView?.findViewById(R.id.prezzo_prod1)
        prezzo2=mRootView?.findViewById(R.id.prezzo_prod2)
        prezzo3=mRootView?.findViewById(R.id.prezzo_prod3)
        // Views are bound first because initFragment writes into them; when Util.isActivityAlive
        // is false the view is returned with no click handler and no category label.
        if (Util.isActivityAlive(activity))
                initFragment()
        return mRootView
    }

    private fun initFragment(){
        // requireArguments throws IllegalStateException when the fragment has no arguments, so the
        // bundle must carry the category and, for editing, the product.
        val args:Bundle=requireArguments()
        // Both values are read as Serializable and cast to nullable types, so a missing key yields
        // null rather than an exception.
        categoriaInfo=args.getSerializable(Constants.ARG_CAT_PROD_INFO) as CategoriaProdottiInfo?
        prodottoItem = args.getSerializable(Constants.ARG_PROD_INFO) as ProdottoItem?
        if(prodottoItem==null)
            init4CreateProduct()
        else
            init4ModifyProduct()
        //Imposto la label della categoria selezionata
        title?.text=buildString {
            append(getString(R.string.label_categoria))
            append(' ')
            append(categoriaInfo?.nomeCategoria)
        }
    }


    private fun init4ModifyProduct(){
        Log.i(TAG,"init4ModifyProduct")
        // Prefills the form from the stored product; a null prodottoInfo leaves the fields empty.
        nomeProdotto?.setText(prodottoItem?.prodottoInfo?.nomeProdotto)
        prezzo1?.setText(prodottoItem?.prodottoInfo?.prezzo1)
        prezzo2?.setText(prodottoItem?.prodottoInfo?.prezzo2)
        prezzo3?.setText(prodottoItem?.prodottoInfo?.prezzo3)
        btnCreaProdotto?.setOnClickListener {
            // Edit mode reads the fields without trimming, so a value made only of spaces passes
            // the emptiness checks below and is trimmed only when modifyProduct stores it.
            val nomeProd:String=nomeProdotto?.text.toString()
            val prezzo1Prod:String=prezzo1?.text.toString()
            val prezzo2Prod:String=prezzo2?.text.toString()
            val prezzo3Prod:String=prezzo3?.text.toString()


            // Checks run in the order name, price 1, price 2, price 3; only the first missing
            // field gets a toast, and nothing is saved unless all four are non-empty.
            if (nomeProd.isNotEmpty()){
                if (prezzo1Prod.isNotEmpty()){
                    if (prezzo2Prod.isNotEmpty()){
                        if (prezzo3Prod.isNotEmpty()){
                            // Loaded again on each click so the duplicate check sees what is
                            // currently stored.
                            val prodCategoria=StorageUtil.loadProdottiXCategoria(categoriaInfo?.idCategoria,requireContext())
                            if(!isProductNamePresent(prodCategoria,nomeProd)){
                                showOverlay()
                                modifyProduct(prodottoItem?.prodottoInfo?.idProdotto!!,nomeProd,prezzo1Prod,prezzo2Prod,prezzo3Prod,prodCategoria)
                                // Saving has already finished at this point; only hiding the
                                // overlay and finishing the activity wait the 100 ms, so the
                                // overlay stays visible at least that long.
                                handler.postDelayed({
                                    hideOverlay()
                                    requireActivity().finish()
                                }, 100)
                            }else{
                                Util.catchedToastMessage(requireContext(),getString(R.string.err_product_already_present,),Toast.LENGTH_SHORT)
                            }
                        }else{
                            Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo3,),Toast.LENGTH_SHORT)
                        }
                    }else{
                        Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo2,),Toast.LENGTH_SHORT)
                    }
                }else{
                    Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo1,),Toast.LENGTH_SHORT)
                }
            }else{
                Util.catchedToastMessage(activity,getString(R.string.err_missig_nome_prodotto,),Toast.LENGTH_SHORT)
            }
        }

    }

    /**
     * Compares trimmed names ignoring case, so " Pizza" and "pizza" collide. In edit mode an entry
     * whose stored name exactly equals the edited product's original name is skipped: editing
     * "Pizza" and typing "PIZZA " matches only that original entry, which is excluded, so the
     * result is false.
     */
    private fun isProductNamePresent(prodCategoria: ProdottiXCategoria, nomeProd: String): Boolean {
        var isPresent=false
        if(prodottoItem==null){
            // A null product list counts as empty, so no duplicate is ever reported for it.
            for (prodotto in prodCategoria.listaProdotti.orEmpty()){
                if (prodotto.nomeProdotto?.trim().equals(nomeProd.trim(),true)){
                    isPresent=true
                    break
                }
            }

        }else{
            //In modifica il nome originale del prodotto non conta come duplicato
            for (prodotto in prodCategoria.listaProdotti.orEmpty()){
                if (prodotto.nomeProdotto?.trim().equals(nomeProd.trim(),true) && prodotto.nomeProdotto != prodottoItem?.prodottoInfo?.nomeProdotto){
                    isPresent=true
                    break
                }
            }
        }
        return isPresent

    }

    private fun init4CreateProduct(){
        Log.i(TAG,"init4ModifyProduct")
        btnCreaProdotto?.setOnClickListener {
            // Create mode trims before the checks, so input made only of spaces is treated as
            // missing.
            val nomeProd:String=nomeProdotto?.text.toString().trim()
            val prezzo1Prod:String=prezzo1?.text.toString().trim()
            val prezzo2Prod:String=prezzo2?.text.toString().trim()
            val prezzo3Prod:String=prezzo3?.text.toString().trim()


            if (nomeProd.isNotEmpty()){
                if (prezzo1Prod.isNotEmpty()){
                    if (prezzo2Prod.isNotEmpty()){
                        if (prezzo3Prod.isNotEmpty()){
                            // This same loaded instance is handed to createProduct, which takes
                            // the next id from it, appends to it and saves it.
                            val prodCategoria=StorageUtil.loadProdottiXCategoria(categoriaInfo?.idCategoria,requireContext())
                            if(!isProductNamePresent(prodCategoria,nomeProd)){
                                showOverlay()
                                createProduct(nomeProd,prezzo1Prod,prezzo2Prod,prezzo3Prod,prodCategoria)
                                handler.postDelayed({
                                    hideOverlay()
                                    requireActivity().finish()
                                }, 100)
                            }else{
                                Util.catchedToastMessage(requireContext(),getString(R.string.err_product_already_present,),Toast.LENGTH_SHORT)
                            }
                        }else{
                            Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo3,),Toast.LENGTH_SHORT)
                        }
                    }else{
                        Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo2,),Toast.LENGTH_SHORT)
                    }
                }else{
                    Util.catchedToastMessage(activity,getString(R.string.err_missig_prezzo1,),Toast.LENGTH_SHORT)
                }
            }else{
                Util.catchedToastMessage(activity,getString(R.string.err_missig_nome_prodotto,),Toast.LENGTH_SHORT)
            }
        }

    }

    /**
     * Reloads the category from storage, edits in place the first entry whose idProdotto matches,
     * and saves the whole list back; when no entry matches, the list is saved unchanged.
     */
    private fun modifyProduct(idProdotto: String,
                              nomeProdotto: String,
                              prezzo1: String,
                              prezzo2: String,
                              prezzo3: String,
                              prodottiXCategoria: ProdottiXCategoria) {

        val prodCategoria=StorageUtil.loadProdottiXCategoria(categoriaInfo?.idCategoria,requireContext())
        var prodottoInfo:ProdottoInfo?=null
        for (prodotto in prodCategoria.listaProdotti.orEmpty()){
            if (prodotto.idProdotto == idProdotto){
                prodottoInfo=prodotto
                break
            }
        }
        prodottoInfo?.nomeProdotto=nomeProdotto.trim()
        prodottoInfo?.prezzo1=prezzo1.trim()
        prodottoInfo?.prezzo2=prezzo2.trim()
        prodottoInfo?.prezzo3=prezzo3.trim()
        StorageUtil.saveProdottiXCategoria(prodCategoria,requireContext())

    }

    /**
     * Builds a new ProdottoInfo with trimmed values and an id from findNextId, appends it with
     * addProdotto, and persists the whole category list.
     */
    private fun createProduct(nomeProdotto: String, prezzo1: String, prezzo2: String, prezzo3: String,prodottiXCategoria: ProdottiXCategoria) {
        Log.i(TAG,"createProduct: nome $nomeProdotto prezzo1 $prezzo1 prezzo2 $prezzo2 prezzo3 $prezzo3")
        val prodottoInfo:ProdottoInfo= ProdottoInfo()
        val idProdotto:String= findNextId(prodottiXCategoria)
        Log.i(TAG,"prodottiXCategoria: $prodottiXCategoria")
        prodottoInfo.nomeProdotto=nomeProdotto.trim()
        prodottoInfo.idProdotto=idProdotto.trim()
        prodottoInfo.prezzo1=prezzo1.trim()
        prodottoInfo.prezzo2=prezzo2.trim()
        prodottoInfo.prezzo3=prezzo3.trim()
        prodottiXCategoria.addProdotto(prodottoInfo)
        StorageUtil.saveProdottiXCategoria(prodottiXCategoria,requireContext())
    }

    /**
     * Returns one more than the largest numeric id: ids "0", "3" and "7" sort descending to "7",
     * giving "8". A null or empty list gives "0". Ids are compared as integers, so "10" ranks
     * above "9".
     */
    private fun findNextId(prodottiXCategoria: ProdottiXCategoria): String {
        return if (prodottiXCategoria.listaProdotti != null && prodottiXCategoria.listaProdotti!!.isNotEmpty()){
            val prod=prodottiXCategoria.listaProdotti!!.sortedByDescending { it.idProdotto?.toInt() }[0]
            (prod.idProdotto?.toInt()!! +1).toString()
        }else{
            "0"
        }
    }



    /**
     * Forwards the operation code to mListener when one is set; onDetach clears it, so no call
     * reaches a detached listener.
     */
    fun onButtonPressed(operation:Int){
        mListener?.onCompleteFragmentInteraction(operation)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Callback through which a host receives an operation code from this fragment.
     */
    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation:Int)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        private const val ARG_PARAM2 = "param2"

        /**
         * Stores the two optional strings under ARG_PARAM1 and ARG_PARAM2, which onCreate reads
         * back. initFragment reads the category and product under Constants keys, which this
         * bundle does not contain, so they must be added to it separately.
         */
        fun newInstance(param1: String?, param2: String?) = CreateProdottoFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
