/*
 * Holds the app root and each role's home screen. `PoolApp` combines the stored sign-in flow with
 * a local flag to choose between `LoginScreen` and `RoleHome`. `RoleHome` lists the role's
 * sections, the shared ones and Profile, plus Search for staff. An open section replaces the tiles
 * until its back action runs. `ProvideSearchGo` lets search results and notification taps open a
 * section, the profile or the "Сегодня" tile.
 */
package ru.pelvovan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import ru.pelvovan.app.core.design.HomeTile
import ru.pelvovan.app.core.design.HomeTiles
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.adminSections
import ru.pelvovan.app.ui.coach.CoachRequestsViewModel
import ru.pelvovan.app.ui.coach.CoachViewModel
import ru.pelvovan.app.ui.support.SupportViewModel
import ru.pelvovan.app.ui.client.PushTap
import ru.pelvovan.app.ui.auth.AuthViewModel
import ru.pelvovan.app.ui.auth.LoginScreen
import ru.pelvovan.app.ui.common.notificationsSection
import ru.pelvovan.app.ui.common.SiteNoticeBanner
import ru.pelvovan.app.ui.common.ownSupportSection
import ru.pelvovan.app.ui.common.poolInfoSection
import ru.pelvovan.app.ui.common.staffListSection
import ru.pelvovan.app.ui.common.teamRoomSection
import ru.pelvovan.app.ui.settings.profileSection
import ru.pelvovan.app.ui.accountant.accountantSections
import ru.pelvovan.app.ui.coach.coachSections
import ru.pelvovan.app.ui.owner.ownerSections
import ru.pelvovan.app.ui.support.supportSections
import ru.pelvovan.app.ui.settings.roleTitle

/** Плитка домашнего экрана роли и экран, который она открывает. */
class Section(
    val title: String,
    val icon: DrawableResource,
    val badge: Int = 0,
    val onOpen: (() -> Unit)? = null,
    /** Куда ведёт «назад» из раздела; null — на домашний экран. */
    val backTo: Section? = null,
    val content: @Composable (back: () -> Unit) -> Unit,
)

/**
 * Plain read and write helpers over these Compose states, so code outside the composable can use
 * them; a write recomposes every reader.
 */
internal fun readSignedIn(signedIn: State<Boolean>): Boolean = signedIn.value
internal fun readEverSignedIn(everSignedIn: MutableState<Boolean>): Boolean = everSignedIn.value
internal fun writeEverSignedIn(everSignedIn: MutableState<Boolean>, value: Boolean) { everSignedIn.value = value }
internal fun readSignedInLocal(signedInLocal: MutableState<Boolean>): Boolean = signedInLocal.value
internal fun writeSignedInLocal(signedInLocal: MutableState<Boolean>, value: Boolean) { signedInLocal.value = value }

/** Корень приложения: вход, пока нет сессии, иначе домашний экран роли. */
@Composable
fun PoolApp() {
    // Main puts the container in `LocalPool` before `PoolApp` runs.
    val pool = LocalPool.current
    // The value is false until the session flow emits, so the login branch is chosen first.
    val signedIn = pool.session.signedIn.collectAsState(false)
    // signedInLocal переключает экран сразу после входа, не дожидаясь записи DataStore.
    val signedInLocal = remember { mutableStateOf(false) }
    val everSignedIn = remember { mutableStateOf(false) }
    // `home` goes back to false whenever either sign-in flag changes; only the callback given to
    // `onSignedInChanged` sets it to true.
    var home by remember { mutableStateOf(false) }
    // Стоит пароль, выданный бассейном: на домашнем экране баннер, ведущий в профиль.
    var passwordIsDefault by remember { mutableStateOf(false) }
    // Модели чистит только смена сохранённой сессии: сброс signedInLocal не должен чистить их
    // ещё раз и отменять AuthViewModel экрана входа.
    LaunchedEffect(signedIn.value) { updateSignedInState(pool, signedIn, everSignedIn, signedInLocal) }
    // Keyed on both flags, so any change cancels the running effect and starts a new one.
    LaunchedEffect(signedIn.value, signedInLocal.value) {
        // The reset comes first, so the login screen shows unless `onSignedInChanged` calls back.
        home = false
        onSignedInChanged({ home = true }, signedIn, signedInLocal)
    }
    PoolTheme {
        if (home) {
            // The role is collected only while `home` is true. Until the flow's first value it is
            // null, and nothing is drawn in its place.
            val role by pool.session.roleFlow.collectAsState(null)
            role?.let { RoleHome(it, passwordIsDefault) { passwordIsDefault = it } }
            UpdatePrompt()
        } else {
            // The view model is built from the container's `api` and `session` through
            // `poolViewModel`.
            LoginScreen(poolViewModel { AuthViewModel(it.api, it.session) }) { isDefault ->
                passwordIsDefault = isDefault
                // The banner flag from the login result is stored before the screen switches, so
                // the home screen shows the banner straight away.
                writeSignedInLocal(signedInLocal, true)
            }
        }
    }
}

