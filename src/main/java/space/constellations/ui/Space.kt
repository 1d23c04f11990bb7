/*
 * Named spacing steps in density-independent pixels, rising from 2 dp to 32 dp.
 */
package space.constellations.ui

import androidx.compose.ui.unit.dp

object Space {    val xxs = 2.dp
    val xs  = 4.dp
    val sm  = 8.dp
    val md  = 12.dp
    val lg  = 16.dp
    val xl  = 24.dp
    val xxl = 32.dp
}
