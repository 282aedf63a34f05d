/*
 * Composable back arrow button that pops the NavController back stack on click; popBackStack
 * simply returns false when there is no entry to pop.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * 实现顶部应用栏
 *
 * 返回按钮：点击时弹出导航返回栈。
 * */
class FileSelectorBackButton(private val navController: NavController) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        IconButton(onClick = { navController.popBackStack() }) {
            // contentDescription gives screen readers the back label.
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回")
        }
    }
}
