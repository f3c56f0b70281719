/*
 * Holds three empty-state list items for the route screen. Each is an EmptyState card showing an
 * icon and a title.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.R

// Shared composable lambdas used by the route screen.
internal object RouteScreenParts {
  /**
   * Each empty state here sets only icon and title. The message is empty and both action arguments
   * are null, so nothing is captured and one shared instance serves every composition.
   */
  internal val noStops: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        EmptyState(icon = R.drawable.lc_route, title = stringResource(id = R.string.stops_none), body = "",
            cta = null, onCta = null)
      }

  /**
   * With the body empty, EmptyState drops the body text and its spacer, leaving the icon tile
   * directly above the title.
   */
  internal val waitingForGps: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        EmptyState(icon = R.drawable.lc_locate_fixed, title = stringResource(id = R.string.field_waiting_gps),
            body = "", cta = null, onCta = null)
      }

  /**
   * Null cta and onCta mean the card never shows its download button.
   */
  internal val nothingNear: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        EmptyState(icon = R.drawable.lc_map_pin, title = stringResource(id = R.string.field_nothing), body = "",
            cta = null, onCta = null)
      }
}
