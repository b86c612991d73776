package de.dalsanex.buddy

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.ui.MainViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a user does (MainActivity, past the onboarding) and hands out the view model
 * that the running activity holds. Work that the view model starts runs on the main looper and on
 * Room's threads; until() turns the looper until a condition holds.
 */
class AppHarness(private val beforeStart: (Context) -> Unit = {}) : ExternalResource() {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: MainViewModel
    private lateinit var scope: CoroutineScope

    val context: Context get() = vm.getApplication()

    override fun before() {
        // Lifecycle keeps one AndroidViewModelFactory per process, bound to the first Application;
        // Robolectric makes a new Application for every test, so the factory is made anew.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider keeps its roots per authority for the process; they name the last test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("suma_buddy", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", true).commit()
        beforeStart(context)
        start(Intent(context, MainActivity::class.java))
    }

    /** Starts the activity with an intent, as a tapped link or an opened file does. */
    fun start(intent: Intent) {
        if (::scenario.isInitialized) after()
        scope = CoroutineScope(Dispatchers.Main)
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { vm = it.viewModel }
    }

    override fun after() {
        scope.cancel()
        scenario.close()
    }

    /** Keeps a view-model flow collected, as a screen would, so its value follows the database. */
    fun observe(vararg flows: Flow<*>) = flows.forEach { flow -> scope.launch { flow.collect {} } }

    fun <T : Any> until(timeoutMs: Long = 10_000, check: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "condition not reached in time" }
            Thread.sleep(5)
        }
    }

    /** Waits until the stored data, read through the repository, satisfies the condition. */
    fun <T : Any> untilStored(check: suspend SuMaRepository.() -> T?): T = until { runBlocking { vm.repository.check() } }

    fun <T> stored(read: suspend SuMaRepository.() -> T): T = runBlocking { vm.repository.read() }

    /** A callback slot: pass callback() to the view model, then await() its value. */
    class Result<T : Any> {
        private val value = AtomicReference<T?>()
        fun set(result: T) = value.set(result)
        fun await(harness: AppHarness): T = harness.until { value.get() }
    }
}
