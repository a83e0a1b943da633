package app.dalrovan.bikes.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plays the bike computer's side of a started data field: keeps what it sends and shows its views. */
class FieldDevice(private val context: Context) : ViewEmitter {
    val events = LinkedBlockingQueue<ViewEvent>()
    private val views = LinkedBlockingQueue<RemoteViews>()
    var cancel: () -> Unit = {}

    override fun onNext(event: ViewEvent) { events += event }
    override fun updateView(view: RemoteViews) { views += view }
    override fun setCancellable(cancellable: () -> Unit) { cancel = cancellable }

    /** The bitmap of the next view that the field sends, applied as the device applies it, or null after [seconds]. */
    fun nextBitmap(seconds: Long = 10): Bitmap? {
        val view = views.poll(seconds, TimeUnit.SECONDS) ?: return null
        val image = view.apply(context, FrameLayout(context)) as ImageView
        return (image.drawable as BitmapDrawable).bitmap
    }
}
