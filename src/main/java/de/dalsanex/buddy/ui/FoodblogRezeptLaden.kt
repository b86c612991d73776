/*
 * Imports a recipe from a food blog URL through the recipe importer, using the view model's
 * application context.
 */
package de.dalsanex.buddy.ui

import android.app.Application
import de.dalsanex.buddy.data.FoodblogRecipeImporter
import de.dalsanex.buddy.data.ImportedFoodblogRecipe

internal suspend fun foodblogRezeptLaden(model: MainViewModel, url: String): ImportedFoodblogRecipe {
    return FoodblogRecipeImporter.load(model.getApplication<Application>(), url)
}
