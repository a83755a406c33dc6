/*
 * Wraps Material3 OutlinedTextField in the pool's shape and colours, and gives screens several
 * thin entry points to it. PoolField resolves each group of alias parameters by an elvis chain, so
 * the first non-null name wins. PoolTextField, PoolFormField and PoolInput only map their own
 * parameters onto it. A click overlay turns the field into a tap target for pickers. The field
 * holds no text state: the caller keeps value and must feed each change back through onValueChange
 * or onChange.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Outlined text field of the pool. An error replaces the hint under the field. With onClick the
 * whole field is one tap target and typing is off (pickers open from it).
 * The parameters after trailing are the other names screens call the same things by.
 */
@Composable
fun PoolField(
    value: String,
    onValueChange: (String) -> Unit = {},
    label: String? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    error: String? = null,
    hint: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    readOnly: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    keyboard: KeyboardType? = null,
    supporting: String? = null,
    supportingText: String? = null,
    helper: String? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // error comes first, so a non-null error hides any hint, and the same chain then picks the
    // first of the hint aliases. An empty error string, as PoolTextField passes, is still
    // non-null, so it both wins here and sets isError.
    val below = error ?: hint ?: supporting ?: supportingText ?: helper
    // Single-line mode needs both flags. For example, singleLine true with minLines 3 gives
    // oneLine false, so the field grows to at least three lines with the caller's maxLines as its
    // cap. When oneLine holds, maxLines is forced to 1 below.
    val oneLine = singleLine && minLines <= 1
    // The caller's modifier goes on the outer Box, not on the text field, so size and padding
    // apply to the field and its click overlay together.
    Box(modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // readOnly is forced on whenever onClick is set, so the text cannot be edited while the
        // overlay handles taps. The keyboard alias beats keyboardType, and onChange beats
        // onValueChange.
        OutlinedTextField(
            value = value,
            onValueChange = onChange ?: onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly || onClick != null,
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it, color = neutral500) } },
            trailingIcon = trailing ?: trailingIcon,
            supportingText = below?.let { { Text(it, color = if (error != null) magenta700 else neutral700) } },
            isError = error != null,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard ?: keyboardType),
            singleLine = oneLine,
            maxLines = if (oneLine) 1 else maxLines,
            minLines = minLines,
            shape = RoundedCornerShape(poolCornerSmall),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = cyan,
                unfocusedBorderColor = divider,
                focusedContainerColor = poolCard,
                unfocusedContainerColor = poolCard,
                disabledContainerColor = neutral100,
            ),
        )
        // matchParentSize sizes the overlay to the Box after the text field is measured, so it
        // covers the whole field including the supporting line. Drawn last, it sits on top and
        // takes the taps. Its enabled flag follows the field's, so a disabled picker ignores taps.
        if (onClick != null) {
            Box(Modifier.matchParentSize().clickable(enabled = enabled, onClick = onClick))
        }
    }
}

// Fields under the names single screens call them by; each is a PoolField.

/** An error here is only a flag: the field turns red without a line under it. */
@Composable
fun PoolTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    error: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) = PoolField(
    value, onValueChange, placeholder = placeholder, error = if (error) "" else null,
    keyboardType = if (password) KeyboardType.Password else keyboardType,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
)

/** A required field marks its label with an asterisk. */
@Composable
fun PoolFormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    required: Boolean = false,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) = PoolField(value, onChange, if (required) "$label *" else label, placeholder, keyboardType = keyboardType)

/**
 * singleLine is derived from minLines. For example, PoolInput(minLines = 4) yields a field of at
 * least four lines whose maxLines stays at PoolField's Int.MAX_VALUE default.
 */
@Composable
fun PoolInput(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String? = null, minLines: Int = 1) =
    PoolField(value, onValueChange, label, placeholder, singleLine = minLines <= 1, minLines = minLines)
