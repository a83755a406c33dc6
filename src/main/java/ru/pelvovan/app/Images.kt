package ru.pelvovan.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// Desktop stand-ins for decoding and shrinking pictures (Skia, as Compose desktop draws with it).

/** The picture in [bytes], or null when they are not one. */
fun decodeImage(bytes: ByteArray): ImageBitmap? = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** The picture scaled so its longer side is at most [maxPx]; throws when the bytes are not a picture. */
fun decodeThumbnail(bytes: ByteArray, maxPx: Int): ImageBitmap = scaled(Image.makeFromEncoded(bytes), maxPx).toComposeImageBitmap()

/** A picture re-encoded as JPEG with its longer side at most 1600 px; other files unchanged. */
fun shrinkImage(file: PickedFile): PickedFile {
    if (!file.mime.startsWith("image/")) return file
    val image = runCatching { Image.makeFromEncoded(file.bytes) }.getOrNull() ?: return file
    if (maxOf(image.width, image.height) <= 1600 && file.mime == "image/jpeg") return file
    val data = scaled(image, 1600).encodeToData(EncodedImageFormat.JPEG, 85) ?: return file
    return PickedFile(file.name.substringBeforeLast('.') + ".jpg", "image/jpeg", data.bytes)
}

private fun scaled(image: Image, maxPx: Int): Image {
    val side = maxOf(image.width, image.height)
    if (side <= maxPx) return image
    val w = maxOf(1, image.width * maxPx / side)
    val h = maxOf(1, image.height * maxPx / side)
    val surface = Surface.makeRasterN32Premul(w, h)
    surface.canvas.drawImageRect(image, Rect.makeWH(w.toFloat(), h.toFloat()))
    return surface.makeImageSnapshot()
}
