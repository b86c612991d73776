package de.dalsanex.buddy.data

/**
 * What the account screen shows. userId is null without a session; acceptedInvitationToken is set
 * only by a successful accept.
 */
data class AccountState(
    val busy: Boolean = false,
    val email: String? = null,
    val userId: String? = null,
    val isGuest: Boolean = false,
    val family: FamilyStatus? = null,
    val invitationLink: String? = null,
    val acceptedInvitationToken: String? = null,
    val message: String? = null,
)
