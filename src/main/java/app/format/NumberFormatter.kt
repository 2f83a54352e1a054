/*
 * Turns a count into a short display string. Zero or negatives give "-", counts below ten thousand
 * print as digits, and larger counts are divided into ten-thousand or hundred-million units from
 * string resources. Fractions within .05 of a whole number print with no decimal.
 */
package app.format

import android.content.Context

import com.bilibili.atomicwidget.R

object NumberFormatter {
    @JvmStatic
    fun formatCount(count: Int, ctx: Context): String? {
        val num = count.toLong()
        return when {
            num >= 100_000_000 -> {
                val f = num / 100_000_000F
                val rem = f % 1
                // 小数部分接近 0 或 1 时按整数显示
                when {
                    // Fractions of .95 or more, or below .05, print with no decimal. For
                    // example, 1.99 becomes "2" and 1.03 becomes "1".
                    rem >= 0.95 || rem < 0.05 -> {
                        String.format("%.0f" + ctx.getString(R.string.player_number_unit_a_hundred_million), f)
                    }
                    else -> {
                        String.format("%.1f" + ctx.getString(R.string.player_number_unit_a_hundred_million), f)
                    }
                }
            }
            // Counts from 99,999,500 to 99,999,999 would give 9999.95 ten-thousands, which rounds
            // to "10000". This branch prints "1" with the hundred-million unit instead.
            num >= 99_999_500L -> {
                "1" + ctx.getString(R.string.player_number_unit_a_hundred_million)
            }
            num >= 10 * 1000L -> {
                // For example, 12345 gives 1.2345, and rem .2345 prints "1.2" with the unit.
                val f = num / (10 * 1000F)
                val rem = f % 1
                when {
                    rem >= 0.95 || rem < 0.05 -> {
                        String.format("%.0f" + ctx.getString(R.string.player_number_unit_ten_thousand), f)
                    }
                    else -> {
                        String.format("%.1f" + ctx.getString(R.string.player_number_unit_ten_thousand), f)
                    }
                }
            }
            num > 0 -> num.toString()
            else -> "-"
        }
    }
}
