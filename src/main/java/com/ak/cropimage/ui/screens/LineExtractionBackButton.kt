/*
 * Renders the top bar's back arrow, which pops the navigation back stack to leave the line
 * extraction screen when tapped.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** 返回按钮。 */
@Composable
internal fun LineExtractionBackButton(navController: NavController) {
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
