/*
 * Builds one shared Retrofit instance over an OkHttp client and hands out service proxies from it.
 * The constructor reads the "showLog" flag and SupplierUrls.getBaseUrl only once, so later changes
 * to those settings never reach an instance that already exists; getInstance creates it on first
 * use.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import app.common.SharedPrefs
import java.util.concurrent.TimeUnit

class ApiClient2 {
    private val retrofit: Retrofit

    init {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(60, TimeUnit.SECONDS)
        builder.writeTimeout(60, TimeUnit.SECONDS)
        builder.readTimeout(60, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        if (SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) {
            builder.addInterceptor(LoggingInterceptor())
        }
        // Added as a network interceptor, so the headers are set on every request actually sent on
        // the wire, including retries and redirects.
        builder.addNetworkInterceptor(HeaderInterceptor())

        // Scalars is registered before Gson because Retrofit uses the first converter that accepts
        // a type. Gson accepts any type, so placed first it would also take String bodies.
        retrofit = Retrofit.Builder()
            .client(builder.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(SupplierUrls.getBaseUrl()).build()
    }

    fun <T> createService(service: Class<T>): T {
        return retrofit.create(service)
    }

    private inner class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            val builder: Request.Builder = request.newBuilder()
            //自定义头
            builder.addHeader("HEADER-PARAMS", "");
                // header replaces the User-Agent that OkHttp's bridge step has already set, where
                // addHeader would send two values.
                builder.header("User-Agent", "vendor.example");
                builder.addHeader("CLIENT-TYPE", "AND_BUSINESS");

            return chain.proceed(builder.build())
        }
    }

    companion object {
        private var instance: ApiClient2? = null
        fun getInstance(): ApiClient2 {
            if (instance == null) {
                synchronized(ApiClient2::class.java) {
                    if (instance == null) {
                        instance = ApiClient2()
                    }
                }
            }
            return instance!!
        }
    }
}
