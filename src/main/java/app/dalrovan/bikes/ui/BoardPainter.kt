package app.dalrovan.bikes.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import app.dalrovan.bikes.R
import app.dalrovan.bikes.game.BikesGame
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Pure drawing for the bikes board: a 6×6 grid of pockets, face-up rider tiles,
 * the spare piece in its tray, and the pop, bonus, sweep and win effects.
 *
 * The caller passes the frame's animation state (drag / pop / bonus / sweep /
 * rain / rays) and gets a [Layout] back for hit-testing.
 */
object BoardPainter {

    /** The point in a bonus's progress where the multiplier gives way to the burst. */
    const val DETONATE = 0.55f
    /** Jersey yellow, shared with callers. */
    const val INTRO_ACCENT = 0xFFFFD400.toInt()

    /** Geometry for one frame: the 6×6 [board], the [cell] size, the [pitch]
     *  between cells, and the [tray] where the spare piece rests. */
    class Layout(val board: RectF, val cell: Float, val pitch: Float, val tray: RectF) {
        // Cells are row-major over 0..35. Index 14 is column 2, row 2.
        fun cellRect(index: Int): RectF {
            val x = board.left + (index % BikesGame.SIZE) * pitch
            val y = board.top + (index / BikesGame.SIZE) * pitch
            return RectF(x, y, x + cell, y + cell)
        }

        /** The cell under ([x],[y]), or -1 if the point is off the board. */
        fun cellAt(x: Float, y: Float): Int {
            // RectF.contains excludes the right and bottom edges. A point in the gap between cells
            // maps to the cell to its left or above.
            if (!board.contains(x, y)) return -1
            val col = ((x - board.left) / pitch).toInt().coerceIn(0, BikesGame.SIZE - 1)
            val row = ((y - board.top) / pitch).toInt().coerceIn(0, BikesGame.SIZE - 1)
            return row * BikesGame.SIZE + col
        }
    }

    /** A drag in progress: [ax]/[ay] are the centre of the piece's first half,
     *  and [anchor] is the board index currently under it (or -1), which gets
     *  the placing cue. */
    class Drag(val ax: Float, val ay: Float, val anchor: Int)

    /** A link-pop in progress: popped cells (index → type), how many were yellow,
     *  the score to show, and [progress] — 0→1 through flash → shards → count. */
    class Pop(val cells: Map<Int, Int>, val yellows: Int, val scored: Int, val progress: Float)

    /** A bonus multiplier reveal, [progress] 0→1. */
    class Bonus(val multiplier: Int, val progress: Float)

    /** The status line's figures: ride number, best result so far, tours won. */
    class Hud(
        val ride: Int,
        val best: Int?,
        val wins: Int
    )

    // Palette.
    private const val PAGE       = 0xFF2D3E75.toInt()   // background
    private const val INK        = 0xFF20201E.toInt()   // dark outline / halo
    private const val DIM_TEXT   = 0xFF9FACD6.toInt()
    private const val TEXT       = 0xFFE8EEFF.toInt()
    private const val CELL       = 0xFF223058.toInt()   // empty pocket
    private const val CELL_EDGE  = 0xFF3D4F8C.toInt()   // pocket rim
    private const val TILE       = 0xFFFAFAF7.toInt()   // fallback card colour
    private const val TILE_EDGE  = 0xFF20201E.toInt()
    private const val MAILLOT    = 0xFFFFD400.toInt()   // jersey yellow

    private val RAINBOW_BANDS = intArrayOf(            // the rainbow jersey's shard colours
        0xFF0057B8.toInt(), 0xFFE4002B.toInt(), 0xFF14140F.toInt(),
        MAILLOT, 0xFF00A05A.toInt()
    )

    // Card colour per tile type.
    private val cards = intArrayOf(
        MAILLOT,               // yellow
        0xFF00A05A.toInt(),    // green
        0xFFD8232A.toInt(),    // polka dot
        0xFFFCFCFA.toInt()     // rainbow
    )

    // Rider art per tile type.
    private val riderArt = intArrayOf(
        R.drawable.rider_yellow,
        R.drawable.rider_green,
        R.drawable.rider_polka,
        R.drawable.rider_rainbow
    )

