package ru.pellavo.driveforward

import android.Manifest
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val wsBaseUrl = "http://127.0.0.1:1"

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun startService(): BackgroundLocationService {
        BackgroundLocationService.start(app, "s1", "p1", "t1", "", wsBaseUrl, "precise")
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(BackgroundLocationService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun startRunsInTheForegroundWithItsNotification() {
        val notification = shadowOf(startService()).lastForegroundNotification
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(shadowOf(notification).contentText.startsWith("Фоновая поездка: "))
    }

    @Test
    fun theNotificationOpensMainActivityWhichResumesTheSavedTrip() {
        val notification = shadowOf(startService()).lastForegroundNotification
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val resumed = shadowOf(app).nextStartedService
        assertEquals("s1", resumed.getStringExtra("sessionId"))
        assertEquals("t1", resumed.getStringExtra("participantToken"))
    }
}
