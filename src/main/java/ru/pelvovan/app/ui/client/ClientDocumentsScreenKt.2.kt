package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolScreenPadding

// Lazy list item builders for the client documents screen: one for choosing the
// customer's role towards the child and one for editing a single anketa field.

@Composable
private fun LazyItemScope.customerRoleItem(viewModel: ClientViewModel, value: (String) -> String, role: String) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Кем приходитесь ребёнку",
            modifier = Modifier.padding(bottom = 5.dp),
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 15.sp
        )
        PoolSegment(
            options = CUSTOMER_ROLES,
            selected = CUSTOMER_ROLES.firstOrNull { it == role },
            label = {
                if (it == "Другой законный представитель") {
                    "Другой"
                } else {
                    it
                }
            },
            onSelected = {
                customerRoleChosen(viewModel, value, it)
            },
        )
    }
}

// Stores the chosen role; for a mother or father the customer's name is copied into that parent's field.
private fun customerRoleChosen(viewModel: ClientViewModel, value: (String) -> String, picked: String) {
    // The status and any copied parent name go together in one editDocuments call.
    viewModel.editDocuments(
        buildMap {
            // The status is always written. Other roles leave both parent fields as they are, and
            // a parent field set by an earlier pick stays filled.
            put("customer_status", picked)
            if (picked == "Мать") {
                put("mother", value("customer_fio"))
            } else if (picked == "Отец") {
                put("father", value("customer_fio"))
            }
        }
    )
}

@Composable
private fun LazyItemScope.anketaFieldItem(value: (String) -> String, field: AnketaField, viewModel: ClientViewModel) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PoolField(
            value = value(field.key),
            onValueChange = {
                // Passport parts keep only digits up to their length; e-mail drops whitespace and is lowercased.
                viewModel.editDocument(field.key, when (field.key) {
                    "passport_series" -> it.filter { c -> c.isDigit() }.take(4)
                    "passport_number" -> it.filter { c -> c.isDigit() }.take(6)
                    "customer_email" -> it.filterNot { c -> c.isWhitespace() }.lowercase()
                    else -> it
                })
            },
            label = field.label,
            placeholder = field.placeholder,
            keyboardType = field.keyboard
        )
    }
}
