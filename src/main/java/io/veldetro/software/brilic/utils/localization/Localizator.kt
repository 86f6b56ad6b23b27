/*
 * Loads a per-language JSON table of translations and looks keys up in it. On first use,
 * strings_<language>.json is copied from assets to strings.json in the cache directory, and the
 * table is then parsed from that copy. The companion holder hands out one shared Localizator.
 */
package io.veldetro.software.brilic.utils.localization

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

import org.json.JSONObject

class Localizator(private var context: Context, private var language: String) {
    val ACTION_LANG_CHAGED: String = "io.veldetro.software.brilic.utils.localization.LANGUAGE_CHANGED"
    private var json: JSONObject? = null

    /**
     * Returns the key itself when the key is absent or when the first load throws IOException;
     * force triggers a reparse only when a table is already loaded.
     */
    fun getTranslationForKey(key: String, force: Boolean = false) : String {
        var value:String
        if (json == null) {
            try {
                updateJson()
                value = json!!.optString(key, key)
            } catch (e: IOException) {
                e.printStackTrace()
                value = key
            }
        } else {
            if (force) {
                updateJson()
            }
            value = json!!.optString(key, key)
        }
        return value
    }

    /**
     * Once strings.json exists in the cache, the asset is not read again, and each call reparses
     * the cached copy.
     */
    fun updateJson() {
        val fc = File(context.cacheDir, "strings.json")
        if (!fc.exists()) {
            // Stored in default /assets folder
            val buffer = context.assets.open("strings_$language.json").use { inputStream ->
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                buffer
            }
            // Save a file to internal memory.
            FileOutputStream(fc).use { fos ->
                fos.write(buffer)
                fos.flush()
            }
        }
        // Read a text file.
        val buffer = FileInputStream(fc).use { fis ->
            val size = fis.available()
            val buffer = ByteArray(size)
            fis.read(buffer)
            buffer
        }
        val json_str = String(buffer, Charset.forName("UTF-8"))
        json = JSONObject(json_str)
    }

    /**
     * The context and language passed on the first getInstance call fix the shared instance for
     * the rest of the process.
     */
    companion object: LocalizationHolder<Localizator, Context, String>({context, language ->
        Localizator(context, language)
    })
}
