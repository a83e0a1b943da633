/*
 * Sets up the extension with a single data type, the Bikes board, and matches bonus-action ids
 * against ACTION_OPEN, logging a warning for any other id.
 */
package app.dalrovan.bikes.extension

import android.content.Intent
import android.util.Log
import app.dalrovan.bikes.MainActivity
import app.dalrovan.bikes.game.GameStore
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension

class BikesExtension : KarooExtension(EXTENSION_ID, VERSION) {

    /**
     * The data type is built with this extension's own EXTENSION_ID, which BikesDataType passes to
     * DataTypeImpl alongside its TYPE_ID.
     */
    override val types: List<DataTypeImpl> = listOf(BikesDataType(EXTENSION_ID))

    override fun onCreate() {
        super.onCreate()
        // Load the game store when the extension service starts.
        GameStore.ensureLoaded(applicationContext)
    }

    // Bonus action opens the companion app.
    override fun onBonusAction(actionId: String) {
        Log.d(TAG, "action $actionId")
        when (actionId) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            ACTION_OPEN -> applicationContext.startActivity(
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            else -> Log.w(TAG, "unknown action $actionId")
        }
    }

    companion object {
        const val EXTENSION_ID = "bikes333"
        const val VERSION = "0.1"
        const val ACTION_OPEN = "bikes-open"
        private const val TAG = "Bikes333"
    }
}
