package app.format

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

object HttpDefaults {
    /**
     * The base client. The system property app.http.host (for example http://127.0.0.1:18089),
     * when set, points every request's scheme, host and port at that address.
     */
    @JvmStatic
    fun baseClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Without the property the client has no interceptor. A value that isn't an HTTP URL makes
        // toHttpUrl throw.
        val host = System.getProperty("app.http.host")?.toHttpUrl() ?: return builder.build()
        return builder.addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme(host.scheme).host(host.host).port(host.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
    }
}
