/*
 * Moves the app's data into and out of a zip archive. export collects the display and original
 * photo files of products, recipes, cookbooks and food blogs, builds one JSON document with
 * createJson, and writes it together with CSV tables and the image entries. prepareImport stages
 * only data.json and the photos/ entries, parses and cross-checks the JSON, then copies the
 * referenced photos into the product_photos directory. The CSV tables are never read back. Every
 * file an import creates travels to the caller inside PreparedImport, so removeImportedFiles can
 * undo an import that is not applied, and removeOldPhotos prunes that directory down to a keep
 * set.
 */
package de.dalsanex.buddy.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.EinkaufslisteStatus
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.EinkaufspositionHerkunft
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Ladenpreis
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Preiseintrag
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.data.Vormerkung
import de.dalsanex.buddy.data.formatProductQuantity
import de.dalsanex.buddy.data.normalizeBarcode
import de.dalsanex.buddy.data.normalizeFoodblogUrl
import de.dalsanex.buddy.data.normalizeKategorieName
import de.dalsanex.buddy.data.normalizeQuantityValue
import de.dalsanex.buddy.data.parseProductQuantity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Version written into every export. prepareImport accepts any version from 1 up to this value, so
 * raising it keeps older backups importable, and files below 13 also go through the cookbook
 * upgrade.
 */
private const val BACKUP_VERSION = 21

private const val SELECTION_EXPORT_VERSION = BACKUP_VERSION

/**
 * Value of the "format" key in data.json; an archive whose JSON carries anything else is rejected
 * right after parsing, before any section is read.
 */
private const val BACKUP_FORMAT = "suma-buddy-backup"

/**
 * Largest width in pixels of a photo written by a selection export; writeSharedPhotoEntry also
 * uses it to choose the power-of-two sample size before scaling.
 */
private const val SHARED_PHOTO_MAX_WIDTH = 1280

/**
 * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale, when selection exports re-encode
 * photos; full backups copy photo bytes without re-encoding.
 */
private const val SHARED_PHOTO_JPEG_QUALITY = 85

/**
 * Ceiling for the summed uncompressed bytes that extractBackup writes to the stage directory;
 * entries it skips, such as the CSV tables, do not count.
 */
private const val MAX_BACKUP_BYTES = 1_000_000_000L

/**
 * Largest accepted data.json in bytes, checked against the staged file's length before the text is
 * loaded into memory.
 */
private const val MAX_JSON_BYTES = 10_000_000L

/**
 * Largest number of zip entries read; every entry counts, including directories and entries that
 * are skipped rather than staged.
 */
private const val MAX_BACKUP_ENTRIES = 10_000

/**
 * Holds no state between calls: export and prepareImport work only on their arguments, the archive
 * and the app's file directories.
 */
