package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Vormerkung
import org.json.JSONArray
import org.json.JSONObject

internal object BackupTransfer {
    private const val FORMAT_VERSION = 21
    private const val FORMAT = "suma-buddy-backup"
    private const val TRANSFER_MODE_BACKUP = "backup"
    private const val TRANSFER_MODE_SELECTION = "selection"

    // Builds the JSON document of a backup; recipe planning and free calendar entries
    // are only filled for a full backup, not for a selection export.
    private fun createJson(
        products: List<ProduktMitPreisen>,
        categories: List<Kategorie>,
        productPhotos: Map<Long, PhotoExport>,
        shoppingLists: List<Einkaufsliste>,
        shoppingItems: List<Einkaufsposition>,
        reservations: List<Vormerkung>,
        cookbooks: List<Kochbuch>,
        cookbookCoverPhotos: Map<Long, PhotoExport>,
        recipes: List<Rezept>,
        recipePhotos: Map<Long, PhotoExport>,
        recipeIngredients: List<Rezeptzutat>,
        recipePlannings: List<Rezeptplanung>,
        freeCalendarEntries: List<FreierKalendereintrag>,
        foodblogs: List<Foodblog>,
        foodblogImages: Map<Long, PhotoExport>,
        isSelectionExport: Boolean,
    ): JSONObject = JSONObject().apply {
        put("format", FORMAT)
        put("version", FORMAT_VERSION)
        put("transferMode", if (isSelectionExport) TRANSFER_MODE_SELECTION else TRANSFER_MODE_BACKUP)
        // The current wall-clock time is written, so two exports of the same data never give
        // identical documents.
        put("exportedAt", System.currentTimeMillis())
        put("categories", JSONArray().apply {
            // Every collection is sorted before writing, so unchanged data gives the same array
            // order each time.
            categories.sortedBy { it.name }.forEach { kategorie ->
                put(JSONObject().apply {
                    put("name", kategorie.name)
                })
            }
        })
        put("products", JSONArray().apply {
            products.sortedBy { it.produkt.id }.forEach { liste ->
                val produkt = liste.produkt
                // getValue throws NoSuchElementException when a product id has no entry, so
                // productPhotos must hold an entry for every exported product, even one without
                // photos.
                val fotos = productPhotos.getValue(produkt.id)
                put(JSONObject().apply {
                    put("id", produkt.id)
                    put("name", produkt.name)
                    put("subtitle", produkt.untertitel)
                    put("quantity", produkt.menge)
                    // JSONObject.NULL keeps the key in the document with a null value; putting a
                    // plain Kotlin null would remove the key instead, so every record carries the
                    // same set of keys.
                    put("quantityValue", produkt.mengeWert ?: JSONObject.NULL)
                    put("quantityUnit", produkt.mengeneinheit?.name ?: JSONObject.NULL)
                    put("barcode", produkt.barcode ?: JSONObject.NULL)
                    put("verdict", produkt.urteil.name)
                    put("note", produkt.notiz)
                    put("category", produkt.kategorie ?: JSONObject.NULL)
                    put("displayPhoto", fotos.displayEntry ?: JSONObject.NULL)
                    put("originalPhoto", fotos.originalEntry ?: JSONObject.NULL)
                })
            }
        })
        put("stores", JSONArray().apply {
            // Stores have no list of their own; they are collected from all products, and each
            // keeps its productId as the link back.
            products.flatMap { it.ladenpreise }.sortedBy { it.ladenpreis.id }.forEach { laden ->
                put(JSONObject().apply {
                    put("id", laden.ladenpreis.id)
                    put("productId", laden.ladenpreis.produktId)
                    put("name", laden.ladenpreis.ladenName)
                })
            }
        })
        put("prices", JSONArray().apply {
            // Price entries are flattened across all stores of all products and point to their
            // store through storeId.
            products.flatMap { it.ladenpreise }
                .flatMap { it.preiseintraege }
                .sortedBy { it.id }
                .forEach { preis ->
                    put(JSONObject().apply {
                        put("id", preis.id)
                        put("storeId", preis.ladenpreisId)
                        // The amount is written as a string so no digits are lost to a JSON
                        // double, and toPlainString never uses an exponent: a value of 1E+1 is
                        // written as "10".
                        put("amount", preis.betrag.toPlainString())
                        put("date", preis.datum.toString())
                        put("quantityValue", preis.mengeWert ?: JSONObject.NULL)
                        put("quantityUnit", preis.mengeneinheit?.name ?: JSONObject.NULL)
                        put("createdAt", preis.erfasstAm)
                    })
                }
        })
        put("shoppingLists", JSONArray().apply {
            shoppingLists.sortedBy { it.id }.forEach { liste ->
                put(JSONObject().apply {
                    put("id", liste.id)
                    put("status", liste.status.name)
                    put("createdAt", liste.erstelltAm)
                    put("completedAt", liste.beendetAm ?: JSONObject.NULL)
                })
            }
        })
        put("shoppingItems", JSONArray().apply {
            // Sorting by list and then by position keeps each list's items together and in their
            // stored order.
            shoppingItems.sortedWith(
                compareBy<Einkaufsposition> { it.einkaufslisteId }.thenBy { it.reihenfolge }
            ).forEach { position ->
                put(JSONObject().apply {
                    put("id", position.id)
                    put("shoppingListId", position.einkaufslisteId)
                    put("quantity", position.menge)
                    put("description", position.bezeichnung)
                    put("position", position.reihenfolge)
                    put("purchased", position.gekauft)
                    put("productId", position.produktId ?: JSONObject.NULL)
                    put("originType", position.herkunft.name)
                    put("originId", position.herkunftId ?: JSONObject.NULL)
                    put("originName", position.herkunftName ?: JSONObject.NULL)
                    put("originItemId", position.herkunftEintragId ?: JSONObject.NULL)
                    put("summaryId", position.zusammenfassungId ?: JSONObject.NULL)
                    put("summaryName", position.zusammenfassungName ?: JSONObject.NULL)
                    put("summaryQuantity", position.zusammenfassungMenge ?: JSONObject.NULL)
                })
            }
        })
        put("reservations", JSONArray().apply {
            // Entries with the same creation time are ordered by id, so the order stays fixed.
            reservations.sortedWith(
                compareBy<Vormerkung> { it.erstelltAm }.thenBy { it.id }
            ).forEach { vormerkung ->
                put(JSONObject().apply {
                    put("id", vormerkung.id)
                    put("quantity", vormerkung.menge)
                    put("description", vormerkung.bezeichnung)
                    put("createdAt", vormerkung.erstelltAm)
                    put("productId", vormerkung.produktId ?: JSONObject.NULL)
                    put("originType", vormerkung.herkunft.name)
                    put("originId", vormerkung.herkunftId ?: JSONObject.NULL)
                    put("originName", vormerkung.herkunftName ?: JSONObject.NULL)
                    put("originItemId", vormerkung.herkunftEintragId ?: JSONObject.NULL)
                })
            }
        })
        put("cookbooks", JSONArray().apply {
            cookbooks.sortedBy { it.id }.forEach { kochbuch ->
                val titelbild = cookbookCoverPhotos.getValue(kochbuch.id)
                put(JSONObject().apply {
                    put("id", kochbuch.id)
                    put("title", kochbuch.titel)
                    put("author", kochbuch.autor)
                    put("createdAt", kochbuch.erstelltAm)
                    put("coverPhoto", titelbild.displayEntry ?: JSONObject.NULL)
                    put("coverOriginalPhoto", titelbild.originalEntry ?: JSONObject.NULL)
                })
            }
        })
        put("foodblogs", JSONArray().apply {
            foodblogs.sortedBy { it.id }.forEach { foodblog ->
                val bilder = foodblogImages.getValue(foodblog.id)
                put(JSONObject().apply {
                    put("id", foodblog.id)
                    put("name", foodblog.name)
                    put("url", foodblog.url)
                    put("description", foodblog.beschreibung)
                    put("createdAt", foodblog.erstelltAm)
                    put("image", bilder.displayEntry ?: JSONObject.NULL)
                    put("originalImage", bilder.originalEntry ?: JSONObject.NULL)
                })
            }
        })
        put("recipes", JSONArray().apply {
            recipes.sortedBy { it.id }.forEach { rezept ->
                val fotos = recipePhotos.getValue(rezept.id)
                put(JSONObject().apply {
                    put("id", rezept.id)
                    put("name", rezept.name)
                    put("servings", rezept.personen)
                    put("preparation", rezept.zubereitung)
                    put("verdict", rezept.urteil?.name ?: JSONObject.NULL)
                    put("sourceType", rezept.quelle.name)
                    put("cookbookId", rezept.kochbuchId ?: JSONObject.NULL)
                    put("bookPage", rezept.buchSeite)
                    put("foodblogId", rezept.foodblogId ?: JSONObject.NULL)
                    put("originalUrl", rezept.originalUrl)
                    put("recipeYieldText", rezept.rezeptMengeText)
                    put("recipeYieldValue", rezept.rezeptMengeWert ?: JSONObject.NULL)
                    put("recipeYieldUnit", rezept.rezeptMengeEinheit)
                    put("note", rezept.notiz)
                    put("createdAt", rezept.erstelltAm)
                    put("displayPhoto", fotos.displayEntry ?: JSONObject.NULL)
                    put("originalPhoto", fotos.originalEntry ?: JSONObject.NULL)
                })
            }
        })
        put("recipeIngredients", JSONArray().apply {
            // Ingredients are grouped by recipe and kept in their stored order within each recipe.
            recipeIngredients.sortedWith(
                compareBy<Rezeptzutat> { it.rezeptId }.thenBy { it.reihenfolge }
            ).forEach { zutat ->
                put(JSONObject().apply {
                    put("id", zutat.id)
                    put("recipeId", zutat.rezeptId)
                    put("quantity", zutat.menge)
                    put("description", zutat.bezeichnung)
                    put("position", zutat.reihenfolge)
                })
            }
        })
        put("recipePlanning", JSONArray().apply {
            // geplanterTag is nullable here, and compareBy places null before any value, so
            // unscheduled plannings come first. For a selection export the array is still written,
            // just empty.
            if (!isSelectionExport) recipePlannings.sortedWith(
                compareBy<Rezeptplanung> { it.geplanterTag }.thenBy { it.erstelltAm }.thenBy { it.id }
            ).forEach { planung ->
                put(JSONObject().apply {
                    put("id", planung.id)
                    put("recipeId", planung.rezeptId)
                    put("servings", planung.personen)
                    put("days", planung.tage)
                    put("plannedDay", planung.geplanterTag ?: JSONObject.NULL)
                    put("createdAt", planung.erstelltAm)
                })
            }
        })
        put("freeCalendarEntries", JSONArray().apply {
            // The key is always written; it holds an empty array for a selection export.
            if (!isSelectionExport) {
                freeCalendarEntries.sortedWith(
                    compareBy<FreierKalendereintrag> { it.geplanterTag }.thenBy { it.erstelltAm }.thenBy { it.id }
                ).forEach { eintrag ->
                    put(JSONObject().apply {
                        put("id", eintrag.id)
                        put("title", eintrag.titel)
                        put("plannedDay", eintrag.geplanterTag)
                        put("createdAt", eintrag.erstelltAm)
                    })
                }
            }
        })
    }

}
