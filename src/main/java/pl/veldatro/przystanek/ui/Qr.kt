/*
 * Builds QR images and the place link they encode. bitmap asks ZXing's QRCodeWriter for a square
 * bit matrix with a one-module margin, then turns each module into one opaque black or white ARGB
 * pixel.
 */
package pl.veldatro.przystanek.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

object Qr {
    fun bitmap(text: String, sizePx: Int): Bitmap {
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
        // Pixels are filled row by row: index 7 in a 5-wide matrix gives x = 2, y = 1.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            val x = index % matrix.width
            val y = index / matrix.width
            if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark, so 52.2297 becomes 52.22970.
     */
    fun placeUrl(id: String, lat: Double, lon: Double): String =
        String.format(
            Locale.ROOT,
            "https://places.example/miejsce.php?id=%s&ll=%.5f,%.5f",
            id,
            lat,
            lon,
        )
}
