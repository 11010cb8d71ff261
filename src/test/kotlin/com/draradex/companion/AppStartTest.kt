package com.draradex.companion

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.HardwareProfile
import com.draradex.companion.ui.monitoring.UiText
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Jobs 1 and 16 through MainActivity and TVBoxApp, as a user sees them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val tmp = TemporaryFolder()

    // Robolectric keeps static state between tests: the view model factory holds the first test's Application
    // (dropped here so the view model reads this test's settings), and Compose's UI dispatcher stays stuck if a
    // callback it queued is discarded (run by idling after the close).
    private fun open(body: (ComponentActivity, MonitoringViewModel) -> Unit) {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
                Screen.settle()
                body(c.get(), ViewModelProvider(c.get())[MonitoringViewModel::class.java])
            }
        } finally {
            Screen.settle()
        }
    }

    // Job 1: the saved LG webOS settings come back and connect-on-start connects; a button reaches the view model.
    @Test
    fun startRestoresSettingsAndConnects() = StandIns(tmp.root).use { s ->
        s.pointApp(ConnectionMode.LG_WEBOS, connectOnStart = true)
        val en = UiText.en()
        open { activity, model ->
            assertTrue(Screen.waitFor(30) { model.state.value.connection.isConnected && model.state.value.snapshot.runningApps.isNotEmpty() })
            val status = model.state.value.connection.status
            assertTrue(Screen.texts(activity).containsAll(listOf(en.appName, s.tv.foregroundAppId)))
            assertTrue(Screen.texts(activity).any { status in it })
            assertTrue(s.tv.knownClientKeys.isNotEmpty())
            Screen.click(activity, en.settings)
            assertTrue("127.0.0.1:${s.box.adbPort}" in Screen.texts(activity))
            Screen.click(activity, en.monitoring)
            Screen.click(activity, en.disconnect)
            assertTrue(Screen.waitFor(10) { !model.state.value.connection.isConnected })
            assertTrue(Screen.texts(activity).any { it.startsWith("ADB не подключен") })
        }
    }

    // Job 16: texts follow the device language, the hidden tab lists the hardware profiles, light and dark themes draw.
    @Test
    fun languagesProfilesAndThemes() = StandIns(tmp.root).use { s ->
        s.pointApp()
        val initial = Locale.getDefault()
        val all = listOf(UiText.uk(), UiText.ru(), UiText.en())
        try {
            listOf(Triple("uk", "night", all[0]), Triple("ru", "notnight", all[1]), Triple("en", "night", all[2]))
                .forEach { (language, night, text) ->
                    RuntimeEnvironment.setQualifiers("+$night")
                    Locale.setDefault(Locale(language))
                    open { activity, _ ->
                        val texts = Screen.texts(activity)
                        assertTrue(language, texts.containsAll(listOf(text.monitoring, text.settings, text.hidden, text.update)))
                        assertEquals(language, listOf(text.monitoring), all.map { it.monitoring }.filter { it in texts })
                        Screen.click(activity, text.hidden)
                        val hidden = Screen.texts(activity)
                        assertTrue(hidden.containsAll(listOf(text.tvBoxProfile) + HardwareProfile.seedProfiles().map { it.title }))
                        val png = Screen.capture(activity, tmp.newFile("$language.png"))
                        val corner = BitmapFactory.decodeFile(png.path).getPixel(2, 2)
                        val dark = night == "night"
                        assertEquals("$language $night", dark, Color.luminance(corner) < 0.2f)
                        assertFalse(Color.luminance(corner) in 0.2f..0.8f)
                    }
                }
        } finally {
            Locale.setDefault(initial)
        }
    }
}
