/*
 * Unit tests of BikesGame's rules on boards built from save strings. They cover runs of three
 * clearing, scoring and the streak, the win at zero, and how a dealt piece is turned or ends the
 * ride. They also cover what place refuses and the save format. The game helper writes six rows of
 * six glyphs, so a cell's index is row × 6 + column. A horizontal piece's second half lies one
 * cell right of its anchor, and a vertical one's six cells below it.
 */
package app.dalrovan.bikes.game

import app.dalrovan.bikes.game.BikesGame.Companion.GREEN
import app.dalrovan.bikes.game.BikesGame.Companion.YELLOW
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class BikesGameTest {

    /** A game from six rows of glyphs (. empty, Y G P R), holding [piece] as "a,b,horizontal". */
    private fun game(vararg rows: String, piece: String = "0,1,1", remaining: Int = 333, streak: Int = 0) =
        BikesGame.deserialise("${rows.joinToString("")}|$piece|$remaining|0|$streak")!!

    private val empty = "......"

    // Every row and column alternates colours, so the full board holds no run.
    private val full = listOf("YGPRYG", "GPRYGP", "PRYGPR", "RYGPRY", "YGPRYG", "GPRYGP")

    /** Deals yellow halves, laid horizontally. */
    private val constantBits = object : Random() {
        // nextBits always gives 1, so every draw from this Random gives the same value.
        override fun nextBits(bitCount: Int) = 1
    }

    @Test
    fun runsOfThreeClearAndEachYellowScoresTheMultiplier() {
        // A yellow half completes the row 14-16 and the green half the column 5-11-17.
        val g = game(".....G", ".....G", "..YY..", empty, empty, empty, streak = 2)
        // Worked: the piece lands on 16-17, and row 14-15-16 plus column 5-11-17 clear six tiles,
        // three of them yellow. Then 3 × multiplier 4 = 12 comes off 333, leaving 321, and the
        // clear lifts the streak from 2 to 3.
        val placed = g.place(16)
        assertEquals(setOf(5, 11, 14, 15, 16, 17), placed.cleared.keys)
        assertTrue(placed.cleared.keys.all { placed.game.cells[it] == BikesGame.EMPTY })
        assertEquals(3, placed.clearedYellow)
        assertEquals(4, placed.multiplier)
        assertEquals(12, placed.scored)
        assertEquals(321, placed.game.remaining)
        assertEquals(3, placed.game.streak)
    }

    @Test
    fun aWallOrAnotherColourEndsARun() {
        // Flat cells 4-7 are yellow across the wall, and row 1 reads Y Y G Y.
        val g = game("....YY", "..GY..", empty, empty, empty, empty, piece = "0,0,1", streak = 2)
        // Placing at 6 fills 6 and 7, but 4-5 sit on row 0 and 6-7 on row 1, and the green at 8
        // cuts off 9. Nothing clears, remaining stays at 333 and the streak drops to 0.
        val placed = g.place(6)
        assertTrue(placed.cleared.isEmpty())
        assertEquals(333, placed.game.remaining)
        assertEquals(0, placed.game.streak)
    }

    @Test
    fun aTileInARowAndAColumnRunCountsOnce() {
        val g = game("..Y...", "..Y...", "YY....", empty, empty, empty)
        // Tile 14 ends both column 2-8-14 and row 12-13-14, so five tiles clear; all are yellow,
        // and 5 × 3 = 15.
        val placed = g.place(14)
        assertEquals(setOf(2, 8, 12, 13, 14), placed.cleared.keys)
        assertEquals(3, placed.multiplier)
        assertEquals(15, placed.scored)
    }

    @Test
    fun aWinAtZeroDealsNoNewPiece() {
        val g = game(empty, empty, "..YY..", empty, empty, empty, remaining = 3)
        // The three yellows score 3 × 1, which takes remaining from 3 to 0: the game is won, not
        // over, and keeps its piece.
        val placed = g.place(16)
        assertEquals(1, placed.multiplier)
        assertTrue(placed.game.won)
        assertFalse(placed.game.over)
        assertEquals(0, placed.game.remaining)
        assertEquals(g.piece, placed.game.piece)
    }

    @Test
    fun theDealtPieceTurnsToFitOrTheRideIsOver() {
        // After the green-polka pair fills 34-35, only the vertical pair 0-6 stays empty.
        val rows = full.toMutableList()
        rows[0] = ".GPRYG"; rows[1] = ".PRYGP"; rows[5] = "GPRY.."
        // Placing at 34 fills 34-35; the yellow pair dealt next fits nowhere horizontally, but
        // does fit upright over 0 and 6.
        val flipped = game(*rows.toTypedArray(), piece = "1,2,1").place(34, constantBits).game
        assertEquals(BikesGame.Piece(YELLOW, YELLOW, horizontal = false), flipped.piece)
        assertFalse(flipped.over)

        rows[0] = full[0]; rows[1] = full[1]
        // With 0 and 6 filled again the board is full, so the ride is over and the dealt piece
        // stays horizontal.
        val ended = game(*rows.toTypedArray(), piece = "1,2,1").place(34, constantBits).game
        assertTrue(ended.over)
        assertEquals(BikesGame.Piece(YELLOW, YELLOW, horizontal = true), ended.piece)
    }

    @Test
    fun placeRefusesIllegalAnchorsAndFinishedGames() {
        val g = game(empty, empty, "..YY..", empty, empty, empty, remaining = 3)
        assertThrows(IllegalArgumentException::class.java) { g.place(14) }   // occupied
        assertThrows(IllegalArgumentException::class.java) { g.place(5) }    // partner off the board
        assertThrows(IllegalArgumentException::class.java) { g.place(BikesGame.CELLS) }
        val won = g.place(16).game
        assertThrows(IllegalStateException::class.java) { won.place(0) }
        // Save fields are board|a,b,horizontal|remaining|over|streak; an over flag of 1 also makes
        // place throw IllegalStateException.
        val over = BikesGame.deserialise("${empty.repeat(6)}|0,1,1|9|1|0")!!
        assertThrows(IllegalStateException::class.java) { over.place(0) }
    }

    @Test
    fun serialiseRoundTripsAndDeserialiseRejectsMalformedSaves() {
        val board = "YGPR.." + empty.repeat(5)
        val saved = "$board|${GREEN},3,0|120|1|4"
        val g = BikesGame.deserialise(saved)!!
        assertEquals(saved, g.serialise())
        assertEquals(BikesGame.Piece(GREEN, 3, horizontal = false), g.piece)
        assertEquals(120, g.remaining)
        assertTrue(g.over)
        assertEquals(4, g.streak)
        // A save without the streak field still loads, with a streak of 0.
        assertEquals(0, BikesGame.deserialise("$board|1,3,0|120|0")!!.streak)

        // Each of these must give null: too few or too many fields, a 35-cell board, an unknown
        // glyph, a non-numeric or two-part piece, and a non-numeric remaining.
        listOf(
            "$board|1,3,0|120",
            "$board|1,3,0|120|0|4|9",
            "${board.drop(1)}|1,3,0|120|0",
            "${board.replaceFirst('.', 'X')}|1,3,0|120|0",
            "$board|1,x,0|120|0",
            "$board|1,3|120|0",
            "$board|1,3,0|many|0",
        ).forEach { assertNull(it, BikesGame.deserialise(it)) }
    }
}