    private val riders = HashMap<Int, Bitmap>()
    private fun rider(type: Int): Bitmap? {
        val res = resources ?: return null
        val id = riderArt.getOrNull(type) ?: return null
        // Each bitmap is decoded once per resource id and kept for the object's lifetime.
        return riders.getOrPut(id) { BitmapFactory.decodeResource(res, id) }
    }
    private var resources: Resources? = null

    private val bitmap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

    /**
     * Every helper below changes the same shared Paint objects, so draw calls are serialized on
     * this object. Two frames painting at once would mix each other's colours and sizes.
     */
    @Synchronized
    fun draw(
        canvas: Canvas, width: Float, height: Float, game: BikesGame,
        hud: Hud? = null, drag: Drag? = null, pop: Pop? = null,
        bonus: Bonus? = null, sweep: Float? = null,
        // Win effects: the falling tiles and the rays' rotation in degrees.
        rain: TileRain? = null, rays: Float = 0f,
        res: Resources? = null
    ): Layout {
        // This is replaced on every call. A frame drawn with a null [res] gets card colours only,
        // even when bitmaps were already decoded.
        this.resources = res
        fill.style = Paint.Style.FILL
        fill.color = PAGE
        canvas.drawRect(0f, 0f, width, height, fill)

        val margin = width * 0.03f
        val top = height * 0.105f       // room for the header
        val bottom = height * 0.055f    // room for the status line
        // The board is square. Its side is the full width less margins, or 72% of the vertical
        // room, whichever is smaller, and the rest of the height goes to the tray. At 1000×2000:
        // margin 30, top 210, bottom 110, so min(940, 1620 × 0.72 = 1166.4) gives a span of 940.
        val span = min(width - margin * 2, (height - top - bottom - margin * 2) * 0.72f)
        val spare = span * 0.012f
        // Six cells and five gaps fill the span exactly. With a span of 940, spare is 11.28 and
        // cell is (940 − 56.4) / 6 ≈ 147.3, giving a pitch of about 158.6.
        val cell = (span - spare * 5) / 6f
        val left = (width - span) / 2f
        val boardTop = top + margin
        val boardRect = RectF(left, boardTop, left + span, boardTop + span)

        // The spare piece's lane: between the board and the status line, the piece
        // sized to fit it.
        val trayTop = boardRect.bottom + margin
        val lane = height - bottom - margin - trayTop

        drawHud(canvas, width, margin, top, game)

        // This is true only while the game is over and the sweep has not yet reached 1. The sweep
        // != null test here is what lets the loop below use sweep!!.
        val sweeping = game.over && sweep != null && sweep < 1f
        val layout = Layout(boardRect, cell, cell + spare, trayRect(width, trayTop, lane, cell, game.piece))
        // Draw order is the z-order: pockets and tiles, the placing cue, pops, the piece, the
        // bonus, the status line, then the win or game-over overlay on top.
        for (index in 0 until BikesGame.CELLS) {
            val rect = layout.cellRect(index)
            drawSlot(canvas, rect)
            val type = game.cells[index]
            if (type == BikesGame.EMPTY) continue
            // After the game ends and the sweep is done, only empty pockets are drawn.
            if (!game.over) drawTile(canvas, rect, type)
            // once the game is over, tiles show only while the sweep runs
            else if (sweeping) drawSweepCell(canvas, rect, index, type, sweep!!)
        }

        // A drag whose anchor is -1 still draws the piece below but highlights nothing.
        if (drag != null && drag.anchor >= 0) {
            // The placing cue: both halves of the domino get it.
            val a = drag.anchor
            val b = game.partner(a)
            highlight(canvas, layout.cellRect(a))
            highlight(canvas, layout.cellRect(b))
        }

        if (pop != null) drawPop(canvas, layout, pop)

        if (drag != null) {
            drawPiece(canvas, game.piece, drag.ax, drag.ay, cell, cell + spare, shadow = true)
        } else if (!game.over && !game.won) {
            val scale = cellFor(lane, cell, game.piece)
            val icon = layout.tray
            // The first half is centred half a cell in from the tray's corner. The gap scales with
            // the piece so it keeps the board's pitch-to-cell ratio.
            drawPiece(canvas, game.piece, icon.left + scale / 2, icon.top + scale / 2,
                scale, scale * (layout.pitch / cell), shadow = false)
        }

        if (bonus != null) drawBonus(canvas, layout, bonus)

        drawStatus(canvas, width, height - bottom - margin * 0.4f, bottom, game, hud, sweeping)

        if (game.won) {
            // Rays go down first so the falling cards cross over them, and the win card covers
            // both.
            if (rain != null) {
                rain.resize(width, height)
                drawRays(canvas, width, height, rays)
                drawRain(canvas, rain, cell)
            }
            drawWin(canvas, width, height, hud)
        } else if (game.over && !sweeping) {
            drawBanner(canvas, width, height, game, hud)
        }
        return layout
    }

