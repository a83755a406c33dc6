package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shownToIso

// One document field as a list item: the input widget is picked by the field key,
// and each edit is stored through the view model.
@Composable
private fun LazyItemScope.DocumentFieldItem(
    field: AnketaField,
    role: String,
    value: (String) -> String,
    childFio: String,
    viewModel: ClientViewModel,
) {
    Column(
        Modifier
            .padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Customer FIO also fills "mother" or "father" when the role matches; any other role
        // stores only "customer_fio". Unlisted keys use a plain field with the field's own
        // keyboard.
        when (field.key) {
            "customer_phone" -> PhoneField(
                phoneDigits(value(field.key)),
                { digits -> viewModel.editDocument(field.key, phoneStored(digits)) },
                label = field.label,
            )
            "child_birth_date" -> DateField(
                shownToIso(value(field.key)),
                {
                    // The date widget works in ISO form while the document keeps the shown form,
                    // so the value is converted on the way in and on the way out.
                    viewModel.editDocument(field.key, isoToShown(it))
                },
                label = field.label,
            )
            "customer_fio" -> PoolField(
                value(field.key),
                { fio ->
                    viewModel.editDocuments(
                        mapOf("customer_fio" to fio) +
                            when (role) {
                                "Мать" -> mapOf("mother" to fio)
                                "Отец" -> mapOf("father" to fio)
                                else -> emptyMap()
                            }
                    )
                },
                field.label,
                field.placeholder,
            )
            "child_fio" -> PoolField(
                childFio,
                { fio ->
                    val parts = fio.trim().split(' ').filter { it.isNotBlank() }
                    // Parts come from the trimmed text split on spaces, so "Ivanov Ivan Ivanovich"
                    // gives last "Ivanov", first "Ivan", middle "Ivanovich". A fourth word and
                    // beyond join the middle name, and missing words become empty strings. The
                    // full text is stored untrimmed.
                    viewModel.editDocuments(
                        mapOf(
                            "child_fio" to fio,
                            "child_last_name" to parts.getOrElse(0) { "" },
                            "child_first_name" to parts.getOrElse(1) { "" },
                            "child_middle_name" to parts.drop(2).joinToString(" "),
                        )
                    )
                },
                field.label,
                field.placeholder,
            )
            else -> PoolField(
                value(field.key),
                { viewModel.editDocument(field.key, it) },
                field.label,
                field.placeholder,
                keyboard = field.keyboard,
            )
        }
    }
}
