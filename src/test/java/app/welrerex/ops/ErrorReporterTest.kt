/*
 * Checks ErrorReporter, which records throwables as files under filesDir/errors and later flushes
 * them through CareApi.reportErrors. The Api fake serves only reportErrors and delegates every
 * other member to a proxy that throws, so calling any other endpoint fails the test. A flush that
 * throws keeps the records, a successful flush sends each record once with the app version, and a
 * further flush sends nothing. install() wraps the default uncaught-exception handler: it writes
 * one error file and then passes the same throwable to the handler that was set before.
 */
package app.welrerex.ops

import android.app.Application
import android.content.Context
import app.welrerex.net.CareApi
import app.welrerex.net.ClientErrorDto
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A dynamic proxy for CareApi whose every method throws; it is used only as the delegate for Api.
 */
private val unused = Proxy.newProxyInstance(CareApi::class.java.classLoader, arrayOf(CareApi::class.java)) { _, _, _ -> error("unused") } as CareApi

/** Only reportErrors is served. */
private class Api(val fail: Boolean = false) : CareApi by unused {
    val sent = mutableListOf<ClientErrorDto>()
    override suspend fun reportErrors(items: List<ClientErrorDto>): Int {
        // With fail set, the flush sees an IOException as if offline and must keep what it
        // recorded.
        if (fail) throw IOException("offline")
        sent += items
        return items.size
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the store alone, without the app's Graph
class ErrorReporterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val dir = File(ctx.filesDir, "errors")
    /**
     * The version string passed here is the appVersion every sent item must carry.
     */
    private val reporter = ErrorReporter(dir, ctx.getSharedPreferences("errors", Context.MODE_PRIVATE), "0.5.0 (1)")

    @Test fun recordedErrorsAreSentOnceThenForgotten() = runBlocking {
        reporter.record(IllegalStateException("a"))
        reporter.record(IOException("b"))
        // runCatching swallows the exception from the failing flush so the test can go on.
        runCatching { reporter.flush(Api(fail = true)) }
        val api = Api()
        reporter.flush(api)
        assertEquals(setOf("java.lang.IllegalStateException", "java.io.IOException"), api.sent.map { it.kind }.toSet())
        assertEquals("0.5.0 (1)", api.sent[0].appVersion)
        // The records were forgotten after the successful flush, so the sent count stays at 2.
        reporter.flush(api)
        assertEquals(2, api.sent.size)
    }

    @Test fun uncaughtErrorIsRecordedThenHandedOn() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        // A recording handler is set first so install() has a previous handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            reporter.install()
            val e = RuntimeException("boom")
            // Calls whatever handler install() left as the default.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
            assertSame(e, seen.single())
            assertEquals(1, dir.list()!!.size)
        } finally {
            // Restores the JVM handler so other tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