    /**
     * One cell of the game-over sweep: a wave runs across the columns, each
     * tile flashing and bursting into shards as the wave reaches it.
     */
    private fun drawSweepCell(canvas: Canvas, rect: RectF, index: Int, type: Int, t: Float) {
        val col = index % BikesGame.SIZE
        // Each column starts 0.1 later and takes 0.5 of the sweep, so column 5 starts at 0.5 and
        // ends exactly at 1.0. At t = 0.45, column 2 is at local (0.45 − 0.2) / 0.5 = 0.5.
        val local = ((t - col * 0.1f) / 0.5f).coerceIn(0f, 1f)
        if (local <= 0f) { drawTile(canvas, rect, type); return }   // wave not here yet
        // The flash fills the first 30% of the cell's local time. Once the wave arrives, the tile
        // itself is no longer drawn.
        drawFlash(canvas, rect, type, local / 0.3f)
        drawShards(canvas, rect, index, type, local)
    }

    /** Radiating rays: 6 wedges turning slowly under the win card. */
    private fun drawRays(canvas: Canvas, width: Float, height: Float, spin: Float) {
        // width + height is longer than the distance from the centre to any corner, so the wedges
        // always run off screen.
        val reach = width + height
        fill.style = Paint.Style.FILL
        fill.color = MAILLOT
        // This is set after the colour because assigning a colour also replaces the paint's alpha.
        // That rule holds for every alpha set in this file, and each helper puts alpha back to 255
        // because the next one expects an opaque paint. 26 is about 10% opacity.
        fill.alpha = 26
        canvas.save()
        canvas.translate(width / 2f, height * 0.38f)
        canvas.rotate(spin)
        val arms = RectF(-reach, -reach, reach, reach)
        for (k in 0 until 6) {
            // This draws six 30° wedges starting every 60°, each filled from the centre because
            // useCenter is true.
            canvas.drawArc(arms, k * 60f, 30f, true, fill)   // 30° on, 30° off
        }
        canvas.restore()
        fill.alpha = 255
    }

    /** The shower proper: yellow cards, rotating as they fall. */
    private fun drawRain(canvas: Canvas, rain: TileRain, cell: Float) {
        for (flake in rain.flakes) {
            val size = cell * flake.scale
            canvas.save()
            // Translating before rotating makes each card spin about its own centre.
            canvas.translate(flake.x, flake.y)
            canvas.rotate(flake.rotation)
            drawTile(canvas, RectF(-size / 2, -size / 2, size / 2, size / 2), BikesGame.YELLOW)
            canvas.restore()
        }
    }

    /** The win card: the title, a yellow tile at its heart, and the tally line
     *  with the ride number. */
    private fun drawWin(canvas: Canvas, width: Float, height: Float, hud: Hud?) {
        val card = RectF(width * 0.08f, height * 0.2f, width * 0.92f, height * 0.6f)
        val corner = card.height() * 0.07f
        fill.style = Paint.Style.FILL
        fill.color = 0xF0121C40.toInt()
        canvas.drawRoundRect(card, corner, corner, fill)
        stroke.color = MAILLOT
        stroke.strokeWidth = card.height() * 0.018f
        canvas.drawRoundRect(card, corner, corner, stroke)

        text.textAlign = Paint.Align.CENTER
        label(canvas, "TOUR COMPLETE", card.centerX(), card.top + card.height() * 0.13f,
            fitText("TOUR COMPLETE", card.width() * 0.84f, card.height() * 0.15f), MAILLOT, null)
        // the yellow jersey at the card's heart
        val emblem = card.height() * 0.52f
        // The emblem sits below the card's centre, 0.44 of its size above and 0.56 below.
        val tile = RectF(card.centerX() - emblem / 2, card.centerY() - emblem * 0.44f,
            card.centerX() + emblem / 2, card.centerY() + emblem * 0.56f)
        drawTile(canvas, tile, BikesGame.YELLOW)
        stroke.color = TILE
        stroke.strokeWidth = emblem * 0.035f
        canvas.drawRoundRect(tile, emblem * 0.14f, emblem * 0.14f, stroke)
        // With no [Hud], the tally line ends after "matched".
        val rideNo = if (hud == null) "" else " · ride ${hud.ride}"
        val line = "all 333 bikes matched$rideNo"
        label(canvas, line, card.centerX(), card.bottom - card.height() * 0.09f,
            fitText(line, card.width() * 0.86f, card.height() * 0.075f), TEXT, null)
    }

