/*
 * Shows a list of suppliers filtered by supplier class, with one tab per class loaded from the
 * presenter. initView sets up the list with a loading placeholder and requests the classes.
 * onSupplierClsLoaded then builds the tabs, and both a tab change and pull-to-refresh call
 * filterSuppliers with the shared clsCode. The presenter replies through onSuppliersLoaded, which
 * stops the refresh and either fills the adapter or swaps in the empty view.
 */
package com.bradavia.bbl.mvp.main.supplier

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.angcyo.tablayout.DslTabLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Supplier
import com.bradavia.bbl.bean.SupplierCls
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import adapter.QuickAdapter
import app.base.BaseMvpFragment
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.SupplierUrls
import supplier.SupplierListener
import supplier.SupplierPresenter
import ui.RecyclerLayouts

class SupplierFragment: BaseMvpFragment<SupplierListener, SupplierPresenter>(), SupplierListener{

    /**
     * Created in initRecyclerView and always unwrapped with !!, so initRecyclerView must run
     * before any presenter callback reaches onSuppliersLoaded.
     */
    private var adapter: QuickAdapter<Supplier, BaseViewHolder>? = null

    /**
     * Class code sent to filterSuppliers; it starts as "all" and becomes the supcustCls of the
     * selected tab, so a pull-to-refresh reloads whichever class is currently selected.
     */
    var clsCode:String = "all";

    override fun getLayoutId(): Int{
        return R.layout.fragment_supplier
    }

    override fun initView(savedInstanceState: Bundle?, view: View){
        requireView().findViewById<TextView>(R.id.tv_topTitle).text = "入驻商"
        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.GONE

        initRecyclerView()

        // Tabs are built only after this result arrives in onSupplierClsLoaded.
        presenter.loadSupplierCls()

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            presenter.filterSuppliers(clsCode)
        }
    }

    private fun createEmptyView(message:String = "没有数据..."):View{
        // The RecyclerView is passed only so the inflated layout gets matching layout params; with
        // attachToRoot false it is not added here but handed to the adapter by the caller.
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, requireView().findViewById<RecyclerView>(R.id.rcv_supplier), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = message

        // 拦截点击，不做处理
        emptyView.setOnClickListener{
        }

        return emptyView;
    }

    private fun createLoadingView(message:String = "正在加载..."):View{
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, requireView().findViewById<RecyclerView>(R.id.rcv_supplier), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = message;

        // 拦截点击，不做处理
        loadingView.setOnClickListener{
        }

        return loadingView;
    }

    fun initRecyclerView(){
        RecyclerLayouts.setBaseVertical(hostActivity, requireView().findViewById(R.id.rcv_supplier));

        RecyclerLayouts.setItemDecoration(requireView().findViewById(R.id.rcv_supplier), 5, 5, 0, 0);

        adapter = object : QuickAdapter<Supplier, BaseViewHolder>(R.layout.item_supplier, ArrayList()){
            override fun convert(holder: BaseViewHolder, item: Supplier) {
                val riv_pic = holder.getView<ImageView>(R.id.riv_pic)

                // The address is the base picture URL with item.picUrl appended as is; the same
                // mipmap serves as placeholder while loading and as fallback when loading fails.
                Glide.with(hostActivity).load(SupplierUrls.instance.getSupplierPicUrl() + item.picUrl)
                    .placeholder(R.mipmap.mine_branch)
                    .error(R.mipmap.mine_branch).into(riv_pic);

                // 入驻商名称
                holder.setText(R.id.tv_supplierName, item.supcustName);

                // 起购金额
                holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(item.minDeliveryMomey));

                // 简介
                if (StringUtils.isBlank(item.customDescription)){
                    // Each optional section is hidden when its text is blank, and the else branch
                    // must show it again because holders are reused: without it, a row that hid a
                    // section for one supplier would keep it hidden for the next.
                    holder.setGone(R.id.ll_memo, true)
                }else{
                    holder.setGone(R.id.ll_memo, false)

                    holder.setText(R.id.tv_memo, item.customDescription);
                }

                // 证照
                if (StringUtils.isBlank(item.attachInfo)){
                    holder.setGone(R.id.ll_attachInfo, true)
                }else{
                    holder.setGone(R.id.ll_attachInfo, false)

                    holder.setText(R.id.tv_attachInfo, item.attachInfo);
                }

                // 经营范围
                if (StringUtils.isBlank(item.itemClsName)){
                    holder.setGone(R.id.ll_range, true)
                }else{
                    holder.setGone(R.id.ll_range, false)

                    holder.setText(R.id.tv_range, item.itemClsName);
                }

                // Opens the supplier detail screen with the whole Supplier serialized under the
                // key "supplier".
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    val bundle = Bundle()
                    bundle.putSerializable("supplier", item)
                    openActivity(SupplierAct::class.java, bundle)
                }
            }
        }

        // Until the first result arrives, the list shows the loading view; only an empty result
        // swaps in the "no data" view.
        adapter!!.setEmptyView(createLoadingView())

        requireView().findViewById<RecyclerView>(R.id.rcv_supplier).setAdapter(adapter)
    }

    override fun onSuppliersLoaded(supplierList: List<Supplier>) {
        // The refresh is finished before the result is checked, so the pull indicator also stops
        // on an empty result.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh();

        // An empty result clears the items and shows the empty view; a non-empty one replaces the
        // items, so rows from a previous class never carry over.
        if (CollectionUtils.isListEmpty(supplierList)) {
            adapter!!.setList(ArrayList());
            adapter!!.setEmptyView(createEmptyView());
        }else{
            adapter!!.setList(supplierList);
        }
    }

    override fun createPresenter(): SupplierPresenter{
        return SupplierPresenter(this)
    }

    override fun onSupplierClsLoaded(supplierClsList: List<SupplierCls>) {
        requireView().findViewById<DslTabLayout>(R.id.tab_layout).visibility = View.VISIBLE

        // Tabs are added in list order, so each tab's index equals its class's index in
        // supplierClsList, which the selection callback relies on.
        for (e in supplierClsList){
            val tv_cls = TextView(hostActivity)
            tv_cls.text = e.supcustName
            tv_cls.gravity = Gravity.CENTER
            tv_cls.setPadding(20, 0, 20, 0)

            requireView().findViewById<DslTabLayout>(R.id.tab_layout).addView(tv_cls)
        }

        requireView().findViewById<DslTabLayout>(R.id.tab_layout).configTabLayoutConfig {
            // Only a change reported with fromInner true and fromClick false reloads the list. The
            // first selected index is mapped back to its class, whose code is stored in clsCode
            // before filtering.
            onSelectIndexChange = { index, selectIndexList, fromClick, fromInner ->
                if (fromInner && !fromClick) {
                    clsCode = supplierClsList.get(selectIndexList.first()).supcustCls
                    presenter.filterSuppliers(clsCode)
                }
            }
        }
    }
}
