package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

/** Composable lambdas from [SickRestorationsScreen]. */
internal object ComposableSingletonsSickRestorationsScreen {
    /**
     * Held in an object so each list slot reuses one lambda instance with a fixed key instead of
     * making a new one on every recomposition; the bodies read no captured values.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    val noRestorationsItem: @Composable LazyItemScope.() -> Unit = {
        // Shown when the period has no restorations; the text tells the admin that
        // entries only appear after accepting a sick note with the return-as-trainings
        // option.
        EmptyState(
            "Восстановлений нет",
            "За этот период по справкам тренировки не возвращали. Они появляются, когда администратор принимает справку о болезни и выбирает «Вернуть тренировками».",
        )
    }

    val noRestorationsSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    val groupsNoteItem: @Composable LazyItemScope.() -> Unit = {
        // Counts follow the group where the child was sick, so they do not move when a
        // child changes group.
        ListNote(
            "Группа — где ребёнок болел, а не где он сейчас. Нажмите на группу — останутся только её дети.",
        )
    }

    val monthsNoteItem: @Composable LazyItemScope.() -> Unit = {
        // Months are keyed to the missed training, so a return made later still counts
        // in the earlier month.
        ListNote(
            "Месяц — когда ребёнок пропустил тренировку, а не когда её вернули.",
        )
    }

    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }
}
