// Stand-in for the bike computer's extension SDK (io.hammerhead.karooext), which no registry
// here serves. The device is not rebuilt: whoever plays its part calls startView directly.
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

/** One data type of [extension], known to the device by [typeId]. */
abstract class DataTypeImpl(val extension: String, val typeId: String) {

    /** Starts the type's view: the implementation sends what it shows through [emitter]. */
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
