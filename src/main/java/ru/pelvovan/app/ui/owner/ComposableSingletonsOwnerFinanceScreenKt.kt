/*
 * Holds fixed composable lambdas for the owner finance screen: section headers, an empty-expenses
 * placeholder and a bottom gap for a lazy list, plus the legend entries for a chart drawn in a
 * flow row. Each property holds one lambda built when the object is first used. None takes
 * parameters, so each always draws the same content. The header items share one layout: a Column
 * padded horizontally by poolScreenPadding, with a SectionKicker on top.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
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
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan400
import ru.pelvovan.app.core.design.neutral400
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/** Static composable lambdas shared by the owner finance screen. */
internal object ComposableSingletonsOwnerFinanceScreenKt {

    /**
     * Header with only a kicker and no explanatory note, unlike the trainers and churn headers.
     */
    val expensesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("\u041d\u0430 \u0447\u0442\u043e \u0443\u0448\u043b\u0438 \u0434\u0435\u043d\u044c\u0433\u0438")
        }
    }

    val trainersHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("\u0422\u0440\u0435\u043d\u0435\u0440\u044b \u0432 \u0434\u0435\u043d\u044c\u0433\u0430\u0445")
            // Note under the kicker: 13sp text with 18sp line height leaves 5sp between wrapped
            // lines. The neutral700 color sets it apart from the kicker above.
            Text(
                "\u0414\u043e\u0445\u043e\u0434 \u2014 \u043f\u043e \u0442\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430\u043c, \u0433\u0434\u0435 \u0441\u043f\u0438\u0441\u0430\u043b\u0441\u044f \u0430\u0431\u043e\u043d\u0435\u043c\u0435\u043d\u0442. \u0417\u0430\u0440\u043f\u043b\u0430\u0442\u0430 \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u043f\u043e \u0441\u0442\u0430\u0432\u043a\u0435 \u0438\u0437 \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0438 \u0442\u0440\u0435\u043d\u0435\u0440\u0430, \u0432\u044b\u043f\u043b\u0430\u0447\u0435\u043d\u043e \u2014 \u043f\u043e \u0432\u043d\u0435\u0441\u0451\u043d\u043d\u044b\u043c \u0440\u0430\u0441\u0445\u043e\u0434\u0430\u043c.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * Same layout as the trainers header, a kicker followed by a 13sp neutral700 note, with
     * different strings.
     */
    val churnHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("\u041a\u0442\u043e \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043b \u0445\u043e\u0434\u0438\u0442\u044c")
            Text(
                "\u00ab\u0423\u0448\u043b\u0438\u00bb \u2014 \u0442\u0435, \u043a\u0442\u043e \u0445\u043e\u0434\u0438\u043b \u0432 \u043f\u0440\u043e\u0448\u043b\u043e\u043c \u043c\u0435\u0441\u044f\u0446\u0435 \u0438 \u043d\u0435 \u043f\u0440\u0438\u0448\u0451\u043b \u0432 \u044d\u0442\u043e\u043c \u043d\u0438 \u0440\u0430\u0437\u0443. \u0421\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u043f\u043e \u043e\u0442\u043c\u0435\u0442\u043a\u0430\u043c \u043f\u043e\u0441\u0435\u0449\u0430\u0435\u043c\u043e\u0441\u0442\u0438.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * Not wrapped in the padded Column, so any spacing comes from EmptyState itself. It is given a
     * title string and a longer body string.
     */
    val noExpensesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u0420\u0430\u0441\u0445\u043e\u0434\u043e\u0432 \u043d\u0435 \u0432\u043d\u0435\u0441\u0435\u043d\u043e",
            "\u0417\u0430 \u044d\u0442\u043e\u0442 \u043f\u0435\u0440\u0438\u043e\u0434 \u0431\u0430\u0441\u0441\u0435\u0439\u043d \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0442\u0440\u0430\u0442\u0438\u043b \u2014 \u0438\u043b\u0438 \u044d\u0442\u043e \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043b\u0438"
        )
    }

    /**
     * Adds 28dp of empty vertical space as its own list item and draws nothing else.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(28.dp))
    }

    /**
     * Runs in FlowRowScope, so the two entries can wrap onto a new line when the row is too
     * narrow. Each entry pairs a color with a label, cyan400 first and neutral400 second.
     */
    val chartLegendContent: @Composable FlowRowScope.() -> Unit = {
        ChartLegend(cyan400, "\u0434\u043e\u0445\u043e\u0434")
        ChartLegend(neutral400, "\u0440\u0430\u0441\u0445\u043e\u0434")
    }
}
