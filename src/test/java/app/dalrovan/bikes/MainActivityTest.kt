/*
 * Drives MainActivity under Robolectric and checks what the screen shows against the state
 * GameStore holds in its game and career flows and in the "bikes" preferences. Buttons are found
 * by their text anywhere in the window's view tree. The board is played with touch events sent
 * straight to it, and its drawn texts are caught by a Canvas that records each drawText call.
 * Every action ends with idle(), so work posted to the main looper, such as dialogs and flow
 * updates, has run before the asserts read it. GameStore keeps its game for the whole process, so
 * tests that need saved values write the preferences and then call reloadStore.
 */
package app.dalrovan.bikes

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.dalrovan.bikes.game.BikesGame
import app.dalrovan.bikes.game.BikesGame.Companion.YELLOW
import app.dalrovan.bikes.game.GameStore
import app.dalrovan.bikes.ui.BoardPainter
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start, resume and visible, and idle() then runs
     * whatever those steps posted.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Searches depth first in child order and gives the first Button whose text equals label, or
     * null when no view in the tree matches.
     */
    private fun View.button(label: String): Button? = when {
        this is Button && text == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(label) }
        else -> null
    }

    private fun MainActivity.click(label: String) {
        // A label that no button carries fails the test here, with a NullPointerException from !!.
        window.decorView.button(label)!!.performClick()
        idle()
    }

    private fun answer(button: Int) {
        // Acts on the most recently shown dialog; button is one of the AlertDialog.BUTTON_*
        // constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /**
     * The intro and the board are told apart by whether the board view is attached to the window.
     */
    private val MainActivity.showsBoard get() = board.isAttachedToWindow

    /** Draws the board once, as a frame does, and gives the texts it drew. */
    private fun MainActivity.drawBoard(): List<String> {
        // Texts are collected in draw order; createBitmap needs the board already laid out, since
        // a zero width or height throws.
        val texts = ArrayList<String>()
        board.draw(object : Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
                super.drawText(text, x, y, paint)
            }
        })
        return texts
    }

    private fun MainActivity.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Both down time and event time are now, and the event goes to the board directly rather
        // than through the window.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        idle()
    }

    /** Presses the tray's piece on its first half and lets go with that half over [target]. */
    private fun MainActivity.drag(target: Int, last: Int = MotionEvent.ACTION_UP) {
        // Draws one frame at the current size before any touch arrives.
        drawBoard()
        val g = board.game!!
        // Paints once more onto a bare Canvas only to get the layout for the same size and game:
        // the tray and cell rectangles that the touches aim at.
        val layout = BoardPainter.draw(Canvas(), board.width.toFloat(), board.height.toFloat(), g)
        // half is half the tray's shorter side, so pressing at (left + half, top + half) lands in
        // a square at the tray's top-left corner, over the piece's first half.
        val half = min(layout.tray.width(), layout.tray.height()) / 2
        touch(MotionEvent.ACTION_DOWN, layout.tray.left + half, layout.tray.top + half)
        // The piece floats two cells above the finger, a vertical one a further cell.
        val cell = layout.cellRect(target)
        // Worked: if the target cell's centre is at y, a horizontal piece is released at y + 2
        // cells and a vertical one at y + 2 cells + pitch, so its first half floats over the
        // target.
        val y = cell.centerY() + layout.cell * 2 + if (g.piece.horizontal) 0f else layout.pitch
        touch(MotionEvent.ACTION_MOVE, cell.centerX(), y)
        // last is ACTION_UP to drop the piece or ACTION_CANCEL to abandon the drag.
        touch(last, cell.centerX(), y)
    }

    /** The store is loaded once a process; dropping its game has it load from the preferences. */
    private fun reloadStore() {
        // _game is read as a static field (get(null)) and set to null, so ensureLoaded rebuilds
        // the game and the career from the preferences.
        @Suppress("UNCHECKED_CAST")
        (GameStore::class.java.getDeclaredField("_game").apply { isAccessible = true }
            .get(null) as MutableStateFlow<BikesGame?>).value = null
        GameStore.ensureLoaded(app)
    }

    /** Saves [best] as the career's best and has the store load it. */
    private fun saveBest(best: Int) {
        // commit() writes synchronously, so the reload that follows reads the new best.
        app.getSharedPreferences("bikes", 0).edit().putInt("best", best).commit()
        reloadStore()
    }

    /** Plays the first legal spot until the ride is over. */
    private fun playToTheEnd() {
        // Each turn plays the lowest index that canPlace accepts; first throws if a game that is
        // neither over nor won has no legal cell.
        while (true) {
            val g = GameStore.game.value!!
            if (g.over || g.won) return
            GameStore.place(app, (0 until BikesGame.CELLS).first(g::canPlace))
        }
    }

    @Test
    fun theFirstLaunchShowsTheIntroAndRollOutShowsTheBoard() {
        val first = launch()
        assertFalse(first.showsBoard)
        assertNull(first.actionBar)
        assertEquals(0xFF2D3E75.toInt(), (first.window.decorView.background as ColorDrawable).color)
        first.click("Roll out")
        assertTrue(first.showsBoard)
        // A second launch goes straight to the board, because rolling out has been remembered.
        assertTrue(launch().showsBoard)
    }

    @Test
    fun theHelpButtonShowsTheIntroAndBackReturnsToTheBoard() {
        // Marking the intro as seen makes the launch open on the board.
        GameStore.markIntroSeen(app)
        val activity = launch()
        activity.click("?")
        assertFalse(activity.showsBoard)
        activity.click("Back to the game")
        assertTrue(activity.showsBoard)
    }

    @Test
    fun draggingThePieceOntoALegalCellPlacesIt() {
        GameStore.markIntroSeen(app)
        val activity = launch()
        // A fresh ride holds yellows at 14 and 15: a yellow half beside them makes a run.
        do GameStore.newRide(app) while (GameStore.game.value!!.piece.run { a != YELLOW && b != YELLOW })
        idle()
        val start = GameStore.game.value!!
        // Worked anchors: a yellow first half at 16 joins 14-15-16. A yellow second half lands at
        // 13, from anchor 12 when horizontal or from anchor 7, one row above, when vertical, and
        // joins 13-14-15.
        val anchor = when {
            start.piece.a == YELLOW -> 16
            start.piece.horizontal -> 12
            else -> 7
        }

        // Dropping onto the occupied cell 14, and then cancelling a drag over the anchor, must
        // both leave the very same game object.
        activity.drag(14)
        activity.drag(anchor, last = MotionEvent.ACTION_CANCEL)
        assertSame(start, GameStore.game.value)

        activity.drag(anchor)
        val placed = GameStore.game.value!!
        assertNotEquals(start, placed)
        assertSame(placed, activity.board.game)
        assertEquals(BikesGame.EMPTY, placed.cells[14])
        // The drop cleared cell 14 and took exactly the clear's score off the remaining count.
        assertEquals(start.remaining - GameStore.clear.value!!.scored, placed.remaining)
        assertTrue(placed.remaining < start.remaining)
    }

    @Test
    fun aFinishedRideEndsOnTapsAndTheNextTapStartsANewRide() {
        GameStore.markIntroSeen(app)
        // No ride ends above a saved best of 333: this one sets the best.
        saveBest(BikesGame.START)
        val activity = launch()
        playToTheEnd()
        idle()
        assertTrue(activity.board.game!!.over)
        val ride = GameStore.career.value.ride
        activity.drawBoard()
        // The first tap on a finished ride keeps the ride number and brings up the broom wagon end
        // screen.
        activity.touch(MotionEvent.ACTION_UP, 1f, 1f)
        assertEquals(ride, GameStore.career.value.ride)
        val left = activity.board.game!!.remaining
        // "new best" appears because the saved best was set to BikesGame.START.
        assertTrue(activity.drawBoard().containsAll(listOf("BROOM WAGON", "swept up · $left to go — new best")))
        activity.touch(MotionEvent.ACTION_UP, 1f, 1f)
        // The second tap starts the next ride.
        assertEquals(ride + 1, GameStore.career.value.ride)
        assertFalse(activity.board.game!!.over)

        // A best of 0, a won tour, is beyond a ride the broom wagon ends.
        saveBest(0)
        playToTheEnd()
        idle()
        activity.touch(MotionEvent.ACTION_UP, 1f, 1f)
        // With a best of 0, the same end screen lacks "new best".
        assertTrue(activity.drawBoard().contains("swept up · ${activity.board.game!!.remaining} bikes to go"))
        activity.touch(MotionEvent.ACTION_UP, 1f, 1f)

        // A won ride, as the store hands it to the board.
        activity.board.game = BikesGame.deserialise(".".repeat(BikesGame.CELLS) + "|0,1,1|0|0|0")
        activity.touch(MotionEvent.ACTION_UP, 1f, 1f)
        assertEquals(ride + 3, GameStore.career.value.ride)
        assertFalse(activity.board.game!!.won)
    }

    @Test
    fun newRideAsksBeforeAbandoningAnUnfinishedRide() {
        GameStore.markIntroSeen(app)
        val activity = launch()
        GameStore.newRide(app)
        val unfinished = GameStore.game.value!!
        val ride = GameStore.career.value.ride

        activity.click("New ride")
        // Positive keeps the unfinished ride; negative abandons it for a new one and advances the
        // ride count.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertSame(unfinished, GameStore.game.value)
        activity.click("New ride")
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertNotEquals(unfinished, GameStore.game.value)
        assertEquals(ride + 1, GameStore.career.value.ride)
        // The abandoned ride's remaining count is weighed into best, which ends no higher than
        // that count.
        assertTrue(GameStore.career.value.best!! <= unfinished.remaining)

        playToTheEnd()
        // Once the ride is over, New ride asks nothing: no new dialog appears, and the ride count
        // goes straight to ride + 2.
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        activity.click("New ride")
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(ride + 2, GameStore.career.value.ride)
    }

    @Test
    fun theCareerAndTheSavedGameAreKeptInPreferencesAndShown() {
        // Thirty-six cells, a vertical piece, 40 remaining, not over, and a streak of 1.
        val saved = "YGPR.." + ".".repeat(30) + "|1,2,0|40|0|1"
        app.getSharedPreferences("bikes", 0).edit().putString("game", saved)
            .putInt("ride", 5).putInt("best", 12).putInt("wins", 2).putBoolean("introSeen", true).commit()
        reloadStore()
        val activity = launch()
        assertEquals(saved, activity.board.game!!.serialise())
        assertEquals(GameStore.Career(5, 12, 2), GameStore.career.value)
        assertTrue(activity.drawBoard().containsAll(listOf("Ride 5", "2 tours won · best 12")))

        activity.click("New ride")
        answer(AlertDialog.BUTTON_NEGATIVE)
        val prefs = app.getSharedPreferences("bikes", 0)
        // Abandoning writes ride 6 and the new game; best stays 12, which is lower than the
        // abandoned ride's 40.
        assertEquals(6, prefs.getInt("ride", 0))
        assertEquals(12, prefs.getInt("best", 0))
        assertEquals(GameStore.game.value!!.serialise(), prefs.getString("game", null))
        assertTrue(activity.drawBoard().contains("Ride 6"))
    }
}
