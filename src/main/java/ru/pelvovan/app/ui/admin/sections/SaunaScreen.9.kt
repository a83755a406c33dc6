package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral200

/**
 * Shown when the guest has to be reached by hand; c.text is the prepayment message shown in the
 * box below and also copied by the button.
 */
@Composable
private fun ContactDialog(c: SaunaContact, onCopied: () -> Unit, onClose: () -> Unit) {
  val clipboard = LocalClipboardManager.current
  // Any other or missing c.why gives no prefix, so the sentence starts straight with the request
  // to call.
  val why = when (c.why) {
    "off" -> "Почта бассейна не настроена — письмо не ушло. "
    "failed" -> "Письмо не ушло. "
    "no_email" -> "Почту гость не оставил — письма не будет. "
    else -> ""
  }
  // The copy action is remembered per clipboard, contact and callback, so recomposing the dialog
  // does not rebuild it.
  PoolDialog(
    title = "Свяжитесь с гостем",
    onClose = onClose,
    confirm = {
      val copy = remember(clipboard, c, onCopied) {
        { clipboard.setText(AnnotatedString(c.text)); onCopied() }
      }
      PoolButton("Скопировать текст", copy, PoolButtonVariant.Secondary)
      PoolButton("Готово", onClose)
    },
  ) {
    // Scrolls so a long message still fits inside the dialog.
    Column(Modifier.verticalScroll(rememberScrollState())) {
      Text(
        "${why}Позвоните или напишите гостю и передайте, как внести предоплату:",
        color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
      )
      Spacer(Modifier.height(8.dp))
      val name = c.booking.name
      val phone = c.booking.phone
      // A null phone leaves only the name, with no suffix and no tap action. With a phone, "+7
      // (912) 345-67-89" would dial "tel:+79123456789".
      val phoneText = phone?.let { " · ${formatPhone(it)}" } ?: ""
      // Tapping the name dials the guest's number (digits only).
      val phoneMod = if (phone == null) Modifier else Modifier.clickable(onClick = remember(phone) {
        { openUrl("tel:+" + phone.filter { it.isDigit() }) }
      })
      Text("$name$phoneText", color = cyan700, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = phoneMod)
      Spacer(Modifier.height(8.dp))
      Text(
        c.text, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
          .background(neutral200.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
          .padding(10.dp),
      )
    }
  }
}
