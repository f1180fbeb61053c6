/*
 * These are the view callbacks that AreaPresenter drives while loading and showing area nodes.
 */
package app.areaselect

import com.bradavia.bbl.mvp.about_login.select_area.Node

interface SelectAreaView {

    fun showLoading(message:String)

    fun hideLoading()

    fun showAreas(areas: List<Node<*>>)

}