object BackupTransfer {
    // Writes data.json, the CSV tables and the photos into a zip archive. Selection exports
    // skip the original photos and write the display photos as shared entries.
    fun export(
        context: Context,
        destination: Uri,
        items: List<ProduktMitPreisen>,
        kategorien: List<Kategorie>,
        einkaufslisten: List<Einkaufsliste>,
        einkaufspositionen: List<Einkaufsposition>,
        vormerkungen: List<Vormerkung>,
        kochbuecher: List<Kochbuch>,
        rezepte: List<Rezept>,
        rezeptzutaten: List<Rezeptzutat>,
        rezeptplanungen: List<Rezeptplanung> = emptyList(),
        freieKalendereintraege: List<FreierKalendereintrag> = emptyList(),
        foodblogs: List<Foodblog> = emptyList(),
        isSelectionExport: Boolean = false
    ) {
        // Maps each product id to its PhotoExport. A display photo only counts when fotoPfad is
        // non-blank and the file exists, so a stale path exports as a product without photo and a
        // JSON null. If two products share an id, associate keeps the later one.
        val produktPhotos = items.associate { item ->
            val displayFile = item.produkt.fotoPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            // The original is the file at the path originalPhotoPath returns for the display file.
            // It is kept only in full backups, only if it exists and only if it is not the display
            // file itself, which avoids writing the same image twice.
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            // Entry names embed the id, e.g. product 42 gives photos/product_42_display.jpg and
            // photos/product_42_original.jpg, both matching the name pattern that
            // requirePhotoEntryName enforces on import.
            item.produkt.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/product_${item.produkt.id}_display.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/product_${item.produkt.id}_original.jpg" }
            )
        }
        // Recipe photos use the same selection rules as product photos, under
        // recipe_<id>_display.jpg and recipe_<id>_original.jpg.
        val rezeptPhotos = rezepte.associate { rezept ->
            val displayFile = rezept.fotoPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            rezept.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/recipe_${rezept.id}_display.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/recipe_${rezept.id}_original.jpg" }
            )
        }
        // Cookbook covers follow the same rules, keyed by the book id; their entries end in
        // _cover.jpg and _cover_original.jpg instead of _display and _original.
        val kochbuchCoverPhotos = kochbuecher.associate { buch ->
            val displayFile = buch.coverPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            buch.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/cookbook_${buch.id}_cover.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/cookbook_${buch.id}_cover_original.jpg" }
            )
        }
        // Food blog images follow the same rules with bildPfad as source, stored as
        // foodblog_<id>_image.jpg and foodblog_<id>_image_original.jpg.
        val foodblogPhotos = foodblogs.associate { blog ->
            val displayFile = blog.bildPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            blog.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/foodblog_${blog.id}_image.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/foodblog_${blog.id}_image_original.jpg" }
            )
        }
        // The whole JSON document is built in memory and indented by two spaces before the
        // destination is opened, so an exception while building it leaves the destination
        // unopened.
        val json = createJson(
            items, kategorien, produktPhotos, einkaufslisten, einkaufspositionen,
            vormerkungen, kochbuecher, kochbuchCoverPhotos, rezepte, rezeptPhotos, rezeptzutaten, rezeptplanungen, freieKalendereintraege, foodblogs, foodblogPhotos, isSelectionExport
        ).toString(2)
        // openOutputStream may return null; error() turns that into an IllegalStateException with
        // the given message.
        val output = context.contentResolver.openOutputStream(destination)
            ?: error("Die Exportdatei konnte nicht geöffnet werden.")
        // use closes the zip stream, and with it the buffered output stream, even when writing an
        // entry throws; the exception still propagates to the caller.
        ZipOutputStream(BufferedOutputStream(output)).use { zip ->
            zip.writeTextEntry(DATA_ENTRY, json)
            // The CSV tables are built from the same lists and photo maps as the JSON, so their
            // photo columns name the same entries; prepareImport never reads them.
            zip.writeTextEntry("products.csv", productsCsv(items, produktPhotos))
            zip.writeTextEntry("price-history.csv", priceHistoryCsv(items))
            // A shopping position whose list is not in einkaufslisten gets no CSV row but still
            // appears in data.json, where createJson writes every position.
            zip.writeTextEntry("shopping-list.csv", shoppingListCsv(einkaufslisten, einkaufspositionen))
            zip.writeTextEntry("reservations.csv", reservationsCsv(vormerkungen))
            // The cookbook and food blog tables list only the display entry of each image, not the
            // original.
            zip.writeTextEntry("cookbooks.csv", cookbooksCsv(kochbuecher, kochbuchCoverPhotos))
            zip.writeTextEntry("foodblogs.csv", foodblogsCsv(foodblogs, foodblogPhotos))
            zip.writeTextEntry("recipes.csv", recipesCsv(rezepte, rezeptPhotos))
            zip.writeTextEntry("recipe-ingredients.csv", recipeIngredientsCsv(rezeptzutaten))
            zip.writeTextEntry("recipe-planning.csv", recipePlanningCsv(rezeptplanungen))
            zip.writeTextEntry("free-calendar-entries.csv", freeCalendarEntriesCsv(freieKalendereintraege))
            (produktPhotos.values + rezeptPhotos.values + kochbuchCoverPhotos.values + foodblogPhotos.values).forEach { photo ->
                photo.displayFile?.let { source ->
                    val name = checkNotNull(photo.displayEntry)
                    // Each display photo is written under its precomputed entry name; checkNotNull
                    // holds because displayEntry is set exactly when displayFile is. Selection
                    // exports decode and re-encode the image, full backups copy its bytes.
                    if (isSelectionExport) zip.writeSharedPhotoEntry(name, source)
                    else zip.writeFileEntry(name, source)
                }
                // This branch is reached only in full backups, since originalFile is null whenever
                // isSelectionExport is true.
                photo.originalFile?.let { source ->
                    zip.writeFileEntry(checkNotNull(photo.originalEntry), source)
                }
            }
        }
    }


    /**
     * Archive name of the JSON document: export writes it first, extractBackup keeps it, and
     * prepareImport fails when it is absent.
     */
    private const val DATA_ENTRY = "data.json"

    // Liest ein Backup ein, prüft seinen Inhalt auf Konsistenz und kopiert die enthaltenen
    // Fotos in den App-Speicher. Bei einem Fehler werden alle bereits angelegten Dateien entfernt.
    fun prepareImport(context: Context, source: Uri): PreparedImport {
        // Each import stages into its own cache directory named after the current time in
        // milliseconds; both the success path and the catch block delete it before returning or
        // rethrowing.
        val stage = File(context.cacheDir, "backup_import_${System.currentTimeMillis()}")
        stage.mkdirs()
        // Archive entry name to staged file, in archive order; filled by extractBackup and read
        // when looking up data.json and every photo.
        val extracted = linkedMapOf<String, File>()
        // Every file this import places in the photo directory, plus .source files found next to
        // restored display copies. On failure the catch block deletes them; on success they are
        // handed to the caller inside PreparedImport.
        val createdFiles = linkedSetOf<File>()
        return try {
            extractBackup(context, source, stage, extracted)
            // Only a missing data.json is fatal here; missing photos are reported later by
            // requirePhoto when a record names them.
            val dataFile = extracted[DATA_ENTRY]
                ?: throw IllegalArgumentException("Das Backup enthält keine $DATA_ENTRY.")
            // The size check runs on the staged file, so an oversized JSON is refused without
            // reading it into a string.
            require(dataFile.length() <= MAX_JSON_BYTES) { "Die Datendatei im Backup ist zu groß." }
            // Malformed JSON throws a JSONException; like every other exception in this block it
            // reaches the catch, which removes created files and the stage directory and rethrows.
            val root = JSONObject(dataFile.readText(Charsets.UTF_8))
            require(root.getString("format") == BACKUP_FORMAT) { "Die Datei ist kein Suma-Buddy-Backup." }
            // getInt throws when the version is missing; 0, negative values and anything above
            // BACKUP_VERSION are rejected by the range check.
            val version = root.getInt("version")
            require(version in 1..BACKUP_VERSION) { "Diese Backup-Version wird nicht unterstützt." }
            // A file without transferMode counts as a full backup; any value other than "backup"
            // or "selection" is rejected.
            val transferMode = root.optString("transferMode", "backup")
            require(transferMode == "backup" || transferMode == "selection") {
                "Der Übertragungstyp wird nicht unterstützt."
            }
            // Vollständige Backups ohne eigene Kategorien erhalten die Standardkategorien.
            val legacyCategoryNames = listOf("Getränke", "Obst & Gemüse", "Kühlprodukte", "Haushaltswaren")
            // The first matching branch wins: a present categories array is parsed even if empty,
            // a full backup without one gets the four listed names, and a selection without one
            // imports no categories.
            val categories = when {
                root.has("categories") -> parseCategories(root.getJSONArray("categories"))
                transferMode == "backup" -> legacyCategoryNames.map(::Kategorie)
                else -> emptyList()
            }
            // Kategorienamen werden ohne Groß-/Kleinschreibung verglichen.
            require(categories.map { it.name.lowercase() }.toSet().size == categories.size) {
                "Das Backup enthält doppelte Kategorien."
            }
            // Lowercase name set used to check each product's category below, so the match ignores
            // case.
            val categoryNames = categories.map { it.name.lowercase() }.toSet()
            // products, stores and prices are read with getJSONArray and must exist even when
            // empty; the later sections use optJSONArray and may be absent.
            val productRecords = parseProducts(root.getJSONArray("products"))
            val products = productRecords.map { it.produkt }
            // Product ids must be unique and positive, since stores, shopping positions and
            // reservations refer to them by id.
            require(products.map { it.id }.toSet().size == products.size) {
                "Das Backup enthält doppelte Produkt-IDs."
            }
            require(products.all { it.id > 0 }) { "Das Backup enthält ungültige Produkt-IDs." }
            // Only non-null barcodes take part, so any number of products may lack one;
            // parseProducts has already turned blank barcodes into null.
            val productBarcodes = products.mapNotNull { it.barcode }
            require(productBarcodes.toSet().size == productBarcodes.size) {
                "Das Backup enthält doppelte Barcodes."
            }
            // Both sides are lowercased, so a product category that differs from an imported
            // category only in case still matches; a category not among the imported ones fails
            // the import.
            require(products.all { it.kategorie == null || it.kategorie.lowercase() in categoryNames }) {
                "Das Backup enthält ungültige Kategoriezuordnungen."
            }
            // Stores must have unique positive ids and belong to an imported product; a store
            // without a matching product fails here rather than later.
            val stores = parseStores(root.getJSONArray("stores"))
            require(stores.map { it.id }.toSet().size == stores.size) {
                "Das Backup enthält doppelte Laden-IDs."
            }
            require(stores.all { it.id > 0 }) { "Das Backup enthält ungültige Laden-IDs." }
            require(stores.all { store -> products.any { it.id == store.produktId } }) {
                "Das Backup enthält ungültige Ladenzuordnungen."
            }
            // Id lookups used only to fill in missing price quantities.
            val storesById = stores.associateBy { it.id }
            val productsById = products.associateBy { it.id }
            // Preise ohne vollständige Mengenangabe übernehmen die Menge des Produkts ihres Ladens.
            val prices = parsePrices(root.getJSONArray("prices")).map { price ->
                if (price.mengeWert != null && price.mengeneinheit != null) {
                    price
                } else {
                    // Only prices lacking value or unit reach here, and they take both from the
                    // store's product, discarding a value given alone. If the store id is unknown
                    // both become null, and the store check below rejects the price. Example: a
                    // price with quantityValue 500 but no unit takes the product's value and unit
                    // instead of 500.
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
            // Amounts may be zero but not negative: signum is -1 only for negative BigDecimals.
            require(prices.all { it.id > 0 && it.betrag.signum() >= 0 }) {
                "Das Backup enthält ungültige Preise."
            }
            require(prices.all { price -> stores.any { it.id == price.ladenpreisId } }) {
                "Das Backup enthält ungültige Preisverläufe."
            }
            // Optional sections fall back to an empty array, so a file without the key imports no
            // entries of that kind.
            val shoppingLists = parseShoppingLists(root.optJSONArray("shoppingLists") ?: JSONArray())
            require(shoppingLists.map { it.id }.toSet().size == shoppingLists.size && shoppingLists.all { it.id > 0 }) {
                "Das Backup enthält ungültige Einkaufslisten."
            }
            val shoppingItems = parseShoppingItems(root.optJSONArray("shoppingItems") ?: JSONArray())
            require(shoppingItems.map { it.id }.toSet().size == shoppingItems.size) {
                "Das Backup enthält doppelte Einkaufspositions-IDs."
            }
            // Each position needs a positive id, a list from this backup, a non-blank description
            // and, when set, a product from this backup.
            require(shoppingItems.all { item ->
                item.id > 0 &&
                    shoppingLists.any { it.id == item.einkaufslisteId } &&
                    item.bezeichnung.isNotBlank() &&
                    (item.produktId == null || products.any { it.id == item.produktId })
            }) {
                "Das Backup enthält ungültige Einkaufspositionen."
            }
            val shoppingItemsById = shoppingItems.associateBy { it.id }
            // A summaryId must point to a position on the same list; an unknown id looks up null
            // and fails the comparison. A position naming itself passes.
            require(shoppingItems.all { item ->
                item.zusammenfassungId == null ||
                    shoppingItemsById[item.zusammenfassungId]?.einkaufslisteId == item.einkaufslisteId
            }) {
                "Das Backup enthält ungültige Zusammenfassungen."
            }
            // Reservations belong to no list; they need unique positive ids, a non-blank
            // description and, when set, an imported product.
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
            // A var because the pre-13 branch replaces the records with copies that carry the
            // generated kochbuchId.
            var recipeRecords = parseRecipes(root.optJSONArray("recipes") ?: JSONArray())
            // Vor Version 13 standen Titel und Autor eines Kochbuchs direkt am Rezept. Daraus
            // werden Kochbücher gebildet; Titel und Autor ohne Groß-/Kleinschreibung bilden
            // den Schlüssel, angezeigt werden die gekürzten Originalwerte.
            val cookbookRecords = if (version < 13) {
                // One CookbookImport per distinct title and author pair, in the order the pairs
                // first appear among the recipes.
                val oldCookbooks = mutableListOf<CookbookImport>()
                val oldCookbookIds = linkedMapOf<Pair<String, String>, Long>()
                // Recipes not from a cookbook, or lacking a title or author after trimming, pass
                // through unchanged and stay without a cookbook.
                val upgradedRecipes = recipeRecords.map { record ->
                    if (record.rezept.quelle != RezeptQuelle.KOCHBUCH) return@map record

                    val titel = record.legacyBookTitle.trim()
                    val autor = record.legacyBookAuthor.trim()
                    if (titel.isBlank() || autor.isBlank()) return@map record

                    val key = titel.lowercase() to autor.lowercase()
                    // getOrPut runs the block only for a new key, numbering books from 1 by the
                    // map size before insertion; the first recipe of a pair also supplies the
                    // book's creation time and cover entries. Example: cookbook recipes with
                    // ("Soups", "X"), (" soups", "x ") and ("Cakes", "X") get kochbuchId 1, 1 and
                    // 2.
                    val kochbuchId = oldCookbookIds.getOrPut(key) {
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
                recipeRecords = upgradedRecipes
                oldCookbooks
            } else {
                // From version 13 on, cookbooks come from their own array and the bookTitle and
                // bookAuthor fields of recipes are not used.
                parseCookbooks(root.optJSONArray("cookbooks") ?: JSONArray())
            }
            val cookbooks = cookbookRecords.map { it.kochbuch }
            // Applies to both sources; the generated legacy ids are always unique and positive, so
            // only parsed ids can fail here.
            require(cookbooks.map { it.id }.toSet().size == cookbooks.size && cookbooks.all { it.id > 0 }) {
                "Das Backup enthält ungültige Kochbücher."
            }
            // Title and author must be non-blank; parseCookbooks only requires the keys to exist.
            require(cookbooks.all { it.titel.isNotBlank() && it.autor.isNotBlank() }) {
                "Das Backup enthält unvollständige Kochbücher."
            }
            val foodblogRecords = parseFoodblogs(root.optJSONArray("foodblogs") ?: JSONArray())
            val foodblogs = foodblogRecords.map { it.foodblog }
            require(foodblogs.map { it.id }.toSet().size == foodblogs.size && foodblogs.all { it.id > 0 }) {
                "Das Backup enthält ungültige Foodblogs."
            }
            // Names and URLs must be non-blank, and URLs, already normalized by parseFoodblogs,
            // must differ from each other ignoring case.
            require(foodblogs.all { it.name.isNotBlank() && it.url.isNotBlank() } &&
                foodblogs.map { it.url.lowercase() }.toSet().size == foodblogs.size) {
                "Das Backup enthält unvollständige oder doppelte Foodblogs."
            }
            val recipes = recipeRecords.map { it.rezept }
            // Recipes need unique positive ids, a non-blank name and at least one serving.
            require(recipes.map { it.id }.toSet().size == recipes.size && recipes.all { it.id > 0 }) {
                "Das Backup enthält ungültige Rezepte."
            }
            require(recipes.all { it.name.isNotBlank() && it.personen > 0 }) {
                "Das Backup enthält unvollständige Rezepte."
            }
            // Cookbook and food blog references are checked only against this backup's own lists,
            // so a selection must carry every book and blog its recipes use.
            require(recipes.all { recipe -> recipe.kochbuchId == null || cookbooks.any { it.id == recipe.kochbuchId } }) {
                "Das Backup enthält ein Rezept mit ungültigem Kochbuch."
            }
            require(recipes.all { recipe -> recipe.foodblogId == null || foodblogs.any { it.id == recipe.foodblogId } }) {
                "Das Backup enthält ein Rezept mit ungültigem Foodblog."
            }
            // A food blog recipe needs an originalUrl; parseRecipes stores a blank URL as an empty
            // string, which fails here.
            require(recipes.all { it.quelle != RezeptQuelle.FOODBLOG || it.originalUrl.isNotBlank() }) {
                "Das Backup enthält ein unvollständiges Foodblog-Rezept."
            }
            val ingredients = parseRecipeIngredients(root.optJSONArray("recipeIngredients") ?: JSONArray())
            require(ingredients.map { it.id }.toSet().size == ingredients.size) {
                "Das Backup enthält doppelte Rezeptzutaten-IDs."
            }
            // Ingredients need unique positive ids, a recipe from this backup and a non-blank
            // description.
            require(ingredients.all { ingredient ->
                ingredient.id > 0 && recipes.any { it.id == ingredient.rezeptId } && ingredient.bezeichnung.isNotBlank()
            }) {
                "Das Backup enthält ungültige Rezeptzutaten."
            }
            // Every recipe needs at least one ingredient, so one recipe without any rejects the
            // whole import.
            require(recipes.all { recipe -> ingredients.any { it.rezeptId == recipe.id } }) {
                "Das Backup enthält ein Rezept ohne Zutaten."
            }
            val recipePlanning = parseRecipePlanning(root.optJSONArray("recipePlanning") ?: JSONArray())
            require(recipePlanning.map { it.id }.toSet().size == recipePlanning.size) {
                "Das Backup enthält doppelte Rezeptplanungs-IDs."
            }
            // At most one planning per recipe: the set of recipe ids must be as large as the list.
            require(recipePlanning.map { it.rezeptId }.toSet().size == recipePlanning.size) {
                "Das Backup enthält ein Rezept mehrfach in der Planung."
            }
            // A planning needs a positive id, an imported recipe, at least one serving and a tage
            // value of 1 or 2; a missing day is allowed.
            require(recipePlanning.all { planning ->
                planning.id > 0 &&
                    recipes.any { it.id == planning.rezeptId } &&
                    planning.personen > 0 &&
                    planning.tage in 1..2 &&
                    (planning.geplanterTag == null || runCatching {
                        // geplanterTag is an epoch day; ofEpochDay throws for values outside
                        // LocalDate's range, and runCatching turns that into false.
                        LocalDate.ofEpochDay(planning.geplanterTag)
                    }.isSuccess)
            }) { "Das Backup enthält ungültige Rezeptplanungen." }
            val freeCalendarEntries = parseFreeCalendarEntries(
                root.optJSONArray("freeCalendarEntries") ?: JSONArray()
            )
            // Free calendar entries need unique positive ids, a non-blank title and a day that
            // LocalDate can represent; unlike plannings, the day is never optional.
            require(
                freeCalendarEntries.map { it.id }.toSet().size == freeCalendarEntries.size &&
                    freeCalendarEntries.all { entry ->
                        entry.id > 0 &&
                            entry.titel.isNotBlank() &&
                            runCatching { LocalDate.ofEpochDay(entry.geplanterTag) }.isSuccess
                    }
            ) { "Das Backup enthält ungültige freie Kalendereinträge." }

            // Every check above has passed before the first photo is copied, so no photo is copied
            // for a backup that fails a check. Restored photos go to filesDir/product_photos, the
            // directory removeOldPhotos later prunes.
            val photoDirectory = File(context.filesDir, "product_photos").apply { mkdirs() }
            val restoredProducts = productRecords.map { productImport ->
                val displayPath = productImport.displayEntry?.let { entry ->
                    val source = requirePhoto(extracted, entry)
                    // createTempFile creates an empty, uniquely named file, so an import never
                    // overwrites an existing photo; the file joins createdFiles before copying,
                    // and copyTo needs overwrite = true because the target already exists.
                    File.createTempFile(
                        "product_import_${productImport.produkt.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                }
                // An original without a display photo fails the import, since the original is only
                // reachable through its display path.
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
                    // rememberOriginalPhoto receives the paths of the new copies, not the archive
                    // entry names.
                    rememberOriginalPhoto(displayPath.absolutePath, original.absolutePath)
                    // A <display path>.source file present after that call joins createdFiles, so
                    // rollback and removeImportedFiles delete it together with the photos.
                    File("${displayPath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                // A product without a display photo ends up with an empty fotoPfad, as
                // parseProducts set it.
                productImport.produkt.copy(fotoPfad = displayPath?.absolutePath.orEmpty())
            }
            // Cookbook covers, then food blog images, then recipe photos are restored the same way
            // as product photos, each with its own temp-file prefixes.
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
                    // requirePhoto checks the name pattern before the lookup, so cover and image
                    // names, which the parsers do not check, are validated here.
                    val source = requirePhoto(extracted, entry)
                    val original = File.createTempFile(
                        "cookbook_cover_original_import_${cookbookImport.kochbuch.id}_",
                        ".jpg",
                        photoDirectory
                    ).also { createdFiles += it }.also { source.copyTo(it, overwrite = true) }
                    rememberOriginalPhoto(coverPath.absolutePath, original.absolutePath)
                    File("${coverPath.absolutePath}.source").takeIf(File::exists)?.let { createdFiles += it }
                }
                // For pre-13 backups the cover entries used here are those of the first recipe of
                // each book.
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
                    fotoPfad = displayPath?.absolutePath.orEmpty()
                )
            }
            // The first argument is true only for transferMode "selection"; the lists are the
            // validated records, with photo paths pointing at the new copies.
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
            // The staged copies are no longer needed once photos are copied; the import data lives
            // in the returned object.
            stage.deleteRecursively()
            prepared
        } catch (error: Throwable) {
            // Deletion errors are swallowed so the original exception is the one rethrown;
            // catching Throwable also cleans up after errors that are not exceptions.
            createdFiles.forEach { file -> runCatching { file.delete() } }
            stage.deleteRecursively()
            throw error
        }
    }


// Holds the members that remove files left over from an import and delete product
// photos that are no longer kept.

    fun removeImportedFiles(preparedImport: PreparedImport) {
        // Deletes each file the import created; failures are ignored and deleting a file already
        // gone is a no-op, so repeated calls do no harm.
        preparedImport.createdFiles.forEach { file -> runCatching { file.delete() } }
    }

    /**
     * The caller must include every photo still referenced, freshly imported ones too, since
     * anything else in the directory is deleted.
     */
    fun removeOldPhotos(context: Context, keepFiles: Set<File>) {
        // Paths are compared in canonical form, so different spellings of one file match; keep
        // entries whose canonical path throws are left out of the set.
        val keep = keepFiles.mapNotNull { file -> runCatching { file.canonicalPath }.getOrNull() }.toSet()
        // Deletes each directory entry not in keep, subdirectories included. An entry whose
        // canonical path throws is kept, and a missing directory makes listFiles return null and
        // the call a no-op.
        File(context.filesDir, "product_photos").listFiles()
            ?.filter { file ->
                runCatching { file.canonicalPath !in keep }.getOrDefault(false)
            }
            ?.forEach { file -> runCatching { file.deleteRecursively() } }
    }

    /**
     * Values of the "transferMode" key that createJson writes; prepareImport compares against the
     * same literal strings.
     */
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
        put("format", BACKUP_FORMAT)
        put("version", BACKUP_VERSION)
        put("transferMode", if (isSelectionExport) TRANSFER_MODE_SELECTION else TRANSFER_MODE_BACKUP)
        // exportedAt is written but never read by prepareImport.
        put("exportedAt", System.currentTimeMillis())
        put("categories", JSONArray().apply {
            // Categories are sorted by name with String's natural, case-sensitive order.
            categories.sortedBy { it.name }.forEach { kategorie ->
                put(JSONObject().apply {
                    put("name", kategorie.name)
                })
            }
        })
        put("products", JSONArray().apply {
            // Sorting by id gives the same order for the same data on every export. getValue
            // throws for a product without a PhotoExport; export builds the photo maps from the
            // same lists, so each id has one.
            products.sortedBy { it.produkt.id }.forEach { liste ->
                val produkt = liste.produkt
                val fotos = productPhotos.getValue(produkt.id)
                put(JSONObject().apply {
                    put("id", produkt.id)
                    put("name", produkt.name)
                    put("subtitle", produkt.untertitel)
                    put("quantity", produkt.menge)
                    // Absent values are written as JSONObject.NULL, keeping the key with a JSON
                    // null; optionalString and optionalLong read both a null and a missing key
                    // back as null.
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
        // Stores and prices are flattened out of the product tree; each row keeps its parent id,
        // which import uses to relink and validate them.
        put("stores", JSONArray().apply {
            products.flatMap { it.ladenpreise }.sortedBy { it.ladenpreis.id }.forEach { laden ->
                put(JSONObject().apply {
                    put("id", laden.ladenpreis.id)
                    put("productId", laden.ladenpreis.produktId)
                    put("name", laden.ladenpreis.ladenName)
                })
            }
        })
        put("prices", JSONArray().apply {
            products.flatMap { it.ladenpreise }
                .flatMap { it.preiseintraege }
                .sortedBy { it.id }
                .forEach { preis ->
                    put(JSONObject().apply {
                        put("id", preis.id)
                        put("storeId", preis.ladenpreisId)
                        // The amount is a plain decimal string without exponent, read back exactly
                        // with BigDecimal(String); the date is ISO-8601 from LocalDate.toString
                        // and is read with LocalDate.parse.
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
            // Positions are grouped by list and ordered by reihenfolge within each list.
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
            // Reservations are ordered by creation time, with id breaking ties.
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
                    // Unlike a product's verdict, a recipe's verdict is optional and written as
                    // null when missing.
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
        // For a selection export the array is written empty instead of being omitted, so an import
        // finds no plannings.
        put("recipePlanning", JSONArray().apply {
            // compareBy places plannings without a day before all planned ones.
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
            // Free calendar entries are likewise left out of selection exports.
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



    /**
     * Status names must match EinkaufslisteStatus exactly, otherwise valueOf throws and the import
     * fails; completedAt may be missing or null.
     */
    private fun parseShoppingLists(array: JSONArray): List<Einkaufsliste> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
                Einkaufsliste(
                    id = item.getLong("id"),
                    status = EinkaufslisteStatus.valueOf(item.getString("status")),
                    erstelltAm = item.getLong("createdAt"),
                    beendetAm = if (item.isNull("completedAt")) null else item.getLong("completedAt")
                )
            )
        }
    }

    private fun parseShoppingItems(array: JSONArray): List<Einkaufsposition> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val productId = item.optionalLong("productId")
            // An explicit originType must be a valid enum name or valueOf throws; without one, the
            // origin is PRODUKT when a productId is set and MANUELL otherwise.
            val origin = item.optionalString("originType")?.let { originType ->
                EinkaufspositionHerkunft.valueOf(originType)
            } ?: if (productId != null) {
                EinkaufspositionHerkunft.PRODUKT
            } else {
                EinkaufspositionHerkunft.MANUELL
            }
            // purchased defaults to false; every origin and summary field is optional.
            add(
                Einkaufsposition(
                    id = item.getLong("id"),
                    einkaufslisteId = item.getLong("shoppingListId"),
                    menge = item.getString("quantity"),
                    bezeichnung = item.getString("description"),
                    reihenfolge = item.getInt("position"),
                    gekauft = item.optBoolean("purchased", false),
                    produktId = productId,
                    herkunft = origin,
                    herkunftId = item.optionalLong("originId"),
                    herkunftName = item.optionalString("originName"),
                    herkunftEintragId = item.optionalLong("originItemId"),
                    zusammenfassungId = item.optionalLong("summaryId"),
                    zusammenfassungName = item.optionalString("summaryName"),
                    zusammenfassungMenge = item.optionalString("summaryQuantity")
                )
            )
        }
    }

    private fun parseReservations(array: JSONArray): List<Vormerkung> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val productId = item.optionalLong("productId")
            // Same fallback as for shopping positions, except that a reservation without product
            // gets VORMERKUNG as origin.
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
                    menge = item.getString("quantity"),
                    bezeichnung = item.getString("description"),
                    erstelltAm = item.getLong("createdAt"),
                    produktId = productId,
                    herkunft = origin,
                    herkunftId = item.optionalLong("originId"),
                    herkunftName = item.optionalString("originName"),
                    herkunftEintragId = item.optionalLong("originItemId")
                )
            )
        }
    }

    private fun parseRecipePlanning(array: JSONArray): List<Rezeptplanung> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // A missing days value defaults to 1; plannedDay may be missing or null, and the other
            // fields are required.
            add(
                Rezeptplanung(
                    id = item.getLong("id"),
                    rezeptId = item.getLong("recipeId"),
                    personen = item.getInt("servings"),
                    tage = item.optInt("days", 1),
                    geplanterTag = item.optionalLong("plannedDay"),
                    erstelltAm = item.getLong("createdAt")
                )
            )
        }
    }

    private fun parseFreeCalendarEntries(array: JSONArray): List<FreierKalendereintrag> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Unlike a recipe planning, a free entry must have a plannedDay.
            add(
                FreierKalendereintrag(
                    id = item.getLong("id"),
                    titel = item.getString("title"),
                    geplanterTag = item.getLong("plannedDay"),
                    erstelltAm = item.getLong("createdAt")
                )
            )
        }
    }

    private fun parseRecipes(array: JSONArray): List<RecipeImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Lenient where shopping data is strict: an unknown verdict becomes null and an
            // unknown sourceType becomes EIGENES_REZEPT instead of failing. A yield value outside
            // 1..Int.MAX_VALUE is dropped, e.g. 0 or 3000000000 gives null while 4 stays 4; a
            // non-blank originalUrl is normalized.
            val recipe = Rezept(
                id = item.getLong("id"),
                name = item.getString("name"),
                personen = item.getInt("servings"),
                zubereitung = item.optString("preparation", ""),
                urteil = item.optionalString("verdict")?.let { storedVerdict ->
                    runCatching { Urteil.valueOf(storedVerdict) }.getOrNull()
                },
                quelle = item.optionalString("sourceType")?.let { sourceType ->
                    runCatching { RezeptQuelle.valueOf(sourceType) }.getOrNull()
                } ?: RezeptQuelle.EIGENES_REZEPT,
                kochbuchId = item.optionalLong("cookbookId"),
                buchSeite = item.optString("bookPage", ""),
                foodblogId = item.optionalLong("foodblogId"),
                originalUrl = item.optString("originalUrl", "").takeIf { it.isNotBlank() }?.let { value ->
                    normalizeFoodblogUrl(value)
                } ?: "",
                rezeptMengeText = item.optString("recipeYieldText", ""),
                rezeptMengeWert = item.optionalLong("recipeYieldValue")
                    ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
                    ?.toInt(),
                rezeptMengeEinheit = item.optString("recipeYieldUnit", ""),
                notiz = item.optString("note", ""),
                erstelltAm = item.getLong("createdAt")
            )
            // bookTitle, bookAuthor and the cover entries are read for every version, but only the
            // pre-13 upgrade uses them.
            add(
                RecipeImport(
                    rezept = recipe,
                    displayEntry = item.optionalString("displayPhoto"),
                    originalEntry = item.optionalString("originalPhoto"),
                    legacyBookTitle = item.optString("bookTitle", ""),
                    legacyBookAuthor = item.optString("bookAuthor", ""),
                    coverEntry = item.optionalString("coverPhoto"),
                    coverOriginalEntry = item.optionalString("coverOriginalPhoto")
                )
            )
        }
    }

    private fun parseCookbooks(array: JSONArray): List<CookbookImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Title and author are required keys here; blank values are rejected later in
            // prepareImport.
            val book = Kochbuch(
                id = item.getLong("id"),
                titel = item.getString("title"),
                autor = item.getString("author"),
                erstelltAm = item.getLong("createdAt")
            )
            add(
                CookbookImport(
                    kochbuch = book,
                    coverEntry = item.optionalString("coverPhoto"),
                    coverOriginalEntry = item.optionalString("coverOriginalPhoto")
                )
            )
        }
    }

    private fun parseFoodblogs(array: JSONArray): List<FoodblogImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // The URL is normalized here, so prepareImport's duplicate check compares normalized
            // URLs.
            val foodblog = Foodblog(
                id = item.getLong("id"),
                name = item.getString("name"),
                url = normalizeFoodblogUrl(item.getString("url")),
                beschreibung = item.optString("description", ""),
                erstelltAm = item.getLong("createdAt")
            )
            add(
                FoodblogImport(
                    foodblog = foodblog,
                    imageEntry = item.optionalString("image"),
                    imageOriginalEntry = item.optionalString("originalImage")
                )
            )
        }
    }

    private fun parseRecipeIngredients(array: JSONArray): List<Rezeptzutat> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // All ingredient fields are required; a missing key throws a JSONException.
            add(
                Rezeptzutat(
                    id = item.getLong("id"),
                    rezeptId = item.getLong("recipeId"),
                    menge = item.getString("quantity"),
                    bezeichnung = item.getString("description"),
                    reihenfolge = item.getInt("position")
                )
            )
        }
    }

    private fun parseProducts(array: JSONArray): List<ProductImport> = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // optString returns an empty string for a missing quantity, so rawQuantity is never
            // null.
            val rawQuantity = item.optString("quantity").trim()
            // The stored value is normalized, and an unknown unit name turns into null rather than
            // failing.
            val backupQuantityValue = item.optionalString("quantityValue")?.let { normalizeQuantityValue(it) }
            val backupQuantityUnit = item.optionalString("quantityUnit")?.let { storedUnit ->
                runCatching { Mengeneinheit.valueOf(storedUnit) }.getOrNull()
            }
            val parsedQuantity = parseProductQuantity(rawQuantity)
            // Stored value and unit are used only as a pair; if either is missing, both come from
            // parsing the free-text quantity, and both are null if that parse yields nothing.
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
            // menge is rebuilt from value and unit, falling back to the raw text when formatting
            // gives a blank string; barcode and category are normalized and blank results become
            // null. fotoPfad stays empty until prepareImport restores the photo.
            val product = Produkt(
                id = item.getLong("id"),
                name = item.getString("name"),
                untertitel = item.getString("subtitle"),
                menge = formatProductQuantity(quantityValue, quantityUnit).ifBlank { rawQuantity },
                mengeWert = quantityValue,
                mengeneinheit = quantityUnit,
                barcode = item.optionalString("barcode")?.let { value -> normalizeBarcode(value) }?.ifBlank { null },
                fotoPfad = "",
                urteil = Urteil.valueOf(item.getString("verdict")),
                notiz = item.getString("note"),
                kategorie = item.optionalString("category")?.let { value -> normalizeKategorieName(value) }?.ifBlank { null }
            )
            // Product photo names are checked against the entry pattern already here, unlike the
            // names of recipes, cookbooks and food blogs.
            add(
                ProductImport(
                    produkt = product,
                    displayEntry = item.optionalString("displayPhoto")?.also { requirePhotoEntryName(it) },
                    originalEntry = item.optionalString("originalPhoto")?.also { requirePhotoEntryName(it) }
                )
            )
        }
    }


    /**
     * Prefix marking photo entries: extractBackup stages only these and data.json, and the
     * entry-name pattern starts with the same text.
     */
    private const val PHOTO_DIRECTORY = "photos/"

    /**
     * Each name is normalized and must not be blank afterwards; duplicate names are checked by
     * prepareImport.
     */
    private fun parseCategories(array: JSONArray): List<Kategorie> {
        return buildList {
            repeat(array.length()) { index ->
                add(array.getJSONObject(index).getString("name")
                    .let(::normalizeKategorieName)
                    .also { require(it.isNotBlank()) { "Das Backup enthält eine leere Kategorie." } }
                    .let(::Kategorie))
            }
        }
    }

    /**
     * All store fields are required; ids and product links are checked by prepareImport.
     */
    private fun parseStores(array: JSONArray): List<Ladenpreis> =
        buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                add(Ladenpreis(
                    id = item.getLong("id"),
                    produktId = item.getLong("productId"),
                    ladenName = item.getString("name")
                ))
            }
        }

    // Unknown quantity units are dropped instead of failing the import.
    private fun parsePrices(array: JSONArray): List<Preiseintrag> =
        buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A malformed amount throws NumberFormatException and a malformed date
                // DateTimeParseException, so one bad price fails the import.
                add(Preiseintrag(
                    id = item.getLong("id"),
                    ladenpreisId = item.getLong("storeId"),
                    betrag = BigDecimal(item.getString("amount")),
                    datum = LocalDate.parse(item.getString("date")),
                    mengeWert = item.optionalString("quantityValue")?.let(::normalizeQuantityValue),
                    mengeneinheit = item.optionalString("quantityUnit")?.let { name -> runCatching { Mengeneinheit.valueOf(name) }.getOrNull() },
                    erfasstAm = item.getLong("createdAt")
                ))
            }
        }

    // Entries are staged under generated file names, so archive paths never reach the file system.
    private fun extractBackup(
        context: Context,
        source: Uri,
        stageDirectory: File,
        extracted: MutableMap<String, File>
    ) {
        // A null stream becomes an IllegalStateException via error(); inside prepareImport the
        // catch then removes the stage directory.
        val input = context.contentResolver.openInputStream(source)
            ?: error("Die Backupdatei konnte nicht geöffnet werden.")
        // Both counters span the whole archive, not a single entry.
        var entryCount = 0
        var uncompressedBytes = 0L
        ZipInputStream(BufferedInputStream(input)).use { archive ->
            while (true) {
                val entry = archive.nextEntry ?: break
                // Each entry counts toward the limit before it is inspected, so skipped entries
                // and directories use it up too.
                entryCount++
                require(entryCount <= MAX_BACKUP_ENTRIES) {
                    "Das Backup enthält zu viele Dateien."
                }
                // Backslashes become slashes, so a name like photos\x.jpg is treated as
                // photos/x.jpg.
                val name = entry.name.replace('\\', '/')
                // Only data.json and non-directory entries under photos/ are staged; all others
                // are skipped by closeEntry without their bytes being counted.
                if (!entry.isDirectory && (
                        name == DATA_ENTRY ||
                            name.startsWith(PHOTO_DIRECTORY)
                        )
                ) {
                    // A name may appear only once, so a second data.json or photo of the same name
                    // fails instead of replacing the first.
                    require(name !in extracted) { "Das Backup enthält doppelte Dateinamen." }
                    // Photo names must match the entry pattern, which allows no further slashes;
                    // e.g. photos/sub/x.jpg is rejected.
                    if (name.startsWith(PHOTO_DIRECTORY)) requirePhotoEntryName(name)
                    // The staged name comes from the running entry count, so it is unique and
                    // independent of the archive name.
                    val target = File(stageDirectory, "entry_$entryCount")
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // read returns -1 at the end of the current entry, not of the archive.
                            val read = archive.read(buffer)
                            if (read < 0) break
                            // Only bytes of extracted entries are counted. The total spans all
                            // entries, and the check runs before the write, so no more than
                            // MAX_BACKUP_BYTES bytes ever reach the stage directory.
                            uncompressedBytes += read
                            require(uncompressedBytes <= MAX_BACKUP_BYTES) {
                                "Das Backup ist zu groß."
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    // The entry is recorded only after it has been copied completely.
                    extracted[name] = target
                }
                archive.closeEntry()
            }
        }
    }

    /**
     * Validates the name first, then returns the staged file; a name that data.json references but
     * the archive lacks fails with that name in the message.
     */
    private fun requirePhoto(extracted: Map<String, File>, entryName: String): File {
        requirePhotoEntryName(entryName)
        return extracted[entryName]
            ?: throw IllegalArgumentException("Das Foto $entryName fehlt im Backup.")
    }

    private fun requirePhotoEntryName(entryName: String) {
        // The whole name must match: photos/, one or more letters, digits, dots, underscores or
        // hyphens, then .jpg. Example: photos/recipe_7_display.jpg passes; photos/a b.jpg and
        // photos/x.png do not.
        require(Regex("photos/[A-Za-z0-9._-]+\\.jpg").matches(entryName)) { "Das Backup enthält einen ungültigen Fotopfad." }
    }

    /**
     * One row per product, sorted by id, with the photo column holding the display entry name from
     * the photo map.
     */
    private fun productsCsv(items: List<ProduktMitPreisen>, photos: Map<Long, PhotoExport>): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Produkt-ID;Name;Mengenwert;Einheit;Menge (Alt);Barcode;Untertitel (Alt);Kategorie;Urteil;Notiz;Foto"
        )
        items.sortedBy { it.produkt.id }.forEach { item ->
            val photo = photos.getValue(item.produkt.id)
            builder.appendLine(listOf(
                item.produkt.id,
                item.produkt.name,
                item.produkt.mengeWert.orEmpty(),
                item.produkt.mengeneinheit?.label.orEmpty(),
                item.produkt.menge,
                item.produkt.barcode.orEmpty(),
                item.produkt.untertitel,
                item.produkt.kategorie.orEmpty(),
                item.produkt.urteil.name,
                item.produkt.notiz,
                photo.displayEntry.orEmpty()
            ).joinToString(";") { value ->
                val text = value.toString()
                // A cell is quoted only when it contains a semicolon, quote or line break, and
                // inner quotes are doubled; e.g. Saft "Bio" becomes "Saft ""Bio""" while Milch
                // stays unquoted.
                if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + text.replace("\"", "\"\"") + "\""
                } else {
                    text
                }
            })
        }
        return builder.toString()
    }

    private fun priceHistoryCsv(items: List<ProduktMitPreisen>): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Preis-ID;Produkt-ID;Produkt;Laden;Betrag;Mengenwert;Einheit;Datum;Erfasst am"
        )
        // Rows walk products, then their stores, then their prices, each sorted by id, so a
        // product's prices stay together.
        items.sortedBy { it.produkt.id }.forEach { product ->
            product.ladenpreise.sortedBy { it.ladenpreis.id }.forEach { store ->
                store.preiseintraege.sortedBy { it.id }.forEach { price ->
                    builder.appendLine(listOf(
                        price.id,
                        product.produkt.id,
                        product.produkt.name,
                        store.ladenpreis.ladenName,
                        price.betrag.toPlainString(),
                        price.mengeWert.orEmpty(),
                        price.mengeneinheit?.label.orEmpty(),
                        price.datum,
                        price.erfasstAm
                    ).joinToString(";") { value ->
                        val text = value.toString()
                        // Same conditional quoting as in the products table.
                        if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                            "\"" + text.replace("\"", "\"\"") + "\""
                        } else {
                            text
                        }
                    })
                }
            }
        }
        return builder.toString()
    }

    private fun shoppingListCsv(
        einkaufslisten: List<Einkaufsliste>,
        einkaufspositionen: List<Einkaufsposition>
    ): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Listen-ID;Status;Erstellt am;Beendet am;Position;Menge;Bezeichnung;Gekauft;" +
                "Produkt-ID;Herkunft;Herkunfts-ID;Herkunftsname;Herkunftsposition-ID;" +
                "Zusammenfassungs-ID;Zusammenfassungsname;Zusammenfassungsmenge"
        )
        // Lists by id, used to add the list columns to each position row.
        val lists = einkaufslisten.associateBy { it.id }
        // Rows follow list id and then reihenfolge, matching the order in data.json.
        einkaufspositionen.sortedWith(
            compareBy<Einkaufsposition> { it.einkaufslisteId }.thenBy { it.reihenfolge }
        ).forEach { item ->
            // Positions whose list is not exported are skipped.
            val list = lists[item.einkaufslisteId] ?: return@forEach
            // List columns repeat on every position row; a list without positions produces no row.
            builder.appendLine(listOf(
                list.id,
                list.status.name,
                list.erstelltAm,
                list.beendetAm?.toString().orEmpty(),
                item.reihenfolge,
                item.menge,
                item.bezeichnung,
                item.gekauft,
                item.produktId?.toString().orEmpty(),
                item.herkunft.name,
                item.herkunftId?.toString().orEmpty(),
                item.herkunftName.orEmpty(),
                item.herkunftEintragId?.toString().orEmpty(),
                item.zusammenfassungId?.toString().orEmpty(),
                item.zusammenfassungName.orEmpty(),
                item.zusammenfassungMenge.orEmpty()
            ).joinToString(";") { value ->
                val text = value.toString()
                if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + text.replace("\"", "\"\"") + "\""
                } else {
                    text
                }
            })
        }
        return builder.toString()
    }


    /**
     * From here on, tables quote every cell through csvCell, unlike the first three.
     */
    private fun reservationsCsv(vormerkungen: List<Vormerkung>): String = buildString {
        appendLine("Vormerkungs-ID;Menge;Bezeichnung;Erstellt am;Produkt-ID;Herkunft;Herkunfts-ID;Herkunftsname;Herkunftsposition-ID")
        // Rows are sorted by lowercase description, with id breaking ties.
        vormerkungen.sortedWith(compareBy<Vormerkung> { it.bezeichnung.lowercase() }.thenBy { it.id })
            .forEach { vormerkung ->
                appendLine(
                    listOf(
                        vormerkung.id,
                        vormerkung.menge,
                        vormerkung.bezeichnung,
                        vormerkung.erstelltAm,
                        vormerkung.produktId?.toString().orEmpty(),
                        vormerkung.herkunft.name,
                        vormerkung.herkunftId?.toString().orEmpty(),
                        vormerkung.herkunftName.orEmpty(),
                        vormerkung.herkunftEintragId?.toString().orEmpty(),
                    ).joinToString(";") { cell -> csvCell(cell.toString()) },
                )
            }
    }

    private fun recipesCsv(
        rezepte: List<Rezept>,
        photos: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine(
            "Rezept-ID;Name;Personen;Bewertung;Zubereitung;Quellenart;Kochbuch-ID;Seite;Foodblog-ID;" +
                "Original-URL;Rezeptmenge;Rezeptmengenwert;Rezeptmengeneinheit;Notiz;Erstellt am;Foto",
        )
        // Recipes are sorted by lowercase name; the photo column again names only the display
        // entry.
        rezepte.sortedBy { it.name.lowercase() }.forEach { rezept ->
            val photo = photos.getValue(rezept.id)
            appendLine(
                listOf(
                    rezept.id,
                    rezept.name,
                    rezept.personen,
                    rezept.urteil?.name.orEmpty(),
                    rezept.zubereitung,
                    rezept.quelle.name,
                    rezept.kochbuchId?.toString().orEmpty(),
                    rezept.buchSeite,
                    rezept.foodblogId?.toString().orEmpty(),
                    rezept.originalUrl,
                    rezept.rezeptMengeText,
                    rezept.rezeptMengeWert?.toString().orEmpty(),
                    rezept.rezeptMengeEinheit,
                    rezept.notiz,
                    rezept.erstelltAm,
                    photo.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    private fun cookbooksCsv(
        kochbuecher: List<Kochbuch>,
        coverPhotos: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine("Kochbuch-ID;Titel;Autor;Erstellt am;Cover")
        // Cookbooks are sorted by lowercase title.
        kochbuecher.sortedBy { it.titel.lowercase() }.forEach { kochbuch ->
            val cover = coverPhotos.getValue(kochbuch.id)
            appendLine(
                listOf(
                    kochbuch.id,
                    kochbuch.titel,
                    kochbuch.autor,
                    kochbuch.erstelltAm,
                    cover.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    private fun foodblogsCsv(
        foodblogs: List<Foodblog>,
        images: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine("Foodblog-ID;Name;URL;Beschreibung;Erstellt am;Bild")
        // Food blogs are sorted by lowercase name.
        foodblogs.sortedBy { it.name.lowercase() }.forEach { foodblog ->
            val image = images.getValue(foodblog.id)
            appendLine(
                listOf(
                    foodblog.id,
                    foodblog.name,
                    foodblog.url,
                    foodblog.beschreibung,
                    foodblog.erstelltAm,
                    image.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    private fun recipeIngredientsCsv(
        zutaten: List<Rezeptzutat>,
    ): String = buildString {
        appendLine("Zutaten-ID;Rezept-ID;Position;Menge;Bezeichnung")
        // Ingredients are grouped by recipe id and ordered by reihenfolge, as in data.json.
        zutaten.sortedWith(
            compareBy<Rezeptzutat> { it.rezeptId }
                .thenBy { it.reihenfolge },
        ).forEach { zutat ->
            appendLine(
                listOf(
                    zutat.id,
                    zutat.rezeptId,
                    zutat.reihenfolge,
                    zutat.menge,
                    zutat.bezeichnung,
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    private fun recipePlanningCsv(
        rezeptplanungen: List<Rezeptplanung>,
    ): String = buildString {
        appendLine("Planungs-ID;Rezept-ID;Personen;Tage;Geplanter Tag;Erstellt am")
        // Plannings without a day sort last here through Long.MAX_VALUE, while data.json lists
        // them first; days print as ISO dates, e.g. epoch day 0 as 1970-01-01, and an empty cell
        // means unplanned.
        rezeptplanungen.sortedWith(
            compareBy<Rezeptplanung> { it.geplanterTag ?: Long.MAX_VALUE }
                .thenBy { it.rezeptId }
                .thenBy { it.id },
        ).forEach { planung ->
            appendLine(
                listOf(
                    planung.id,
                    planung.rezeptId,
                    planung.personen,
                    planung.tage,
                    planung.geplanterTag?.let(LocalDate::ofEpochDay)?.toString().orEmpty(),
                    planung.erstelltAm,
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    private fun freeCalendarEntriesCsv(
        eintraege: List<FreierKalendereintrag>,
    ): String = buildString {
        appendLine("Eintrags-ID;Titel;Geplanter Tag;Erstellt am")
        // Entries are sorted by day, then lowercase title, then id; the day prints as an ISO date.
        eintraege.sortedWith(
            compareBy<FreierKalendereintrag> { it.geplanterTag }
                .thenBy { it.titel.lowercase() }
                .thenBy { it.id },
        ).forEach { eintrag ->
            appendLine(
                listOf(
                    eintrag.id,
                    eintrag.titel,
                    LocalDate.ofEpochDay(eintrag.geplanterTag),
                    eintrag.erstelltAm,
                ).joinToString(";") { cell -> csvCell(cell.toString()) },
            )
        }
    }

    /**
     * Always quotes, doubling inner quotes: 2 "große" Eier becomes "2 ""große"" Eier". It is
     * public, so the CsvCell objects of this package can call it.
     */
    fun csvCell(value: String): String = "\"${value.replace("\"", "\"\"")}\""

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null; any other
     * value is read with getString.
     */
    private fun JSONObject.optionalString(name: String): String? = if (isNull(name)) {
        null
    } else {
        getString(name)
    }

    /**
     * A missing key or JSON null gives null; any other value is read with getLong, which throws
     * when it cannot be read as a number.
     */
    private fun JSONObject.optionalLong(name: String): Long? = if (has(name) && !isNull(name)) {
        getLong(name)
    } else {
        null
    }

    /**
     * Opens, fills and closes one entry with the text as UTF-8 bytes, so calls can follow each
     * other directly.
     */
    private fun ZipOutputStream.writeTextEntry(name: String, value: String) {
        putNextEntry(ZipEntry(name))
        write(value.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Copies the file's bytes unchanged into a new entry; use closes only the input, and the zip
     * stream stays open for the next entry.
     */
    private fun ZipOutputStream.writeFileEntry(name: String, file: File) {
        putNextEntry(ZipEntry(name))
        FileInputStream(file).use { input -> input.copyTo(this) }
        closeEntry()
    }

    // Writes the image as JPEG, downscaled to at most 1280 px wide.
    private fun ZipOutputStream.writeSharedPhotoEntry(name: String, file: File) {
        // The first decode reads only the bounds, without pixel memory; a non-positive width or
        // height means the file could not be decoded as an image.
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, info)
        require(info.outWidth > 0 && info.outHeight > 0) {
            "Ein Bild für den Export konnte nicht gelesen werden."
        }

        var sampleSize = 1
        // sampleSize doubles while the next halving still leaves at least 1280 pixels, so the
        // computed width stays at or above the target whenever sampling applies. Example: 5000 px
        // wide gives 2500 at size 2, and 1250 at size 4 would be too small, so sampleSize stays 2.
        while (info.outWidth / (sampleSize * 2) >= SHARED_PHOTO_MAX_WIDTH) sampleSize *= 2
        // The second decode applies the sample size; a null bitmap fails with the same message as
        // unreadable bounds.
        val sampled = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw IllegalArgumentException("Ein Bild für den Export konnte nicht gelesen werden.")
        // A width above 1280 is scaled to exactly 1280, keeping the aspect ratio; the height is
        // computed in Long to avoid Int overflow and kept at least 1. Example: 2500 x 1875 becomes
        // 1280 x 960.
        val scaled = if (sampled.width > SHARED_PHOTO_MAX_WIDTH) {
            val scaledHeight = (sampled.height.toLong() * SHARED_PHOTO_MAX_WIDTH / sampled.width)
                .toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(sampled, SHARED_PHOTO_MAX_WIDTH, scaledHeight, true)
        } else {
            sampled
        }
        // The entry is opened only after both decodes succeed; a failed compress throws before
        // closeEntry, and the finally block still frees the bitmaps.
        try {
            putNextEntry(ZipEntry(name))
            check(scaled.compress(Bitmap.CompressFormat.JPEG, SHARED_PHOTO_JPEG_QUALITY, this)) {
                "Ein Bild konnte nicht für den Export gespeichert werden."
            }
            closeEntry()
        } finally {
            // createScaledBitmap is not called when no scaling is needed, so scaled may be sampled
            // itself and is recycled only when it is a separate bitmap.
            if (scaled !== sampled) scaled.recycle()
            sampled.recycle()
        }
    }



    /** Produkt mit den Namen seiner Foto-Einträge im Backup. */
    private data class ProductImport(
        val produkt:       Produkt,
        val displayEntry:  String?,
        val originalEntry: String?
    )

    /**
     * Rezept mit Foto-Einträgen, Angaben zum Buch und Cover-Einträgen.
     */
    private data class RecipeImport(
        val rezept:        Rezept,
        val displayEntry:  String?,
        val originalEntry: String?,
        val legacyBookTitle: String,
        val legacyBookAuthor: String,
        val coverEntry: String?,
        val coverOriginalEntry: String?
    )

    /**
     * Cookbook with the archive names of its cover and original cover, both optional; built by
     * parseCookbooks or by the pre-13 upgrade from recipe records.
     */
    private data class CookbookImport(
        val kochbuch: Kochbuch,
        val coverEntry: String?,
        val coverOriginalEntry: String?
    )

    /**
     * Food blog with the archive names of its image and original image, both optional.
     */
    private data class FoodblogImport(
        val foodblog: Foodblog,
        val imageEntry: String?,
        val imageOriginalEntry: String?
    )

    /** Foto-Dateien und ihre Eintragsnamen für den Export. */
    private data class PhotoExport(
        val displayFile:   File?,
        val displayEntry:  String?,
        val originalFile:  File?,
        val originalEntry: String?
    )

}
