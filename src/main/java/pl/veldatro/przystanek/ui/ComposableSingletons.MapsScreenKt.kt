@file:Suppress("UNCHECKED_CAST")

package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R

// Shared composable lambdas used by the maps screen.
internal object `ComposableSingletons$MapsScreenKt` {
  /**
   * This is lazy-list item content, with LazyItemScope as receiver, then Composer and change
   * flags. Each key is distinct within the object, and false marks the lambda untracked because it
   * captures nothing.
   */
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1169613344, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.downloaded))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-987880095, false,
      @Composable { _: LazyItemScope ->
        SectionHeader(stringResource(id = R.string.available))
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The attribution text may wrap to at most four lines and gets 16 dp of top padding.
   */
  internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(2000857539, false,
      @Composable { _: LazyItemScope ->
        MetaText(text = stringResource(id = R.string.attribution), modifier = Modifier.Companion.padding(top = 16.dp),
            maxLines = 4)
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
      922032298, false,
      @Composable {
        Text(text = stringResource(id = R.string.delete_region_body), style = Type.body)
      }) as Function2<Composer, Int, Unit>
}
