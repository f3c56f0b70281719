/*
 * Terminal collector for the Render flow: each Render is turned into views by the painter and
 * pushed to the Karoo view emitter, one update per value.
 */
package pl.veldatro.przystanek.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import kotlinx.coroutines.flow.FlowCollector
import pl.veldatro.przystanek.extension.DashboardDataType.Painter
import pl.veldatro.przystanek.extension.DashboardDataType.Render

internal class RenderViewCollector(
    private val emitter: ViewEmitter,
    private val painter: Painter,
    private val context: Context,
) : FlowCollector<Render> {
    override suspend fun emit(value: Render) {
        emitter.updateView(painter.views(context, value))
    }
}
