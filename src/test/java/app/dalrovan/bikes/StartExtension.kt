/*
 * Acts as the bike computer toward the extension and prints each thing it does. It finds the one
 * service in this package that answers the extension intent action and creates it. It then walks
 * the XML resource named by that service's EXTENSION_INFO meta-data. Each DataType tag starts that
 * type's view in preview and live modes and saves every board shown, and each BonusAction tag
 * calls onBonusAction and reports the activity it started.
 */
package app.dalrovan.bikes

import android.content.Intent
import android.content.pm.PackageManager
import app.dalrovan.bikes.extension.FieldDevice
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.ViewConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * Plays the bike computer's part for the extension, and no more: `mvn -B test -Dtest=StartExtension`.
 * It finds and starts the extension service, starts each declared data field's view in preview and
 * live, saving each board it shows under target/start/, and triggers each declared bonus action.
 */
@RunWith(RobolectricTestRunner::class)
class StartExtension {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val found = app.packageManager.queryIntentServices(
            Intent("io.hammerhead.karooext.KAROO_EXTENSION").setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single().serviceInfo
        val service = Robolectric.buildService(Class.forName(found.name).asSubclass(KarooExtension::class.java)).create().get()
        println("Started ${found.name}, extension ${service.extension} ${service.version}")

        val info = app.resources.getXml(found.metaData.getInt("io.hammerhead.karooext.EXTENSION_INFO"))
        while (info.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags are looked at; text and end tags are skipped.
            if (info.eventType != XmlPullParser.START_TAG) continue
            when (info.name) {
                "DataType" -> {
                    val type = service.types.single { it.typeId == info.getAttributeValue(null, "typeId") }
                    // Preview asks for 0×0 and live for 478×642; a fresh FieldDevice for each mode
                    // keeps the two modes' frames apart.
                    for ((mode, config) in listOf("preview" to ViewConfig(0 to 0, true), "live" to ViewConfig(478 to 642, false))) {
                        val device = FieldDevice(service)
                        type.startView(service, config, device)
                        var shown = 0
                        while (true) {
                            // The first frame may take up to 10 seconds and later ones up to 1;
                            // the loop ends at the first wait that yields no view.
                            val board = device.nextBitmap(if (shown == 0) 10 else 1) ?: break
                            println("Data field ${type.typeId} ($mode) showed ${savePng(board, "${type.typeId}-$mode-${++shown}")}")
                        }
                        // Runs the cancellable that the view registered, if it registered one.
                        device.cancel()
                    }
                }
                "BonusAction" -> {
                    val actionId = info.getAttributeValue(null, "actionId")
                    service.onBonusAction(actionId)
                    // Prints null when the action started no activity.
                    println("Bonus action $actionId started ${shadowOf(app).nextStartedActivity?.component?.className}")
                }
            }
        }
    }
}
