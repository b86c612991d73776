package de.dalsanex.buddy.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Keeps the signed-in session as JSON in the app's private storage. */
class AccountSessionStore(context: Context) {
    private val file = File(context.applicationContext.noBackupFilesDir, "account_session.json")

    /** Null when nothing is stored; a damaged file throws, so the caller can clear it. */
    fun read(): JSONObject? = if (file.exists()) JSONObject(file.readText()) else null

    fun write(session: JSONObject) {
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(session.toString())
        check(temporary.renameTo(file)) { "Die Sitzung konnte nicht gespeichert werden." }
    }

    fun clear() {
        file.delete()
    }
}
