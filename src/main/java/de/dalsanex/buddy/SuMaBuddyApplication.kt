package de.dalsanex.buddy

import android.app.Application
import de.dalsanex.buddy.data.AppDatabase
import de.dalsanex.buddy.data.OpenFactsClient
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.SupabaseAccount

/**
 * Creates, once per process, what every MainViewModel shares. The account server, its publishable
 * key and the Open Facts address come from BuildConfig and the code's defaults; the system
 * properties suma.account.url, suma.account.key and suma.openfacts.url override them without a
 * rebuild (a run under Robolectric points them at the stand-ins in stubs/).
 */
class SuMaBuddyApplication : Application() {
    val repository: SuMaRepository by lazy { SuMaRepository(AppDatabase.create(this).catalogDao()) }

    val openFactsClient: OpenFactsClient by lazy {
        val userAgent = "Suma Buddy/${BuildConfig.VERSION_NAME} (Android)"
        System.getProperty("suma.openfacts.url")?.let { OpenFactsClient(userAgent, it) } ?: OpenFactsClient(userAgent)
    }

    val account: SupabaseAccount by lazy {
        SupabaseAccount(
            this,
            System.getProperty("suma.account.key", BuildConfig.ACCOUNT_PUBLISHABLE_KEY),
            System.getProperty("suma.account.url", BuildConfig.ACCOUNT_BASE_URL),
        )
    }
}
