/*
 * Display callbacks for seckill lists, goods lists and hiding the loading indicator.
 */
package app.seckill

import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Seckill

interface SeckillView {

    fun showSeckills(seckills: MutableList<Seckill>)

    fun hideLoading()

    fun showGoods(goods: MutableList<Goods>)
}
