// Stand-in for the bike computer's extension SDK (io.hammerhead.karooext), which no registry
// here serves. The device hands an emitter to each view it starts; whoever plays its part
// implements this.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.ViewEvent

/** What a started data type view sends to the device. */
interface ViewEmitter {
    /** A change to how the device frames the view. */
    fun onNext(event: ViewEvent)

    /** The view's new content. */
    fun updateView(view: RemoteViews)

    /** [cancellable] runs when the device tears the view down. */
    fun setCancellable(cancellable: () -> Unit)
}
