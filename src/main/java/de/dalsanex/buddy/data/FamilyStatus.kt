/*
 * Holds a connection flag, a member count and an invite permission flag.
 */
package de.dalsanex.buddy.data

data class FamilyStatus(
    val connected: Boolean,
    val memberCount: Int,
    val canInvite: Boolean
)
