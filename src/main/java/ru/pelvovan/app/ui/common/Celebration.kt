package ru.pelvovan.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import ru.pelvovan.app.core.design.neutral700
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Праздничные анимационные эффекты.
 *
 * Полноэкранный слой частиц поверх экрана проигрывает выбранные
 * тематические эффекты (салют/звёзды/снег/конфетти и др.) и пропадает
 * по истечении времени показа.
 */

/** Эффекты, которые реально нарисует оверлей (иначе — просто завершаемся). */
val CELEBRATION_EFFECTS = setOf(
    "fireworks", "stars", "snow", "confetti",
    "hearts", "balloons", "bubbles", "leaves", "petals", "flowers"
)

/** Длительность показа эффекта по умолчанию, мс. */
const val CELEBRATION_DEFAULT_MS = 3000L

/**
 * Positions and r in px, velocities in px/ms, g in px/ms², times in ms on the overlay's own
 * timeline.
 */
private data class Spark(
    val kind: String,
    val x: Float, val y: Float,
    val vx: Float, val vy: Float,
    val g: Float,
    val r: Float,
    val color: Color,
    val startMs: Long,
    val lifeMs: Long,
    // угол (градусы), скорость вращения и фаза покачивания частицы
    val rot: Float = 0f,
    val vr: Float = 0f,
    val phase: Float = 0f,
)

private val COLORS = listOf(
    Color(0xFFF2B33D), Color(0xFFE24B4A), Color(0xFF1D9E75),
    Color(0xFF378ADD), Color(0xFFD4537E), Color(0xFF7F77DD)
)

private fun rand(a: Float, b: Float) = a + Random.nextFloat() * (b - a)
/**
 * Throws on an empty list; only called with non-empty lists.
 */
private fun <T> pick(list: List<T>) = list[Random.nextInt(list.size)]

// что считаем «всплывающим снизу вверх»
private val RISING = setOf("balloons", "bubbles")

