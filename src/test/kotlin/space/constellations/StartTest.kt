package space.constellations

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTheSky() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(a); ui.idle(300)
        assertTrue(ui.texts().toString(), ui.has("constellations"))
        ui.tap("+ new")
        ui.type("harbour")
        ui.tap("create")
        ui.type("hello there")
        ui.tap("send")
        println(ui.texts())
        assertTrue(ui.texts().toString(), ui.has("hello there"))
    }
}
