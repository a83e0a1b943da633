package app.dalrovan.bikes.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.dalrovan.bikes.game.BikesGame
import app.dalrovan.bikes.game.GameStore

/**
 * The whole board as one canvas.
 *
 * You press in or near the piece tray and drag: the drawn piece floats [LIFT] cells
 * above the finger, and the anchor cell under it is only kept when the piece can be
 * placed there. Nothing touches the model until release; a drop that isn't a legal
 * spot cancels.
 *
 * A clear is shown through [showClear] as a pop, and a clear with a multiplier of two
 * or more also shows a bonus with a short screen shake. When the game is lost the
 * board sweeps before a tap starts a new ride; on a win tiles rain over the board.
 */
class BoardView(context: Context) : View(context) {
    var game: BikesGame? = null
        set(value) {
            val old = field
            field = value
            // A board that has just been lost starts the sweep; reaching the over state
            // any other way arrives without it.
            if (value != null && old != null && old != value && value.over && !old.over) {
                sweepStart = System.currentTimeMillis()
            }
            // Clearing the start whenever the board is not over means a later loss can start a
            // fresh sweep.
            if (value != null && !value.over) sweepStart = 0L
            invalidate()
        }
    var hud: BoardPainter.Hud? = null
        set(value) {
            field = value
            invalidate()
        }

    var onPlace: (anchor: Int) -> Unit = {}

    /** Tap the board when the round is over, to start again. */
    var onNewRide: () -> Unit = {}

    private var layout: BoardPainter.Layout? = null
    private var drag: BoardPainter.Drag? = null
    private var grabOffsetX = 0f

    // The pop in flight and when it started.
    private var popClear: GameStore.Clear? = null
    private var popStart = 0L
    private val rain = TileRain()
    private var raysAngle = 0f
    private var lastFrameNanos = 0L

    // The combo bonus in flight: which multiplier and when it started.
    private var bonusMultiplier = 0
    private var bonusStart = 0L
    private var sweepStart = 0L

    init {
        setBackgroundColor(0xFF2D3E75.toInt())
        isClickable = true
    }

