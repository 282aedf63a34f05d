/*
 * Hosts the app's single activity, which draws edge to edge and sets a Compose tree made of the
 * app theme, a full-size surface and a navigation host. Each route string from Screen maps to one
 * screen composable. Every screen gets the same NavController, so each screen moves to the other
 * routes on its own. The host opens on the Main route, and the controller remembered in this
 * composition keeps the back stack.
 */
package com.ak.cropimage

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ak.cropimage.navigation.Screen
import com.ak.cropimage.ui.screens.CropImageScreen
import com.ak.cropimage.ui.screens.FileSelector
import com.ak.cropimage.ui.screens.LineExtractionScreen
import com.ak.cropimage.ui.screens.MainScreen
import com.ak.cropimage.ui.screens.ROIDataScreen
import com.ak.cropimage.ui.screens.TwoPointMeasurementScreen
import com.ak.cropimage.ui.theme.CropImageTheme

class MainActivity : ComponentActivity() {

    /**
     * Calls super first so the activity is set up before edge-to-edge drawing and content are
     * applied. The window then draws behind the system bars, so screens must handle insets
     * themselves.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CropImageTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Khởi tạo Navigation Controller
                    val navController = rememberNavController()

                    // Thiết lập NavHost
                    NavHost(
                        navController = navController,
                        startDestination = Screen.Main.route
                    ) {
                        // Màn hình chính
                        composable(Screen.Main.route) {
                            // This is the start destination. The shared controller lets this
                            // screen push any other route registered in this builder.
                            MainScreen(navController = navController)
                        }

                        // Màn hình cắt ảnh
                        composable(Screen.CropImage.route) {
                            CropImageScreen(navController = navController)
                        }

                        // Màn hình xử lý ảnh
                        composable(Screen.ImageProcessing.route) {
                            LineExtractionScreen(navController = navController)
                        }

                        // Màn hình trích xuất đường dây
                        composable(Screen.LineExtraction.route) {
                            LineExtractionScreen(navController = navController)
                        }

                        // Màn hình ROI data
                        composable(Screen.ROIData.route) {
                            ROIDataScreen(navController = navController)
                        }

                        // Màn hình đo 2 điểm
                        composable(Screen.TwoPointMeasurement.route) {
                            TwoPointMeasurementScreen(navController = navController)
                        }

                        // Màn hình chọn file
                        composable(Screen.FileSelector.route) {
                            // Only routes registered in this builder can be navigated to.
                            // Navigating to a route that is not listed here throws at runtime.
                            FileSelector(navController = navController)
                        }
                    }
                }
            }
        }
    }
}
