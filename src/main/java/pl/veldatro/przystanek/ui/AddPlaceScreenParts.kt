/*
 * Keeps the add-place screen's name-field label as a single composable lambda. It captures
 * nothing, so one instance serves every composition and reads add_name at composition time.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.veldatro.przystanek.R
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the add-place screen.
internal object AddPlaceScreenParts {
  /**
   * The no-receiver composable shape of a text field's label.
   */
  internal val nameLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.add_name), style = Type.meta)
      }
}