    private fun cellFor(trayHeight: Float, cell: Float, piece: BikesGame.Piece): Float =
        min(cell, trayHeight * if (piece.horizontal) 0.8f else 0.46f)

    /** The spare piece's lane, scaled to fill it whichever way the domino points. */
    private fun trayRect(width: Float, top: Float, lane: Float, cell: Float, piece: BikesGame.Piece): RectF {
        val size = cellFor(lane, cell, piece)
        val w = if (piece.horizontal) size * 2.06f else size   // two cells + a thin gap
        val h = if (piece.horizontal) size else size * 2.06f
        val x = (width - w) / 2
        val y = top + (lane - h) / 2
        return RectF(x, y, x + w, y + h)
    }

    /** The header: the remaining-bikes count, centred above the board. */
    private fun drawHud(canvas: Canvas, width: Float, margin: Float, top: Float, game: BikesGame) {
        val remaining = game.remaining.toString()
        text.textScaleX = 1f
        text.textSize = top * 0.55f
        val countWidth = text.measureText(remaining)
        text.textSize = top * 0.3f
        // Both parts are measured at their own sizes, so the count and the label together centre
        // on the screen.
        val labelWidth = text.measureText(" bikes remaining")
        val left = (width - countWidth - labelWidth) / 2
        val baseline = margin + top * 0.52f
        text.textAlign = Paint.Align.LEFT
        label(canvas, remaining, left, baseline, top * 0.55f, MAILLOT, null)
        label(canvas, " bikes remaining", left + countWidth, baseline + top * 0.06f, top * 0.3f, TEXT, null)
    }

    private fun drawSlot(canvas: Canvas, rect: RectF) {
        val corner = rect.width() * 0.12f
        fill.style = Paint.Style.FILL
        fill.color = CELL
        canvas.drawRoundRect(rect, corner, corner, fill)
        stroke.color = CELL_EDGE
        stroke.strokeWidth = rect.width() * 0.02f
        canvas.drawRoundRect(rect, corner, corner, stroke)
    }

    /** A rider tile: a card in the type's colour, the rider art clipped to it
     *  and anchored to its bottom edge, and a dark outline. */
    private fun drawTile(canvas: Canvas, rect: RectF, type: Int, alpha: Int = 255) {
        val corner = rect.width() * 0.14f
        fill.style = Paint.Style.FILL
        // Types outside 0..3 fall back to the plain card colour and get no rider art.
        fill.color = cards.getOrElse(type) { TILE }
        fill.alpha = alpha
        canvas.drawRoundRect(rect, corner, corner, fill)
        fill.alpha = 255
        val art = rider(type)
        if (art != null) {
            canvas.save()
            val clip = Path().apply { addRoundRect(rect, corner, corner, Path.Direction.CW) }
            canvas.clipPath(clip)
            // The art is scaled to the tile's width with its aspect kept and pinned to the bottom
            // edge. Art taller than the tile loses its top to the clip.
            val riderHeight = rect.width() * art.height / art.width
            bitmap.alpha = alpha
            canvas.drawBitmap(art, null, RectF(rect.left, rect.bottom - riderHeight, rect.right, rect.bottom), bitmap)
            bitmap.alpha = 255
            canvas.restore()
        }
        stroke.color = TILE_EDGE
        stroke.alpha = alpha
        stroke.strokeWidth = rect.width() * 0.035f
        canvas.drawRoundRect(rect, corner, corner, stroke)
        stroke.alpha = 255
    }

