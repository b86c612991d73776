/*
 * A single recorded price for a ladenpreisId, with optional pack quantity and a capture timestamp
 * defaulting to now.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal
import java.time.LocalDate

data class Preiseintrag(
    val id: Long = 0,
    val ladenpreisId: Long,
    val betrag: BigDecimal,
    val datum: LocalDate,
    val mengeWert: String? = null,
    val mengeneinheit: Mengeneinheit? = null,
    val erfasstAm: Long = System.currentTimeMillis()
)
