/*
 * Three-valued rating, from GUT through GEHT_SO to NICHT_NOCHMAL.
 */
package de.dalsanex.buddy.data

enum class Urteil { GUT, GEHT_SO, NICHT_NOCHMAL }
