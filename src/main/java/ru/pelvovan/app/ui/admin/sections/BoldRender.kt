package ru.pelvovan.app.ui.admin.sections

/** Плоская (без маркеров **) проекция текста с маппингом raw->plain
 *  и флагами жирного начертания для каждого плоского символа. */
internal class BoldRender(text: String) {
    /**
     * Example: "a**b**" gives plain "ab", plainIndex [0,-1,-1,1,-1,-1], bold [false,true].
     */
    val plainIndex: IntArray
    val plain: String
    val bold: BooleanArray   // символ внутри **...**

    val pairs: List<IntRange> = NEWS_BOLD.findAll(text).map { it.range }.toList()

    init {
        val marker = BooleanArray(text.length)  // сам маркер
        val inside = BooleanArray(text.length)  // между маркерами **
        for (m in pairs) {
            // The first two and last two characters of each match are the marker.
            marker[m.first] = true; marker[m.first + 1] = true
            marker[m.last - 1] = true; marker[m.last] = true
            for (i in (m.first + 2)..(m.last - 2)) inside[i] = true
        }
        val out = StringBuilder()
        val flags = mutableListOf<Boolean>()
        plainIndex = IntArray(text.length)
        for (i in text.indices) {
            // Marker characters map to -1 and never reach plain or bold.
            if (marker[i]) { plainIndex[i] = -1; continue }
            plainIndex[i] = out.length
            out.append(text[i]); flags.add(inside[i])
        }
        plain = out.toString()
        bold = flags.toBooleanArray()
    }
}
