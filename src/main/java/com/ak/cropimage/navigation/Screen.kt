/*
 * Fixed set of navigation destinations, each a singleton object carrying its route string.
 */
package com.ak.cropimage.navigation

/**
 * Being sealed, a when expression over Screen is exhaustive once every destination is covered.
 */
sealed class Screen(val route: String) {
    object Main : Screen("main_screen")
    object CropImage : Screen("crop_image_screen")
    object ImageProcessing : Screen("image_processing_screen")
    object LineExtraction : Screen("line_extraction_screen")
    object ROIData : Screen("roi_data_screen")
    object FileSelector : Screen("file_selector")
    object TwoPointMeasurement : Screen("two_point_measurement_screen")
}
