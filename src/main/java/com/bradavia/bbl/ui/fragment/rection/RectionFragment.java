/*
 * Shows a supplier list under a horizontal row of supplier categories, with a top-right button
 * that opens goods search. init finds the views, passes the search field to the presenter and
 * starts presenter.searchItemCls. Results come back through the IRectionView callbacks, which fill
 * the two adapters. Pull-to-refresh repeats that query for the current category. Tapping a
 * category stores its position in selectCls and its code in supplierCls, clears the search text
 * and asks the presenter to filter. Position 0 is an extra entry meaning no filter.
 */
package com.bradavia.bbl.ui.fragment.rection;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bradavia.bbl.R;
import com.bradavia.bbl.base.BaseMVPFragment;
import com.bradavia.bbl.bean.ModularCls;
import com.bradavia.bbl.bean.Supplier;
import com.bradavia.bbl.constant.Constant;
import com.bradavia.bbl.dialog.Dialog_Call;
import com.bradavia.bbl.ui.searchgoods.Act_SearchGoods;
import com.bradavia.bbl.ui.supplier.Act_Supplier;
import com.bradavia.bbl.utils.text.StringUtil;
import com.bradavia.bbl.utils.view.BaseRecyclerAdapter;
import com.bradavia.bbl.utils.view.BaseRecyclerHolder;
import com.bradavia.bbl.utils.view.RecyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.litepal.crud.DataSupport;

public class RectionFragment extends BaseMVPFragment<IRectionView, RectionPresenter> implements IRectionView, View.OnClickListener{

    /**
     * Root view inflated in initView; init finds every child through it, so initView must run
     * first.
     */
    private View view;
    private EditText et_supplier;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rcv_supplier,rcv_cls;
    private LinearLayout ll_topRight;
    private ImageView iv_topRight;

    //供应商类别
    private List<ModularCls> modularClses = new ArrayList<>();

    private BaseRecyclerAdapter<Supplier> supplierAdapter;
    private BaseRecyclerAdapter<ModularCls> clsAdapter;

