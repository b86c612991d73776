/*
 * Turns a backup Uri into a PreparedImport through BackupTransfer. The import step calls it on
 * Dispatchers.IO.
 */
package de.dalsanex.buddy.ui

import android.net.Uri

fun prepareImportStep(
    model: MainViewModel,
    source: Uri
): PreparedImport = BackupTransfer.prepareImport(model.getApplication(), source)
