/*
 * Main menu screen: a bold title above four full-width gradient buttons, each of which navigates
 * to a route from Screen through the NavController passed in. MainScreen lays the menu out inside
 * a Scaffold whose top bar is transparent and has an empty title. FeatureButton draws its own
 * horizontal gradient, because the Material button container is set to transparent. Both
 * composables share the private top-level colours.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ak.cropimage.navigation.Screen

// 配色方案 - 深灰蓝主题
private val DarkGrayBlue = Color(0xFF1A2238)      // 深灰蓝
private val DarkSlateGray = Color(0xFF2A3344)       // 深石板灰
private val ButtonGradient1 = Color(0xFF3A7BD5)    // 蓝色
private val ButtonGradient2 = Color(0xFF3A6073)    // 深青灰

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(navController: NavController) {
    // The gradient runs from 0 to 3000 px. On a taller screen, the area below 3000 px keeps the
    // end colour, because the brush clamps by default.
    val backgroundGradient = Brush.verticalGradient(
        colors = listOf(DarkGrayBlue, DarkSlateGray),
        startY = 0f,
        endY = 3000f
    )

    // Padding is applied before background, so the gradient starts below the top bar rather than
    // behind it.
    Scaffold(
           topBar = {

            TopAppBar(
               title = { Text("") },
               colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = LightText
                )
             )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(backgroundGradient),
            contentAlignment = Alignment.TopStart,
        ) {
            // align(Alignment.Center) overrides the Box's TopStart alignment for this column. The
            // column wraps its own height, so the vertical centring comes from align, not from
            // verticalArrangement.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "欢迎使用图像工具集",
                    color = LightText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )

                // There is 48 dp between the title and the first button, then 16 dp between each
                // pair of buttons.
                Spacer(modifier = Modifier.height(48.dp))

                // Each tap calls navigate with that screen's route, which adds a new entry to the
                // back stack.
                FeatureButton(
                    text = "图片裁剪",
                    onClick = { navController.navigate(Screen.CropImage.route) }
                )

                Spacer(modifier = Modifier.height(16.dp))

                FeatureButton(
                    text = "图片处理",
                    onClick = { navController.navigate(Screen.ImageProcessing.route) }
                )

                Spacer(modifier = Modifier.height(16.dp))

                FeatureButton(
                    text = "获取ROI数据",
                    onClick = { navController.navigate(Screen.ROIData.route)  }
                )

                Spacer(modifier = Modifier.height(16.dp))

                FeatureButton(
                    text = "两点测量",
                    onClick = { navController.navigate(Screen.TwoPointMeasurement.route) }
                )

            }
        }
    }
}



/**
 * FeatureButton is a fixed 60 dp tall, fills the available width, and shows the given text on a
 * blue-to-grey gradient.
 */
@Composable
fun FeatureButton(
    text: String,
    onClick: () -> Unit
) {
    val buttonGradient = Brush.horizontalGradient(
        colors = listOf(ButtonGradient1, ButtonGradient2)
    )

    // The container is transparent so the inner Box's gradient can show through. That gradient
    // covers only the area inside the Button's default content padding.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent
        )
    ) {
        // fillMaxSize fills the Button's content area, so the gradient spans the whole padded
        // interior rather than only the text.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(buttonGradient),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = LightText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
