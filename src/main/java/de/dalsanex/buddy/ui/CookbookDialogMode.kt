package de.dalsanex.buddy.ui

/** Steuert den Zustand des Kochbuch-Dialogs. */
enum class CookbookDialogMode { LIST, NEW, EDIT, EDIT_CONFIRM }