/** Строит случайные частицы под набор эффектов. */
private fun buildSparks(kinds: List<String>, w: Float, h: Float, lifeMs: Long): List<Spark> {
    // Spreads the particle budget when effects stack: with 4 kinds each gets 1/sqrt(4) = half its
    // count, so confetti drops from 160 to 80; kinds is never empty here.
    val share = 1f / sqrt(kinds.size.toFloat())
    return kinds.flatMap { kind ->
        if (kind == "fireworks") {
            val floor = 3000L
            val after = maxOf(lifeMs - floor, 0L)
            // Integer division: each full 1300 ms beyond the first 3000 ms adds a burst to the
            // base 4; life 6000 gives 3000/1300 = 2, so 6 bursts.
            val bursts = (after / 1300L).toInt() + 4
            (0 until bursts).flatMap { i ->
                val burstAt = if (i < 4) i * 450L else 1350L + (i - 3) * 1300L
                val cx = rand(w * 0.15f, w * 0.85f)
                val cy = rand(h * 0.12f, h * 0.5f)
                val base = pick(COLORS)
                (0 until (70 * share).toInt()).map {
                    val ang = rand(0f, (2 * Math.PI).toFloat())
                    val sp = rand(0.09f, 0.36f)
                    // Units are px and ms: speed is px/ms and g is px/ms², so a spark drops
                    // 0.5*0.00022*1000² = 110 px extra over one second.
                    Spark(kind, cx, cy, cos(ang) * sp, sin(ang) * sp, 0.00022f,
                        rand(2.5f, 5f), if (Random.nextFloat() < 0.3f) Color.White else base,
                        burstAt, rand(900f, 1400f).toLong())
                }
            }
        } else {
            val count = when (kind) {
                "stars" -> 80; "snow" -> 140; "balloons" -> 24
                "hearts", "leaves", "bubbles" -> 50; "flowers" -> 40
                "confetti" -> 160; else -> 70
            }
            val rising = kind in RISING
            (0 until (count * share).toInt()).map {
                val x = rand(0f, w)
                // Falling kinds start up to 0.6h above the screen and rising ones up to 0.6h
                // below, so they enter gradually instead of all at once.
                val y0 = if (rising) rand(h, h * 1.6f) else rand(-h * 0.6f, 0f)
                // Horizontal drift range; stars only drift rightwards.
                val rowax = when (kind) {
                    "stars" -> Pair(0.04f, 0.11f)
                    // листья/лепестки/цветы сносит вбок сильнее
                    "leaves", "petals", "flowers" -> Pair(-0.05f, 0.05f)
                    else -> Pair(-0.03f, 0.03f)
                }
                val vx = rand(rowax.first, rowax.second)
                val vy = when (kind) {
                    "snow" -> rand(0.05f, 0.13f)
                    "balloons" -> -rand(0.12f, 0.22f)   // всплывают вверх
                    "bubbles" -> -rand(0.08f, 0.18f)    // всплывают вверх
                    "leaves" -> rand(0.06f, 0.12f)
                    "petals" -> rand(0.05f, 0.11f)
                    "flowers" -> rand(0.06f, 0.12f)
                    "hearts" -> rand(0.06f, 0.13f)
                    "stars" -> rand(0.12f, 0.27f)
                    "confetti" -> rand(0.15f, 0.3f)
                    else -> rand(0.05f, 0.11f)
                }
                val r = when (kind) {
                    "stars" -> rand(4f, 8f)
                    "leaves" -> rand(10f, 16f)
                    "flowers" -> rand(13f, 20f)
                    "confetti" -> rand(8f, 16f)
                    "bubbles" -> rand(8f, 22f)
                    "balloons" -> rand(18f, 28f)
                    "hearts" -> rand(10f, 18f)
                    "snow" -> rand(2.5f, 6f)
                    else -> rand(7f, 11f)
                }
                val color = when (kind) {
                    "snow" -> Color.White
                    "stars" -> pick(listOf(Color(0xFFF2B33D), Color(0xFFFFE08A), Color.White))
                    // листва тёплой осенней палитрой
                    "leaves" -> pick(listOf(Color(0xFFE9973A), Color(0xFFC9752F), Color(0xFFE2B13C), Color(0xFFA8501D)))
                    // лепестки — нежно-розовые и белые
                    "petals" -> pick(listOf(Color(0xFFF8C8D8), Color.White, Color(0xFFF4A3B9)))
                    "hearts" -> pick(listOf(Color(0xFFE24B4A), Color(0xFFD4537E), Color(0xFFF4A3B9)))
                    "flowers" -> pick(listOf(Color(0xFFF4A3B9), Color(0xFFD4537E), Color(0xFFF9D3DF), Color(0xFFB48BE0), Color(0xFFF7C548)))
                    // пузыри — светло-голубые
                    "bubbles" -> Color(0xFFBFE6F2)
                    // шарики и конфетти — общая палитра
                    else -> pick(COLORS)
                }
                // угол, скорость вращения и фаза покачивания (разные у каждой частицы)
                val rot = rand(0f, 180f)
                // Degrees per ms; confetti uses it in full, leaves and petals at 0.3, flowers at
                // 0.2.
                val vr = rand(-0.25f, 0.25f)
                val phase = rand(0f, 6.28f)
                // Ambient particles start at 0 with no gravity; they move at constant speed and
                // rely on wrapping.
                Spark(kind, x, y0, vx, vy, 0f, r, color, 0L, lifeMs, rot, vr, phase)
            }
        }
    }
}

private fun DrawScope.drawStar(c: Offset, r: Float, color: Color, alpha: Float) {
    val path = Path()
    for (i in 0 until 8) {
        // Odd vertices sit at 0.4r, giving a four-pointed star from 8 points.
        val rr = if (i % 2 == 1) r * 0.4f else r
        val a = (i * (Math.PI / 4)).toFloat()
        val x = c.x + cos(a) * rr
        val y = c.y + sin(a) * rr
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color, alpha = alpha)
}

// сердце из двух кривых Безье (вогнутая верхушка между долей, острый низ), центр (c)
private fun DrawScope.drawHeart(c: Offset, r: Float, color: Color, alpha: Float) {
    val p = Path()
    p.moveTo(c.x, c.y + r * 0.35f)
    p.cubicTo(c.x - r * 1.1f, c.y - r * 0.45f, c.x - r * 0.45f, c.y - r * 1.15f, c.x, c.y - r * 0.45f)
    p.cubicTo(c.x + r * 0.45f, c.y - r * 1.15f, c.x + r * 1.1f, c.y - r * 0.45f, c.x, c.y + r * 0.35f)
    p.close()
    drawPath(p, color, alpha = alpha)
}

