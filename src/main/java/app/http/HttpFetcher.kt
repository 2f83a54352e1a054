/*
 * Runs one synchronous GET for a url, first rewriting ws: and wss: schemes to http: and https:. On
 * the first call, one shared OkHttpClient is built from HttpDefaults.baseClient(). It uses a TLS
 * socket factory over the platform default trust manager and a CookieStore cookie jar. Later calls
 * reuse it, and a client already assigned to the field is used as is.
 */
package app.http

import android.util.Log

import app.format.CookieStore
import app.format.HttpDefaults


import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.security.KeyStore
import java.security.SecureRandom
import java.util.Objects

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * 普通 Http 请求
 */
object HttpFetcher {
    @JvmField
    var client: OkHttpClient? = null

    @JvmStatic
    fun fetch(url: String): Response? {
        var url = url
        val request = Request.Builder()
        if (url.regionMatches(0, "ws:", 0, 3, ignoreCase = true)) {
            url = "http:" + url.substring("ws:".length)
        } else if (url.regionMatches(0, "wss:", 0, 4, ignoreCase = true)) {
            url = "https:" + url.substring("wss:".length)
        }
        // A url that does not parse leads to the exception below.
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            throw IllegalArgumentException("unexpected url: $url")
        }
        request.url(httpUrl)
        val okhttpRequest = request.build()
        if (client == null) {
            synchronized(HttpFetcher::class.java) {
                // Checked again under the lock so that only one waiting thread builds the client.
                if (client == null) {
                    val builder = HttpDefaults.baseClient().newBuilder()
                    val trustManager = defaultTrustManager()
                    val sslFactory: SSLSocketFactory? = try {
                        val sc = SSLContext.getInstance("TLS")
                        sc.init(
                            null,
                            arrayOf<TrustManager>(trustManager),
                            SecureRandom()
                        )
                        sc.socketFactory
                    } catch (e: Exception) {
                        Log.e("SSLUtils", e.toString())
                        null
                    }

                    // If building the factory failed, the !! throws, client stays null, and the
                    // next call tries again.
                    Objects.requireNonNull(sslFactory!!, "sslSocketFactory == null")
                    builder.sslSocketFactory(sslFactory, trustManager)
                    builder.cookieJar(CookieStore())
                    client = builder.build()
                }
            }
        }
        // One synchronous call; an IOException reaches the caller.
        return client?.newCall(okhttpRequest)?.execute()
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trust store.
        factory.init(null as KeyStore?)
        // This throws NoSuchElementException if no X509 trust manager is returned.
        return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }
}
