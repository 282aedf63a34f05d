/*
 * Draws the crop screen's top app bar, whose buttons are driven by two shared states: showResult,
 * and cropData, whose bitmap tells whether an image is loaded. The back button steps back in
 * order: from the result to editing, then to image selection when an image is loaded, otherwise
 * off the navigation back stack. The crop button shows only while editing with an image loaded and
 * calls performCrop, and the edit button shows only while the result is shown.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ak.cropimage.R
import com.ak.cropimage.model.CropData

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CropImageTopBar(
    navController: NavController,
    returnToImageSelection: () -> Unit,
    showResult: MutableState<Boolean>,
    cropData: MutableState<CropData?>,
    performCrop: () -> Unit,
) {
    TopAppBar(
        title = {
            Text(
                text = stringResource(R.string.crop_image),
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        },
        navigationIcon = {
            IconButton(
                onClick = {
                    if (showResult.value) {
                        // Leaving the result view keeps cropData, so the crop button appears again
                        // for the same image.
                        showResult.value = false
                    } else {
                        // Go back to image selection screen if we have an image from it
                        if (cropData.value?.bitmap != null) {
                            returnToImageSelection()
                        } else {
                            navController.popBackStack()
                        }
                    }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        },
        actions = {
            if (!showResult.value && cropData.value?.bitmap != null) {
                IconButton(onClick = performCrop) {
                    Icon(Icons.Default.Check, contentDescription = stringResource(R.string.crop))
                }
            }
            if (showResult.value) {
                // Does the same as the back button while the result is shown.
                IconButton(onClick = { showResult.value = false }) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit))
                }
            }
        }
    )
}
