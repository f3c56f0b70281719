package pl.veldatro.przystanek.extension

import android.text.TextPaint
import android.text.TextUtils

/**
 * Dopasowuje etykietę do ciasnych płytek Karoo na Canvasie: najpierw zmniejsza czcionkę
 * i zawija po spacjach, a dopiero gdy to nie wystarczy, łamie tekst i skraca go wielokropkiem.
 */
object TextFit {
    /** Zawija po spacjach; `null`, gdy któreś słowo się nie mieści albo linii jest więcej niż [maxLines]. */
    fun wrap(paint: TextPaint, text: String, width: Float, maxLines: Int): List<String>? {
        // Splitting on single spaces and dropping empty pieces collapses runs of spaces. Blank
        // text yields an empty list, which is non-null, so fit returns Fitted(max, []) for it.
        val words = text.split(' ').filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= width) {
                current = candidate
            } else {
                if (current.isEmpty()) return null   // to tylko słowo nie mieści się w ogóle
                // A word wider than the whole line cannot be wrapped, so the caller has to fall
                // through to character breaking.
                if (paint.measureText(word) > width) return null  // ...a rozdzielić się nie da
                lines.add(current)
                current = word
            }
        }
        if (current.isNotEmpty()) lines.add(current)
        return if (lines.size <= maxLines) lines else null
    }

    /**
     * Najpierw próbuje jednej linii, schodząc z rozmiarem od [max] do [oneLineMin], potem do
     * [maxLines] linii od [max] do [min]. Gdy nic nie pasuje, łamie tekst przy [min],
     * a ostatnią linię skraca wielokropkiem.
     */
    fun fit(paint: TextPaint, text: String, width: Float, max: Float, min: Float, maxLines: Int, oneLineMin: Float = max * 0.85f): Fitted {
        // For example, max 32 gives a step of 0.8. The 0.5 floor keeps small sizes from taking
        // tiny steps.
        val step = (max / 40f).coerceAtLeast(0.5f)
        // W jedną linię schodzimy tylko do [oneLineMin]; wielolinijkowe jedziemy do samego min.
        var size = max
        while (size >= oneLineMin) {
            paint.textSize = size
            wrap(paint, text, width, 1)?.let { return Fitted(size, it) }
            size -= step
        }
        // This restarts from max because several lines may fit at a larger size than one line
        // allowed.
        size = max
        while (size >= min) {
            paint.textSize = size
            wrap(paint, text, width, maxLines)?.let { return Fitted(size, it) }
            size -= step
        }
        // Awaryjnie: dzielimy na [maxLines] linijek. Ostatnia dostaje wielokropek;
        // poprzednie tniemy na spacji, żeby nie ucinać słów w połowie.
        paint.textSize = min
        val lines = mutableListOf<String>()
        var remaining = text
        while (lines.size < maxLines - 1 && remaining.isNotEmpty()) {
            // At least one character is taken per pass so the loop always advances, even when
            // nothing fits.
            var take = paint.breakText(remaining, true, width, null).coerceAtLeast(1)
            val lastSpace = remaining.lastIndexOf(' ', take)
            // The search runs backward from take. A space at index 0 is ignored, and when the rest
            // fits whole no cut is made.
            if (lastSpace > 0 && take < remaining.length) take = lastSpace
            lines.add(remaining.substring(0, take).trim())
            remaining = remaining.substring(take).trim()
        }
        if (remaining.isNotEmpty()) lines.add(TextUtils.ellipsize(remaining, paint, width, TextUtils.TruncateAt.END).toString())
        // The fallback always reports min, whatever the line count.
        return Fitted(min, lines)
    }

    data class Fitted(val size: Float, val lines: List<String>)
}
