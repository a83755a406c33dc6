package ru.pelvovan.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import kotlin.math.max

/** Длинная сторона фото после [shrinkImage]. */
private const val SHRINK_MAX_PX = 1920

/** Качество JPEG после [shrinkImage]. */
private const val SHRINK_JPEG_QUALITY = 85

/** Картинка из байтов файла; null, если это не изображение. */
fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/** Эскиз: картинка, уменьшенная так, чтобы длинная сторона была не больше [maxPx]; null, если не изображение. */
fun decodeThumbnail(bytes: ByteArray, maxPx: Int): ImageBitmap? =
    runCatching { scaledDown(Image.makeFromEncoded(bytes), maxPx).toComposeImageBitmap() }.getOrNull()

@JvmName("decodeThumbnailOf")
fun ByteArray.decodeThumbnail(maxPx: Int): ImageBitmap? = decodeThumbnail(this, maxPx)

/**
 * Фото перед отправкой: длинная сторона не больше 1920 px, JPEG. Не изображения и то,
 * что не раскодировалось, возвращаются как были.
 */
fun shrinkImage(file: PickedFile): PickedFile {
    if (!file.mime.startsWith("image/")) return file
    val image = runCatching { Image.makeFromEncoded(file.bytes) }.getOrNull() ?: return file
    // A JPEG already small enough is sent as it is, without a second loss of quality.
    if (file.mime == "image/jpeg" && max(image.width, image.height) <= SHRINK_MAX_PX) return file
    val jpeg = scaledDown(image, SHRINK_MAX_PX).encodeToData(EncodedImageFormat.JPEG, SHRINK_JPEG_QUALITY)?.bytes ?: return file
    return PickedFile(file.name.substringBeforeLast('.') + ".jpg", "image/jpeg", jpeg)
}

@JvmName("shrinkImageOf")
fun PickedFile.shrinkImage(): PickedFile = shrinkImage(this)

/** Выбранный файл, готовый к отправке (фото — ужатое, см. [shrinkImage]). */
fun loadPickedFile(picked: PickedFile): PickedFile = shrinkImage(picked)

private fun scaledDown(image: Image, maxPx: Int): Image {
    val side = max(image.width, image.height)
    if (side <= maxPx) return image
    val w = max(1, (image.width.toLong() * maxPx / side).toInt())
    val h = max(1, (image.height.toLong() * maxPx / side).toInt())
    val surface = Surface.makeRasterN32Premul(w, h)
    surface.canvas.drawImageRect(image, Rect.makeWH(w.toFloat(), h.toFloat()))
    return surface.makeImageSnapshot()
}
