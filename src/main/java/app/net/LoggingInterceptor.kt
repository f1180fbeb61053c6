/*
 * Times each HTTP exchange and writes the request line, a POST's form fields and the full response
 * text to the debug log.
 */
package app.net

import app.common.Logger
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException
import java.net.URLDecoder

/**
 * 打印日志
 */
internal class LoggingInterceptor : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        val startTime = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime

        val mediaType = response.body!!.contentType()
        // string() reads and closes the one-shot body, so the response is rebuilt below with a new
        // body of the same text and content type. Without that, the converter after this
        // interceptor would have nothing to read.
        val content = response.body!!.string()
        Logger.debug("\n")
        Logger.debug("----------请求开始----------------")
        Logger.debug("| " + URLDecoder.decode(request.toString(), "UTF-8"))

        if ("POST" == request.method) {
            val sb = StringBuilder()
            val s = request.body
            if (s is FormBody) {
                val body = request.body as FormBody?
                if (body != null) {
                    for (i in 0 until body.size) {
                        // Pairs are joined with & only between entries and decoded once for the
                        // log, so fields a=1 and b=2 print as RequestParams:{a=1&b=2}.
                        sb.append(body.encodedName(i)).append("=").append(body.encodedValue(i))
                        if (i < body.size - 1) {
                            sb.append("&")
                        }
                    }

                    val decode = URLDecoder.decode(sb.toString(), "utf-8")
                    Logger.debug("| RequestParams:{$decode}")
                }
            }
        }
        Logger.debug("| Response:$content")
        Logger.debug("----------请求结束，用时:$duration----------")

        return response.newBuilder()
            .body(content.toResponseBody(mediaType))
            .build()
    }
}