    private fun highlight(canvas: Canvas, rect: RectF) {
        fill.style = Paint.Style.FILL
        fill.color = MAILLOT
        fill.alpha = 60
        val corner = rect.width() * 0.12f
        canvas.drawRoundRect(rect, corner, corner, fill)
        fill.alpha = 255
        stroke.color = MAILLOT
        stroke.strokeWidth = rect.width() * 0.05f
        canvas.drawRoundRect(rect, corner, corner, stroke)
    }

    /**
     * The spare piece, its first half centred at ([ax], [ay]) — in the tray when
     * idle, or at the finger mid-drag (drawn with a lift shadow so it reads as
     * held). The second half follows [pitch] away: to the right for a horizontal
     * [BikesGame.Piece], below for a vertical one.
     */
    private fun drawPiece(
        canvas: Canvas, piece: BikesGame.Piece,
        ax: Float, ay: Float, cell: Float, pitch: Float, shadow: Boolean
    ) {
        val first = RectF(ax - cell / 2, ay - cell / 2, ax + cell / 2, ay + cell / 2)
        // The second rect is copied before its offset, so the first half keeps this position.
        val second = RectF(first)
        if (piece.horizontal) second.offset(pitch, 0f) else second.offset(0f, pitch)
        if (shadow) {
            fill.style = Paint.Style.FILL
            fill.color = 0x66000000
            val offset = cell * 0.06f
            val corner = cell * 0.14f
            val firstShadow = RectF(first)
            // The shadow drops 1.6 times further down than it shifts right.
            firstShadow.offset(offset, offset * 1.6f)
            canvas.drawRoundRect(firstShadow, corner, corner, fill)
            val secondShadow = RectF(second)
            secondShadow.offset(offset, offset * 1.6f)
            canvas.drawRoundRect(secondShadow, corner, corner, fill)
        }
        drawTile(canvas, first, piece.a)
        drawTile(canvas, second, piece.b)
    }

    /**
     * A link-pop over [Pop.progress] 0→1: each popped tile swells and fades,
     * flashes, then bursts into shards; when yellows were popped, a −score
     * label rises from their centre.
     */
    private fun drawPop(canvas: Canvas, layout: Layout, pop: Pop) {
        val cell = layout.cell
        // drops counts the yellow (type 0) cells in the pop. midX and midY sum their centres so
        // the score starts at their average.
        var drops = 0
        var midX = 0f
        var midY = 0f
        for ((index, type) in pop.cells) {
            val rect = layout.cellRect(index)
            if (type == BikesGame.YELLOW) {
                midX += rect.centerX(); midY += rect.centerY(); drops++
            }
            // the tile swells and fades over the first 22%
            if (pop.progress < 0.22f) {
                // s runs from 0 to 1 over the first 22%. Each edge pushes out by up to 18% of the
                // cell while alpha falls from 255 to about 127.
                val s = pop.progress / 0.22f
                val grow = RectF(rect)
                grow.inset(-rect.width() * 0.18f * s, -rect.height() * 0.18f * s)
                drawTile(canvas, grow, type, alpha = (255 * (1f - s * 0.5f)).toInt())
            }
            // the flash: yellow for a yellow tile, white for the others
            drawFlash(canvas, rect, type, pop.progress / 0.3f)
            // the shards fly out from 10% on
            val t = ((pop.progress - 0.1f) / 0.9f).coerceIn(0f, 1f)
            // Shards start at progress 0.1 and use the remaining 0.9 as their own 0→1. The flash
            // above ends by itself at progress 0.3.
            if (t > 0f) drawShards(canvas, rect, index, type, t)
        }

        // the score, rising from the middle of the popped yellows
        if (pop.yellows > 0 && drops > 0) {
            // The label rises 0.9 of a cell over the whole pop and grows from 0.4 to 0.75 of a
            // cell by progress 0.25.
            val rise = cell * 0.9f * pop.progress
            val scale = (pop.progress * 4f).coerceAtMost(1f)
            text.textAlign = Paint.Align.CENTER
            label(canvas, "−${pop.scored}", midX / drops, midY / drops - rise,
                cell * (0.4f + 0.35f * scale), MAILLOT, INK)
        }
    }

