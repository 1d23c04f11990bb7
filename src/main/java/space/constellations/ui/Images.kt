package space.constellations.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** The link that joins [nodeId]; MainActivity takes the node id from its last path segment. */
fun inviteShareUrl(nodeId: String): String = "constellations://join/$nodeId"

/** A stored image, decoded at most [maxPx] on its longer side; null when it can't be read. */
fun thumbnail(path: String, maxPx: Int = 320): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })!!.asImageBitmap()
}.getOrNull()

/** A QR code of [text]: dark modules in [moduleArgb] on the light text colour; null if it can't be encoded. */
fun qrImage(text: String, sizePx: Int, moduleArgb: Int): ImageBitmap? = runCatching {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
    val px = IntArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) moduleArgb else TextHi.toArgb() }
    Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()
