@file:Suppress("UNCHECKED_CAST")

package pl.veldatro.przystanek.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import pl.veldatro.przystanek.R
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the add-place screen.
internal object `ComposableSingletons$AddPlaceScreenKt` {
  /**
   * The cast gives this lambda the no-receiver composable shape, taking only the Composer and the
   * Int change flags.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1394207266, false,
      @Composable {
        Text(text = stringResource(id = R.string.add_name), style = Type.meta)
      }) as Function2<Composer, Int, Unit>
}
