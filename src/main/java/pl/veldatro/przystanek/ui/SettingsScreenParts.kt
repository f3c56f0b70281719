@file:Suppress("UNCHECKED_CAST")

package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R

// Shared composable lambdas used by the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * The header block is an eyebrow, then a 10 dp gap, then the display title.
   */
  internal val lambda_1: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        Eyebrow(text = stringResource(id = R.string.settings_eyebrow))
        Spacer(modifier = Modifier.Companion.height(10.dp))
        // The title is passed as two separate strings.
        Display(a = stringResource(id = R.string.settings_title_a),
            b = stringResource(id = R.string.settings_title_b))
      }

  /**
   * This text is a literal, not a string resource, so it reads the same in every app language.
   */
  internal val lambda_10: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = "Coffee Radar 0.4.3 · Kestrel Works",
            modifier = Modifier.Companion.padding(top = 16.dp))
      }

  /**
   * The licence text may wrap to four lines and sits only 4 dp below whatever precedes it.
   */
  internal val lambda_11: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.licenses), modifier = Modifier.Companion.padding(top =
            4.dp), maxLines = 4)
      }

  internal val lambda_12: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        FieldPreview()
      }

  /**
   * The numeric suffixes do not follow declaration order (lambda_9 sits between lambda_5 and
   * lambda_6), so find entries by name.
   */
  internal val lambda_2: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.profiles))
      }

  internal val lambda_3: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_alerts))
      }

  internal val lambda_4: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.categories))
      }

  /**
   * In this column-header row, the weighted spacer takes all leftover width and pushes both labels
   * to the right edge.
   */
  internal val lambda_5: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        Row(
          modifier = Modifier.Companion.fillMaxWidth(),
          verticalAlignment = Alignment.Companion.CenterVertically
        ) {
          Spacer(modifier = Modifier.Companion.weight(1f))
          // Equal fixed 52 dp widths keep the two labels the same size whatever their text length.
          MetaText(text = stringResource(id = R.string.col_map),
              modifier = Modifier.Companion.width(52.dp))
          MetaText(text = stringResource(id = R.string.col_alert),
              modifier = Modifier.Companion.width(52.dp))
        }
      }

  /**
   * Unlike its neighbours, this lambda takes no LazyItemScope, so it fits a plain composable slot
   * rather than a list item.
   */
  internal val lambda_9: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(id = R.string.server_url), style = Type.meta)
      }

  internal val lambda_6: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_general))
      }

  internal val lambda_7: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_language),
            modifier = Modifier.Companion.padding(bottom = 6.dp))
      }

  /**
   * The 16 dp top padding separates this label from what precedes it, and the 6 dp bottom padding
   * matches the language label.
   */
  internal val lambda_8: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_field_theme),
            modifier = Modifier.Companion.padding(top = 16.dp, bottom = 6.dp))
      }
}
