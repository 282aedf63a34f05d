/*
 * Shows ROI and two-point measurement results in one shared alert dialog. Each public dialog turns
 * its data into text with toFormattedString and passes it, with a title, to ResultDialog. In that
 * dialog both the close button and a dismissal from outside call onDismiss, so the caller alone
 * decides when the dialog goes away.
 */
package com.ak.cropimage.utils

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ROIDataDialog(roiData: ROIData, onDismiss: () -> Unit) {
    ResultDialog(title = "ROI数据", text = roiData.toFormattedString(), onDismiss = onDismiss)
}

@Composable
fun TwoPointMeasurementDialog(measurementData: TwoPointMeasurementData, onDismiss: () -> Unit) {
    ResultDialog(title = "测量结果", text = measurementData.toFormattedString(), onDismiss = onDismiss)
}

@Composable
private fun ResultDialog(title: String, text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭")
            }
        },
        title = { Text(title) },
        text = { Text(text) }
    )
}
