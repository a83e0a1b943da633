package app.dalrovan.bikes.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.widget.RemoteViews
import app.dalrovan.bikes.R
import app.dalrovan.bikes.game.BikesGame
import app.dalrovan.bikes.game.GameStore
import app.dalrovan.bikes.ui.BoardPainter
import app.dalrovan.bikes.ui.TileRain
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * Data field "Bikes". In preview it shows the demo board; otherwise it shows
 * the live board, redrawn whenever the stored game or career changes.
 */
class BikesDataType(extension: String) : DataTypeImpl(extension, TYPE_ID) {

    /**
     * One instance is shared by every won-board render.
     */
    private val stillRain = TileRain(11)

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        Log.d(TAG, "startView config=$config")
        val job = CoroutineScope(Dispatchers.IO).launch {
            emitter.onNext(UpdateGraphicConfig(showHeader = false))
            emitter.onNext(ShowCustomStreamState("", null))

            if (config.preview) {
                // Preview: render the demo once without subscribing to the store.
                emitter.updateView(render(context, BikesGame.demo(), hud = null, config))
                return@launch
            }

            GameStore.ensureLoaded(context)
            // combine emits only after both flows have a value, then again whenever either
            // changes.
            combine(GameStore.game, GameStore.career) { g, c -> g to c }.collect { (game, career) ->
                if (game == null) return@collect
                emitter.updateView(
                    render(
                        context,
                        game,
                        BoardPainter.Hud(career.ride, career.best, career.wins),
                        config,
                    ),
                )
            }
        }
        // The collect never finishes on its own; cancelling here stops it when the view is torn
        // down.
        emitter.setCancellable { job.cancel() }
    }

    private fun render(context: Context, game: BikesGame, hud: BoardPainter.Hud?, config: ViewConfig): RemoteViews {
        val (w, h) = fieldSize(config)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        // A won board gets the still (non-animating) background.
        val background = if (game.won) stillRain else null
        BoardPainter.draw(Canvas(bmp), w.toFloat(), h.toFloat(), game, hud, rain = background, res = context.resources)
        val rv = RemoteViews(context.packageName, R.layout.bikes_field)
        rv.setImageViewBitmap(R.id.board, bmp)
        return rv
    }

    /**
     * Field pixels from the view config, with a safety clamp so painting
     * stays memory-bounded.
     */
    private fun fieldSize(config: ViewConfig): Pair<Int, Int> {
        // Each non-positive dimension falls back to its default on its own.
        var w = config.viewSize.first.takeIf { it > 0 } ?: DEFAULT_W
        var h = config.viewSize.second.takeIf { it > 0 } ?: DEFAULT_H
        // Widened to Long so the product of two large Ints cannot overflow.
        val pixels = w.toLong() * h
        if (pixels > MAX_PIXELS) {
            // Scaling both sides by the square root keeps the aspect ratio while bringing the area
            // to the cap; 1000x1000 gives scale ≈0.671, so 670x670 = 448,900 pixels.
            val scale = sqrt(MAX_PIXELS.toDouble() / pixels)
            // Truncation keeps the area at or under the cap, and the floor of 1 keeps createBitmap
            // from getting a zero size.
            w = (w * scale).toInt().coerceAtLeast(1)
            h = (h * scale).toInt().coerceAtLeast(1)
        }
        return w to h
    }

    companion object {
        const val TYPE_ID = "bikes-board"

        // Fallbacks used when the view reports no size.
        private const val DEFAULT_W = 478
        private const val DEFAULT_H = 642

        // ~0.45 MP ≈ 0.9 MB RGB_565 field bitmap.
        private const val MAX_PIXELS = 450_000L

        private const val TAG = "Bikes333"
    }
}
