// Stand-in for the bike computer's extension SDK (io.hammerhead.karooext), which no registry
// here serves: the models that pass between the device and a data type's view.
package io.hammerhead.karooext.models

/** How the device shows a view: its size in pixels, and whether it is only a preview. */
data class ViewConfig(val viewSize: Pair<Int, Int>, val preview: Boolean)

/** An event a view sends through its emitter. */
sealed interface ViewEvent

/** Whether the device draws its header over the view. */
data class UpdateGraphicConfig(val showHeader: Boolean) : ViewEvent

/** A state message for the view's stream, in [color] when one is given. */
data class ShowCustomStreamState(val message: String, val color: Int?) : ViewEvent
