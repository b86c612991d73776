package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.EinkaufslisteStatus
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.EinkaufspositionHerkunft
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.data.Vormerkung
import de.dalsanex.buddy.data.normalizeBarcode
import de.dalsanex.buddy.data.normalizeFoodblogUrl
import de.dalsanex.buddy.data.normalizeKategorieName
import de.dalsanex.buddy.data.normalizeQuantityValue
import de.dalsanex.buddy.data.parseProductQuantity
import de.dalsanex.buddy.data.formatProductQuantity
import org.json.JSONArray

/**
 * Each parser turns one backup JSON array into entities, keeping array order. Required fields are
 * read with get* and throw JSONException when absent or mistyped, which aborts the whole parse.
 * Optional fields fall back to defaults.
 */
object BackupTransfer {
    private fun parseShoppingLists(array: JSONArray): List<Einkaufsliste> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                Einkaufsliste(
                    id = item.getLong("id"),
                    status = EinkaufslisteStatus.valueOf(item.getString("status")),
                    createdAt = item.getLong("createdAt"),
                    completedAt = if (item.isNull("completedAt")) null else item.getLong("completedAt")
                )
            )
        }
    }

    private fun parseShoppingItems(array: JSONArray): List<Einkaufsposition> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val productId = item.optionalLong("productId")
            // EinkaufspositionHerkunft.valueOf throws on an unknown name. Only a missing
            // originType falls back, to PRODUKT when a productId exists and to MANUELL otherwise.
            val origin = item.optionalString("originType")?.let { originType ->
                EinkaufspositionHerkunft.valueOf(originType)
            } ?: if (productId != null) {
                EinkaufspositionHerkunft.PRODUKT
            } else {
                EinkaufspositionHerkunft.MANUELL
            }
            add(
                Einkaufsposition(
                    id = item.getLong("id"),
                    shoppingListId = item.getLong("shoppingListId"),
                    quantity = item.getString("quantity"),
                    description = item.getString("description"),
                    position = item.getInt("position"),
                    purchased = item.optBoolean("purchased", false),
                    productId = productId,
                    origin = origin,
                    originId = item.optionalLong("originId"),
                    originName = item.optionalString("originName"),
                    originItemId = item.optionalLong("originItemId"),
                    summaryId = item.optionalLong("summaryId"),
                    summaryName = item.optionalString("summaryName"),
                    summaryQuantity = item.optionalString("summaryQuantity")
                )
            )
        }
    }

    private fun parseReservations(array: JSONArray): List<Vormerkung> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val productId = item.optionalLong("productId")
            // Same rule as for shopping items, but without a productId the fallback is VORMERKUNG
            // instead of MANUELL.
            val origin = item.optionalString("originType")?.let { originType ->
                EinkaufspositionHerkunft.valueOf(originType)
            } ?: if (productId != null) {
                EinkaufspositionHerkunft.PRODUKT
            } else {
                EinkaufspositionHerkunft.VORMERKUNG
            }
            add(
                Vormerkung(
                    id = item.getLong("id"),
                    quantity = item.getString("quantity"),
                    description = item.getString("description"),
                    createdAt = item.getLong("createdAt"),
                    productId = productId,
                    origin = origin,
                    originId = item.optionalLong("originId"),
                    originName = item.optionalString("originName"),
                    originItemId = item.optionalLong("originItemId")
                )
            )
        }
    }

    private fun parseRecipePlanning(array: JSONArray): List<Rezeptplanung> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                Rezeptplanung(
                    id = item.getLong("id"),
                    recipeId = item.getLong("recipeId"),
                    servings = item.getInt("servings"),
                    days = item.optInt("days", 1),
                    plannedDay = item.optionalLong("plannedDay"),
                    createdAt = item.getLong("createdAt")
                )
            )
        }
    }

    private fun parseFreeCalendarEntries(array: JSONArray): List<FreierKalendereintrag> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                FreierKalendereintrag(
                    id = item.getLong("id"),
                    title = item.getString("title"),
                    plannedDay = item.getLong("plannedDay"),
                    createdAt = item.getLong("createdAt")
                )
            )
        }
    }

    private fun parseRecipes(array: JSONArray): List<RecipeImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // ingredients stays empty here. Ingredient rows are read separately as Rezeptzutat by
            // parseRecipeIngredients.
            val recipe = Rezept(
                id = item.getLong("id"),
                name = item.getString("name"),
                servings = item.getInt("servings"),
                ingredients = "",
                preparation = item.optString("preparation", ""),
                verdict = item.optionalString("verdict")?.let { storedVerdict ->
                    runCatching { Urteil.valueOf(storedVerdict) }.getOrNull()
                },
                recipeSource = item.optionalString("sourceType")?.let { sourceType ->
                    runCatching { RezeptQuelle.valueOf(sourceType) }.getOrNull()
                } ?: RezeptQuelle.EIGENES_REZEPT,
                cookbookId = item.optionalLong("cookbookId"),
                bookPage = item.optString("bookPage", ""),
                foodblogId = item.optionalLong("foodblogId"),
                originalUrl = item.optString("originalUrl", "").takeIf { it.isNotBlank() }?.let { value ->
                    normalizeFoodblogUrl(value)
                } ?: "",
                recipeYieldText = item.optString("recipeYieldText", ""),
                recipeYieldValue = item.optionalLong("recipeYieldValue")
                    ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
                    ?.toInt(),
                recipeYieldUnit = item.optString("recipeYieldUnit", ""),
                note = item.optString("note", ""),
                createdAt = item.getLong("createdAt")
            )
            add(
                RecipeImport(
                    recipe = recipe,
                    displayPhoto = item.optionalString("displayPhoto"),
                    originalPhoto = item.optionalString("originalPhoto"),
                    cookbookTitle = item.optString("bookTitle", ""),
                    cookbookAuthor = item.optString("bookAuthor", ""),
                    cookbookCoverPhoto = item.optionalString("coverPhoto"),
                    cookbookCoverOriginalPhoto = item.optionalString("coverOriginalPhoto")
                )
            )
        }
    }

    private fun parseCookbooks(array: JSONArray): List<CookbookImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val book = Kochbuch(
                id = item.getLong("id"),
                title = item.getString("title"),
                author = item.getString("author"),
                note = "",
                createdAt = item.getLong("createdAt")
            )
            add(
                CookbookImport(
                    cookbook = book,
                    coverPhoto = item.optionalString("coverPhoto"),
                    coverOriginalPhoto = item.optionalString("coverOriginalPhoto")
                )
            )
        }
    }

    private fun parseFoodblogs(array: JSONArray): List<FoodblogImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // url is required and always normalized. The foodblog note is always reset to "".
            val foodblog = Foodblog(
                id = item.getLong("id"),
                name = item.getString("name"),
                url = normalizeFoodblogUrl(item.getString("url")),
                description = item.optString("description", ""),
                note = "",
                createdAt = item.getLong("createdAt")
            )
            add(
                FoodblogImport(
                    foodblog = foodblog,
                    imagePhoto = item.optionalString("image"),
                    imageOriginalPhoto = item.optionalString("originalImage")
                )
            )
        }
    }

    private fun parseRecipeIngredients(array: JSONArray): List<Rezeptzutat> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                Rezeptzutat(
                    id = item.getLong("id"),
                    recipeId = item.getLong("recipeId"),
                    quantity = item.getString("quantity"),
                    description = item.getString("description"),
                    position = item.getInt("position")
                )
            )
        }
    }

    private fun parseProducts(array: JSONArray): List<ProductImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // optString without a fallback gives "" for a missing key, so rawQuantity is never
            // null.
            val rawQuantity = item.optString("quantity").trim()
            val backupQuantityValue = item.optionalString("quantityValue")?.let { normalizeQuantityValue(it) }
            val backupQuantityUnit = item.optionalString("quantityUnit")?.let { storedUnit ->
                runCatching { Mengeneinheit.valueOf(storedUnit) }.getOrNull()
            }
            val parsedQuantity = parseProductQuantity(rawQuantity)
            // The stored value and unit are used only as a pair. If either one is missing, or the
            // unit name is unknown, both come from parsing the quantity text instead. A lone
            // stored value is ignored.
            val quantityValue = if (backupQuantityValue != null && backupQuantityUnit != null) {
                backupQuantityValue
            } else {
                parsedQuantity?.value
            }
            val quantityUnit = if (backupQuantityValue != null && backupQuantityUnit != null) {
                backupQuantityUnit
            } else {
                parsedQuantity?.unit
            }
            val product = Produkt(
                id = item.getLong("id"),
                name = item.getString("name"),
                subtitle = item.getString("subtitle"),
                quantity = formatProductQuantity(quantityValue, quantityUnit).ifBlank { rawQuantity },
                quantityValue = quantityValue,
                quantityUnit = quantityUnit,
                barcode = item.optionalString("barcode")?.let { value -> normalizeBarcode(value) }?.ifBlank { null },
                photo = "",
                verdict = Urteil.valueOf(item.getString("verdict")),
                note = item.getString("note"),
                category = item.optionalString("category")?.let { value -> normalizeKategorieName(value) }?.ifBlank { null }
            )
            add(
                ProductImport(
                    product = product,
                    displayPhoto = item.optionalString("displayPhoto")?.also { requirePhotoEntryName(it) },
                    originalPhoto = item.optionalString("originalPhoto")?.also { requirePhotoEntryName(it) }
                )
            )
        }
    }

}
