/*
 * Steps run in a fixed order. First it fetches the index and downloads every region, creates
 * PrzystanekExtension as a service, binds it to two hosts, and feeds the route and Recording. It
 * then rides the first legs, feeding one position and six streams per step. Afterwards each host's
 * views are inflated and their canvas bitmaps saved for each theme, and the wide host's streams,
 * the device effects and the map events are printed. Teardown stops the hosts before the extension
 * is destroyed.
 */
package pl.veldatro.przystanek.extension

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.DataType
import io.hammerhead.karooext.models.HideSymbols
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.ShowSymbols
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.core.Geo
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/**
 * The README's example of the extension, not a test (its name keeps it out of `mvn test`):
 * `mvn -B -q test -Dtest=ExtensionExample`. It plays the host's part only: the Karoo stand-in
 * binds the extension, the local server serves the sample places, a short ride along the Kraków
 * loop of RideEngine.simulateRoute is fed with speed and distance streams, and each field's view
 * is written to target/example as PNG (wide and narrow, light and dark).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensionExample {
    @Test
    fun run() {
        val server = LocalServer().start()
        val device = KarooStandIn.install().also { it.hostBase = server.base }
        val app = App.instance
        app.karoo.connect()
        // Downloads every region in the index, one after another, so the extension finds places.
        runBlocking { app.downloader.refreshIndex().regions.forEach { app.downloader.downloadRegion(it) } }
        println("Places downloaded: ${app.store.poiCount()}")

        // create() runs the service's onCreate.
        val ext = Robolectric.buildService(PrzystanekExtension::class.java).create().get()
        // Two hosts bound with different ViewConfig sizes, so every view is rendered once for
        // each.
        val hosts = mapOf(
            "wide" to device.bind(ext, ViewConfig(Pair(60, 20), Pair(480, 240), 0)),
            "narrow" to device.bind(ext, ViewConfig(Pair(30, 15), Pair(240, 120), 0)),
        )
        // The loop of RideEngine.simulateRoute, as the Karoo's navigation hands it over.
        val lats = doubleArrayOf(50.0617, 50.054, 50.047, 50.042, 50.030, 50.0203, 50.005, 49.976, 49.985, 50.010, 50.030, 50.052, 50.0617)
        val lons = doubleArrayOf(19.9373, 19.933, 19.918, 19.895, 19.860, 19.8205, 19.825, 19.828, 19.870, 19.900, 19.925, 19.940, 19.9373)
        // Round-tripping through the encoding gives the same points the extension receives, and
        // route.length feeds the distance to destination.
        val route = Geo.decodePolyline(Geo.encodePolyline(lats, lons))
        device.feed(OnNavigationState(OnNavigationState.NavigationState.NavigatingRoute(Geo.encodePolyline(lats, lons), "Kraków – Tyniec", false)))
        device.feed(RideState.Recording)
        // No event marks the route as taken up, so the run just waits half a second.
        Thread.sleep(500)

        // A short ride: the first five legs (to Tyniec) in 150 m steps at 27 km/h.
        val speed = 7.5
        var done = 0.0
        for (i in 0 until 5) {
            val leg = Geo.distance(lats[i], lons[i], lats[i + 1], lons[i + 1])
            // At least one step per leg, each about 150 m: a 910 m leg gives 6 steps of about 152
            // m, and a 100 m leg gives one step.
            val steps = (leg / 150).toInt().coerceAtLeast(1)
            for (s in 1..steps) {
                // f reaches 1 on the last step, so that step lands on the next vertex.
                val f = s.toDouble() / steps
                device.feed(OnLocationChanged(lats[i] + (lats[i + 1] - lats[i]) * f, lons[i] + (lons[i + 1] - lons[i]) * f))
                // Adds one step's share, so after a leg done has grown by the leg's full length.
                done += leg / steps
                feed(device, "TYPE_SPEED_ID", DataType.Field.SPEED, speed)
                feed(device, "TYPE_AVERAGE_SPEED_ID", DataType.Field.AVERAGE_SPEED, 7.1)
                feed(device, "TYPE_DISTANCE_ID", DataType.Field.DISTANCE, done)
                // Remaining distance is the decoded route length minus what has been ridden.
                feed(device, "TYPE_DISTANCE_TO_DESTINATION_ID", DataType.Field.DISTANCE_TO_DESTINATION, route.length - done)
                // done over the 7.1 average speed gives seconds, times 1000, so elapsed time
                // agrees with the average.
                feed(device, "TYPE_ELAPSED_TIME_ID", DataType.Field.ELAPSED_TIME, done / 7.1 * 1000)
                // The gear maximum goes in as an extra field of the same data point.
                feed(device, "TYPE_SHIFTING_REAR_GEAR_ID", DataType.Field.SHIFTING_REAR_GEAR, 7.0, DataType.Field.SHIFTING_REAR_GEAR_MAX to 12.0)
                Thread.sleep(40)
            }
        }
        // Waits until KarooStandIn has delivered every queued event before rendering.
        device.awaitDelivered()

        val out = File("target/example").apply { mkdirs() }
        for (theme in listOf(FieldTheme.LIGHT, FieldTheme.DARK)) {
            app.settings.update { it.copy(fieldTheme = theme) }
            // Two seconds for the fields to redraw in the new theme, since there is nothing to
            // await.
            Thread.sleep(2_000)
            for ((size, host) in hosts) for ((id, view) in host.views) {
                // A host holds a view only once the extension has sent one. apply inflates it into
                // a FrameLayout, and hosts' entries without a view are skipped.
                val root = view.view?.apply(app, FrameLayout(app)) ?: continue
                val bitmap = (root.findViewById<ImageView>(R.id.canvas)!!.drawable as BitmapDrawable).bitmap
                // Named by the view id after its slash, then host size and theme.
                val file = File(out, "${id.substringAfter('/')}-$size-${theme.name.lowercase()}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("View: $file ${bitmap.width}x${bitmap.height}")
            }
        }

        val wide = hosts.getValue("wide")
        for ((id, s) in wide.streams) {
            // Streaming states give their SINGLE field, and other states map to null.
            val values = s.values.map { (it as? StreamState.Streaming)?.dataPoint?.values?.get(DataType.Field.SINGLE) }
            println("Stream $id: ${values.size} values, last ${values.lastOrNull()}, distinct ${values.distinct().take(12)}")
        }
        device.effects.forEach { println("Effect: $it") }
        // The ShowSymbols and HideSymbols events the extension sent to the wide host's map.
        wide.map.values.forEach { e ->
            when (e) {
                is ShowSymbols -> println("Map: show ${e.symbols.size}: ${e.symbols.take(4).joinToString { it.name.orEmpty() }}, ...")
                is HideSymbols -> println("Map: hide ${e.symbolIds}")
            }
        }
        // Hosts stop before the extension is destroyed, and then the server and KarooStandIn go.
        hosts.values.forEach { it.stop() }
        ext.onDestroy()
        server.stop()
        KarooStandIn.uninstall()
    }

    /**
     * Wraps value and any further fields into one DataPoint of type and feeds it as Streaming.
     */
    private fun feed(device: KarooStandIn, type: String, field: String, value: Double, vararg more: Pair<String, Double>) =
        device.feedStream(type, StreamState.Streaming(DataPoint(type, mapOf(field to value, *more))))
}
