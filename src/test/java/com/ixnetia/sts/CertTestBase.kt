package com.ixnetia.sts

import android.app.Activity
import android.os.Looper
import certservice.CertService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host app (a Robolectric Activity) and the certificate service stand-in on a free loopback
 * port, with the SDK initialised for it.
 */
abstract class CertTestBase {
    protected lateinit var service: CertService
    protected lateinit var activity: Activity

    @Before
    fun host() {
        service = CertService(0, "app-1", "secret-1")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StsSdk.init(activity, "app-1", "secret-1", service.base)
    }

    @After
    fun stopService() {
        service.stop()
    }

    /** Starts a flow and returns its one answer, running the main thread until it comes. */
    protected fun <T> call(start: ((T) -> Unit) -> Unit): T {
        val answers = CopyOnWriteArrayList<T>()
        start { answers.add(it) }
        idleUntil { answers.isNotEmpty() }
        assertEquals(1, answers.size)
        return answers[0]
    }

    protected fun idleUntil(condition: () -> Boolean) {
        var waited = 0
        while (!condition() && waited++ < 2000) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
