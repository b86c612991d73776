package de.dalsanex.buddy.ui

private const val BACKUP_VERSION = 21

/**
 * Selection exports reuse the backup version, so raising BACKUP_VERSION changes both.
 */
private const val SELECTION_EXPORT_VERSION = BACKUP_VERSION

private const val BACKUP_FORMAT = "suma-buddy-backup"

private const val SHARED_PHOTO_MAX_WIDTH = 1280

private const val SHARED_PHOTO_JPEG_QUALITY = 85

private const val MAX_BACKUP_BYTES = 1_000_000_000L

private const val MAX_JSON_BYTES = 10_000_000L

private const val MAX_BACKUP_ENTRIES = 10_000
