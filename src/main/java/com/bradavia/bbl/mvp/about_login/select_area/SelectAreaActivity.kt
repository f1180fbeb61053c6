/*
 * Shows the areas as an expandable tree and returns the tapped node to the caller. On start it
 * sets the title, wires the back button and asks the presenter to load areas. The areas then come
 * back through showAreas, which builds the tree and attaches the adapter. Loading indicators are
 * passed on to the base activity's helpers.
 */
package com.bradavia.bbl.mvp.about_login.select_area

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.areaselect.AreaPresenter
import app.areaselect.NodeTreeAdapter
import app.areaselect.NodeTreeBuilder
import app.areaselect.SelectAreaView
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.R.id.iv_back
import com.bradavia.bbl.R.id.lv_area
import com.bradavia.bbl.R.id.tv_topTitle

class SelectAreaActivity: BaseMvpActivity<SelectAreaView, AreaPresenter>(), SelectAreaView {

    override fun getLayoutId(): Int {
        return R.layout.act_login_register_area
    }

    lateinit var adapter: NodeTreeAdapter;

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(tv_topTitle).text = "区域选择";
        bindClickListeners();
        presenter.loadAreas()

    }


    override fun showAreas(areaList: List<Node<*>>) {

        // When the adapter reports a node click, the screen ends. The node, which Node makes
        // serializable, goes into the result intent under "area", and MEDIUM_DELAY is used as the
        // result code.
        adapter =
            NodeTreeAdapter(activity2, NodeTreeBuilder.buildTree(areaList as MutableList<Node<*>>),
                object : NodeTreeAdapter.OnNodeClickListener {
                    override fun onNodeClick(node: Node<*>) {
                        var intent = Intent();
                        intent.putExtra("area", node);
                        setResult(MEDIUM_DELAY, intent);
                        finish();
                    }

                });
        findViewById<ListView>(lv_area).setAdapter(adapter)

    }

    override fun hideLoading() {
        bHideLoading();
    }

    override fun showLoading(title: String) {
        bShowLoading(title);

    }

    override fun createPresenter():AreaPresenter{
        return AreaPresenter(this);
    }

  
    fun bindClickListeners() {
        findViewById<ImageView>(iv_back).setOnClickListener {

            finish()

        };
    }


}
