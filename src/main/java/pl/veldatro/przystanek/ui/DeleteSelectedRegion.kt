/*
 * Asks the app's downloader to delete a region, passing the display name that regionName builds
 * for the locale.
 */
package pl.veldatro.przystanek.ui

import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.data.Region

internal suspend inline fun deleteSelectedRegion(
    app: App,
    region: Region,
    locale: Locale,
) {
    app.downloader.deleteRegion(
        region = region,
        name = regionName(locale, region),
    )
}