    /** Start the pop for a clear, plus the bonus when it carries a multiplier. */
    fun showClear(clear: GameStore.Clear) {
        popClear = clear
        popStart = System.currentTimeMillis()
        // Only a multiplier of two or more replaces the running bonus. It shares popStart, so pop
        // and bonus begin together. bonusStart > 0 marks a bonus in flight.
        if (clear.multiplier >= 2) {
            bonusMultiplier = clear.multiplier
            bonusStart = popStart
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        var pop: BoardPainter.Pop? = null
        popClear?.let { pc ->
            val p = (System.currentTimeMillis() - popStart) / POP_MILLIS
            // Once finished the pop is dropped, so drawing stops requesting frames for it.
            if (p >= 1f) popClear = null else {
                pop = BoardPainter.Pop(pc.cells, pc.yellows, pc.scored, p)
                postInvalidateOnAnimation()
            }
        }
        var bonus: BoardPainter.Bonus? = null
        if (bonusStart > 0L) {
            val p = (System.currentTimeMillis() - bonusStart) / BONUS_MILLIS
            if (p >= 1f) bonusStart = 0L else {
                bonus = BoardPainter.Bonus(bonusMultiplier, p)
                postInvalidateOnAnimation()
            }
        }
        val sweep = if (g.over && sweepStart > 0L) {
            val p = (System.currentTimeMillis() - sweepStart) / SWEEP_MILLIS
            // Held at 1 so the finished sweep stays drawn until the next tap.
            p.coerceAtMost(1f)
        } else null
        // The bonus shakes the whole board for a moment, dying out fast.
        val shake = bonus?.let { pb ->
            val t = (pb.progress - BoardPainter.DETONATE) / 0.22f
            // Shakes only between 55% and 77% of the bonus (660 to 924 ms of 1200), starting at
            // 0.2 cell and falling linearly to 0. With a 40 px cell that is up to 8 px. It stays 0
            // before the first layout exists.
            if (t in 0f..1f) (layout?.cell ?: 0f) * 0.2f * (1f - t) else 0f
        } ?: 0f
        // The random translate stays inside save/restore, so it never carries into the next frame.
        canvas.save()
        if (shake > 0f) canvas.translate(
            (Math.random().toFloat() * 2f - 1f) * shake,
            (Math.random().toFloat() * 2f - 1f) * shake,
        )
        layout = BoardPainter.draw(canvas, width.toFloat(), height.toFloat(), g, hud, drag, pop, bonus, sweep,
            if (g.won) rain else null, raysAngle, resources)
        canvas.restore()
        if (g.won) {
            // Advance the rain and the rays off the frame clock so they run at a steady
            // rate whatever the refresh rate is; the clamp keeps a long gap between
            // frames from making them jump.
            val now = System.nanoTime()
            // The first won frame has no previous time, so it advances by 0 instead of by a stale
            // gap.
            val dt = if (lastFrameNanos == 0L) 0f else (now - lastFrameNanos) / 1_000_000_000f
            lastFrameNanos = now
            rain.advance(dt.coerceIn(0f, 0.05f))
            // 18 degrees per second; the 0.05 s clamp caps a step at 0.9 degrees.
            raysAngle += dt.coerceIn(0f, 0.05f) * 18f
            postInvalidateOnAnimation()
        } else {
            // Reset so a later win starts its clock fresh.
            lastFrameNanos = 0L
            // Keep the clock going only until the sweep has finished.
            if (sweep != null && sweep < 1f) postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are ignored until the first draw has produced a layout.
        val l = layout ?: return false
        val g = game ?: return false
        // The round is over: tap to start again.
        if (g.over || g.won) {
            if (event.action == MotionEvent.ACTION_UP) {
                // A tap while the sweep is still running skips it; any other tap is a new ride.
                if (sweepStart > 0L &&
                    System.currentTimeMillis() - sweepStart < SWEEP_MILLIS) {
                    // Backdating the start puts progress at 1 on the next draw, which shows the
                    // sweep finished. On a win sweepStart is 0, so a tap goes straight to a new
                    // ride.
                    sweepStart = System.currentTimeMillis() - SWEEP_MILLIS.toLong()
                    invalidate()
                } else onNewRide()
                performClick()
            }
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only a press on or around the tray starts a drag; the board itself
                // never grabs. The tray's box is widened by a cell to the sides and
                // by part of a cell above and below.
                val grab = RectF(l.tray).run {
                    // Negative insets grow the box. With a 40 px cell that adds 40 px to each side
                    // and 28 px above and below.
                    inset(-l.cell, -l.cell * 0.7f)
                    contains(event.x, event.y)
                }
                if (grab) {
                    // Keep the grab point relative to the piece's *center*, so the piece
                    // doesn't snap its center under your finger.
                    val px = if (g.piece.horizontal) l.tray.height() else l.tray.width()
                    grabOffsetX = l.tray.left + px / 2f - event.x
                    updateDrag(event, l, g)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> if (drag != null) {
                updateDrag(event, l, g)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drag?.let {
                    // Read the anchor before clearing the drag. -1 means no legal spot and
                    // cancels. ACTION_CANCEL never places.
                    val target = it.anchor
                    drag = null
                    if (event.action == MotionEvent.ACTION_UP && target >= 0) onPlace(target)
                    invalidate()
                    performClick()
                    return true
                }
            }
        }
        // A press outside the grab box, or a move with no drag, falls through to the default
        // handling.
        return super.onTouchEvent(event)
    }

    // Recompute the lifted piece's position and the legal anchor cell under it.
    private fun updateDrag(e: MotionEvent, l: BoardPainter.Layout, g: BikesGame) {
        // Vertical pieces float one l.pitch higher. With LIFT 2 and a 40 px cell, a horizontal
        // piece sits 80 px above the finger.
        val h = l.cell * LIFT + if (g.piece.horizontal) 0f else l.pitch
        val fx = e.x + grabOffsetX
        val fy = e.y - h
        val anchor = l.cellAt(fx, fy)
        // Off the board and illegal cells both become -1, which the drop treats as cancel.
        drag = BoardPainter.Drag(fx, fy, if (anchor < 0 || !g.canPlace(anchor)) -1 else anchor)
        invalidate()
    }

    /**
     * Taps and drops call this so click listeners and accessibility see them.
     */
    override fun performClick(): Boolean = super.performClick()

    private companion object {
        // How far above the fingertip the lifted piece floats, in cells.
        const val LIFT = 2f

        // Durations of the bonus, the pop and the sweep, in milliseconds.
        const val BONUS_MILLIS = 1200f
        const val POP_MILLIS = 650f
        const val SWEEP_MILLIS = 1100f
    }
}
