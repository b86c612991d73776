/*
 * Turns product quantities into a normalized value plus Mengeneinheit, formats them with a decimal
 * comma, and derives a price per kilogram, litre or piece. parseProductQuantity tries explicit
 * fields, then a multipack pattern, then a simple number-unit pattern, and sends each through
 * normalizeQuantity, which maps unit spellings and rescales sub-units.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Matches count × size unit, e.g. "6 x 1,5 l"; either number may use a comma or dot.
 */
private val MULTIPACK_PATTERN = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*[x×*]\s*(\d+(?:[.,]\d+)?)\s*([\p{L}µμ]+)""")
private val SIMPLE_PATTERN = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*([\p{L}µμ]+)""")

fun calculateStandardUnitPrice(
    price: BigDecimal,
    quantityValue: String?,
    quantityUnit: Mengeneinheit?
): StandardUnitPrice? {
    // Null, unparsable, zero or negative quantities, or a missing unit, yield null rather than a
    // price.
    val normalizedValue = quantityValue
        ?.let { normalizeQuantityValue(it) }
        ?.toBigDecimalOrNull()
        ?.takeIf { it.signum() > 0 }
        ?: return null
    val unit = quantityUnit ?: return null
    // Grams and millilitres are scaled by 1/1000, so 2.49 for 500 G becomes 2.49 / 0.500 = 4.98
    // per kg.
    val (basisValue, standardUnit) = when (unit) {
        Mengeneinheit.STUECK -> normalizedValue to "Stück"
        Mengeneinheit.G -> normalizedValue.movePointLeft(3) to "kg"
        Mengeneinheit.KG -> normalizedValue to "kg"
        Mengeneinheit.ML -> normalizedValue.movePointLeft(3) to "l"
        Mengeneinheit.L -> normalizedValue to "l"
    }
    return StandardUnitPrice(
        price.divide(basisValue, 2, RoundingMode.HALF_UP),
        standardUnit
    )
}

/**
 * Returns the dot-decimal plain form without trailing zeros, e.g. " 1,50 " -> "1.5"; empty,
 * unparsable or non-positive input gives null.
 */
fun normalizeQuantityValue(value: String): String? =
    value.trim()
        .replace(',', '.')
        .toBigDecimalOrNull()
        ?.takeIf { it.signum() > 0 }
        ?.stripTrailingZeros()
        ?.toPlainString()

/**
 * Expects a dot-decimal string; null or unparsable input renders as an empty string.
 */
fun displayQuantityValue(value: String?): String =
    value
        ?.toBigDecimalOrNull()
        ?.stripTrailingZeros()
        ?.toPlainString()
        ?.replace('.', ',')
        .orEmpty()

fun formatProductQuantity(value: String?, unit: Mengeneinheit?): String {
    val normalizedValue = normalizeQuantityValue(value.orEmpty()) ?: return ""
    return unit?.let { "${displayQuantityValue(normalizedValue)} ${it.label}" }.orEmpty()
}

fun parseProductQuantity(
    rawQuantity: String,
    explicitValue: String = "",
    explicitUnit: String = ""
): ParsedProductQuantity? {
    // Explicit value and unit win; a blank or unparsable value or an unknown unit yields null
    // here, and parsing falls back to the raw text.
    normalizeQuantity(explicitValue, explicitUnit)?.let { return it }

    val normalized = rawQuantity.trim()
    // Checked first because the simple pattern would match "6 x" and reject unit "x"; "6 x 1,5 l"
    // gives 9 L. An unknown multipack unit returns null with no simple fallback.
    val multiPackMatch = MULTIPACK_PATTERN.find(normalized)
    if (multiPackMatch != null) {
        val packageValue = decimal(multiPackMatch.groupValues[1])
        val itemCount = decimal(multiPackMatch.groupValues[2])
        if (packageValue != null && itemCount != null) {
            return normalizeQuantity(
                value = packageValue.multiply(itemCount).toPlainString(),
                rawUnit = multiPackMatch.groupValues[3]
            )
        }
    }

    val simpleMatch = SIMPLE_PATTERN.find(normalized) ?: return null
    return normalizeQuantity(simpleMatch.groupValues[1], simpleMatch.groupValues[2])
}

private fun normalizeQuantity(
    value: String,
    rawUnit: String
): ParsedProductQuantity? {
    val amount = decimal(value) ?: return null
    if (amount <= BigDecimal.ZERO) return null
    // Lowercasing and dropping dots and spaces lets "Gr." or "St ." match the table below.
    val unit = rawUnit.trim().lowercase().replace(".", "").replace(" ", "")
    // Sub-units are folded into G or ML: 500 mg -> 0.5 G, 33 cl -> 330 ML.
    val (normalizedAmount, normalizedUnit) = when (unit) {
        "g", "gr", "gram", "gramm", "grams" -> amount to Mengeneinheit.G
        "kg", "kilogram", "kilograms", "kilogramm" -> amount to Mengeneinheit.KG
        "mg", "milligram", "milligrams", "milligramm" -> amount.movePointLeft(3) to Mengeneinheit.G
        "ml", "milliliter", "milliliters" -> amount to Mengeneinheit.ML
        "cl", "centiliter", "centiliters" -> amount.movePointRight(1) to Mengeneinheit.ML
        "dl", "deciliter", "deciliters" -> amount.movePointRight(2) to Mengeneinheit.ML
        "l", "lt", "liter", "litre", "liters", "litres" -> amount to Mengeneinheit.L
        "ul", "µl", "μl" -> amount.movePointLeft(3) to Mengeneinheit.ML
        "st", "stk", "stueck", "stück", "piece", "pieces", "unit", "units", "count" ->
            amount to Mengeneinheit.STUECK
        else -> return null
    }
    return ParsedProductQuantity(
        normalizedAmount.stripTrailingZeros().toPlainString(),
        normalizedUnit
    )
}

private fun decimal(value: String): BigDecimal? =
    value.trim().replace(',', '.').toBigDecimalOrNull()
