/*
 * Holds fixed, argument-free pieces of lazy-list content for the coach chat screens: section
 * headings, spacers, loading indicators, empty states and a privacy note. Each value is a
 * composable lambda with a LazyItemScope receiver, so it can only run as the content of a lazy
 * list item. The object builds every lambda once, when it is first used, and later uses get the
 * same instance. None of them reads state, so they all render the same output each time.
 */
package ru.pelvovan.app.ui.coach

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

/** Stateless list items shared by the coach chat screens. */
internal object ComposableSingletonsCoachChatScreen {
  /**
   * Every section heading uses poolScreenPadding as its horizontal padding, so the headings line
   * up with each other.
   */
  internal val awaitingReplyKicker: @Composable LazyItemScope.() -> Unit = {
    SectionKicker(
        "Ждут ответа",
        Modifier.padding(horizontal = poolScreenPadding),
    )
  }

  /**
   * The section spacers are 24 dp, while the chat spacers further down are only 4 dp.
   */
  internal val awaitingReplySpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val studentsLoading: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  /**
   * This empty state is for a list with no students at all. The search case below has its own
   * text.
   */
  internal val noStudentsEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "Учеников нет",
        "Здесь появятся родители детей из ваших групп.",
    )
  }

  /**
   * The hint names the fields a search is described as matching on. Keep it in step with the real
   * filter.
   */
  internal val noSearchResultsEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "Никого не нашли",
        "Ищут по фамилии ребёнка, фамилии родителя или группе.",
    )
  }

  internal val recentConversationsKicker: @Composable LazyItemScope.() -> Unit = {
    SectionKicker(
        "Недавние разговоры",
        Modifier.padding(horizontal = poolScreenPadding),
    )
  }

  internal val recentConversationsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val writeToCoachKicker: @Composable LazyItemScope.() -> Unit = {
    SectionKicker(
        "Написать тренеру лично",
        Modifier.padding(horizontal = poolScreenPadding),
    )
  }

  internal val coachesLoading: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val noOtherCoachesEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "Других тренеров пока нет",
        "Когда в бассейне появятся коллеги, им можно будет написать здесь.",
    )
  }

  /**
   * The chained paddings add up: poolScreenPadding on both sides, then a further 4 dp only at the
   * bottom. The text is muted with neutral700, at 13 sp with a 17 sp line height.
   */
  internal val privateChatNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Переписку видите только вы двое — администрация её не читает.",
        modifier = Modifier
            .padding(horizontal = poolScreenPadding)
            .padding(bottom = 4.dp),
        color = neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
  }

  internal val coachesBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val chatLoading: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val chatSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
  }

  /**
   * The three chat variants are identical but are kept as separate instances.
   */
  internal val groupChatLoading: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val groupChatSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
  }

  internal val coachChatLoading: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  internal val coachChatSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
  }
}
