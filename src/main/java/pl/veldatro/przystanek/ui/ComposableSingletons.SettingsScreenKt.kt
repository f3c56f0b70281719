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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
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
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-428114072, false,
      @Composable { _: LazyItemScope ->
        Eyebrow(text = stringResource(id = R.string.settings_eyebrow))
        Spacer(modifier = Modifier.Companion.height(10.dp))
        // The title is passed as two separate strings.
        Display(a = stringResource(id = R.string.settings_title_a),
            b = stringResource(id = R.string.settings_title_b))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * This text is a literal, not a string resource, so it reads the same in every app language.
   */
  internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-914689276, false,
      @Composable { _: LazyItemScope ->
        MetaText(text = "Coffee Radar 0.4.3 · Kestrel Works",
            modifier = Modifier.Companion.padding(top = 16.dp))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The licence text may wrap to four lines and sits only 4 dp below whatever precedes it.
   */
  internal val lambda_11: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-191398843, false,
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.licenses), modifier = Modifier.Companion.padding(top =
            4.dp), maxLines = 4)
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_12: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1832700858, false,
      @Composable { _: LazyItemScope ->
        FieldPreview()
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The numeric suffixes do not follow declaration order (lambda_9 sits between lambda_5 and
   * lambda_6), so find entries by name.
   */
  internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1968658271, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.profiles))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-156437726, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_alerts))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1138565786, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.categories))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * In this column-header row, the weighted spacer takes all leftover width and pushes both labels
   * to the right edge.
   */
  internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-415275353, false,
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
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Unlike its neighbours, this lambda takes no LazyItemScope, so it fits a plain composable slot
   * rather than a list item.
   */
  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1666936169, false,
      @Composable {
        Text(text = stringResource(id = R.string.server_url), style = Type.meta)
      }) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1031305513, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.section_general))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1754595946, false,
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_language),
            modifier = Modifier.Companion.padding(bottom = 6.dp))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The 16 dp top padding separates this label from what precedes it, and the 6 dp bottom padding
   * matches the language label.
   */
  internal val lambda_8: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(487116288, false,
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.settings_field_theme),
            modifier = Modifier.Companion.padding(top = 16.dp, bottom = 6.dp))
      }) as Function3<LazyItemScope, Composer, Int, Unit>
}