    /**
     * The bonus reveal over [Bonus.progress] 0→1:
     *  0–0.18  the multiplier pops up at the board's centre, to 1.25×
     *  0.18–0.3  it settles back to full size
     *  0.3–0.55  it holds with a slight wobble
     *  0.55–1  the number fades while a white flash, a yellow ring and 90
     *          spinning confetti squares burst outward with a little gravity
     */
    private fun drawBonus(canvas: Canvas, layout: Layout, bonus: Bonus) {
        val t = bonus.progress
        val pane = layout.board.width()
        val cx = layout.board.centerX()
        val cy = layout.board.centerY()

        text.textAlign = Paint.Align.CENTER
        val typeSize = pane * 0.58f

        if (t < DETONATE) {
            // The scale is 0.4 at t = 0, 1.25 at 0.18 and 1.0 at 0.30. During the hold, sin((t −
            // 0.30) × 50) runs through 12.5 radians by t = 0.55, about two wobbles of ±4%.
            val scale = when {
                t < 0.18f -> 0.4f + 0.85f * (t / 0.18f)        // pop up to 1.25
                t < 0.30f -> 1.25f - 0.25f * ((t - 0.18f) / 0.12f)   // settle to 1.0
                else -> 1f + 0.04f * sin((t - 0.30f) * 50f)    // hold
            }
            label(canvas, "${bonus.multiplier}×", cx, cy, typeSize * scale, MAILLOT, INK)
            return
        }

        // burst: the counter clears as the fireworks fire.
        val p = ((t - DETONATE) / 0.45f).coerceIn(0f, 1f)
        // p remaps 0.55..1 onto 0..1. Over the first 10% of p, the multiplier fades out and grows
        // to 1.5×.
        if (p < 0.1f) {
            val g = p / 0.1f
            val a = (255 * (1f - g)).toInt().coerceIn(0, 255)
            // These are jersey yellow and the ink colour with alpha a in the top byte, so the text
            // and its halo fade together.
            label(canvas, "${bonus.multiplier}×", cx, cy, typeSize * (1f + g * 0.5f),
                (a shl 24) or 0xFFD400, (a shl 24) or 0x20201E)
        }

        // a white flash expands outward, fading...
        fill.style = Paint.Style.FILL
        // The flash reaches full size at p = 0.15. Its alpha falls with the square of what is
        // left, so most of the fade comes early.
        val white = (p / 0.15f).coerceAtMost(1f)
        fill.color = 0xFFFFFFFF.toInt()
        fill.alpha = (255 * (1 - white) * (1 - white)).toInt().coerceIn(0, 255)
        canvas.drawCircle(cx, cy, pane * (0.35f + white * 1.0f), fill)

        // ...and a gold ring lags behind it, thinning as it goes.
        val gold = (p / 0.65f).coerceAtMost(1f)
        stroke.color = MAILLOT
        stroke.alpha = (255 * (1 - gold)).toInt().coerceIn(0, 255)
        // The ring runs until p = 0.65, its stroke thinning from 2 + 0.4 cell down to 2 px.
        stroke.strokeWidth = 2f + (layout.cell * 0.4f) * (1 - gold)
        canvas.drawCircle(cx, cy, pane * (0.15f + gold * 0.95f), stroke)
        stroke.alpha = 255

        // confetti: each square a seeded blend of arc + spin, fading out (1 − p²)
        // while it falls.
        for (i in 0 until 90) {
            // Each square uses four seeds, i×13 + 9000 to 9003. Steps of 13 keep squares from
            // sharing seeds, and starting at 9000 stays clear of the shard seeds, which remain
            // below about 2,500.
            val angle = hash(i * 13 + 9000) * 2 * PI.toFloat()
            val speed = pane * (0.35f + hash(i * 13 + 9001) * 0.95f)
            val x = cx + cos(angle) * speed * p
            // The p² term adds a fall of 0.6 pane by the end, on top of the outward path.
            val y = cy + sin(angle) * speed * p + pane * 0.6f * p * p
            val size = layout.cell * (0.12f + hash(i * 13 + 9002) * 0.3f) * (1 - p * 0.4f)
            fill.color = if (i % 7 == 0) INK else if (i % 3 == 0) TILE else MAILLOT
            fill.alpha = ((1 - p * p) * 255).toInt().coerceIn(0, 255)
            canvas.save()
            canvas.translate(x, y)
            val spin = hash(i * 13 + 9003) * 360f + (if (i % 2 == 0) 1f else -1f) * 900f * p
            canvas.rotate(spin)
            canvas.drawRoundRect(
                RectF(-size / 2, -size / 2, size / 2, size / 2),
                size * 0.2f, size * 0.2f, fill
            )
            canvas.restore()
        }
        fill.alpha = 255
    }

