/*
 * Checks BikesExtension's data field, its bonus actions and its resources. Views are started with
 * a FieldDevice in place of the device. Each frame the device receives is compared pixel by pixel
 * with a bitmap that BoardPainter paints at the same size. In preview that bitmap shows the demo
 * board; when live it shows GameStore's game with the career HUD.
 */
package app.dalrovan.bikes.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.LayoutInflater
import android.widget.ImageView
import app.dalrovan.bikes.MainActivity
import app.dalrovan.bikes.R
import app.dalrovan.bikes.game.BikesGame
import app.dalrovan.bikes.game.GameStore
import app.dalrovan.bikes.ui.BoardPainter
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BikesExtensionTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(BikesExtension::class.java).create().get()

    /**
     * Uses the same width, height and config as like, so sameAs compares the two bitmaps pixel for
     * pixel.
     */
    private fun painted(game: BikesGame, hud: BoardPainter.Hud?, like: Bitmap): Bitmap =
        Bitmap.createBitmap(like.width, like.height, like.config!!).also {
            BoardPainter.draw(Canvas(it), it.width.toFloat(), it.height.toFloat(), game, hud, res = service.resources)
        }

    private fun currentHud() = GameStore.career.value.run { BoardPainter.Hud(ride, best, wins) }

    @Test
    fun thePreviewDrawsTheDemoBoardAtTheDefaultSize() {
        val device = FieldDevice(service)
        // A 0×0 preview is drawn at 478×642 with the demo board and no HUD, and it sends header
        // off and then an empty, uncoloured stream state.
        service.types.single().startView(service, ViewConfig(0 to 0, preview = true), device)
        val shown = device.nextBitmap()!!
        assertEquals(478 to 642, shown.width to shown.height)
        assertTrue(shown.sameAs(painted(BikesGame.demo(), null, shown)))
        assertEquals(listOf(UpdateGraphicConfig(false), ShowCustomStreamState("", null)), device.events.toList())
    }

    @Test
    fun theLiveFieldDrawsTheStoredGameWithinThePixelCapAndRedrawsOnChange() {
        val device = FieldDevice(service)
        // 600 × 751 is 450,600 pixels, just over the 450,000 cap, so the field must draw smaller
        // than asked.
        service.types.single().startView(service, ViewConfig(600 to 751, preview = false), device)
        val first = device.nextBitmap()!!
        assertTrue(first.width * first.height <= 450_000)
        assertTrue(first.sameAs(painted(GameStore.game.value!!, currentHud(), first)))

        GameStore.newRide(service)
        val expected = painted(GameStore.game.value!!, currentHud(), first)
        // Frames are read until one matches the new ride; if no frame arrives within 10 seconds,
        // nextBitmap gives null and !! fails the test.
        while (!device.nextBitmap()!!.sameAs(expected)) continue
        device.cancel()
    }

    @Test
    fun theOpenActionStartsTheAppAndAnUnknownOneNothing() {
        val started = shadowOf(service.application)
        // An unknown action id starts no activity, while the open action starts MainActivity.
        service.onBonusAction("bikes-rewind")
        assertNull(started.nextStartedActivity)
        service.onBonusAction(BikesExtension.ACTION_OPEN)
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component!!.className)
    }

    @Test
    fun everyResourceResolvesUnderItsFixedId() {
        // Each field of each R class must resolve back to its own type and entry names; dots in
        // resource names become underscores in R field names, hence the replace.
        R::class.java.classes.forEach { type ->
            type.fields.forEach { field ->
                val id = field.getInt(null)
                assertEquals(type.simpleName, service.resources.getResourceTypeName(id))
                assertEquals(field.name, service.resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
        // Every rider_ drawable must decode, since decodeResource gives null when it can't.
        R.drawable::class.java.fields.filter { it.name.startsWith("rider_") }
            .forEach { assertNotNull(it.name, BitmapFactory.decodeResource(service.resources, it.getInt(null))) }
        val field = LayoutInflater.from(service).inflate(R.layout.bikes_field, null)
        assertTrue(field.findViewById<ImageView>(R.id.board) != null)
    }
}
