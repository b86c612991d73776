package de.dalsanex.buddy.ui

import android.content.Context
import android.net.Uri
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.RezeptQuelle
import java.io.File
import java.time.LocalDate
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

object BackupTransfer {
    private const val DATA_ENTRY = "data.json"
    private const val FORMAT = "suma-buddy-backup"
    private const val MAX_DATA_BYTES = 10_000_000L

    // Liest ein Backup ein, prüft seinen Inhalt auf Konsistenz und kopiert die enthaltenen
    // Fotos in den App-Speicher. Bei einem Fehler werden alle bereits angelegten Dateien entfernt.
    fun prepareImport(context: Context, source: Uri): PreparedImport {
        // The timestamp keeps each staging directory separate. It is deleted both on success and
        // on failure.
        val stage = File(context.cacheDir, "backup_import_${System.currentTimeMillis()}")
        stage.mkdirs()
        val extracted = linkedMapOf<String, File>()
        // This records files written into filesDir. On success they go to PreparedImport; on
        // failure they are deleted.
        val createdFiles = linkedSetOf<File>()
        return try {
            extractBackup(context, source, stage, extracted)
            val dataFile = extracted[DATA_ENTRY]
                ?: throw IllegalArgumentException("Das Backup enthält keine $DATA_ENTRY.")
            // The size is checked before readText, so an oversized file is never loaded into
            // memory as a whole.
            require(dataFile.length() <= MAX_DATA_BYTES) { "Die Datendatei im Backup ist zu groß." }
            val root = JSONObject(dataFile.readText(Charsets.UTF_8))
            require(root.getString("format") == FORMAT) { "Die Datei ist kein Suma-Buddy-Backup." }
            val version = root.getInt("version")
            require(version in 1..21) { "Diese Backup-Version wird nicht unterstützt." }
            // Without a transferMode the file counts as a full backup.
            val transferMode = root.optString("transferMode", "backup")
            require(transferMode == "backup" || transferMode == "selection") {
                "Der Übertragungstyp wird nicht unterstützt."
            }
            // Vollständige Backups ohne eigene Kategorien erhalten die Standardkategorien.
            val legacyCategoryNames = listOf("Getränke", "Obst & Gemüse", "Kühlprodukte", "Haushaltswaren")
            val categories = when {
                root.has("categories") -> parseCategories(root.getJSONArray("categories"))
                // Only a full backup without its own categories gets the default list. A selection
                // without categories gets none, so its products must then have no category.
                transferMode == "backup" -> legacyCategoryNames.map(::Kategorie)
                else -> emptyList()
            }
            // Kategorienamen werden ohne Groß-/Kleinschreibung verglichen.
            require(categories.map { it.name.lowercase() }.toSet().size == categories.size) {
                "Das Backup enthält doppelte Kategorien."
            }
            // Lowercase names, so "obst & gemüse" matches "Obst & Gemüse".
            val categoryNames = categories.map { it.name.lowercase() }.toSet()
            // products, stores and prices are required: getJSONArray throws if one is missing. The
            // later sections fall back to an empty array.
            val productRecords = parseProducts(root.getJSONArray("products"))
            val products = productRecords.map { it.produkt }
            require(products.map { it.id }.toSet().size == products.size) {
                "Das Backup enthält doppelte Produkt-IDs."
            }
            // Ids must be positive as well as unique; the same holds for all other sections.
            require(products.all { it.id > 0 }) { "Das Backup enthält ungültige Produkt-IDs." }
            val productBarcodes = products.mapNotNull { it.barcode }
            require(productBarcodes.toSet().size == productBarcodes.size) {
                "Das Backup enthält doppelte Barcodes."
            }
            // Product categories are compared in lowercase against the lowercase category names.
            require(products.all { it.kategorie == null || it.kategorie.lowercase() in categoryNames }) {
                "Das Backup enthält ungültige Kategoriezuordnungen."
            }
            val stores = parseStores(root.getJSONArray("stores"))
            require(stores.map { it.id }.toSet().size == stores.size) {
                "Das Backup enthält doppelte Laden-IDs."
            }
            require(stores.all { it.id > 0 }) { "Das Backup enthält ungültige Laden-IDs." }
            // Every store must belong to a product that is in this backup.
            require(stores.all { store -> products.any { it.id == store.produktId } }) {
                "Das Backup enthält ungültige Ladenzuordnungen."
            }
            val storesById = stores.associateBy { it.id }
            val productsById = products.associateBy { it.id }
            // Preise ohne vollständige Mengenangabe übernehmen die Menge des Produkts ihres Ladens.
            val prices = parsePrices(root.getJSONArray("prices")).map { price ->
                if (price.mengeWert != null && price.mengeneinheit != null) {
                    price
                } else {
                    val producingProduct = storesById[price.ladenpreisId]
                        ?.let { productsById[it.produktId] }
                    price.copy(
                        mengeWert = producingProduct?.mengeWert,
                        mengeneinheit = producingProduct?.mengeneinheit
                    )
                }
            }
            require(prices.map { it.id }.toSet().size == prices.size) {
                "Das Backup enthält doppelte Preis-IDs."
            }
            // Zero is allowed as an amount; only negative amounts are rejected.
            require(prices.all { it.id > 0 && it.betrag.signum() >= 0 }) {
                "Das Backup enthält ungültige Preise."
            }
            require(prices.all { price -> stores.any { it.id == price.ladenpreisId } }) {
                "Das Backup enthält ungültige Preisverläufe."
            }
            val shoppingLists = parseShoppingLists(root.optJSONArray("shoppingLists") ?: JSONArray())
            require(shoppingLists.map { it.id }.toSet().size == shoppingLists.size && shoppingLists.all { it.id > 0 }) {
                "Das Backup enthält ungültige Einkaufslisten."
            }
            val shoppingItems = parseShoppingItems(root.optJSONArray("shoppingItems") ?: JSONArray())
            require(shoppingItems.map { it.id }.toSet().size == shoppingItems.size) {
                "Das Backup enthält doppelte Einkaufspositions-IDs."
            }
            require(shoppingItems.all { item ->
                item.id > 0 &&
                    shoppingLists.any { it.id == item.einkaufslisteId } &&
                    item.bezeichnung.isNotBlank() &&
                    (item.produktId == null || products.any { it.id == item.produktId })
            }) {
                "Das Backup enthält ungültige Einkaufspositionen."
            }
            val shoppingItemsById = shoppingItems.associateBy { it.id }
            // A summary must point to an item in the same list. An unknown target id yields null
            // and fails the comparison.
            require(shoppingItems.all { item ->
                item.zusammenfassungId == null ||
                    shoppingItemsById[item.zusammenfassungId]?.einkaufslisteId == item.einkaufslisteId
            }) {
                "Das Backup enthält ungültige Zusammenfassungen."
            }
            val reservations = parseReservations(root.optJSONArray("reservations") ?: JSONArray())
            require(reservations.map { it.id }.toSet().size == reservations.size) {
                "Das Backup enthält doppelte Vormerkungs-IDs."
            }
            require(reservations.all { reservation ->
                reservation.id > 0 &&
                    reservation.bezeichnung.isNotBlank() &&
                    (reservation.produktId == null || products.any { it.id == reservation.produktId })
            }) {
                "Das Backup enthält ungültige Vormerkungen."
            }
            var recipeRecords = parseRecipes(root.optJSONArray("recipes") ?: JSONArray())
            // Vor Version 13 standen Titel und Autor eines Kochbuchs direkt am Rezept. Daraus
            // werden Kochbücher gebildet; Titel und Autor ohne Groß-/Kleinschreibung bilden
            // den Schlüssel, angezeigt werden die gekürzten Originalwerte.
            val cookbookRecords = if (version < 13) {
                val oldCookbooks = mutableListOf<CookbookImport>()
                val oldCookbookIds = linkedMapOf<Pair<String, String>, Long>()
                val upgradedRecipes = recipeRecords.map { record ->
                    if (record.rezept.quelle != RezeptQuelle.KOCHBUCH) return@map record

                    val titel = record.legacyBookTitle.trim()
                    val autor = record.legacyBookAuthor.trim()
                    if (titel.isBlank() || autor.isBlank()) return@map record

                    val key = titel.lowercase() to autor.lowercase()
                    val kochbuchId = oldCookbookIds.getOrPut(key) {
                        // getOrPut stores the key only after this block returns, so the size still
                        // excludes the new key. Ids therefore run 1, 2, 3 in order of first
                        // appearance.
                        val generatedId = oldCookbookIds.size + 1L
                        oldCookbooks += CookbookImport(
                            Kochbuch(
                                generatedId,
                                titel,
                                autor,
                                erstelltAm = record.rezept.erstelltAm
                            ),
                            record.coverEntry,
                            record.coverOriginalEntry
                        )
                        generatedId
                    }
                    record.copy(rezept = record.rezept.copy(kochbuchId = kochbuchId))
                }
                // The upgraded records replace the parsed ones, so the recipe validation and the
                // photo copies further down see the new kochbuchId values.
                recipeRecords = upgradedRecipes
                oldCookbooks
            } else {
                parseCookbooks(root.optJSONArray("cookbooks") ?: JSONArray())
            }
            val cookbooks = cookbookRecords.map { it.kochbuch }
            require(cookbooks.map { it.id }.toSet().size == cookbooks.size && cookbooks.all { it.id > 0 }) {
                "Das Backup enthält ungültige Kochbücher."
            }
            require(cookbooks.all { it.titel.isNotBlank() && it.autor.isNotBlank() }) {
                "Das Backup enthält unvollständige Kochbücher."
            }
            val foodblogRecords = parseFoodblogs(root.optJSONArray("foodblogs") ?: JSONArray())
            val foodblogs = foodblogRecords.map { it.foodblog }
            require(foodblogs.map { it.id }.toSet().size == foodblogs.size && foodblogs.all { it.id > 0 }) {
                "Das Backup enthält ungültige Foodblogs."
            }
            // Foodblog URLs must be unique regardless of upper or lower case.
            require(foodblogs.all { it.name.isNotBlank() && it.url.isNotBlank() } &&
                foodblogs.map { it.url.lowercase() }.toSet().size == foodblogs.size) {
                "Das Backup enthält unvollständige oder doppelte Foodblogs."
            }
            val recipes = recipeRecords.map { it.rezept }
            require(recipes.map { it.id }.toSet().size == recipes.size && recipes.all { it.id > 0 }) {
                "Das Backup enthält ungültige Rezepte."
            }
            require(recipes.all { it.name.isNotBlank() && it.personen > 0 }) {
                "Das Backup enthält unvollständige Rezepte."
            }
            require(recipes.all { recipe -> recipe.kochbuchId == null || cookbooks.any { it.id == recipe.kochbuchId } }) {
                "Das Backup enthält ein Rezept mit ungültigem Kochbuch."
            }
            require(recipes.all { recipe -> recipe.foodblogId == null || foodblogs.any { it.id == recipe.foodblogId } }) {
                "Das Backup enthält ein Rezept mit ungültigem Foodblog."
            }
            // A foodblog recipe needs its original URL even if no foodblog id is set.
            require(recipes.all { it.quelle != RezeptQuelle.FOODBLOG || it.originalUrl.isNotBlank() }) {
                "Das Backup enthält ein unvollständiges Foodblog-Rezept."
            }
            val ingredients = parseRecipeIngredients(root.optJSONArray("recipeIngredients") ?: JSONArray())
            require(ingredients.map { it.id }.toSet().size == ingredients.size) {
                "Das Backup enthält doppelte Rezeptzutaten-IDs."
            }
            require(ingredients.all { ingredient ->
                ingredient.id > 0 && recipes.any { it.id == ingredient.rezeptId } && ingredient.bezeichnung.isNotBlank()
            }) {
                "Das Backup enthält ungültige Rezeptzutaten."
            }
            // Every recipe needs at least one ingredient.
            require(recipes.all { recipe -> ingredients.any { it.rezeptId == recipe.id } }) {
                "Das Backup enthält ein Rezept ohne Zutaten."
            }
            val recipePlanning = parseRecipePlanning(root.optJSONArray("recipePlanning") ?: JSONArray())
            require(recipePlanning.map { it.id }.toSet().size == recipePlanning.size) {
                "Das Backup enthält doppelte Rezeptplanungs-IDs."
            }
            // A recipe may appear at most once in the planning.
            require(recipePlanning.map { it.rezeptId }.toSet().size == recipePlanning.size) {
                "Das Backup enthält ein Rezept mehrfach in der Planung."
            }
            require(recipePlanning.all { planning ->
                planning.id > 0 &&
                    recipes.any { it.id == planning.rezeptId } &&
                    planning.personen > 0 &&
                    planning.tage in 1..2 &&
                    (planning.geplanterTag == null || runCatching {
                        // ofEpochDay throws for days outside the LocalDate range; runCatching
                        // turns that into a validation failure instead of an exception.
                        LocalDate.ofEpochDay(planning.geplanterTag)
                    }.isSuccess)
            }) { "Das Backup enthält ungültige Rezeptplanungen." }
            val freeCalendarEntries = parseFreeCalendarEntries(
                root.optJSONArray("freeCalendarEntries") ?: JSONArray()
            )
            require(
                freeCalendarEntries.map { it.id }.toSet().size == freeCalendarEntries.size &&
                    freeCalendarEntries.all { entry ->
                        entry.id > 0 &&
                            entry.titel.isNotBlank() &&
                            runCatching { LocalDate.ofEpochDay(entry.geplanterTag) }.isSuccess
                    }
            ) { "Das Backup enthält ungültige freie Kalendereinträge." }

            // Photos are copied into app storage and not into the staging directory, because the
            // staging directory is deleted before returning.
            val photoDirectory = File(context.filesDir, "product_photos").apply { mkdirs() }
            val restoredProducts = productRecords.map { productImport ->
                val displayPath = productImport.displayEntry?.let { entry ->
                    val source = requirePhoto(extracted, entry)
                    // createTempFile adds a unique part to the name, so existing photos in the
                    // directory are never overwritten. The file is recorded in createdFiles before
                    // copying, so a failed copy still gets removed.
                    File.createTempFile(
                        "product_import_${productImport.produkt.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                }
                // An original photo is accepted only together with a display photo. The same rule
                // applies to covers, foodblog images and recipe photos below.
                productImport.originalEntry?.let { entry ->
                    requireNotNull(displayPath) {
                        "Ein Originalfoto ist keinem Produktfoto zugeordnet."
                    }
                    val source = requirePhoto(extracted, entry)
                    val original = File.createTempFile(
                        "product_original_import_${productImport.produkt.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                    rememberOriginalPhoto(displayPath.absolutePath, original.absolutePath)
                    // If a ".source" file exists next to the display photo after
                    // rememberOriginalPhoto, it is tracked as well. A later failure then removes
                    // it together with the photos.
                    File("${displayPath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                // A product without a photo gets an empty path instead of null.
                productImport.produkt.copy(foto = displayPath?.absolutePath.orEmpty())
            }
            val restoredCookbooks = cookbookRecords.map { cookbookImport ->
                val coverPath = cookbookImport.coverEntry?.let { entry ->
                    val source = requirePhoto(extracted, entry)
                    File.createTempFile(
                        "cookbook_cover_import_${cookbookImport.kochbuch.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                }
                cookbookImport.coverOriginalEntry?.let { entry ->
                    requireNotNull(coverPath) { "Ein Originalfoto ist keinem Buchcover zugeordnet." }
                    val source = requirePhoto(extracted, entry)
                    val original = File.createTempFile(
                        "cookbook_cover_original_import_${cookbookImport.kochbuch.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                    rememberOriginalPhoto(coverPath.absolutePath, original.absolutePath)
                    File("${coverPath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                cookbookImport.kochbuch.copy(coverPfad = coverPath?.absolutePath.orEmpty())
            }
            val restoredFoodblogs = foodblogRecords.map { foodblogImport ->
                val imagePath = foodblogImport.imageEntry?.let { entry ->
                    val source = requirePhoto(extracted, entry)
                    File.createTempFile(
                        "foodblog_image_import_${foodblogImport.foodblog.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                }
                foodblogImport.imageOriginalEntry?.let { entry ->
                    requireNotNull(imagePath) { "Ein Originalfoto ist keinem Foodblog-Bild zugeordnet." }
                    val source = requirePhoto(extracted, entry)
                    val original = File.createTempFile(
                        "foodblog_image_original_import_${foodblogImport.foodblog.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                    rememberOriginalPhoto(imagePath.absolutePath, original.absolutePath)
                    File("${imagePath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                foodblogImport.foodblog.copy(bildPfad = imagePath?.absolutePath.orEmpty())
            }
            val restoredRecipes = recipeRecords.map { recipeImport ->
                val displayPath = recipeImport.displayEntry?.let { entry ->
                    val source = requirePhoto(extracted, entry)
                    File.createTempFile(
                        "recipe_import_${recipeImport.rezept.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                }
                recipeImport.originalEntry?.let { entry ->
                    requireNotNull(displayPath) { "Ein Originalfoto ist keinem Rezeptfoto zugeordnet." }
                    val source = requirePhoto(extracted, entry)
                    val original = File.createTempFile(
                        "recipe_original_import_${recipeImport.rezept.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                    rememberOriginalPhoto(displayPath.absolutePath, original.absolutePath)
                    File("${displayPath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                recipeImport.rezept.copy(
                    bildPfad = displayPath?.absolutePath.orEmpty()
                )
            }
            // The first value marks a partial transfer as opposed to a full backup.
            val prepared = PreparedImport(
                transferMode == "selection",
                categories,
                restoredProducts,
                stores,
                prices,
                shoppingLists,
                shoppingItems,
                reservations,
                restoredCookbooks,
                restoredFoodblogs,
                restoredRecipes,
                ingredients,
                recipePlanning,
                freeCalendarEntries,
                createdFiles
            )
            // All photos have been copied by now, so the extracted files are no longer needed.
            stage.deleteRecursively()
            prepared
        } catch (error: Throwable) {
            // Deletion errors are swallowed so that the original error is the one rethrown. Only
            // files are removed; the photo directory itself stays.
            createdFiles.forEach { file -> runCatching { file.delete() } }
            stage.deleteRecursively()
            throw error
        }
    }
}
