/*
 * Holds fixed Compose fragments as parameterless lambdas that capture no state: spacers, loading
 * indicators, empty-state messages, section headings and the explanatory text for an escalation
 * dialog. Because they are vals of an object, each lambda is created once on first access, and
 * every caller then gets that same instance. Most are LazyItemScope extensions, so they fit a
 * lazy-list item slot.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

@Suppress("ktlint:standard:function-naming")
internal object AdminQuestionsScreenComposableSingletons {
    /**
     * A 24 dp gap at the top of the list. The message and history lists use 4 dp instead.
     */
    val topSpacerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(24.dp))
        }
    val searchLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    /**
     * Shown when a search matches nothing. The text suggests trying another word or the start of
     * one.
     */
    val searchEmptyItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            EmptyState(
              title = "Ничего не найдено",
              text = "Попробуйте другое слово или его начало",
            )
        }
    /**
     * The separate loading items for search, questions, family search, list, messages and history
     * all render the same Loading indicator.
     */
    val questionsLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    val familySearchLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    /**
     * The text tells the admin that families are looked up by parent surname, phone or child name.
     */
    val familySearchEmptyItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            EmptyState(
              title = "Никого не нашли",
              text = "Ищут по фамилии родителя, телефону и имени ребёнка.",
            )
        }
    /**
     * Shown when there are no questions. It directs the admin to find a family by surname to write
     * first.
     */
    val noQuestionsItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            EmptyState(
              title = "Вопросов не было",
              text =
                    "Здесь появятся те, кто написал из кабинета. Чтобы написать первым, найдите семью по фамилии.",
            )
        }
    /**
     * Uses the shared poolScreenPadding horizontally and no vertical padding.
     */
    val notWrittenKickerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionKicker("Ещё не писали", Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp))
        }
    val conversationKickerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionKicker("Переписка", Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp))
        }
    val listLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    /**
     * A ColumnScope extension rather than a list item. It explains that escalation sends the
     * question to tech support, replies to the family, and marks the request «Заявка».
     */
    val escalateDialogText: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
              text =
                    "Вопрос уйдёт в техподдержку, семье ответим, что передали, обращение станет «Заявка».",
              fontSize = 14.sp,
              lineHeight = 19.sp,
              color = neutral700,
            )
        }
    val messagesLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    val messagesTopSpacerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(4.dp))
        }
    val historyLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Loading()
        }
    val historyTopSpacerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(4.dp))
        }
}