    /** A flash disc off a popping cell — yellow for a yellow tile, white for the
     *  others — growing past the cell's edges and fading as it goes. */
    private fun drawFlash(canvas: Canvas, rect: RectF, type: Int, t: Float) {
        // drawFlash is called with progress divided by 0.3, so it lasts the first 30%.
        if (t >= 1f) return
        fill.style = Paint.Style.FILL
        fill.color = if (type == BikesGame.YELLOW) MAILLOT else 0xFFFFFFFF.toInt()
        fill.alpha = (200 * (1f - t)).toInt()
        val reach = rect.width() * (0.25f + 0.85f * t)
        canvas.drawCircle(rect.centerX(), rect.centerY(), reach, fill)
        fill.alpha = 255
    }

    /**
     * Shards flying out of a cell: 12 spinning squares, plus 4 pale round
     * sparks for a yellow tile, each with its own seed.
     */
    private fun drawShards(canvas: Canvas, rect: RectF, index: Int, type: Int, t: Float) {
        val cell = rect.width()
        val pieces = if (type == BikesGame.YELLOW) 16 else 12
        fill.style = Paint.Style.FILL
        for (j in 0 until pieces) {
            // Seeds depend only on the cell index and shard number, so a shard follows the same
            // path every frame. The +101, +202 and +303 offsets give separate values for distance,
            // size and spin.
            val seed = index * 61 + j
            val angle = hash(seed) * 2 * PI.toFloat()
            val dist = (1.1f + hash(seed + 101) * 1.6f) * cell
            val x = rect.centerX() + cos(angle) * dist * t
            // a little gravity on the way out
            val y = rect.centerY() + sin(angle) * dist * t + 1.3f * cell * t * t
            // Shards shrink to 60% of their starting size by t = 1.
            val size = (0.09f + hash(seed + 202) * 0.1f) * cell * (1f - 0.4f * t)
            val whiteBurst = type == BikesGame.YELLOW && j >= 12   // a yellow tile's last 4 are round sparks
            // Order matters here. Sparks are checked first, and rainbow is checked before the
            // every-third white rule, so rainbow shards keep their band colours.
            fill.color = when {
                whiteBurst -> 0xFFFFF3B0.toInt()
                // rainbow tiles cycle through the bands
                type == BikesGame.RAINBOW -> RAINBOW_BANDS[j % RAINBOW_BANDS.size]
                j % 3 == 0 -> TILE
                type == BikesGame.YELLOW -> MAILLOT
                type == BikesGame.GREEN -> 0xFF00A05A.toInt()
                else -> 0xFFD8232A.toInt()
            }
            fill.alpha = (255 * (1f - t)).toInt().coerceIn(0, 255)
            if (whiteBurst) canvas.drawCircle(x, y, size * 0.6f, fill)
            else {
                canvas.save()
                canvas.translate(x, y)
                val spin = hash(seed + 303) * 360f + (if (j % 2 == 0) 1f else -1f) * 540f * t
                canvas.rotate(spin)
                canvas.drawRoundRect(
                    RectF(-size / 2, -size / 2, size / 2, size / 2),
                    size * 0.25f, size * 0.25f, fill
                )
                canvas.restore()
            }
        }
        fill.alpha = 255
    }

