/*
 * Turns barcode-scanner broadcasts from several device vendors into one callback. Construction
 * builds an IntentFilter with six result actions and immediately sends two broadcasts through the
 * application context: a scan-config intent carrying EXTRA_SCAN_MODE 3 and an on/off intent
 * carrying scanneronoff 1. startListening registers scanReceiver against that filter and
 * stopListening removes it, both on MyApplication.instance, so the two calls are meant to be
 * paired. The receiver matches the incoming action, reads that vendor's extra, trims it and passes
 * it to the ScanListener.
 */
package com.bradavia.bbl.utils.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.bradavia.bbl.MyApplication

class MyScanner(val listener: ScanListener?) {
    val scannerBroadcastAction = "com.android.server.scannerservice.broadcast"
    val scanResultAction = "android.intent.action.SCANRESULT"
    val sendBroadcastAction = "com.barcode.sendBroadcast"
    val decodeDataAction = "android.intent.ACTION_DECODE_DATA"
    val nlscanAction = "nlscan.action.SCANNER_RESULT"
    val scanConfigAction = "ACTION_BAR_SCANCFG"
    val onOffAction = "com.android.server.scannerservice.onoff"
    val honeywellAction = "com.honeywell.tools.action.scan_result"
    /**
     * Filled in init with the six result actions; the config and on/off actions are only sent from
     * init and are not listened for.
     */
    var filter: IntentFilter? = null
    init {
        filter = IntentFilter()
        filter!!.addAction(sendBroadcastAction);
        filter!!.addAction(scannerBroadcastAction);
        filter!!.addAction(scanResultAction);
        filter!!.addAction(nlscanAction);
        filter!!.addAction(decodeDataAction);
        filter!!.addAction(honeywellAction);

        //config
        val scanCfg = Intent(scanConfigAction)
        scanCfg.putExtra("EXTRA_SCAN_MODE",3)

        MyApplication.instance.sendBroadcast(scanCfg)

        //onoff
        val intent = Intent(onOffAction)
        intent.putExtra("scanneronoff", 1)
        MyApplication.instance.sendBroadcast(intent)

    }
    fun stopListening(){
        try {
            // unregisterReceiver throws when the receiver is not currently registered, for example
            // stopListening before startListening or twice in a row; the catch prints the trace
            // and returns.
            MyApplication.instance.unregisterReceiver(scanReceiver)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

    }
    fun startListening(){
        try {
            // Registering on the application context keeps the receiver active across screens
            // until stopListening is called.
            MyApplication.instance.registerReceiver(scanReceiver, filter);
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }


    // Each scanner vendor broadcasts its result under its own action and extra key.
    val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Each branch reads a different extra key; if that extra is missing or listener is null
        // the branch falls through and the scan is dropped without any callback.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == scannerBroadcastAction) {
                val barcode = intent.getStringExtra("scannerdata")
                if (barcode != null && listener != null) {
                    // trim with it <= ' ' strips spaces and control characters at both ends, so "
                    // ABC123\n" reaches the listener as "ABC123".
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            } else if (action == scanResultAction) {
                val barcode = intent.getStringExtra("value")
                if (barcode != null && listener != null) {
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            } else if (action == sendBroadcastAction) {
                val barcode = intent.getStringExtra("BARCODE")
                if (barcode != null && listener != null) {
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            } else if (action == decodeDataAction) {
                val barcode = intent.getStringExtra("barcode_string")
                if (barcode != null && listener != null) {
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            } else if (action == nlscanAction) {
                val barcode = intent.getStringExtra("SCAN_BARCODE1")
                if (barcode != null && listener != null) {
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            } else if (action == honeywellAction) {
                val barcode = intent.getStringExtra("decode_rslt")
                if (barcode != null && listener != null) {
                    listener.onScanResult(barcode!!.trim { it <= ' ' })
                    return
                }
            }
        }
    }

    interface  ScanListener{
        fun onScanResult(code:String)
    }
}
