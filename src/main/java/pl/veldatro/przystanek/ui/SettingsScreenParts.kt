/*
 * Holds the fixed item bodies of the settings list as composable lambdas on one object. Because
 * object properties are initialized once, the list builder passes the same lambda instances on
 * every build instead of creating new inline ones. Each list lambda discards its LazyItemScope and
 * resolves its text from string resources during composition, so the active locale applies.
 * serverUrlLabel is the exception: it takes no scope and serves as the label slot of the server
 * URL text field.
 */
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
internal object SettingsScreenParts {
  /**
   * The header block is an eyebrow, then a 10 dp gap, then the display title.
   */
  internal val header: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        Eyebrow(text = stringResource(id = R.string.settings_eyebrow))
        // A spacer with only a height has zero width, so it adds vertical space between the
        // eyebrow and the title and nothing else.
        Spacer(modifier = Modifier.height(10.dp))
        // The title is passed as two separate strings.
        Display(a = stringResource(id = R.string.settings_title_a),
            b = stringResource(id = R.string.settings_title_b))
      }

  /**
   * This text is a literal, not a string resource, so it reads the same in every app language.
   */
  internal val version: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = "Coffee Radar 0.4.3 · Kestrel Works",
            modifier = Modifier.padding(top = 16.dp))
      }

  /**
   * The licence text may wrap to four lines and sits only 4 dp below whatever precedes it.
   */
  internal val licenses: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.licenses), modifier = Modifier.padding(top =
            4.dp), maxLines = 4)
      }

  /**
   * Adapts the argument-less FieldPreview to the item-lambda shape so it can sit in the list like
   * the other parts.
   */
  internal val fieldPreview: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        FieldPreview()
      }

  /**
   * The section headers here differ only in their string resource. Where each section begins is
   * decided by the order in which the list places them, not by this object.
   */
  internal val profilesHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.profiles))
      }

  internal val alertsHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_alerts))
      }

  internal val categoriesHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.categories))
      }

  /**
   * In this column-header row, the weighted spacer takes all leftover width and pushes both labels
   * to the right edge.
   */
  internal val categoryColumns: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Modifier.weight is available only inside the Row's scope, so this spacer must stay a
          // direct child of the Row to keep pushing the labels right.
          Spacer(modifier = Modifier.weight(1f))
          // Equal fixed 52 dp widths keep the two labels the same size whatever their text length.
          MetaText(text = stringResource(id = R.string.col_map),
              modifier = Modifier.width(52.dp))
          // Declared second, so the alert label is the rightmost column and the map label sits
          // just left of it.
          MetaText(text = stringResource(id = R.string.col_alert),
              modifier = Modifier.width(52.dp))
        }
      }

  /**
   * Unlike its neighbours, this lambda takes no LazyItemScope, so it fits a plain composable slot
   * rather than a list item.
   */
  internal val serverUrlLabel: @Composable () -> Unit =
      @Composable {
        // This uses a bare Text with Type.meta and no padding or modifier, leaving its placement
        // to the text field that hosts it as a label.
        Text(text = stringResource(id = R.string.server_url), style = Type.meta)
      }

  internal val generalHeader: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_general))
      }

  /**
   * Only bottom padding is set, so the label sits directly under whatever precedes it and 6 dp
   * above the control below.
   */
  internal val languageLabel: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_language),
            modifier = Modifier.padding(bottom = 6.dp))
      }

  /**
   * The 16 dp top padding separates this label from what precedes it, and the 6 dp bottom padding
   * matches the language label.
   */
  internal val themeLabel: @Composable (LazyItemScope) -> Unit =
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_field_theme),
            modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
      }
}
