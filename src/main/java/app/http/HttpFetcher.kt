package app.http

import android.util.Log

import app.format.CookieStore
import app.format.HttpDefaults


import d.e0.j.f_2
import d.n
import d.q
import d.t
import d.v
import d.w
import d.z

import java.io.IOException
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
    /**
     * Built on the first fetch and then shared by every later call. It is read without a lock, so
     * it is checked again inside the lock below.
     */
    @JvmField
    var client: t? = null

    @JvmStatic
    fun fetch(url: String): z? {
        var url = url
        val request = w.a()
        if (url.regionMatches(0, "ws:", 0, 3, ignoreCase = true)) {
            url = "http:" + url.substring("ws:".length)
        } else if (url.regionMatches(0, "wss:", 0, 4, ignoreCase = true)) {
            url = "https:" + url.substring("wss:".length)
        }
        val urlBuilder = q.a()
        val parse = urlBuilder.c(null, url)
        // Any parse result other than 1 counts as a failure and leads to the exception below.
        val httpUrl = if (parse == 1) urlBuilder.a() else null
        if (httpUrl == null) {
            throw IllegalArgumentException("unexpected url: $url")
        }
        request.d(httpUrl)
        val okhttpRequest = request.a()
        if (client == null) {
            synchronized(HttpFetcher::class.java) {
                // Checked again under the class lock, so two threads that both passed the first
                // check still build only one instance.
                if (client == null) {
                    val builder = t.b_2(HttpDefaults.baseClient())
                    // The same trust manager goes into both the TLS context and the builder, so
                    // both use the platform's default trust anchors.
                    val trustManager = defaultTrustManager()
                    val sslFactory: SSLSocketFactory?
                    sslFactory = try {
                        val sc = SSLContext.getInstance("TLS")
                        sc.init(
                            null,
                            arrayOf<TrustManager>(trustManager),
                            SecureRandom()
                        )
                        sc.socketFactory
                    } catch (e: Exception) {
                        // A TLS setup failure is only logged here. The requireNonNull below then
                        // throws on the null factory.
                        Log.e("SSLUtils", e.toString())
                        null
                    }

                    Objects.requireNonNull(sslFactory!!, "sslSocketFactory == null")
                    builder.l_2 = sslFactory
                    builder.m_2 = f_2.a_4.c(trustManager)
                    builder.n = CookieStore()
                    client = t(builder)
                }
            }
        }
        var response: z? = null

        client?.let {
            val call = v(it, okhttpRequest, false)
            call.c = (it.i as n).a
            synchronized(call) {
                // A call may run only once. The flag is tested and set under the call's own lock.
                if (call.f) throw IllegalStateException("Already Executed")
                call.f = true
            }
            call.b.c_4 = f_2.a_4.i("response.body().close()")
            Objects.requireNonNull(call.c)
            try {
                val p = call.a.c_4
                synchronized(p) { p.e.add(call) }
                response = call.a()
            } catch (e: IOException) {
                Objects.requireNonNull(call.c)
                throw e
            } finally {
                val p = call.a.c_4
                p.a(p.e, call, false)
            }
        }
        return response
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store selects the platform's default trust anchors. first() throws if no X509
        // manager is returned.
        factory.init(null as KeyStore?)
        return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }
}