    private fun drawStatus(
        canvas: Canvas, width: Float, top: Float, h: Float,
        game: BikesGame, hud: Hud?, sweeping: Boolean
    ) {
        // The status line lives in the bottom strip below the tray.
        val margin = width * 0.04f
        text.style = Paint.Style.FILL
        text.textSize = h * 0.52f
        // && binds tighter than ||, so this reads as (over and not sweeping) or won.
        if (game.over && !sweeping || game.won) {
            // finished: prompt for the next ride
            text.textAlign = Paint.Align.CENTER
            text.color = TEXT
            canvas.drawText("Tap the board to ride again", width / 2, top + h * 0.6f, text)
            return
        }
        if (hud == null) return
        text.textAlign = Paint.Align.LEFT
        text.color = DIM_TEXT
        canvas.drawText("Ride ${hud.ride}", margin, top + h * 0.6f, text)
        text.textAlign = Paint.Align.RIGHT
        val trophy = buildString {
            if (hud.wins > 0) append("${hud.wins} tour${if (hud.wins > 1) "s" else ""} won · ")
            append(if (hud.best != null) "best ${hud.best}" else "first ride")
        }
        canvas.drawText(trophy, width - margin, top + h * 0.6f, text)
    }

    private fun drawBanner(canvas: Canvas, width: Float, height: Float, game: BikesGame, hud: Hud?) {
        // The game-over card: "BROOM WAGON" over a translucent card, the count of
        // bikes still laid, and a new-best tell when this ride set the best: the store has
        // already banked the ride, so then its count equals the best.
        val swept = hud != null && hud.best != null && game.remaining <= hud.best
        val reason = when {
            swept -> "swept up · ${game.remaining} to go — new best"
            else -> "swept up · ${game.remaining} bikes to go"
        }
        val card = RectF(width * 0.05f, height * 0.3f, width * 0.95f, height * 0.47f)
        val corner = card.height() * 0.16f
        fill.style = Paint.Style.FILL
        fill.color = 0xF0121C40.toInt()   // ~94% opaque
        canvas.drawRoundRect(card, corner, corner, fill)
        stroke.color = 0xFFC7D2F2.toInt()
        stroke.strokeWidth = card.height() * 0.045f
        canvas.drawRoundRect(card, corner, corner, stroke)

        text.textAlign = Paint.Align.CENTER
        label(
            canvas, "BROOM WAGON", card.centerX(), card.centerY() - card.height() * 0.15f,
            fitText("BROOM WAGON", card.width() * 0.84f, card.height() * 0.38f),
            0xFFC7D2F2.toInt(), null
        )
        label(
            canvas, reason, card.centerX(), card.centerY() + card.height() * 0.27f,
            fitText(reason, card.width() * 0.88f, card.height() * 0.17f), TEXT, null
        )
    }

    private fun label(
        canvas: Canvas, s: String, x: Float, centreY: Float, size: Float, ink: Int, halo: Int?
    ) {
        text.style = Paint.Style.FILL
        text.textSize = size
        val y = baselineFor(centreY)
        if (halo != null) {
            text.style = Paint.Style.STROKE
            // The halo is a thick round-joined stroke drawn first, so the fill covers its inner
            // half and only an outline shows.
            text.strokeWidth = size * 0.14f
            text.strokeJoin = Paint.Join.ROUND
            text.color = halo
            canvas.drawText(s, x, y, text)
            // The style goes back to FILL so later drawText calls are not stroked.
            text.style = Paint.Style.FILL
        }
        text.color = ink
        canvas.drawText(s, x, y, text)
    }

    private fun baselineFor(centreY: Float): Float {
        val metrics = text.fontMetrics
        // Ascent is negative and descent positive, so this centres the glyph box. With ascent −40
        // and descent 10, the baseline is centreY + 15.
        return centreY - (metrics.ascent + metrics.descent) / 2f
    }

    /** [preferred], shrunk to fit [maxWidth] at the current paint settings. */
    private fun fitText(s: String, maxWidth: Float, preferred: Float): Float {
        text.textSize = preferred
        val needed = text.measureText(s)
        // Width scales linearly with size, so 600 px at 100 against a 480 limit gives 80. textSize
        // is left at [preferred].
        return if (needed <= maxWidth) preferred else preferred * (maxWidth / needed)
    }

    /** Cheap deterministic 0..1 hash — a seeded particle never jumps between frames. */
    private fun hash(seed: Int): Float {
        // Int multiplication wraps on overflow as part of the mixing, and ushr shifts in zeros.
        var x = seed * 374761393
        x = (x xor (x ushr 13)) * 1274126177
        x = x xor (x ushr 16)
        // The low 24 bits over 2^24 give a value from 0 up to, but never reaching, 1.
        return (x and 0xFFFFFF) / 16777216f
    }

}
