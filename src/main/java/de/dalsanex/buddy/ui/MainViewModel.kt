package de.dalsanex.buddy.ui

/**
 * File-private cap on food blog posts; other files cannot reference it.
 */
private const val MAX_FOODBLOG_POSTS = 40
