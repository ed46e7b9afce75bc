/*
 * Holds a decoded subscription UI layer. decode hands the text to UIValidator and turns any
 * failure into a ProfileException; validDate checks a timestamp's shape with a regex, then checks
 * that the date exists using a strict calendar.
 */
package io.solrodex.android.data

import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Декодированный UI-слой подписки. Собирается через [UIValidator].
 */
data class SubscriptionUIDocument(
    val schemaVersion: Int = 1,
    val blocks: List<SubscriptionUIBlock> = emptyList(),
    val pages: List<SubscriptionUIPage> = emptyList(),
    internal val rawJSON: String = "",
) {
    /** Первый видимый блок с данным `id`, либо `null`. */
    fun block(id: String): SubscriptionUIBlock? = blocks.firstOrNull { it.id == id && it.visible }

    /**
     * Only counts are printed; block contents and rawJSON are left out.
     */
    override fun toString(): String = "SubscriptionUIDocument(blocks=${blocks.size}, pages=${pages.size})"

    companion object {
        /**
         * Верхняя граница размера nativeUi blob в байтах.
         */
        const val MAX_BYTES = 1048576

        /** Разбирает и валидирует nativeUi blob. Бросает [ProfileException] при любой ошибке. */
        fun decode(text: String): SubscriptionUIDocument = try {
            UIValidator().decode(text)
        } catch (e: Exception) {
            // Every exception becomes the same message, and the original cause is not attached.
            throw ProfileException("Сервер вернул некорректное оформление подписки.")
        }

        /**
         * Проверяет дату-время вида `YYYY-MM-DDTHH:MM[:SS[.frac]]` со смещением `Z` или `±HH[:]MM`:
         * год 1..9999, корректное смещение и реально существующая дата (строгий календарь).
         */
        fun validDate(source: String): Boolean {
            // Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 optional seconds, 8 offset.
            val groups = DATE.matchEntire(source)?.groupValues ?: return false
            val year = groups[1].toInt()
            if (year !in 1..9999) return false
            val offset = groups[8]
            if (offset != "Z") {
                // Example: "+05:30" or "+0530" both give "0530", so hours are 05 and minutes are
                // 30.
                val digits = offset.drop(1).replace(":", "")
                if (digits.take(2).toInt() >= 24 || digits.takeLast(2).toInt() >= 60) return false
            }
            return try {
                val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
                    // Proleptic Gregorian rules apply to every year, including years before 1582.
                    gregorianChange = Date(Long.MIN_VALUE)
                    // Strict mode makes month 13, hour 24 or February 30 throw instead of rolling
                    // over.
                    isLenient = false
                    clear()
                    set(
                        year,
                        groups[2].toInt() - 1,
                        groups[3].toInt(),
                        groups[4].toInt(),
                        groups[5].toInt(),
                        groups[6].toIntOrNull() ?: 0,
                    )
                }
                // Reading the time forces field validation; set alone does not throw.
                calendar.timeInMillis
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * The separator may be T, t or a space; a fraction may follow a dot or a comma and is
         * never range-checked.
         */
        private val DATE = Regex(
            "^([0-9]{4})-([0-9]{2})-([0-9]{2})[Tt ]([0-9]{2}):([0-9]{2})" +
                "(?::([0-9]{2})(?:[.,]([0-9]+))?)?" +
                "(Z|[+-][0-9]{2}:?[0-9]{2})$",
        )
    }
}
