package com.ak.cropimage.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ak.cropimage.navigation.Screen

/**
 * Routes of the crop tool. Preprocess is where its image comes from: the file selector, which
 * hands the chosen image back as "selected_bitmap".
 */
object NavigationHandler {
    object CropImageRoutes {
        val Preprocess: String = Screen.FileSelector.route
    }
}

/**
 * The crop tool's message helper, made with the screen's context and handed to its picker, which
 * calls none of its members.
 */
class BubbleMessageManager(context: Context)

/**
 * The crop tool's picker: offers to choose the image from storage.
 */
@Composable
fun PhotoSelector(
    onSelectFromExternalStorage: () -> Unit,
    navController: NavController,
    cropNavController: NavController,
    bubbleManager: BubbleMessageManager
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            tint = LightText.copy(alpha = 0.6f)
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "选择图片开始裁剪",
            color = LightText,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))
        Button(
            onClick = onSelectFromExternalStorage,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentColor)
        ) {
            Text("从存储中选择图片", style = MaterialTheme.typography.titleMedium)
        }
    }
}
