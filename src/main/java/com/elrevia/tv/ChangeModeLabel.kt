package com.elrevia.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/** Content of the "Change mode" button. */
internal val ChangeModeLabel: @Composable RowScope.() -> Unit = { Text("Change mode") }
