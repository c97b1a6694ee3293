package cn.velvofen.lsmusic

import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in session, kept in SharedPreferences so it survives a restart. loggedIn is true while
 * a cookie is held.
 */
class NativeSession private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("native_session", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(cookie().isNotEmpty())
    val loggedIn: StateFlow<Boolean> = state

    var username: String
        get() = prefs.getString("username", "").orEmpty()
        set(value) = prefs.edit().putString("username", value).apply()

    fun cookie(): String = prefs.getString("cookie", "").orEmpty()

    fun setCookie(value: String) {
        prefs.edit().putString("cookie", value).apply()
        state.value = true
    }

    fun clear() {
        prefs.edit().remove("cookie").remove("username").apply()
        state.value = false
    }

    companion object {
        @Volatile private var instance: NativeSession? = null
        fun get(context: Context): NativeSession = instance ?: synchronized(this) { instance ?: NativeSession(context).also { instance = it } }
    }
}

/**
 * Lowercase SHA-256 hex of the text, stable across runs and devices.
 */
fun hashKey(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
