/*
 * Builds the line extraction screen's top app bar with a fixed title, the back button as
 * navigation icon, and an actions slot that delegates to LineExtractionTopBarActions. Every state
 * holder is passed straight through unread, so the actions composable does all reading and writing
 * of the processing state.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** 顶部栏；仅在有源图且未显示处理结果时，actions 中显示开始处理按钮。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LineExtractionTopBar(
    navController: NavController,
    context: Context,
    sourceImage: MutableState<Bitmap?>,
    showProcessed: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    selectedColor: MutableState<Int>,
    colorThreshold: MutableFloatState,
    processedImage: MutableState<Bitmap?>
) {
    // TopAppBar is an experimental Material 3 API, which is why this function carries the opt-in
    // annotation.
    TopAppBar(
        title = { Text("线条提取") },
        navigationIcon = { LineExtractionBackButton(navController) },
        actions = {
            LineExtractionTopBarActions(context, sourceImage, showProcessed, isProcessing, selectedColor, colorThreshold, processedImage)
        }
    )
}
