// Stand-in for the bike computer's extension SDK (io.hammerhead.karooext), which no registry
// here serves. The device that binds to the service and calls it is not rebuilt: whoever plays
// its part starts the service and calls these members directly.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** An extension service: named by [extension] at [version], offering its data [types]. */
abstract class KarooExtension(val extension: String, val version: String) : Service() {

    /** The data types this extension serves; the device starts their views. */
    open val types: List<DataTypeImpl> = emptyList()

    /** The device calls this when the rider triggers one of the extension's bonus actions. */
    open fun onBonusAction(actionId: String) {}

    /** No device binds here, so there is no binder to hand out. */
    override fun onBind(intent: Intent?): IBinder? = null
}