// цветок — pinwheel из 5 вытянутых лепестков вокруг центра, радиус r
private fun DrawScope.drawFlower(c: Offset, r: Float, color: Color, alpha: Float) {
    for (k in 0 until 5) {
        val a = (k * (2 * Math.PI / 5)).toFloat()
        val px = c.x + cos(a) * r * 0.55f
        val py = c.y + sin(a) * r * 0.55f
        // rotate takes degrees, so the petal angle is converted from radians.
        rotate(a * 180f / Math.PI.toFloat(), pivot = Offset(px, py)) {
            drawOval(
                color = color,
                topLeft = Offset(px - r * 0.5f, py - r * 0.32f),
                size = Size(r * 1.0f, r * 0.64f),
                alpha = alpha
            )
        }
    }
    // A yellow flower gets an orange centre so the centre stays distinct from the petals.
    drawCircle(
        if (color == Color(0xFFF7C548)) Color(0xFFE9973A) else Color(0xFFF2C94C),
        radius = r * 0.3f, center = c, alpha = alpha
    )
}

/**
 * Полноэкранный слой праздничных эффектов. Монтировать на экране; как только
 * [kind] приходит — проигрывает и через [CELEBRATION_DEFAULT_MS] вызывает [onDone]
 * (очистить триггер).
 */
@Composable
fun CelebrationOverlay(kind: String, onDone: () -> Unit) {
    CelebrationOverlay(listOf(kind), CELEBRATION_DEFAULT_MS, onDone)
}

/**
 * То же, но накладывает НАБОР эффектов (дедуп по kind). [durationMs] — сколько
 * показывать (ограничено 2–120 с).
 * Пустой список → ничего не рисует, просто [onDone].
 */
