/*
 * Holds the maps screen's fixed list items and dialog text as shared composable lambdas, so
 * MapsScreen passes the same instance on every composition. Each one reads its string resource at
 * composition, so it follows the current language.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R

// Shared composable lambdas used by the maps screen.
internal object MapsScreenParts {
  /**
   * This is lazy-list item content, with LazyItemScope as its parameter. It captures nothing, so
   * one shared instance serves every composition.
   */
  internal val downloadedHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.downloaded))
      }

  /**
   * Same shape as downloadedHeader; it titles the section of regions not yet held locally.
   */
  internal val availableHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.available))
      }

  /**
   * The attribution text may wrap to at most four lines and gets 16 dp of top padding.
   */
  internal val attribution: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.attribution), modifier = Modifier.padding(top = 16.dp),
            maxLines = 4)
      }

  /**
   * No-receiver shape for AlertDialog's text slot, giving the body of the delete-region
   * confirmation in MapsScreen.
   */
  internal val deleteRegionText: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.delete_region_body), style = Type.body)
      }
}