/** Разделы домашнего экрана роли; разделы, чьих экранов ещё нет в сборке, не показываются. */
@Composable
private fun roleSections(role: String): List<Section> = when (role) {
    "client" -> ru.pelvovan.app.ui.client.clientSections()

    "coach" -> coachSections()

    "admin" -> adminSections()

    "owner" -> ownerSections()

    "accountant" -> accountantSections()

    "support" -> supportSections()

    "editor" -> ru.pelvovan.app.ui.admin.sections.editorSections()

    else -> emptyList()
}

/**
 * Домашний экран роли: плитки разделов, открытый раздел — поверх них. Общие разделы и «Профиль»
 * есть у каждой роли; пока стоит пароль бассейна, над плитками баннер, открывающий профиль.
 */
@Composable
private fun RoleHome(role: String, passwordIsDefault: Boolean, setPasswordIsDefault: (Boolean) -> Unit) {
    val pool = LocalPool.current
    // После перезапуска о пароле бассейна говорит auth/me.
    LaunchedEffect(role) { runCatching { pool.api.me() }.onSuccess { setPasswordIsDefault(it.passwordIsDefault) } }
    // Keyed on `role`, so a change of role closes whatever section was open.
    var open by remember(role) { mutableStateOf<Section?>(null) }
    val profile = profileSection { setPasswordIsDefault(false) }
    // A remembered list that is refilled on every composition. This lets the tab callback, which
    // is called later, find the current "Сегодня" tile without being rebuilt.
    val tiles = remember(role) { ArrayList<Section>() }
    // Вкладка входящих тренера (go.tab) — его плитка «Сегодня».
    ProvideSearchGo({ open = it }, { open = profile }, { open = tiles.firstOrNull { it.title == "Сегодня" } }) {
    // Clients share the pool-info section; every other role gets the staff list and the team room
    // instead.
    val shared = listOf(notificationsSection(), ownSupportSection()) +
        (if (role == "client") listOf(poolInfoSection()) else listOf(staffListSection(), teamRoomSection()))
    // The role's own tiles come first. A shared section is added only if no own tile has the same
    // title. Profile always comes last.
    val own = roleSections(role).let { own -> own + shared.filter { s -> own.none { it.title == s.title } } } + profile
    // Staff roles get Search after Profile; clients get no search tile.
    val sections = if (role == "client") own else own + roleSearch(role, own)
    // «Ответить» / «Открыть переписку» в ленте уведомлений (PushTap) открывают переписку с техподдержкой.
    val tap by PushTap.type.collectAsState()
    LaunchedEffect(tap) {
        // The tap is consumed before the section opens, so it is not handled twice. If there is no
        // tile titled "Техподдержка", `open` becomes null and the tiles show.
        if (tap == "support_reply" || tap == "support_status") { PushTap.consume(); open = own.firstOrNull { it.title == "Техподдержка" } }
    }
    tiles.clear(); tiles.addAll(sections)
    // A local copy, so the back lambda closes over this section and not a later value of `open`.
    val current = open
    if (current != null) {
        // Back goes to `backTo`, or to the tiles when that is null. The return skips drawing the
        // tiles under the open section.
        current.content { open = current.backTo }
        return@ProvideSearchGo
    }
    Column(
        Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text(roleTitle(role), style = MaterialTheme.typography.headlineSmall)
        if (passwordIsDefault) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp).poolBlock()) {
                `ComposableSingletons$PoolAppKt`.defaultPasswordBannerText(this)
                PoolButton("Открыть профиль", { open = profile }, compact = true)
            }
        }
        // Анонсы бассейна с сайта — клиенту над плитками.
        if (role == "client") SiteNoticeBanner()
        // A tap first runs the section's `onOpen` hook, then opens the section.
        HomeTiles(
            sections.map { s -> HomeTile(s.title, s.icon, badge = s.badge) { s.onOpen?.invoke(); open = s } },
            Modifier.padding(top = 16.dp),
        )
    }
    }
}

/** «Поиск» сотрудника: найденное открывается переходом его роли по плиткам [sections]. */
@Composable
private fun roleSearch(role: String, sections: List<Section>): Section {
    // Inside `RoleHome` this is the `SearchGo` that `ProvideSearchGo` installed.
    val go = LocalSearchGo.current
    // Admin and owner share one `AdminViewModel`, and the owner flag is true only for owner. Every
    // role not listed, editor included, falls through to `editorSearchJump`.
    val jump: (SearchHit) -> Unit = when (role) {
        "admin", "owner" -> poolViewModel { AdminViewModel(it.api) }.let { vm ->
            { hit -> staffSearchJump(hit, vm, sections, role == "owner", go) }
        }
        "coach" -> {
            val vm = poolViewModel { CoachViewModel(it.api, it.session, it.marks, it.shifts) }
            // Coach results need two view models: the coach's own and the requests one.
            val requests = poolViewModel { CoachRequestsViewModel(it.api) };
            { hit -> coachSearchJump(hit, vm, requests, sections, go) }
        }
        "support" -> poolViewModel { SupportViewModel(it.api) }.let { vm -> { hit -> supportSearchJump(hit, vm, sections, go) } }
        "accountant" -> { hit -> accountantSearchJump(hit, sections, go) }
        else -> { hit -> editorSearchJump(hit, sections, go) }
    }
    return searchSection(role, null, go.toast, jump)
}