    /**
     * A single span shared by every row's range label, used to color that label's prefix red.
     */
    private ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);

    //正在选中的
    private int selectCls = 0;
    //选中的供应商类别
    private String supplierCls = "";

    @Override
    protected View initView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fra_rection,null);

        return view;
    }

    @Override
    public RectionPresenter initPresenter() {
        return new RectionPresenter(this);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle("直配进货");
        hideBack();
        et_supplier = (EditText) view.findViewById(R.id.et_supplier);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        rcv_supplier = (RecyclerView) view.findViewById(R.id.rcv_supplier);
        rcv_cls = (RecyclerView) view.findViewById(R.id.rcv_cls);
        ll_topRight = (LinearLayout) view.findViewById(R.id.ll_topRight);
        iv_topRight = (ImageView) view.findViewById(R.id.iv_topRight);
        // Reveals the top bar's right slot with a search icon; taps on it go to onClick below.
        ll_topRight.setVisibility(View.VISIBLE);
        iv_topRight.setVisibility(View.VISIBLE);
        iv_topRight.setImageResource(R.mipmap.search_goods);
        ll_topRight.setOnClickListener(this);

        // The presenter holds the search field itself; the category handler empties this field on
        // every category change.
        presenter.setEditText(et_supplier);

        swipeRefresh.setColorSchemeColors(Color.BLUE, Color.WHITE, Color.BLUE, Color.WHITE);
        // Starts with the spinner off; hideLoading turns it off again after each query.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reruns the full query with the current category code; an empty
                // code corresponds to the first entry.
                presenter.searchItemCls(supplierCls);
            }
        });

        presenter.searchItemCls(supplierCls);

        initRecyclerView();
    }

    /**
     * Must run before the presenter calls setSupplierAdapter or setClsAdapter, since both write to
     * adapters created here.
     */
    private void initRecyclerView(){
        RecyManager.setBase(getActivity(),rcv_supplier,0);
        supplierAdapter = new BaseRecyclerAdapter<Supplier>(getActivity(),R.layout.adapter_supplier) {
            @Override
            public void convert(BaseRecyclerHolder holder, Supplier supplier, int p, boolean isScrolling) {

                holder.setText(R.id.tv_name,supplier.getSupplierName());
                holder.setText(R.id.tv_name,supplier.getSupplierName());
                // Concatenating with an empty string turns the minimum amount into text.
                holder.setText(R.id.tv_minMoney,"" + supplier.getMinDeliveryMomey());

                TextView tvTel = holder.getView(R.id.tv_tel);
                // The number is trimmed before the check, so a number made only of spaces also
                // hides the row.
                if (StringUtil.isEmpty(supplier.getSupTel().trim())){
                    tvTel.setVisibility(View.GONE);
                }else {
                    tvTel.setVisibility(View.VISIBLE);
                    tvTel.setText(supplier.getSupTel());
                }

                // The listener is set even when the row is hidden, but a GONE view receives no
                // taps, so the call dialog opens only for rows that show a number.
                tvTel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Dialog_Call(getActivity(),supplier.getSupcustName(),supplier.getSupTel()).showDialog();
                    }
                });

                ImageView ivLogo = holder.getView(R.id.iv_supLogo);
                // The logo URL is the configured picture host, then a fixed supplier folder, then
                // the supplier's file name; Glide shows default_picture if loading fails.
                String logoUrl = Constant.getCommonSetting().getPicUrl() + "/upload/images/supplier/" + supplier.getPicUrl();
                Glide.with(getActivity()).load(logoUrl).error(R.mipmap.default_picture).into(ivLogo);

                TextView tvRange = holder.getView(R.id.tv_range);
                if (StringUtil.isEmpty(supplier.getItemClsName())) {
                    tvRange.setText("经营范围: 暂无");
                }else {
                    tvRange.setText("经营范围: " + supplier.getItemClsName());
                }
                // Indices 0 to 5 (end exclusive) cover the four-character label and its colon.
                // Only that prefix turns red, and the value after it keeps its normal color.
                SpannableStringBuilder style = new SpannableStringBuilder(tvRange.getText().toString());
                style.setSpan(redSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvRange.setText(style);

                // Tapping a row opens the supplier screen, passing the whole Supplier as a
                // Serializable under the key supplier.
                holder.getView(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("supplier", supplier);
                        openActivity(Act_Supplier.class, bundle);
                    }
                });
            }
        };

        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(supplierAdapter);
        alphaAdapter.setFirstOnly(true);
        alphaAdapter.setDuration(500);
        rcv_supplier.setAdapter(alphaAdapter);

        RecyManager.setHorizontalBase(getActivity(),rcv_cls,0);
        clsAdapter = new BaseRecyclerAdapter<ModularCls>(getActivity(),R.layout.adapter_suppliercls) {
            @Override
            public void convert(BaseRecyclerHolder holder, ModularCls modularCls, int p, boolean isScrolling) {
                holder.setText(R.id.tv_clsName,modularCls.getSupcustName());
                // The highlighted tab is the one whose adapter position equals selectCls. Because
                // it is a position, it stays correct only while the category list keeps its order.
                if (p == selectCls) {
                    holder.setTextColor(R.id.tv_clsName,R.color.themeCorlor);
                    holder.setViewVisible(R.id.v_line,View.VISIBLE);
                }else {
                    holder.setTextColor(R.id.tv_clsName,R.color.gray_333);
                    holder.setViewVisible(R.id.v_line,View.INVISIBLE);
                }

                holder.getView(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the tab that is already selected does nothing, so no repeat
                        // filter is sent.
                        if (p != selectCls) {
                            selectCls = p;
                            // Clears any typed search so the new filter applies to the category
                            // alone.
                            et_supplier.setText("");

                            // Position 0 is the extra entry added in setClsAdapter, so it maps to
                            // an empty code. For example, tapping position 2 stores 2 in selectCls
                            // and that row's getSupcustCls in supplierCls.
                            if (p == 0) {
                                supplierCls = "";
                                presenter.filterSupplier(supplierCls);
                            }else {
                                supplierCls = modularCls.getSupcustCls();
                                presenter.filterSupplier(supplierCls);
                            }

                            // A full rebind is needed so the old tab loses its color and underline
                            // and the new one gains them.
                            clsAdapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        };

        rcv_cls.setAdapter(clsAdapter);
    }

    @Override
    public void showLoading() {
        bShowLoading(true,"正在加载...");
    }

    @Override
    public void hideLoading() {
        // Also stops the pull-to-refresh spinner, so one call ends either kind of loading.
        swipeRefresh.setRefreshing(false);
        bHideLoading();
    }

    @Override
    public void noFind() {
        // setSupplierAdapter reverses this when a non-empty list arrives.
        rcv_supplier.setVisibility(View.GONE);
        bShowNoFind(null);
    }

    @Override
    public void setSupplierAdapter(List<Supplier> supplierList) {
        // Null or empty input changes nothing, so the previous list or the no-find state stays as
        // it was.
        if (supplierList != null && supplierList.size() > 0){
            rcv_supplier.setVisibility(View.VISIBLE);
            bHideNofindLoading();

            // Sorts the caller's list in place, ascending by sortNum; sort numbers 3, 1, 2 display
            // as 1, 2, 3.
            Collections.sort(supplierList, new Comparator<Supplier>() {
                @Override
                public int compare(Supplier s1, Supplier s2) {
                    return s1.getSortNum() - s2.getSortNum();
                }
            });

            supplierAdapter.setData(supplierList);
        }
    }

    @Override
    public void onClick(View view) {
        // Only ll_topRight is registered with this listener in init, so the switch has a single
        // case.
        switch (view.getId()){
            case R.id.ll_topRight:
                Bundle bundle = new Bundle();
                bundle.putInt("searchType",2);
                openActivity(Act_SearchGoods.class,bundle);
                break;
        }
    }

    @Override
    public void setClsAdapter() {

        // Rebuilds the list from scratch on each call, so repeated calls do not duplicate tabs.
        modularClses.clear();

        // This entry has no category code and is always at position 0; the click handler treats
        // that position as no filter.
        ModularCls modularCls = new ModularCls();
        modularCls.setSupcustName("全部");
        modularClses.add(modularCls);

        // The remaining tabs are every ModularCls row in the LitePal database, in the order
        // findAll returns them.
        modularClses.addAll(DataSupport.findAll(ModularCls.class));

        clsAdapter.setData(modularClses);
    }
}
