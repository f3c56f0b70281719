/*
 * Binds one data type's render call to the app, context and view config given at construction. A
 * pipeline step then supplies only live data, engine state and settings on each update.
 */
package pl.veldatro.przystanek.extension

import android.content.Context
import io.hammerhead.karooext.models.ViewConfig
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.extension.DashboardDataType.Live
import pl.veldatro.przystanek.extension.DashboardDataType.Render

/** Zamienia bieżące dane jazdy, stan silnika i ustawienia w obiekt Render. */
internal class RenderStep(
    private val dataType: DashboardDataType,
    private val app: App,
    private val context: Context,
    private val config: ViewConfig,
) {
    suspend fun invoke(live: Live, state: RideEngine.State, settings: AppSettings): Render =
        dataType.render(app, context, config, live, state, settings)
}
