package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.neutral800

// The article preview screen: shows the title, rubric, lead, cover and blocks of an article
// with a back button.
@Composable
private fun ArticlePreview(form: ArticleForm, state: PoolSettingsState, rubric: String?, onBack: () -> Unit) {
    // Trimmed so that a whitespace-only title counts as empty and shows the placeholder in the
    // muted colour.
    val title = form.title.trim()
    // Blocks without content are dropped here, so they are never drawn and a form made only of
    // empty blocks still counts as having no text below.
    val blocks = form.blocks.filter { hasContent(it) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PoolScreenPadding),
    ) {
        ScreenHeader("Предпросмотр", subtitle = "так статью увидят родители", onBack = onBack)
        Spacer(Modifier.height(8.dp))
        rubric?.let { Text(it.uppercase(), style = MaterialTheme.typography.labelSmall, color = cyan700, modifier = Modifier.padding(bottom = 4.dp)) }
        Text(if (title.isEmpty()) "Без заголовка" else title,
            style = MaterialTheme.typography.headlineMedium,
            color = if (title.isEmpty()) neutral700 else ink)
        form.lead.trim().takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 20.sp, lineHeight = 28.sp,
                color = neutral800, modifier = Modifier.padding(top = 10.dp))
        }
        // The spacer sits inside the let, so no gap is left when there is no cover.
        form.coverId?.let { Spacer(Modifier.height(16.dp)); PreviewImage(it, state, "Обложка") }
        Spacer(Modifier.height(6.dp))
        // The placeholder appears when no block has content, even if the form holds blocks.
        if (blocks.isEmpty()) {
            Text("Текста пока нет", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 19.sp, lineHeight = 29.sp),
                color = neutral700, modifier = Modifier.padding(top = 12.dp))
        }
        blocks.forEach { PreviewBlock(it, state) }
        Spacer(Modifier.height(28.dp))
        // Uses the same onBack as the header.
        PoolButton("← Редактировать", onBack, variant = PoolButtonVariant.Ghost, fullWidth = true)
        Spacer(Modifier.height(96.dp))
    }
}