@Composable
fun CelebrationOverlay(kinds: List<String>, durationMs: Long = CELEBRATION_DEFAULT_MS, onDone: () -> Unit) {
    // The frame loop and tap handler read the latest onDone without restarting the effect when the
    // caller passes a new lambda.
    val doneRef = rememberUpdatedState(onDone)
    val life = durationMs.coerceIn(2000L, 120_000L)
    val list = remember(kinds) { kinds.filter { it in CELEBRATION_EFFECTS }.distinct() }
    // Effects restart only when the filtered, deduplicated set changes, not on every new list
    // instance.
    val key = list.joinToString(",")
    if (list.isEmpty()) {
        // ничего не рисуем — просто сигналим «готово» и убираем триггер
        LaunchedEffect(key) { doneRef.value() }
        return
    }
    // Время показа по покадровым мс — движение и авто-скрытие по
    // одной шкале; частицы стартуют ссылаясь на этот же таймлайн.
    val elapsed = remember(key) { mutableLongStateOf(0L) }
    LaunchedEffect(key) {
        // The first frame's timestamp becomes zero, so elapsed counts from when the overlay first
        // draws.
        var t0 = -1L
        while (true) {
            withFrameMillis { ms ->
                if (t0 < 0) t0 = ms
                elapsed.longValue = ms - t0
            }
            // Ends 400 ms after life so the fade below can finish; this runs once per key and
            // breaks the loop.
            if (elapsed.longValue > life + 400) {
                doneRef.value()           // завершить и убрать триггер
                break
            }
        }
    }
    // Рисуем НАД всем экраном через Popup (оверлей поверх контента, в отдельном окне).
    // Присутствует ТОЛЬКО пока идёт праздник.
    Popup(popupPositionProvider = FullScreen, properties = PopupProperties(focusable = false)) {
        // Built in the first draw pass because the canvas size is only known there; it is keyed on
        // the effect set so a new set regenerates particles.
        val sparks = remember(key) { mutableListOf<Spark>() }
        val tap = Modifier.fillMaxSize().pointerInput(key) {
            detectTapGestures(onTap = { doneRef.value() })   // тап по эффекту убирает его сразу
        }
        Canvas(modifier = tap) {
            if (sparks.isEmpty()) sparks.addAll(buildSparks(list, size.width, size.height, life))
            val t = elapsed.longValue
            // Global fade runs from life-500 to life+400 ms, 900 ms wide, and reaches 0 just as
            // the loop above ends; with life 3000 alpha falls from 1 at 2500 ms to 0 at 3400 ms.
            val overall = if (t > life - 500) ((life + 400 - t) / 900f).coerceIn(0f, 1f) else 1f
            for (s in sparks) {
                val age = (t - s.startMs).toFloat()
                // Skips bursts not yet started and expired firework sparks; non-firework particles
                // live until the overlay ends, fade included.
                if (age < 0 || (s.kind == "fireworks" && age > s.lifeMs)) continue
                // бесконечное движение: пятнышко заворачивается и влетает снова со своего края
                val th = size.height + 120f
                // Swaying kinds drift ±10 px around their path, one cycle every 2π*400 ≈ 2500 ms.
                val xr = (s.x + s.vx * age + (if (s.kind == "balloons" || s.kind == "hearts" || s.kind == "leaves" || s.kind == "petals" || s.kind == "flowers" || s.kind == "snow" || s.kind == "bubbles") sin(s.phase + age / 400f) * 10f else 0f))
                // Kotlin % keeps the sign of the dividend, so the second "+ span, % span" maps
                // negative positions into range; non-firework x wraps into [-40, width+40).
                val x = if (s.kind == "fireworks") xr else (((xr + 40f) % (size.width + 80f)) + (size.width + 80f)) % (size.width + 80f) - 40f
                val rawY = s.y + s.vy * age + 0.5f * s.g * age * age
                // Non-firework y wraps into [-60, height+60) over a span of height+120; fireworks
                // keep the raw ballistic path.
                val y = if (s.kind == "fireworks") rawY else ((rawY + 60f) % th + th) % th - 60f
                // фейерверки одноразовые (не заворачиваются) — пропускаем уже ушедшие частицы;
                // завёрнутым пятнам это не грозит — они всегда с противоположной стороны
                if ((s.kind == "fireworks") && (y > size.height + 40f || x < -40f || x > size.width + 40f)) continue
                // Fireworks also fade linearly over their own 900–1400 ms life, on top of the
                // global fade.
                val a = overall * if (s.kind == "fireworks") (1f - age / s.lifeMs).coerceIn(0f, 1f) else 1f
                val c = Offset(x, y)
                when (s.kind) {
                    "stars" -> drawStar(c, s.r, s.color, a * (0.6f + 0.4f * sin(age / 90f)).coerceIn(0f, 1f))
                    "hearts" -> drawHeart(c, s.r, s.color, a)
                    "flowers" -> rotate(s.rot + age * s.vr * 0.2f, pivot = c) { drawFlower(c, s.r, s.color, a) }
                    "snow" -> {
                        // A slightly larger translucent dark disc gives white flakes an edge.
                        drawCircle(Color(0x55385A78), s.r + 1.2f, c, alpha = a)
                        drawCircle(s.color, s.r, c, alpha = a)
                    }
                    "confetti" -> rotate(s.rot + age * s.vr, pivot = c) {
                        // An r by r/2 strip centred on the particle.
                        drawRect(s.color, Offset(x - s.r / 2, y - s.r / 4), Size(s.r, s.r / 2), alpha = a)
                    }
                    "leaves", "petals" -> rotate(s.rot + age * s.vr * 0.3f, pivot = c) {
                        // лепесток заметно уже листа
                        val f = if (s.kind == "leaves") 0.45f else 0.6f
                        drawOval(s.color, topLeft = Offset(x - s.r, y - s.r * f),
                            size = Size(s.r * 2f, s.r * 2f * f), alpha = a)
                    }
                    "balloons" -> {
                        // шарик: овал + тонкая ниточка снизу
                        drawOval(s.color, topLeft = Offset(x - s.r * 0.8f, y - s.r),
                            size = Size(s.r * 1.6f, s.r * 2f), alpha = a)
                        // The string hangs from the balloon's bottom edge to 2.6r below centre, at
                        // half alpha.
                        drawLine(s.color, Offset(x, y + s.r), Offset(x + 3f, y + s.r * 2.6f),
                            strokeWidth = 2f, alpha = a * 0.5f)
                    }
                    "bubbles" -> {
                        // пузырь: полупрозрачная заливка + тонкий обод + блик
                        drawCircle(s.color, s.r, c, alpha = a * 0.18f)
                        drawCircle(s.color, s.r, c, alpha = a, style = Stroke(width = 2.5f))
                        // A small highlight offset to the upper left.
                        drawCircle(Color.White, s.r * 0.22f, Offset(x - s.r * 0.35f, y - s.r * 0.35f), alpha = a * 0.8f)
                    }
                    else -> drawCircle(s.color, s.r, c, alpha = a)   // fireworks + fallback
                }
            }
        }
    }
}

/**
 * Маленький маркер дня рождения: торт и приглушённая подпись «д.р.».
 */
@Composable
fun BirthdayMark(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(start = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🎂", fontSize = 15.sp, lineHeight = 18.sp)
        Text(
            "д.р.",
            color = neutral700,
            fontSize = 10.5.sp,
            lineHeight = 12.sp,
            modifier = Modifier.padding(start = 2.dp)
        )
    }
}

/** Попап праздника занимает всё окно: левый верхний угол в начале окна. */
private object FullScreen : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
