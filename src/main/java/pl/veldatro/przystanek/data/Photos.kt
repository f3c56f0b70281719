package pl.veldatro.przystanek.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Pobieranie miniatur zdjęć z Wikimedia Commons, z cachem dyskowym
 * (pliki w cacheDir/img).
 */
class Photos(context: Context, private val downloader: Downloader) {

    private val dir: File = File(context.cacheDir, "img").apply { mkdirs() }

    /** Miniatura tylko jeśli siedzi w cache dyskowym — bez przejścia po sieci. */
    fun cached(file: String): Bitmap? =
        cacheFile(file).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    /** Miniatura zdjęcia z Commons; najpierw cache dyskowy, potem sieć. */
    suspend fun load(file: String): Bitmap? {
        cached(file)?.let { return it }
        val bytes = downloader.fetchBytes(thumbUrl(file))
        // Bytes are cached even if they fail to decode. cached() then returns null, so load()
        // fetches them again.
        cacheFile(file).writeBytes(bytes)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * The key hashes the name as given, so "A b" and "A_b" get separate cache files for one URL.
     */
    private fun cacheFile(file: String) = File(dir, md5(file) + ".img")

    companion object {
        /** Domyślna szerokość miniatury w pikselach. */
        const val WIDTH = 330

        /**
         * Adres miniatury: MD5 nazwy pliku ze spacjami→podkreślnikami wyznacza katalog
         * (pierwszy znak i dwa pierwsze znaki); SVG i TIFF dostają wariant PNG.
         */
        fun thumbUrl(file: String, width: Int = WIDTH): String {
            val name = file.trim().replace(' ', '_')
            val hash = md5(name)
            val encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            val suffix = if (name.endsWith(".svg", true)
                || name.endsWith(".tif", true) || name.endsWith(".tiff", true)) ".png" else ""
            return "https://upload.wikimedia.org/wikipedia/commons/thumb/" +
                "${hash[0]}/${hash.substring(0, 2)}/$encodedName/${width}px-$encodedName$suffix"
        }

        // Kotlin's toByteArray is UTF-8. The result is 32 lowercase hex characters.
        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
