package app.dalrovan.bikes.game

import kotlin.random.Random

/**
 * Rules: 6×6 board; a piece is two halves, each one of four colours (Yellow, Green, Polka,
 * Rainbow), and may be played horizontally or vertically. The player places whole pieces only,
 * the placed tiles take the piece's colours, and any row or column run of three or more tiles of
 * one colour clears (a wall ends the run). Each cleared Yellow tile scores the turn's multiplier
 * against the remaining count; the multiplier is 1 below four cleared tiles, else tiles cleared − 2.
 * Pure Kotlin: no Android deps.
 */
class BikesGame private constructor(
    val cells: IntArray,
    val piece: Piece,
    val remaining: Int,
    val over: Boolean,
    val streak: Int
) {
    /**
     * Colour a goes on the anchor cell and colour b on its partner cell.
     */
    data class Piece(val a: Int, val b: Int, val horizontal: Boolean) {
        fun flipped(): Piece = copy(horizontal = !horizontal)
    }

    class Placed(
        val game: BikesGame,
        val cleared: Map<Int, Int>,
        val clearedYellow: Int,
        val multiplier: Int,
        val scored: Int
    )

    val won: Boolean get() = remaining <= 0
    val tilesOnBoard: Int get() = cells.count { it != EMPTY }

    /** The cell the piece's second half would occupy, or -1 if it would run off the board. */
    fun partner(anchor: Int, horizontal: Boolean = piece.horizontal): Int {
        // Cells are row-major: anchor 14 is row 2, column 2, so its partner is 15 horizontally or
        // 20 vertically.
        val col = anchor % SIZE
        val row = anchor / SIZE
        return if (horizontal) if (col < SIZE - 1) anchor + 1 else -1
        else if (row < SIZE - 1) anchor + SIZE else -1
    }

    fun canPlace(anchor: Int): Boolean = canPlace(cells, anchor, piece.horizontal)

    /** Place the whole piece at [anchor] in the piece's orientation; throws on an illegal move. */
    fun place(anchor: Int, random: Random = Random.Default): Placed {
        check(!over && !won) { "game is finished" }
        require(canPlace(anchor)) { "invalid anchor $anchor" }

        // Works on a copy, so this game is left unchanged and the result is a new game.
        val next = cells.copyOf()
        next[anchor] = piece.a
        next[partner(anchor)] = piece.b

        // Runs are found before any cell is emptied, so a tile in both a row run and a column run
        // is one map key and counts once.
        val runs = findRuns(next)
        runs.keys.forEach { next[it] = EMPTY }
        val yellowCleared = runs.values.count { it == YELLOW }
        // The multiplier counts every cleared tile, not only yellow ones. Five cleared tiles with
        // two yellow give ×3, so 6 points.
        val multiplier = multiplierFor(runs.size)
        val points = yellowCleared * multiplier
        val left = (remaining - points).coerceAtLeast(0)
        // The streak counts consecutive turns that cleared at least one yellow tile. Any other
        // turn resets it to 0.
        val newStreak = if (yellowCleared > 0) streak + 1 else 0

        // A winning turn deals no new piece. The game is not marked over, because won already
        // follows from remaining being 0.
        if (left <= 0) {
            return Placed(BikesGame(next, piece, 0, over = false, newStreak), runs, yellowCleared, multiplier, points)
        }
        val upcoming = dealPiece(random)
        // The dealt orientation is flipped when only the other one fits. If neither fits, the run
        // ends holding the unflipped piece.
        val fitted = when {
            fitsSomewhere(next, upcoming.horizontal) -> upcoming
            fitsSomewhere(next, !upcoming.horizontal) -> upcoming.flipped()
            else -> null
        }
        return Placed(
            BikesGame(next, fitted ?: upcoming, left, over = fitted == null, newStreak),
            runs, yellowCleared, multiplier, points
        )
    }

    /**
     * The cells that clear after placing, mapped to their colour: every run of three or more
     * same-coloured tiles in any row or column. Adjacency is per line (a wall ends the run).
     */
    private fun findRuns(board: IntArray): Map<Int, Int> {
        val cleared = HashMap<Int, Int>()
        for (line in 0 until SIZE) {
            scanLine(board, cleared) { col -> line * SIZE + col }
            scanLine(board, cleared) { row -> row * SIZE + line }
        }
        return cleared
    }

    /** Records into [hit] every 3+ run of one colour along the line that [index] maps out. */
    private inline fun scanLine(board: IntArray, hit: MutableMap<Int, Int>, index: (Int) -> Int) {
        var start = 0
        // i reaches SIZE so the final run is flushed. The i == SIZE test must come first, because
        // index(SIZE) is off the line or off the board.
        for (i in 1..SIZE) {
            if (i == SIZE ||
                board[index(i)] == EMPTY ||
                board[index(i)] != board[index(start)]
            ) {
                // A stretch of empty cells is never recorded as a run.
                if (i - start >= 3 && board[index(start)] != EMPTY) {
                    for (j in start until i) hit[index(j)] = board[index(j)]
                }
                start = i
            }
        }
    }

    fun serialise(): String {
        // Glyphs are shifted by one, so EMPTY (-1) is '.' and YELLOW (0) is 'Y'.
        val board = cells.joinToString("") { GLYPHS[it + 1].toString() }
        val dealt = "${piece.a},${piece.b},${if (piece.horizontal) 1 else 0}"
        // Format: board|a,b,horizontal|remaining|over|streak.
        return "$board|$dealt|$remaining|${if (over) 1 else 0}|$streak"
    }

    companion object {
        const val SIZE = 6
        const val CELLS = SIZE * SIZE
        const val START = 333
        const val EMPTY = -1
        const val YELLOW = 0
        const val GREEN = 1
        const val POLKA = 2
        const val RAINBOW = 3

        // Equal odds for each colour.
        private val WEIGHTS = intArrayOf(25, 25, 25, 25)
        private const val GLYPHS = ".YGPR"

        fun deal(random: Random = Random.Default): BikesGame {
            val cells = IntArray(CELLS) { EMPTY }
            // Every new game starts with two yellow tiles side by side at cells 14 and 15.
            cells[2 * SIZE + 2] = YELLOW
            cells[2 * SIZE + 3] = YELLOW
            return BikesGame(cells, dealPiece(random), START, over = false, streak = 0)
        }

        fun deserialise(s: String): BikesGame? {
            val parts = s.split('|')
            // Four fields are accepted, and a missing streak reads as 0.
            if (parts.size !in 4..5) return null
            val cells = parts[0]
            if (cells.length != CELLS) return null
            // An unknown glyph gives -2 and is rejected below.
            val board = IntArray(CELLS) { GLYPHS.indexOf(cells[it]) - 1 }
            if (board.any { it < EMPTY || it > RAINBOW }) return null
            // Non-numeric parts are dropped, so the size check below rejects them.
            val piece = parts[1].split(',').mapNotNull { it.toIntOrNull() }
            if (piece.size != 3) return null
            val remaining = parts[2].toIntOrNull() ?: return null
            return BikesGame(
                board,
                Piece(piece[0], piece[1], piece[2] == 1),
                remaining,
                over = parts[3] == "1",
                streak = parts.getOrElse(4) { "0" }.toIntOrNull() ?: 0
            )
        }

        /** A half-played deterministic game. */
        fun demo(): BikesGame {
            // The fixed seed gives the same board on every call. Turns with no legal anchor are
            // skipped.
            val random = Random(7)
            var g = deal(random)
            repeat(9) {
                val options = (0 until CELLS).filter { g.canPlace(it) }
                if (options.isNotEmpty()) g = g.place(options[random.nextInt(options.size)], random).game
            }
            return g
        }

        private fun dealPiece(random: Random): Piece =
            Piece(weighted(random), weighted(random), random.nextBoolean())

        private fun weighted(random: Random): Int {
            // With weights 25 each, r is 0..99, and values 0..24 give YELLOW.
            var r = random.nextInt(WEIGHTS.sum())
            WEIGHTS.forEachIndexed { type, w ->
                r -= w
                if (r < 0) return type
            }
            return YELLOW
        }

        private fun canPlace(cells: IntArray, anchor: Int, horizontal: Boolean): Boolean {
            // The bounds check runs first, so cells[anchor] is always a valid index.
            if (anchor !in cells.indices || cells[anchor] != EMPTY) return false
            val second = if (horizontal) {
                if (anchor % SIZE >= SIZE - 1) return false
                anchor + 1
            } else {
                if (anchor / SIZE >= SIZE - 1) return false
                anchor + SIZE
            }
            return cells[second] == EMPTY
        }

        private fun fitsSomewhere(cells: IntArray, horizontal: Boolean): Boolean =
            (0 until CELLS).any { canPlace(cells, it, horizontal) }

        /** Fewer than four cleared tiles score ×1; otherwise the multiplier is tiles cleared − 2. */
        fun multiplierFor(tilesCleared: Int): Int = if (tilesCleared < 4) 1 else tilesCleared - 2
    }
}
