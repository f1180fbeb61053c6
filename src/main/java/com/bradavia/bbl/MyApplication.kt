/*
 * Application subclass that sets up the app process. When the base context is attached it runs
 * BaseContextInstaller. On creation it stores itself in a static instance, runs the app and update
 * initializers, and registers an activity tracker. The tracker keeps a count of started activities
 * and passes activity start, resume and destroy events to AppManager.
 */
package com.bradavia.bbl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.common.AppManager
import appinit.AppInitializer
import basecontext.BaseContextInstaller
import org.litepal.LitePalApplication
import update.UpdateAppUtils

class MyApplication : LitePalApplication() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws because it is lateinit.
         */
        lateinit var instance: MyApplication
        /**
         * Rises on each start and falls on each stop. For example, A starts (1), B opens over A
         * (2), then A stops (1); 0 means no activity is started.
         */
        var startedCount: Int = 0       //当前处于启动状态的 Activity 数量
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        BaseContextInstaller.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the initializers run, so code they call can already read instance.
        instance = this
        AppInitializer.init(this)
        UpdateAppUtils.init(this)
        registerActivityLifecycleCallbacks(ActivityTracker())
    }

    class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
        override fun onActivityStarted(activity: Activity) {
            startedCount++
            AppManager.getInstance().pushActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            AppManager.getInstance().currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            AppManager.getInstance().finishActivity(activity)
        }

    }
}
