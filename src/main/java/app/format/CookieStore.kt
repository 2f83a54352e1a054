package app.format

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies each host sets, in memory, and sends them back to that host.
 */
class CookieStore : CookieJar {
    private val cookies = HashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val kept = this.cookies.getOrPut(url.host) { ArrayList() }
        // A new cookie replaces every kept cookie of the same name, whatever its path or domain.
        kept.removeAll { old -> cookies.any { it.name == old.name } }
        kept.addAll(cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val kept = cookies[url.host] ?: return emptyList()
        // Expired cookies are dropped here, when read, not when saved.
        kept.removeAll { it.expiresAt < System.currentTimeMillis() }
        return kept.filter { it.matches(url) }
    }
}
