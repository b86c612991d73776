/*
 * Sums free-text quantity strings into one display string. Each value is parsed into a number and
 * a unit family, with weights in grams and volumes in millilitres. The values must share a single
 * family. Weight and volume totals of 1000 or more are shown in kg or l, and numbers use a decimal
 * comma.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Returns "" when every value is blank, when any value fails to parse, or when families are mixed.
 * Example: "500 g" and "0,75 kg" give 500 + 750 = 1250, shown as "1,25 kg".
 */
fun aggregateShoppingQuantities(values: List<String>): String {
    val nonBlankValues = values.map(String::trim).filter(String::isNotBlank)
    if (nonBlankValues.isEmpty()) return ""

    // This return leaves the whole function, not just the lambda.
    val parsed = nonBlankValues.map { parseShoppingQuantity(it) ?: return "" }
    val family = parsed.map { it.family }.distinct()
    if (family.size != 1) return ""

    val total = parsed.fold(BigDecimal.ZERO) { sum, entry -> sum + entry.value }
    return when (parsed.first().family) {
        "weight" -> if (total >= BigDecimal(1000)) {
            "${formatShoppingNumber(total.divide(BigDecimal(1000)))} kg"
        } else {
            "${formatShoppingNumber(total)} g"
        }
        "volume" -> if (total >= BigDecimal(1000)) {
            "${formatShoppingNumber(total.divide(BigDecimal(1000)))} l"
        } else {
            "${formatShoppingNumber(total)} ml"
        }
        "count" -> formatShoppingNumber(total)
        else -> "${formatShoppingNumber(total)} ${parsed.first().displayUnit}".trim()
    }
}

// Weights are stored in grams and volumes in millilitres.
private fun parseShoppingQuantity(value: String): ParsedShoppingQuantity? {
    // The number may be a mixed number ("1 1/2"), a fraction ("3/4") or a decimal with "." or ",";
    // there is no sign, so negatives fail. Everything after it is the unit.
    val match = Regex("""^\s*(\d+\s+\d+/\d+|\d+/\d+|\d+(?:[.,]\d+)?)\s*(.*?)\s*$""")
        .matchEntire(value)
        ?: return null
    val number = parseShoppingNumber(match.groupValues[1]) ?: return null
    val rawUnit = match.groupValues[2].trim()
    // Case and a trailing dot are ignored, so "Gr." matches "gr".
    val normalizedUnit = rawUnit.lowercase(Locale.ROOT).removeSuffix(".")

    return when (normalizedUnit) {
        "g", "gr", "gramm" -> ParsedShoppingQuantity(number, family = "weight", displayUnit = "g")
        "kg", "kilogramm" -> ParsedShoppingQuantity(number * BigDecimal(1000), family = "weight", displayUnit = "g")
        "ml", "milliliter" -> ParsedShoppingQuantity(number, family = "volume", displayUnit = "ml")
        "l", "liter" -> ParsedShoppingQuantity(number * BigDecimal(1000), family = "volume", displayUnit = "ml")
        "packung", "packungen" -> ParsedShoppingQuantity(number, family = "unit:packung", displayUnit = "Packungen")
        "flasche", "flaschen" -> ParsedShoppingQuantity(number, family = "unit:flasche", displayUnit = "Flaschen")
        "" -> ParsedShoppingQuantity(number, family = "count", displayUnit = "")
        else -> ParsedShoppingQuantity(number, family = "unit:$normalizedUnit", displayUnit = rawUnit)
    }
}

/**
 * Example: "1 1/2" splits into 1 and 0.5, giving 1.5.
 */
private fun parseShoppingNumber(value: String): BigDecimal? {
    val normalized = value.trim().replace(',', '.')
    if (normalized.contains(' ')) {
        val parts = normalized.split(Regex("\\s+"))
        if (parts.size != 2) return null
        val whole = parts[0].toBigDecimalOrNull() ?: return null
        val fraction = parseFraction(parts[1]) ?: return null
        return whole + fraction
    }
    return if (normalized.contains('/')) parseFraction(normalized) else normalized.toBigDecimalOrNull()
}

private fun parseFraction(value: String): BigDecimal? {
    val parts = value.split('/')
    if (parts.size != 2) return null
    val numerator = parts[0].toBigDecimalOrNull() ?: return null
    val denominator = parts[1].toBigDecimalOrNull()?.takeIf { it.signum() != 0 } ?: return null
    // Eight decimal places are kept, so 1/3 becomes 0.33333333.
    return numerator.divide(denominator, 8, RoundingMode.HALF_UP)
}

private fun formatShoppingNumber(value: BigDecimal): String {
    // stripTrailingZeros turns 1.250 into 1.25. toPlainString prints 1E+3 as "1000".
    return value.stripTrailingZeros().toPlainString().replace('.', ',')
}
