/*
 * Turns a region download into a no-argument callback. Each invoke launches a new coroutine in
 * scope that calls downloadRegion with the region and its locale-specific label.
 */
package pl.veldatro.przystanek.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.data.Region

internal class DownloadRegionAction(
    private val scope: CoroutineScope,
    private val app: App,
    private val region: Region,
    private val locale: Locale,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and every call starts its own coroutine, so two quick calls give
        // two downloadRegion calls.
        scope.launch {
            app.downloader.downloadRegion(
                region = region,
                label = regionName(locale, region),
            )
        }
    }
}
