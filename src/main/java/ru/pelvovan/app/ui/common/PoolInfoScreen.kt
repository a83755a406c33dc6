/*
 * Renders a scrolling public info screen for the pool: a fixed contact list and a directions row
 * always come first, and the plan, groups and coaches sections follow only once the view model
 * holds a loaded site. The screen starts the load once through LaunchedEffect, then reads the view
 * model's site and failed values on every composition. PublicSite and its nested types are the
 * JSON shape that the publicSite extension decodes from GET public/site. Taps on rows leave the
 * app through openUrl, either as a tel: link or as a map search query.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.ui.unit.TextUnit
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ProgressBar
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.poolViewModel
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Used twice: as the visible second line of the directions row and as the search text passed to
 * openMap.
 */
private val ADDRESS = "г. Энск, ул. Набережная, 5 — бассейн «Лагуна», офис 209"

// Дефолтные контакты.
internal val CONTACTS = listOf(
    Contact("Администратор", "+7 900 000-00-11", "+79000000011"),
    Contact("Директор", "+7 900 000-00-12", "+79000000012"),
    Contact("Бассейн «Лагуна», касса", "+7 900 000-00-00", "+79000000000"),
    Contact("Бассейн «Лагуна», второй номер", "+7 900 000-00-10", "+79000000010"),
)

/** Отдельный вызов для публичной страницы: GET public/site. */
suspend fun ApiService.publicSite(): PublicSite =
    client.get("public/site").body()

/**
 * Index 0 is blank so that weekday numbers 1 through 7 index the list directly; for example,
 * weekday 3 gives "ср".
 */
private val WEEKDAYS = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** «Сведения о бассейне»: публичная страница (public/site, VM) + дефолтные контакты. */
@Composable
fun PoolInfoScreen(onBack: (() -> Unit)? = null) {
    // The factory lambda builds PoolInfoViewModel from the api on its argument.
    val vm = poolViewModel { PoolInfoViewModel(it.api) }
    // The Unit key runs load only when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.load() }
    val site = vm.site
    val failed = vm.failed
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Бассейн", "Клуб водных видов спорта «Лагуна»", onBack = onBack)
                SectionKicker("Контакты")
            }
        }
        // Rows are built by index over the fixed list; each row dials the displayed number, and
        // callNumber strips it down to digits.
        items(CONTACTS.size) { i ->
            val c = CONTACTS[i]
            ListRow(
                rail = { Text("📞", fontSize = 20.sp) },
                action = { RowChevron() },
                onClick = { callNumber(c.number) },
            ) {
                Text(c.name, color = ink, fontSize = 15.5.sp, lineHeight = 20.sp)
                Text(
                    c.number,
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = rowSecondaryLineHeight(13.5.sp),
                )
            }
        }

        // The directions row is always present, whatever the load state.
        item {
            ListRow(
                rail = { Text("📍", fontSize = 20.sp) },
                action = { RowChevron() },
                onClick = { openMap(ADDRESS) },
            ) {
                Text("Как проехать", color = ink, fontSize = 15.5.sp, lineHeight = 20.sp)
                Text(
                    ADDRESS,
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = rowSecondaryLineHeight(13.5.sp),
                )
            }
        }

        // Everything inside this block is skipped while site is null, so before a successful load
        // only the contacts, the directions row and possibly the error show.
        site?.let { s ->
            s.plan?.let { plan ->
                item {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        SectionKicker("Абонемент")
                        Text(
                            "${money(plan.price)} в месяц · первый ребёнок семьи",
                            color = ink,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                        )
                        // Shows the second entry of familyPrices, if any: with [5000, 4000, 4000]
                        // the line shows 4000, while a null list or a one-element list drops the
                        // line.
                        plan.familyPrices?.drop(1)?.firstOrNull()?.let { second ->
                            Text(
                                "${money(second.toLong())} в месяц · второй и следующие дети",
                                color = neutral700,
                                fontSize = 13.5.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        // certMonths comes from the server and falls back to 3 when the key is
                        // absent from the JSON.
                        Text(
                            "Справка на энтеробиоз нужна детям до 12 лет " +
                                "и действует ${s.certMonths} месяца",
                            color = neutral700,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                            fontStyle = FontStyle.Italic,
                        )
                    }
                }
            }
            // The section header is emitted only when there is at least one group, so an empty
            // list leaves no orphan heading.
            if (s.groups.isNotEmpty()) {
                item { SectionKicker("Наши группы", Modifier.padding(horizontal = poolScreenPadding)) }
                items(s.groups.size) { i ->
                    val g = s.groups[i]
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = poolScreenPadding, vertical = 8.dp),
                    ) {
                        // The name takes weight(1f), which pushes the enrolled/capacity counter to
                        // the right edge.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                g.name,
                                modifier = Modifier.weight(1f),
                                color = ink,
                                fontSize = 15.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("${g.enrolled}/${g.capacity}", color = neutral700, fontSize = 13.sp)
                        }
                        // Joins the coach and the schedule with " · ". A weekday outside 1..7
                        // prints as empty text. With no slots the joined text is blank, becomes
                        // null and is dropped by listOfNotNull; if both parts are missing, the
                        // line is empty.
                        Text(
                            listOfNotNull(
                                g.coachName,
                                g.slots.orEmpty().joinToString(" · ") {
                                    "${WEEKDAYS.getOrNull(it.weekday) ?: ""} ${it.startTime}"
                                }.ifBlank { null },
                            ).joinToString(" · "),
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        // For 9 enrolled out of 12 the fraction is 0.75. A capacity of 0 gives 0f
                        // instead of dividing by zero.
                        ProgressBar(
                            fraction = if (g.capacity > 0) g.enrolled.toFloat() / g.capacity else 0f,
                        )
                    }
                }
            }
            // Same rule as groups: no heading when the coach list is empty.
            if (s.coaches.isNotEmpty()) {
                item { SectionKicker("Тренеры", Modifier.padding(horizontal = poolScreenPadding)) }
                items(s.coaches.size) { i ->
                    val c = s.coaches[i]
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = poolScreenPadding, vertical = 8.dp),
                    ) {
                        Text(c.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                        // Blank or missing bios show no second line.
                        c.bio?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                        }
                    }
                }
            }
        }
        // The error goes after any content already shown, so a failure does not hide the contacts.
        if (failed) item {
            ErrorState(
                title = "Не удалось загрузить сведения о бассейне",
            )
        }

        // запас под bottom nav
        item { Spacer(Modifier.height(96.dp)) }
    }
}

