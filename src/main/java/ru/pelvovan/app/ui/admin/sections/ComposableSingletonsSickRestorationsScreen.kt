package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.ComponentsKt.EmptyState
import ru.pelvovan.app.core.design.ComponentsKt.Loading

/** Composable lambdas from [SickRestorationsScreen] (see [composableLambdaInstance]). */
internal object ComposableSingletonsSickRestorationsScreen {
    /**
     * Held in an object so each list slot reuses one lambda instance with a fixed key instead of
     * making a new one on every recomposition. The false argument turns off tracking, since the
     * body reads no captured values.
     */
    val lambda232476967: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            232476967, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Loading(composer, 0)
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda1023174655: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1023174655, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Shown when the period has no restorations; the text tells the admin that
                    // entries only appear after accepting a sick note with the return-as-trainings
                    // option.
                    EmptyState(
                        "Восстановлений нет",
                        "За этот период по справкам тренировки не возвращали. Они появляются, когда администратор принимает справку о болезни и выбирает «Вернуть тренировками».",
                        null,
                        null,
                        composer,
                        6,
                        12,
                    )
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda1919059400: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1919059400, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Spacer(Modifier.height(24.dp), composer, 0x6)
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda862030985: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            862030985, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Counts follow the group where the child was sick, so they do not move when a
                    // child changes group.
                    ListNote(
                        "Группа — где ребёнок болел, а не где он сейчас. Нажмите на группу — останутся только её дети.",
                        composer,
                        0,
                    )
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda691191528: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            691191528, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Months are keyed to the missed training, so a return made later still counts
                    // in the earlier month.
                    ListNote(
                        "Месяц — когда ребёнок пропустил тренировку, а не когда её вернули.",
                        composer,
                        6,
                    )
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda1181307926: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1181307926, false,
            { scope: LazyItemScope, composer: Composer, _changed: Int ->
                if ((_changed and 0x11) == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Spacer(Modifier.height(28.dp), composer, 0x6)
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
