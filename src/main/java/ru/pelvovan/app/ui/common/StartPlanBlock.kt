package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.StartCalendar
import ru.pelvovan.app.core.design.dayShort
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.StartPlanMonth

/**
 * Общие дизайн-кирпичи блока «Начало тренировок» — единый визуал и текст.
 *  - [StartDateQuestion] — вопрос «Когда начали ходить/начнёте?» + [StartCalendar].
 *  - [startMonthName] — «Сентябрь» из помесячного плана (`startPlan`).
 *  - [START_SUM_NOTE] — единая формулировка про сумму за 1-й месяц.
 */

/** Единая фраза: сумма за 1-й месяц определяется при одобрении заявки. */
const val START_SUM_NOTE = "Сумму за первый месяц назовёт администратор при одобрении заявки."

/**
 * Вопрос «Когда начали/начнёте ходить в бассейн?» + компактный календарь.
 * Зависит только от [StartChoice] (подгрузку и «Назад/Далее» считает вызывающий).
 * [note] — необязательная строка под календарём (напр. «Расписание — как ходит ребёнок»).
 */
@Composable
fun StartDateQuestion(
    choice: StartChoice,
    onPick: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    note: String? = null,
    question: String = "Когда ребёнок начал ходить в бассейн в этом учебном году?",
    hint: String = "Если ещё не ходили — выберите точную или примерную дату начала посещения бассейна.",
    sumNote: String = START_SUM_NOTE,
    /** Минимальная допустимая дата — сетка не даёт листать к датам раньше неё.
     *  null → граница сервера (`choice.answer.range.min`). */
    minDate: String? = null,
) {
    // Returns before the Column, so nothing is emitted, not even the kicker or the question.
    if (choice.unsupported) return // блок не показываем
    Column(modifier = modifier.fillMaxWidth()) {
        SectionKicker("Начало занятий")
        Text(question, fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold, color = ink)
        Text(
            hint,
            fontSize = 14.sp, lineHeight = 19.sp, color = neutral700,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        )
        val answer = choice.answer
        when {
            // The spinner appears only while no answer exists. A reload over an existing answer
            // keeps showing the calendar. The fixed 96dp height reserves space while loading.
            answer == null && choice.loading -> Column(
                modifier = Modifier.fillMaxWidth().height(96.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { Loading() }
            // With no answer yet, the error replaces the calendar. Once an answer exists, the
            // error is shown under the calendar (below), so a failed reload keeps the grid usable.
            answer == null && choice.error != null -> choice.error?.let { StartError(it, onRetry) }
            answer != null -> {
                // Крупно — текущий выбор календаря: дата, на которой стоит сетка.
                if (choice.date.isNotBlank()) {
                    // A blank date means nothing is picked yet, so the large date line is omitted.
                    Text(
                        dayShort(choice.date),
                        style = MaterialTheme.typography.titleLarge,
                        color = ink,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                // Нижняя граница = minDate, если она позже серверной (но не позже max).
                val sameMin = minDate?.takeIf { it > answer.range.min }?.let {
                    // Dates are compared as strings, so this relies on min, max and minDate
                    // sharing one fixed-width format. minDate counts only when it is later than
                    // the server minimum, and it is capped at max. With min "2025-09-01" and max
                    // "2026-05-31", minDate "2025-10-15" gives "2025-10-15", "2026-07-01" gives
                    // "2026-05-31", and "2025-08-01" or null gives "2025-09-01".
                    if (it > answer.range.max) answer.range.max else it
                } ?: answer.range.min
                StartCalendar(
                    selected = choice.date,
                    min = sameMin,
                    max = answer.range.max,
                    onPick = onPick,
                    trainingDays = answer.trainingDays.values.flatten().toSet(),
                    enabled = enabled,
                )
                choice.error?.let { StartError(it, onRetry) }
                Text(
                    sumNote,
                    fontSize = 14.sp, lineHeight = 19.sp, color = neutral700,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Only null hides the note; an empty string still adds an empty padded line.
                if (note != null) {
                    Text(
                        note,
                        fontSize = 13.sp, lineHeight = 18.sp, color = neutral700,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            else -> Unit // нет ответа и ошибки — ничего
        }
    }
}

@Composable
private fun StartError(text: String, onRetry: () -> Unit) {
    Text(
        text, fontSize = 14.sp, lineHeight = 19.sp, color = magenta700,
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
    )
    PoolButton("Повторить", onRetry, PoolButtonVariant.Secondary, fullWidth = true)
}

/** Имя месяца для строки помесячного плана: «Сентябрь» (из label «Сентябрь 2026 г.»,
 *  организационного, либо из period «2026-09»). */
fun startMonthName(month: StartPlanMonth): String =
    ((month.label?.substringBefore(' ')?.takeIf(String::isNotBlank) ?: month.period.take(7)).replaceFirstChar { it.uppercase() })