/** Контакт бассейна: кто, номер для показа и номер для звонка. */
internal data class Contact(val name: String, val number: String, val digits: String)

/** Публичная страница бассейна: абонемент, группы, тренеры. */
@Serializable
data class PublicSite(
    val plan: PublicPlan? = null,
    @SerialName("cert_months") val certMonths: Int = 3,
    val groups: List<PublicGroup> = emptyList(),
    val coaches: List<PublicCoach> = emptyList(),
)

/**
 * Prices as sent by the server; a missing price decodes to 0.
 */
@Serializable
data class PublicPlan(val price: Long = 0, @SerialName("family_prices") val familyPrices: List<Int>? = null)

/**
 * Missing fields decode to their defaults, so a bare object gives an unnamed group with a 0/0
 * counter.
 */
@Serializable
data class PublicGroup(
    val name: String = "",
    val enrolled: Int = 0,
    val capacity: Int = 0,
    @SerialName("coach_name") val coachName: String? = null,
    val slots: List<PublicSlot>? = null,
)

/**
 * weekday is used as an index into WEEKDAYS; startTime is printed as it arrives.
 */
@Serializable
data class PublicSlot(val weekday: Int = 0, @SerialName("start_time") val startTime: String = "")

/** Звонок по номеру: в ссылку идут только цифры. */
private fun callNumber(number: String) = openUrl("tel:+" + number.filter(Char::isDigit))

/** Адрес на карте. */
private fun openMap(address: String) = openUrl("https://yandex.ru/maps/?text=" + address.replace(" ", "%20"))

/** Межстрочный интервал второй строки: в 4/3 кегля (13.5 → 18). */
private fun rowSecondaryLineHeight(size: TextUnit): TextUnit = (size.value * 4 / 3).sp

/** Строка списка: значок слева, содержимое, действие справа; вся строка — одно касание. */
@Composable
private fun ListRow(
    rail: @Composable () -> Unit,
    action: @Composable () -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = poolScreenPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rail()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { content() }
        action()
    }
}

/**
 * Trailing marker on tappable rows, drawn in the same muted colour as the secondary text.
 */
@Composable
private fun RowChevron() = Text("›", color = neutral700, fontSize = 22.sp)
