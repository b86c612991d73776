/*
 * Fetches website data for a food blog URL through the metadata importer, using the view model's
 * application context.
 */
package de.dalsanex.buddy.ui

import android.app.Application
import de.dalsanex.buddy.data.FoodblogMetadataImporter
import de.dalsanex.buddy.data.FoodblogWebsiteData

internal suspend fun foodblogDatenLaden(model: MainViewModel, url: String): FoodblogWebsiteData {
    return FoodblogMetadataImporter.load(model.getApplication<Application>(), url)
}
