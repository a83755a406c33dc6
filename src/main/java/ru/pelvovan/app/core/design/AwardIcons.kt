/*
 * Maps award string codes to bundled drawable resources and draws the chosen one as a sized image.
 * awardImage selects by kind, then by tier or reason, with a fallback in every branch, so it
 * always returns an icon. nominationImage falls back to the generic trophy, while awardImageByName
 * returns null for unknown names and leaves the choice to the caller. mascotImage cycles through
 * three mascots using a double modulo that keeps the index non-negative. For done = 4 it computes
 * 4 % 3 = 1, which gives the bear. For done = -1 it computes -1 % 3 = -1, then (-1 + 3) % 3 = 2,
 * which gives the elephant.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.*

/** Талисманы, выбираемые по кругу в [mascotImage]. */
private val MASCOTS = listOf(
    Res.drawable.mascot_dolphin,
    Res.drawable.mascot_bear,
    Res.drawable.mascot_elephant,
)

/**
 * Иконка по типу достижения:
 * - `symbol` — символ по `tier`: cloud/half_sun/sun;
 * - `trophy` — трофей;
 * - `cup`    — кубок по `tier`: gold/silver/bronze;
 * - `cloud`  — облако;
 * - иначе    — медаль по `reason`: effort/progress/discipline/attendance.
 */
fun awardImage(kind: String, reason: String? = null, tier: String? = null): DrawableResource =
    when (kind) {
        "symbol" -> when (tier) {
            "cloud" -> Res.drawable.symbol_cloud
            "half_sun" -> Res.drawable.symbol_half_sun
            else -> Res.drawable.symbol_sun
        }
        "trophy" -> Res.drawable.trophy
        "cup" -> when (tier) {
            "silver" -> Res.drawable.cup_silver
            "bronze" -> Res.drawable.cup_bronze
            else -> Res.drawable.cup_gold
        }
        "cloud" -> Res.drawable.cloud_behaviour
        else -> when (reason) {
            "progress" -> Res.drawable.medal_progress
            "discipline" -> Res.drawable.medal_discipline
            "effort" -> Res.drawable.medal_effort
            else -> Res.drawable.medal_attendance
        }
    }

/** Талисман по числу, по кругу (отрицательные числа тоже допустимы). */
fun mascotImage(done: Int): DrawableResource =
    MASCOTS[((done % MASCOTS.size) + MASCOTS.size) % MASCOTS.size]

/** Иконка номинации по коду (неизвестный код или null → общий трофей). */
fun nominationImage(code: String?): DrawableResource = when (code) {
    "king_of_start" -> Res.drawable.nomination_king_of_start
    "will_of_iron" -> Res.drawable.nomination_iron_will
    "breakthrough" -> Res.drawable.nomination_breakthrough
    "team_soul" -> Res.drawable.nomination_team_soul
    else -> Res.drawable.trophy
}

/**
 * Иконка по имени ресурса (медаль/кубок/символ/номинация/маскот).
 * Неизвестное имя или null → null.
 */
fun awardImageByName(name: String?): DrawableResource? = when (name) {
    "medal_attendance" -> Res.drawable.medal_attendance
    "medal_effort" -> Res.drawable.medal_effort
    "medal_progress" -> Res.drawable.medal_progress
    "medal_discipline" -> Res.drawable.medal_discipline
    "symbol_sun" -> Res.drawable.symbol_sun
    "symbol_half_sun" -> Res.drawable.symbol_half_sun
    "symbol_cloud" -> Res.drawable.symbol_cloud
    "cup_gold" -> Res.drawable.cup_gold
    "cup_silver" -> Res.drawable.cup_silver
    "cup_bronze" -> Res.drawable.cup_bronze
    "trophy" -> Res.drawable.trophy
    "cloud_behaviour" -> Res.drawable.cloud_behaviour
    "nomination_king_of_start" -> Res.drawable.nomination_king_of_start
    "nomination_iron_will" -> Res.drawable.nomination_iron_will
    "nomination_breakthrough" -> Res.drawable.nomination_breakthrough
    "nomination_team_soul" -> Res.drawable.nomination_team_soul
    "mascot_dolphin" -> Res.drawable.mascot_dolphin
    "mascot_bear" -> Res.drawable.mascot_bear
    "mascot_elephant" -> Res.drawable.mascot_elephant
    else -> null
}

/** Иконка-картинка заданного размера с прозрачностью [alpha]. */
@Composable
fun AwardIcon(
    image: DrawableResource,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    // With a null contentDescription, accessibility services treat the icon as decorative. Any
    // spoken label has to come from surrounding content. The size is appended after the caller's
    // modifier. The alpha applies only to the painted image, and the default 1f draws it fully
    // opaque.
    Image(
        painter = painterResource(image),
        contentDescription = null,
        modifier = modifier.size(size),
        alpha = alpha,
    )
}
