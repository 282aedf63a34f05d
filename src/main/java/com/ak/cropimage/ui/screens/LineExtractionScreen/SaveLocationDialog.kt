/*
 * Shows a dialog that lets the user pick a save location and a file-naming mode, driven entirely
 * by the values passed in. It holds no state of its own. Each radio tap, text edit or button press
 * is sent to a callback, and the screen only changes when the caller recomposes it with new
 * values. The custom-path row appears only for the CUSTOM location, and the name field and preview
 * appear only for the CUSTOM naming mode. Save is disabled only while the CUSTOM location has no
 * Uri.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// --- Dark UI Color Constants ---
private val DarkSlateGray = Color(0xFF2A3344)
/**
 * Primary text colour. Alpha copies of it are used for secondary text, dividers, placeholders and
 * the unfocused indicator, so all of them follow this one value.
 */
private val LightText = Color(0xFFE6E6E6)
/**
 * Marks the custom path, the "选择" button, the name preview, the focused field and the Save button
 * fill; Save's label is drawn in black on it.
 */
private val AccentColor = Color(0xFF64B5F6)

/**
 * Save location selection dialog
 */
@Composable
fun SaveLocationDialog(
    currentLocation: SaveLocation,
    customPath: Uri?,
    namingConfig: FileNamingConfig,
    onDismiss: () -> Unit,
    onLocationSelected: (SaveLocation) -> Unit,
    onSelectCustomLocation: () -> Unit,
    onNamingConfigChanged: (FileNamingConfig) -> Unit,
    onSave: () -> Unit
) {
    // Read here in the composable body because CompositionLocal values can only be read during
    // composition, not inside later lambdas; it is used only to build the custom path text below.
    val context = LocalContext.current

    // A back press or a tap outside the dialog calls onDismiss, the same as Cancel; the dialog
    // stays on screen until the caller stops composing it.
    Dialog(
        onDismissRequest = onDismiss
    ) {
        // Caps the card at 500dp; together with the scroll on the inner Column, taller content
        // scrolls instead of growing past the cap.
        Card(
            modifier = Modifier
                .fillMaxWidth() // 占据宽度
                .heightIn(max = 500.dp), // 设置一个最大高度
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = DarkSlateGray) // 深色背景
        ) {
            // verticalScroll comes before padding, so the 12dp padding is part of the scrolled
            // content rather than a fixed frame around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()) // 垂直滚动
                    .padding(12.dp) // 内部填充
            ) {
                // Dialog title, in the same colour as the other primary text.
                Text(
                    text = "选择保存位置",
                    color = LightText, // 文本颜色
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // Preset location options
                SaveLocation.entries.forEach { location ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onLocationSelected(location) }
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top // 文本和图标顶部对齐
                    ) {
                        // Checked by equality with currentLocation; the row click and the radio
                        // click send the same value, so the whole row is a tap target. Selection
                        // moves only after the caller passes back a new currentLocation.
                        RadioButton(
                            selected = currentLocation == location,
                            onClick = { onLocationSelected(location) },
                            modifier = Modifier.padding(top = 2.dp) // 微调RadioButton位置
                        )
                        // The Row aligns to Top, so this 8dp top padding lines the name up with
                        // the radio button next to it.
                        Column(modifier = Modifier.padding(start = 4.dp, top = 8.dp)) {
                            Text(
                                text = location.displayName,
                                color = LightText, // 文本颜色
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // The description is drawn at 70% alpha so it reads as secondary to
                            // the name above it.
                            Text(
                                text = location.description,
                                modifier = Modifier.padding(top = 2.dp),
                                color = LightText.copy(alpha = 0.7f),
                                fontSize = 12.sp,
                                lineHeight = 14.sp
                            )
                        }
                    }
                }

                // Custom location path display and selection button
                if (currentLocation == SaveLocation.CUSTOM) {
                    // This block exists only while CUSTOM is the current location; picking another
                    // location removes the path row and the select button.
                    Spacer(Modifier.height(4.dp))
                    HorizontalDivider(color = LightText.copy(alpha = 0.2f)) // 分隔线颜色适配深色
                    Spacer(Modifier.height(4.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "当前路径:",
                            color = LightText,
                            fontSize = 13.sp
                        )
                        // Text is built by ImageSaveManager from customPath, which may still be
                        // null here. weight(1f) gives it the leftover width, so the select button
                        // stays at the right edge.
                        Text(
                            text = ImageSaveManager.getSaveLocationDisplayText(
                                SaveLocation.CUSTOM,
                                customPath,
                                context
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 6.dp),
                            color = AccentColor, // 使用强调色
                            fontSize = 13.sp
                        )
                        // Only asks the caller to start picking a folder; any chosen Uri reaches
                        // this dialog later as a new customPath on recomposition.
                        TextButton(
                            onClick = onSelectCustomLocation,
                            modifier = Modifier.padding(0.dp)
                        ) {
                            Text(
                                "选择",
                                color = AccentColor,
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                // This divider is always drawn, separating the location section from the naming
                // section whatever location is chosen.
                Spacer(Modifier.height(4.dp))
                HorizontalDivider(color = LightText.copy(alpha = 0.2f)) // 分隔线颜色
                Spacer(Modifier.height(4.dp))

                // File naming section
                Text(
                    text = "文件命名",
                    color = LightText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                Spacer(Modifier.height(3.dp))

                // Naming mode selection
                NamingMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // copy replaces only mode, so customName and other fields carry
                                // over. For example, going from CUSTOM to another mode and back
                                // keeps the typed name.
                                onNamingConfigChanged(namingConfig.copy(mode = mode))
                            }
                            .padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selected by comparing with namingConfig.mode; it sends the same copy as
                        // the row click above.
                        RadioButton(
                            selected = namingConfig.mode == mode,
                            onClick = {
                                onNamingConfigChanged(namingConfig.copy(mode = mode))
                            }
                        )
                        // Label comes from the enum entry's displayName, so adding a NamingMode
                        // entry adds a row here with no other change.
                        Text(
                            text = mode.displayName,
                            modifier = Modifier.padding(start = 4.dp),
                            color = LightText,
                            fontSize = 14.sp
                        )

                    }
                }

                // Custom naming input
                if (namingConfig.mode == NamingMode.CUSTOM) {
                    // The input and the preview appear only when the naming mode is CUSTOM.
                    Spacer(Modifier.height(3.dp))
                    // Controlled field: it shows namingConfig.customName, and each keystroke sends
                    // a full copy with the new text. If the caller does not pass that config back,
                    // the typed characters do not appear.
                    TextField(
                        value = namingConfig.customName,
                        onValueChange = {
                            onNamingConfigChanged(namingConfig.copy(customName = it))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("自定义命名(文件名后缀_01.x)", color = LightText) },
                        placeholder = {
                            Text(
                                "suffix...",
                                color = LightText.copy(alpha = 0.5f)
                            )
                        }, // 占位符颜色
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = LightText,
                            unfocusedTextColor = LightText,
                            focusedContainerColor = DarkSlateGray.copy(alpha = 0.3f),
                            unfocusedContainerColor = DarkSlateGray.copy(alpha = 0.3f),
                            cursorColor = AccentColor,
                            focusedIndicatorColor = AccentColor,
                            unfocusedIndicatorColor = LightText.copy(alpha = 0.3f)
                            // 指示器颜色
                        )
                    )

                    // Preview name
                    Spacer(Modifier.height(2.dp))
                    // Recomputed on each recomposition from the config passed in, so it follows
                    // every edit the caller feeds back.
                    Text(
                        text = "预览: ${namingConfig.generateFileName()}",
                        color = AccentColor, // 预览文本颜色
                        fontSize = 11.sp
                    )
                }

                // Space above the action row, which is aligned to the end so Cancel and Save sit
                // on the right.
                Spacer(Modifier.height(8.dp))

                // Action buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Calls the same callback as an outside tap; nothing chosen in the dialog is
                    // undone here, since the dialog never held those values.
                    TextButton(onClick = onDismiss) {
                        Text(
                            "取消",
                            color = LightText.copy(alpha = 0.8f),
                            fontSize = 14.sp
                        ) // 按钮文本颜色
                    }
                    Spacer(Modifier.width(6.dp))
                    // Enabled unless the location is CUSTOM and customPath is null. For example,
                    // CUSTOM with no Uri gives false, while any preset location gives true
                    // whatever customPath is. Naming is not checked, so an empty custom name
                    // leaves Save enabled. onSave takes no arguments, so the caller saves from its
                    // own state.
                    Button(
                        onClick = onSave,
                        enabled = currentLocation != SaveLocation.CUSTOM || customPath != null,
                        colors = ButtonDefaults.buttonColors(containerColor = AccentColor)
                    ) { // 按钮自身颜色
                        // Black label on the accent-coloured button fill.
                        Text(
                            "保存",
                            color = Color.Black,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
