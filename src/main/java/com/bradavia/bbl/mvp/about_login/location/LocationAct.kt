/*
 * Lets the user pick a place on an AMap map and returns that place to the calling screen. A device
 * location fix (requestLocation, then handleLocationResult, then showMyLocation) or a tip returned
 * by SearchLocationAct puts a selected item flagged isMyLocation into positions, and a POI search
 * then appends nearby places after it. Dragging the map clears the list and searches around the
 * new camera centre. The mapTouched flag separates user pans from camera moves made in code, so
 * only user pans start a search. The confirm button sends the selected item's name and address
 * back with result code 200.
 */
package com.bradavia.bbl.mvp.about_login.location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PositionItem
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.utils.view.MyMapView
import toast.ToastUtil
import adapter.QuickAdapter
import app.common.StringUtils

class LocationAct : BaseActivity() {

    /**
     * List passed to PositionAdapter when it is created; every path changes it in place and then
     * calls adapter.setList or notifyDataSetChanged so the rows follow it.
     */
    val positions = mutableListOf<PositionItem>()
    override fun getLayoutId(): Int {
        return R.layout.act_login_location
    }

    /**
     * Assigned in initData from MyMapView; every listener and location callback below reads it, so
     * nothing may touch it before initData runs.
     */
    lateinit var aMap: AMap

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "位置"
        findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.search)
        findViewById<ImageView>(R.id.iv_topRight).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_topRight).text = "搜索"
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The map view must get onCreate with the saved state before its map is read; onDestroy
        // and onSaveInstanceState are forwarded further down.
        findViewById<MyMapView>(R.id.myMapView).onCreate(savedInstanceState)
        aMap = findViewById<MyMapView>(R.id.myMapView).map
        aMap.animateCamera(CameraUpdateFactory.zoomBy(6f))//地图放大或缩小的倍数
        aMap.isMyLocationEnabled = false //是否显示定位箭头
        aMap.uiSettings.isMyLocationButtonEnabled = false //是否显示定位按键
        aMap.uiSettings.zoomPosition = 1
        aMap.uiSettings.isTiltGesturesEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isCompassEnabled = false //不显示指南针
        aMap.uiSettings.setLogoBottomMargin(-80)

        findViewById<RecyclerView>(R.id.rlv_locations).layoutManager = LinearLayoutManager(this)
        // The adapter is lateinit, so this assignment must come before the requestLocation call
        // below, which calls adapter.setList straight away.
        adapter = PositionAdapter(positions)
        val notDataView = layoutInflater.inflate(
            R.layout.layout_empty,
            findViewById<RecyclerView>(R.id.rlv_locations).parent as ViewGroup,
            false
        )
        adapter.setEmptyView(notDataView)
        // The empty view stays hidden until a search callback finishes; the callbacks turn it on
        // when no positions remain or the result code is not 1000.
        adapter.isUseEmpty = false
        findViewById<RecyclerView>(R.id.rlv_locations).adapter = adapter
        // Tapping row i moves the camera to that row's point without a new search, because
        // mapTouched is cleared first and onCameraChangeFinish then skips its search; a row with a
        // null latLonPoint throws here.
        adapter.setOnItemClickListener { adapter, view, i ->
            if (positions.isNotEmpty()) {
                mapTouched = false
                val lng = LatLng(positions[i].latLonPoint!!.latitude, positions[i].latLonPoint!!.longitude)
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(lng))

                // 列表单选
                for (item in positions) {
                    item.isSelect = false
                }
                positions[i].isSelect = true
                adapter.notifyDataSetChanged()
                // "当前位置" is the id that showMyLocation gives the device-fix item, so the location
                // button shows its selected icon only while that row is picked.
                if (positions[i].id == "当前位置") {
                    findViewById<ImageView>(R.id.iv_my_location).setBackgroundResource(R.mipmap.ic_my_location_sel)
                } else {
                    findViewById<ImageView>(R.id.iv_my_location).setBackgroundResource(R.mipmap.ic_my_location)
                }
            }
        }

        // Any touch sets the flag, and it stays set until a row tap, a search result or a new
        // location fix clears it again.
        aMap.setOnMapTouchListener {
            mapTouched = true
        }
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {
            }

            // Runs after every camera move, but rebuilds the list only after a touch. For example,
            // the user drags the map, the camera settles, the list is cleared and searchPois looks
            // 1000 m around the new target. The flag is not cleared here, so later camera moves
            // also search until something in code resets it.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                if (mapTouched) {
                    val latLng = cameraPosition.target
                    positions.clear()
                    adapter.setList(positions)
                    searchPois(latLng);
                }
            }
        })

        // Each press starts a fresh location request; requestLocation destroys the previous client
        // first.
        findViewById<ImageView>(R.id.iv_my_location).setOnClickListener {
            requestLocation(success = { aMapLocation -> showMyLocation(aMapLocation) })
        }

        requestLocation(success = { aMapLocation -> showMyLocation(aMapLocation) })
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            // MEDIUM_DELAY is the request code here, and onActivityResult accepts only a result
            // whose resultCode equals that same value.
            openActivityResout(SearchLocationAct::class.java, MEDIUM_DELAY)
        }

        findViewById<Button>(R.id.btnSure).setOnClickListener {
            if (positions.isNotEmpty()) {
                // Takes the first item marked isSelect as the chosen place.
                val selectPositionItem = positions.filter { it.isSelect }[0]
                val returnIntent = Intent()
                // Items flagged isMyLocation already hold a full address; search results get the
                // province and city put in front, the same text the rows display.
                var address = if (selectPositionItem.isMyLocation) {
                    selectPositionItem.address
                } else {
                    selectPositionItem.provinceName + selectPositionItem.cityName + selectPositionItem.address
                }

                // Cuts the address at the marker text only when the marker is found after the
                // first character. If it is found at index 5, the first 5 characters are kept; if
                // it is found at index 0 or not at all, the address is kept whole.
                if (address!!.indexOf("靠近") > 0) {
                    address = address.substring(0, address.indexOf("靠近"))
                }
                returnIntent.putExtra("location", selectPositionItem.poiName)
                returnIntent.putExtra("address", address)
                // finish runs even when positions is empty, and in that case no result is set.
                setResult(200, returnIntent)
            }
            finish()
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // Handles a tip from SearchLocationAct: the list is rebuilt around the tip, and the
            // tip itself becomes the first, selected row.
            if (resultCode == MEDIUM_DELAY) {
                val resultTip = data.getParcelableExtra<Tip>("location")
                if (resultTip == null){
                    return
                }
                positions.clear()
                adapter.setList(positions)

                // Cleared before the camera move so onCameraChangeFinish does not wipe the list
                // this method is about to fill.
                mapTouched = false
                val lng = LatLng(resultTip.point.latitude, resultTip.point.longitude)
                aMap.animateCamera(
                    CameraUpdateFactory
                        .newLatLngZoom(lng, 18f)
                )
                findViewById<ImageView>(R.id.iv_my_location).setBackgroundResource(R.mipmap.ic_my_location)
                var address = resultTip.address
                // A tip with an empty address falls back to its district so the row still shows
                // some text.
                if (resultTip.address.isEmpty()) {
                    address = resultTip.district
                }

                // The tip row gets an empty id and the isMyLocation flag. Its address is then
                // shown and returned without a prefix, and the search callback will not
                // auto-select the first result over it.
                val position = PositionItem(
                    "",
                    LatLonPoint(resultTip.point.latitude, resultTip.point.longitude),
                    resultTip.name,
                    address,
                )
                position.isSelect = true
                position.isMyLocation = true
                positions.add(position)
                // latlng is null, so this always runs the keyword search around the tip.
                searchFromSelection(null, resultTip)
            }
        }
    }


    /**
     * locationClient may be null, which the safe call covers; the location client is released
     * before the map view.
     */
    override fun onDestroy() {
        locationClient?.onDestroy()
        findViewById<MyMapView>(R.id.myMapView).onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //在activity执行onSaveInstanceState时执行MapView.onSaveInstanceState (outState)，保存地图当前的状态
        findViewById<MyMapView>(R.id.myMapView).onSaveInstanceState(outState)
    }

    /**
     * Looks for POIs with no keyword, up to 99 per page, within 1000 m of latlng. Results are
     * appended after any row already in the list, so a location or tip row stays first.
     */
    fun searchPois(latlng: LatLng) {
        val query = PoiSearch.Query("", "", "")
        query.pageSize = 99
        val poiSearch = PoiSearch(this, query)
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latlng.latitude, latlng.longitude), 1000)
        poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {
            }

            override fun onPoiSearched(poiResult: PoiResult?, code: Int) {
                if (code == 1000) {
                    poiResult?.pois?.forEach {
                        positions.add(
                            PositionItem(
                                it.poiId,
                                it.latLonPoint,
                                it.title,
                                it.snippet,
                                it.provinceName,
                                it.cityName,
                                it.adName,
                                it.cityCode,
                            )
                        )
                    }
                    // The first row is selected only when it came from this search, which happens
                    // when the list was empty before, as after a map drag; a location or tip row
                    // keeps its own selection.
                    if (positions.isNotEmpty() && !positions[0].isMyLocation) {
                        positions[0].isSelect = true
                    }
                    adapter.isUseEmpty = positions.isEmpty()
                    adapter.setList(positions)
                } else {
                    adapter.isUseEmpty = true
                }
            }
        })
        poiSearch.searchPOIAsyn()
    }

    /**
     * Looks for POIs whose keyword is the tip's name, 20 per page, within 10 000 m of the tip's
     * point; the result handling matches searchPois.
     */
    fun searchPoisByTip(tip: Tip) {
        val poiQuery = PoiSearch.Query(tip.name, "", "")
        poiQuery!!.pageSize = 20
        val poiSearch = PoiSearch(this, poiQuery)
        val bound = PoiSearch.SearchBound(
            LatLonPoint(
                tip.point.latitude,
                tip.point.longitude,
            ), 10000
        )
        poiSearch.bound = bound
        poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {
            }

            override fun onPoiSearched(poiResult: PoiResult?, code: Int) {
                if (code == 1000) {
                    poiResult?.pois?.forEach {
                        positions.add(
                            PositionItem(
                                it.poiId,
                                it.latLonPoint,
                                it.title,
                                it.snippet,
                                it.provinceName,
                                it.cityName,
                                it.adName,
                                it.cityCode,
                            )
                        )
                    }
                    if (positions.isNotEmpty() && !positions[0].isMyLocation) {
                        positions[0].isSelect = true
                    }
                    adapter.isUseEmpty = positions.isEmpty()
                    adapter.setList(positions)
                } else {
                    adapter.isUseEmpty = true
                }
            }
        })
        poiSearch.searchPOIAsyn()
    }


    private fun handleLocationResult(
        mLocationClient: AMapLocationClient,
        success: (AMapLocation) -> Unit,
        aMapLocation: AMapLocation
    ) {
        // A successful fix with a blank address is ignored and the client is left running.
        // Continuous mode keeps sending fixes, so the first one with an address, or any that
        // reports an error, stops the client.
        if (aMapLocation.errorCode == 0 && StringUtils.isBlank(aMapLocation.address)) {
            return
        }
        // Reached on the first fix that has an address or on any error, so the success callback
        // runs at most once per client.
        mLocationClient.stopLocation()
        if (aMapLocation.errorCode == 0) {
            success.invoke(aMapLocation)
        } else {
            ToastUtil.show(aMapLocation.errorInfo)
        }
    }

    /**
     * Binds each PositionItem to a row: name, a description built by the same rule as the confirm
     * button, and a tick that shows only when isSelect is true.
     */
    class PositionAdapter(data: MutableList<PositionItem>) :
        QuickAdapter<PositionItem, BaseViewHolder>(R.layout.item_login_location, data) {

        override fun convert(holder: BaseViewHolder, item: PositionItem) {
            holder.setText(R.id.tv_location_name, item.poiName)

            holder.setText(
                R.id.tv_location_name_dec,
                if (item.isMyLocation) item.address else item.provinceName + item.cityName + item.address
            )

            holder.setVisible(R.id.iv_position_select, item.isSelect)
        }
    }


    /**
     * Each call clears the list and destroys the previous client before it builds a new one, so
     * only one client delivers fixes at a time. The client runs in continuous high-accuracy mode
     * with address lookup and a 50 000 ms network timeout.
     */
    private fun requestLocation(success: (AMapLocation) -> Unit) {
        findViewById<ImageView>(R.id.iv_my_location).setBackgroundResource(R.mipmap.ic_my_location_sel)
        positions.clear()
        adapter.setList(positions)
        locationClient?.onDestroy()
        val mLocationClient = AMapLocationClient(this)
        locationClient = mLocationClient

        val mLocationOption = AMapLocationClientOption()
        mLocationOption.locationMode =
            AMapLocationClientOption.AMapLocationMode.Hight_Accuracy //可选，设置定位模式
        mLocationOption.httpTimeOut = 50000 //可选，设置网络请求超时时间
        mLocationOption.isLocationCacheEnable = true //可选，设置是否使用缓存定位
        mLocationOption.isOnceLocation = false //可选，设置是否单次定位
        mLocationOption.isNeedAddress = true //可选，设置是否返回逆地理地址信息
        mLocationOption.isWifiScan = true //可选，设置是否开启wifi扫描
        mLocationClient.setLocationOption(mLocationOption)

        mLocationClient.startLocation()
        // The listener is set after startLocation; each fix goes to handleLocationResult, which
        // decides when to stop the client.
        mLocationClient.setLocationListener {
            handleLocationResult(mLocationClient, success, it)
        }
    }

    /**
     * Each call adds two markers at the fix, a pulsing dot and a draggable needle, then zooms to
     * 18, puts the fix in as the selected "当前位置" row and searches 1000 m around it.
     */
    private fun showMyLocation(aMapLocation: AMapLocation) {
        val location = LatLng(aMapLocation.latitude, aMapLocation.longitude)
        val layoutInflater = LayoutInflater.from(this@LocationAct)
        val view = layoutInflater.inflate(
            R.layout.marker_location_point,
            findViewById(R.id.myMapView),
            false
        )

        val markerOption = MarkerOptions()
            .position(location)
            .icon(BitmapDescriptorFactory.fromView(view))
            .title("")
            .snippet("")
        val marker = aMap.addMarker(markerOption)
        // Alpha goes from 1.0 to 0.5 in 1000 ms and then reverses, over and over, so the dot fades
        // and returns every 2 s.
        val alphaAnimation: Animation = AlphaAnimation(1.0f, 0.5f) //初始化alpha渐变动画
        alphaAnimation.duration = 1000 //设置动画执行时间
        alphaAnimation.repeatCount = Animation.INFINITE //设置重复次数
        alphaAnimation.repeatMode = Animation.REVERSE

        marker.setAnimation(alphaAnimation)
        marker.startAnimation()

        val layoutInflater2 = LayoutInflater.from(this@LocationAct)
        val view2 = layoutInflater2.inflate(
            R.layout.marker_position_needle,
            findViewById(R.id.myMapView),
            false
        )
        val positionMarker = aMap.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromView(view2))
                .position(location)
                .draggable(true)
                .title("")
                .snippet("")
        )

        centerMaker = positionMarker
        // Pins the needle to the centre pixel of the map view, for example (540, 800) on a 1080 by
        // 1600 view, so it stays over the camera target that a drag search uses.
        centerMaker.setPositionByPixels(
            findViewById<MyMapView>(R.id.myMapView).width / 2,
            findViewById<MyMapView>(R.id.myMapView).height / 2
        )
        // Cleared before the camera animation so the move does not clear the row added below.
        mapTouched = false
        aMap.animateCamera(
            CameraUpdateFactory
                .newLatLngZoom(location, 18f)
        )
        val position = PositionItem(
            "当前位置",
            LatLonPoint(aMapLocation.latitude, aMapLocation.longitude),
            aMapLocation.poiName,
            aMapLocation.address,
        )

        position.provinceName = aMapLocation.province
        position.cityName = aMapLocation.city
        position.adName = aMapLocation.adCode
        position.cityCode = aMapLocation.cityCode

        position.isSelect = true
        position.isMyLocation = true
        // Added before searchPois so the fix row is first and the search results follow it.
        positions.add(position)
        searchPois(location)
    }

    /**
     * latlng wins when both are given; when both are null nothing is searched.
     */
    private fun searchFromSelection(latlng: LatLng?, tip: Tip?) {
        if (latlng != null) {
            searchPois(latlng)
        } else if (tip != null) {
            searchPoisByTip(tip)
        }
    }

    /**
     * Set by showMyLocation to the needle marker of the latest fix.
     */
    lateinit var centerMaker: Marker
    lateinit var adapter: PositionAdapter
    /**
     * True after the user touches the map; decides whether onCameraChangeFinish rebuilds the list.
     */
    var mapTouched = false
    /**
     * The client from the latest requestLocation, kept so the next request and onDestroy can
     * release it.
     */
    private var locationClient: AMapLocationClient? = null
}
