package app.dalrovan.bikes.ui

import kotlin.random.Random

/**
 * Tiles falling over the board on a win, drifting down with sideways sway and a slow
 * turn. It keeps no Android types, so the descent is pure math driven by a `dt`;
 * [BoardView] owns the frame clock and feeds it.
 */
class TileRain(seed: Int? = null) {
    class Flake(
        var x: Float, var y: Float,      // position, in canvas pixels
        var vx: Float, var vy: Float,    // velocity (vx drift, vy fall)
        var rotation: Float,             // degrees
        var spin: Float,                 // degrees per second
        var scale: Float,                // relative size
    )

    val flakes = ArrayList<Flake>(COUNT)
    /**
     * A seed gives a repeatable fall; without one the shared default generator is used.
     */
    private val random = if (seed == null) Random.Default else Random(seed)
    private var width = 0f
    private var height = 0f

    /** Size the rain to the board; re-seeds only when the canvas actually changes size. */
    fun resize(w: Float, h: Float) {
        // An empty list always forces a first fill, even at an unchanged size.
        if (w == width && h == height && flakes.isNotEmpty()) return
        width = w
        height = h
        flakes.clear()
        // Starting heights spread over -0.2h to 1.2h. With h = 1000 that is -200 to 1200, so the
        // rain starts already under way.
        for (i in 0 until COUNT) flakes += spawn(random.nextFloat() * (0.4f * h + h) - h * 0.2f)
    }

    /** Move every flake one step of [dt] seconds, recycling those that fell off the board.
     * Call [resize] first so there's a board to fall over. */
    fun advance(dt: Float) {
        // Before a nonzero resize nothing moves.
        if (width <= 0f) return
        // Gravity scales with height, so the time to fall is the same on any board size.
        val gravity = height * 0.55f
        for (f in flakes) {
            f.vy += gravity * dt
            f.x += f.vx * dt
            f.y += f.vy * dt
            f.rotation += f.spin * dt
            // A flake below 1.2h comes back 0.2h to 0.5h above the top, keeping its rotation.
            if (f.y > height * 1.2f) recycle(f)
        }
    }

    private fun spawn(y: Float): Flake = Flake(
        x = random.nextFloat() * width,
        y = y,
        vx = (random.nextFloat() - 0.5f) * width * 0.12f,
        vy = 0.15f * (random.nextFloat() * height),
        rotation = random.nextFloat() * 360f,
        spin = (random.nextFloat() - 0.5f) * 280f,
        scale = 0.6f + random.nextFloat() * 0.7f,
    )

    private fun recycle(f: Flake) {
        f.x = random.nextFloat() * width
        f.y = -height * (0.2f + random.nextFloat() * 0.3f)
        f.vx = (random.nextFloat() - 0.5f) * width * 0.12f
        // Restarts slower than a first spawn, at up to 10% of the height per second rather than
        // 15%.
        f.vy = random.nextFloat() * height * 0.1f
        f.spin = (random.nextFloat() - 0.5f) * 280f
        f.scale = 0.6f + random.nextFloat() * 0.7f
    }

    private companion object {
        const val COUNT = 16
    }
}
