/*
 * Looks up a barcode against the Open Food Facts product API and turns the reply into a found,
 * not-found or failed result. lookup normalizes the barcode, sends a GET that asks only for code,
 * name and quantity fields, and maps status codes and exceptions to German user messages. A 200
 * body goes to parseProduct, which picks a name and hands the quantity strings to
 * parseProductQuantity. normalizeBarcode shapes both the requested code and the code returned in
 * the reply.
 */
package de.dalsanex.buddy.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

class OpenFactsClient(private val userAgent: String, private val baseUrl: String = BASE_URL) {
    fun lookup(barcode: String): OpenFactsResult {
        val safeBarcode = normalizeBarcode(barcode)
        // A blank result means the input held no digits, so no request is made.
        if (safeBarcode.isBlank()) return OpenFactsResult.Failed("Der gescannte Barcode ist ungültig.")

        val url = URL(
            "$baseUrl/$safeBarcode" +
                "?product_type=all" +
                "&lc=de" +
                "&cc=de" +
                "&fields=code,product_name,product_name_de,quantity,product_quantity,product_quantity_unit",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent)
        }

        // The request is actually sent when responseCode is first read, so connection errors
        // surface inside this try.
        return try {
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> parseProduct(connection.inputStream.bufferedReader().use { it.readText() }, safeBarcode)
                HttpURLConnection.HTTP_NOT_FOUND -> OpenFactsResult.NotFound
                429 -> OpenFactsResult.Failed("Open Facts erhält gerade zu viele Anfragen. Bitte versuche es später erneut.")
                503 -> OpenFactsResult.Failed("Open Facts ist gerade nicht erreichbar. Du kannst die Angaben manuell eintragen.")
                else -> OpenFactsResult.Failed("Die Produktdaten konnten nicht geladen werden (Fehler $code).")
            }
        } catch (timeout: SocketTimeoutException) {
            // SocketTimeoutException extends IOException, so this catch must stay before the
            // IOException one or timeouts would get the no-connection message.
            OpenFactsResult.Failed("Die Anfrage hat zu lange gedauert. Du kannst die Angaben manuell eintragen.")
        } catch (network: IOException) {
            OpenFactsResult.Failed("Keine Verbindung zu Open Facts. Du kannst die Angaben manuell eintragen.")
        } catch (error: Exception) {
            // Also catches a JSONException thrown by parseProduct on a malformed 200 body.
            OpenFactsResult.Failed("Die Antwort von Open Facts konnte nicht verarbeitet werden.")
        } finally {
            // Runs on every path, including the early returns from the when branches.
            connection.disconnect()
        }
    }

    private fun parseProduct(json: String, fallbackBarcode: String): OpenFactsResult {
        val root = JSONObject(json)
        // A 200 reply without a product object counts as not found.
        val product = root.optJSONObject("product") ?: return OpenFactsResult.NotFound
        // The product's own code wins over the requested one; if it normalizes to blank, the
        // fallback is applied again below.
        val barcode = product.optString("code").ifBlank { fallbackBarcode }.let(::normalizeBarcode)
        // The German name wins over the generic one, and the name may still end up empty.
        val name = product.optString("product_name_de").ifBlank { product.optString("product_name") }.trim()
        // A null result leaves both quantity fields of the product null.
        val parsedQuantity = parseProductQuantity(
            product.optString("quantity"),
            product.optString("product_quantity"),
            product.optString("product_quantity_unit"),
        )

        return OpenFactsResult.Found(
            OpenFactsProduct(
                barcode = barcode.ifBlank { fallbackBarcode },
                name = name,
                mengeWert = parsedQuantity?.value,
                mengeneinheit = parsedQuantity?.unit,
            ),
        )
    }

    private companion object {
        const val BASE_URL = "https://world.openfoodfacts.org/api/v3/product"
    }
}

// Keeps only digits; short codes are padded to 8 digits, codes with 9 to 12 significant digits to 13.
internal fun normalizeBarcode(value: String): String {
    // Example: " 012345 " gives digits "012345" and significant "12345", five characters, so the
    // result is "00012345"; "012345678905" has 11 significant digits and becomes "0012345678905".
    val digits = value.trim().filter(Char::isDigit)
    if (digits.isBlank()) return ""
    val significant = digits.trimStart('0')
    return when {
        significant.length <= 7 -> digits.trimStart('0').padStart(8, '0')
        significant.length in 9..12 -> digits.trimStart('0').padStart(13, '0')
        else -> digits
    }
}
