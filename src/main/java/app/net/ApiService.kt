/*
 * Declares the three Retrofit calls ApiClient makes, each given its full target through @Url and
 * answering with a BaseBean stream.
 */
package app.net

import com.bradavia.bbl.api.BaseBean
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiService {

    /**
     * Each map entry becomes a form field; Retrofit rejects a null key or value here although the
     * types allow them.
     */
    @FormUrlEncoded
    @POST
    fun postForm(@Url url: String?, @FieldMap params: Map<String?, String?>?): Observable<BaseBean>
    @GET
    operator fun get(@Url url: String?): Observable<BaseBean>

    /**
     * The file part has no name in its annotation because a MultipartBody.Part carries its own;
     * each RequestBody is sent under its annotation's name.
     */
    @Multipart
    @POST
    fun uploadFile(
            @Url url: String?,
            @Part file: MultipartBody.Part?,
            @Part("type") type: RequestBody?,
            @Part("platform") platform: RequestBody?,
            @Part("mobilePlatform") mobilePlatform: RequestBody?,
            @Part("version") version: RequestBody?,
            @Part("token") token: RequestBody?,
            @Part("username") username: RequestBody?,
            @Part("branchNo") branchNo: RequestBody?
    ): Observable<BaseBean>
}
