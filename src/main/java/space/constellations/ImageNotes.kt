package space.constellations

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Turns a picked image into a note: decoded, downscaled to [MAX_SIDE], JPEG-compressed. */
object ImageNotes {
    private const val MAX_SIDE = 1280

    /** (jpeg bytes, width, height), or null when the image can't be read. */
    fun prepped(ctx: Context, uri: Uri): Triple<ByteArray, Int, Int>? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Decode at the largest power-of-two reduction that stays at least MAX_SIDE, then scale exactly.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val full = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }!!
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(full.width, full.height))
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(full, (full.width * scale).toInt().coerceAtLeast(1),
            (full.height * scale).toInt().coerceAtLeast(1), true) else full
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        Triple(out.toByteArray(), bmp.width, bmp.height)
    }.getOrNull()
}
