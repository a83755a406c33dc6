/*
 * Shows an admin dialog for finding and choosing a client by search, plus helpers that turn a
 * client or family member into display text. ClientPickDialog keeps the query, results, loading
 * flag, error and current pick in remembered state. Each change of the query restarts a debounced
 * search through the supplied suspend function, and its results fill a scrollable list of rows.
 * Tapping a row only marks it as selected. onPick runs when the action button is pressed, and that
 * button stays disabled until a row is chosen.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.userMessage

/** «Фамилия Имя», иначе телефон. */
fun clientTitle(client: ClientRow): String {
    // Null or blank name parts are dropped, so a client with only a first name gets just that
    // name. With neither name, the empty string makes ifBlank fall back to the formatted phone.
    val name =
        listOfNotNull(client.lastName, client.firstName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    return name.ifBlank { formatPhone(client.phone) }
}

/** Имя участника семьи; если имени нет — телефон. */
fun memberTitle(member: FamilyMember): String = member.name?.takeIf { it.isNotBlank() } ?: formatPhone(member.phone)

/** Короткое напоминание, что у участника уже есть семья. */
fun familyNote(family: List<FamilyMember>): String? =
    if (family.isEmpty()) null else "одна семья с " + family.joinToString(", ") { memberTitle(it) }

/**
 * Диалог выбора клиента с поиском. [exclude] в результатах не показываем.
 */
@Composable
fun ClientPickDialog(
    title: String,
    hint: String,
    action: String,
    exclude: String?,
    search: suspend (String) -> List<ClientRow>,
    onPick: (ClientRow) -> Unit,
    onClose: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<ClientRow?>(null) }

    // Keying on query cancels the running block whenever the text changes, so the 300 ms delay
    // works as a debounce. Typing "Ив" and then "Ива" within 300 ms cancels the first run before
    // it reaches search.
    LaunchedEffect(query) {
        val q = query.trim()
        // The query is trimmed first, so " a " counts as one character. Queries this short clear
        // the results and the error without searching.
        if (q.length < 2) {
            results = emptyList(); loading = false; error = null
            return@LaunchedEffect
        }
        // Set before the delay. The spinner appears only while no earlier results exist, so old
        // rows stay visible during the next search.
        loading = true
        // пауза, пока пользователь ещё печатает
        delay(300)
        try {
            results = search(q).filter { it.id != exclude }
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous results are kept, and the error note takes the place of the
            // other status notes.
            error = userMessage(e)
        }
        // Skipped on cancellation. The restarted effect sets loading again in both of its
        // branches.
        loading = false
    }

    PoolDialog(
        title = title,
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(action, { picked?.let(onPick) }, enabled = picked != null)
        },
    ) {
        Text(hint, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(10.dp))
        PoolField(query, { query = it }, "Фамилия или телефон родителя")
        Spacer(Modifier.height(6.dp))
        Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
            // Only the first matching status shows. The rows below render regardless, so an error
            // note can appear above the rows from the last successful search.
            when {
                loading && results.isEmpty() -> Loading()
                error != null -> Note(error!!)
                query.trim().length < 2 -> Note("Наберите хотя бы две буквы или цифры")
                results.isEmpty() -> Note("Никого не нашлось")
            }
            for (c in results) {
                // Rows are matched by id, so a row stays highlighted when a new search returns a
                // fresh copy of the same client.
                val selected = picked?.id == c.id
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) Cyan700.copy(alpha = 0.08f) else Ink.copy(alpha = 0f))
                        .clickable { picked = c }
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            clientTitle(c),
                            color = Ink,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 20.sp,
                        )
                        // A null or empty athlete list yields null, which listOfNotNull drops. The
                        // line then shows only the phone, with no trailing separator.
                        val athletes = c.athletes?.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.name }
                        val line = listOfNotNull(formatPhone(c.phone), athletes).joinToString(" · ")
                        Text(line, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        // familyNote returns null for an empty family, so no extra line is drawn.
                        familyNote(c.family)?.let {
                            Text(it, color = Cyan700, fontSize = 13.sp, lineHeight = 17.sp)
                        }
                    }
                    if (selected) {
                        Spacer(Modifier.width(8.dp))
                        Text("выбран", color = Cyan700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shared style for the status messages shown above the result rows.
 */
@Composable
private fun Note(text: String) {
    Text(text, Modifier.padding(vertical = 6.dp), color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
}
