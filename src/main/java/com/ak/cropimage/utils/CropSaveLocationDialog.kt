/*
 * Shows a modal dialog where the user picks a save location for cropped images and a file naming
 * mode, with an optional custom name. CropSaveLocationDialog keeps its own copies of the chosen
 * location and naming config. It reports every change to the caller at once through
 * onLocationSelected or onNamingConfigChanged, so the caller already holds the final values when
 * onSave, which takes no arguments, fires. SaveLocationItem draws one radio row per
 * CropSaveLocation constant and calls back into the dialog when it is clicked.
 */
package com.ak.cropimage.utils

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.ui.screens.LineExtractionScreen.NamingMode

/**
 * 裁剪保存位置和命名配置对话框
 * @param currentLocation 当前保存位置
 * @param customPath 自定义位置URI（如果有）
 * @param namingConfig 当前命名配置
 * @param onDismiss 对话框关闭回调
 * @param onLocationSelected 位置选择回调
 * @param onSelectCustomLocation 选择自定义位置回调
 * @param onNamingConfigChanged 命名配置变化回调
 * @param onSave 保存按钮回调
 */
@Composable
fun CropSaveLocationDialog(
    currentLocation: CropSaveLocation,
    customPath: Uri?,
    namingConfig: FileNamingConfig,
    onDismiss: () -> Unit,
    onLocationSelected: (CropSaveLocation) -> Unit,
    onSelectCustomLocation: () -> Unit,
    onNamingConfigChanged: (FileNamingConfig) -> Unit,
    onSave: () -> Unit
) {
    // The context is read once here and passed down only so the CUSTOM row can build its display
    // text through CropSaveManager.
    val context = LocalContext.current
    // remember has no key, so this starts from currentLocation on first composition and then
    // ignores later changes to that parameter while the dialog stays composed. A parent that
    // changes currentLocation will not move the radio selection.
    var selectedLocation by remember { mutableStateOf(currentLocation) }
    // Holds the naming edits shown by the radio rows and the text field. As with selectedLocation,
    // a new namingConfig argument does not reset it after first composition.
    var tempNamingConfig by remember { mutableStateOf(namingConfig) }
    
    // Dialog calls onDismissRequest on a back press or a tap outside the card, so those behave
    // like the cancel button.
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 8.dp
            )
        ) {
            Column(
                modifier = Modifier.padding(20.dp)
            ) {
                // 标题
                Text(
                    text = "选择保存位置",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.paddingFromBaseline(top = 20.dp)
                )
                Spacer(Modifier.height(16.dp))
                
                // 保存位置选项
                Column(
                    modifier = Modifier.selectableGroup()
                ) {
                    // Rows follow the enum's declaration order. The clicked row updates the local
                    // selection and notifies the caller in the same step, without waiting for
                    // Save.
                    CropSaveLocation.values().forEach { loc ->
                        SaveLocationItem(
                            location = loc,
                            selected = selectedLocation == loc,
                            uri = customPath,
                            context = context,
                            onLocationClick = { newLocation ->
                                selectedLocation = newLocation
                                onLocationSelected(newLocation)
                            },
                            onSelectCustomLocation = onSelectCustomLocation
                        )
                    }
                }
                
                Spacer(Modifier.height(20.dp))
                
                // 分隔线
                HorizontalDivider()
                
                Spacer(Modifier.height(16.dp))
                
                // 命名选项
                Text(
                    text = "文件命名",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(12.dp))
                
                // 命名模式选择
                Column(
                    modifier = Modifier.selectableGroup()
                ) {
                    // Each mode row builds a new config with copy, so other fields such as
                    // customName are kept. For example, switching from CUSTOM to another mode
                    // keeps the typed name, and it reappears when CUSTOM is chosen again.
                    NamingMode.values().forEach { mode ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = (tempNamingConfig.mode == mode),
                                    role = Role.RadioButton,
                                    onClick = { 
                                        tempNamingConfig = tempNamingConfig.copy(mode = mode)
                                        onNamingConfigChanged(tempNamingConfig)
                                    }
                                )
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so the surrounding selectable Row handles the tap
                            // and accessibility role. The radio only shows the state and does not
                            // act as a second click target.
                            RadioButton(
                                selected = (tempNamingConfig.mode == mode),
                                onClick = null
                            )
                            Spacer(Modifier.width(8.dp))
                            // displayName is defined on NamingMode and used as the visible label.
                            Text(text = mode.displayName)
                        }
                    }
                }
                
                // 自定义名称输入
                if (tempNamingConfig.mode == NamingMode.CUSTOM) {
                    // The text field is composed only in CUSTOM mode, but customName stays in
                    // tempNamingConfig when it is hidden.
                    Spacer(Modifier.height(8.dp))
                    // Every keystroke copies the config and reports it. The caller therefore gets
                    // a new FileNamingConfig per character, including an empty name when the field
                    // is cleared.
                    OutlinedTextField(
                        value = tempNamingConfig.customName,
                        onValueChange = { newName ->
                            tempNamingConfig = tempNamingConfig.copy(customName = newName)
                            onNamingConfigChanged(tempNamingConfig)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("自定义名称") },
                        placeholder = { Text("输入文件名") },
                        singleLine = true
                    )
                }
                
                Spacer(Modifier.height(24.dp))
                
                // 按钮行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only calls onDismiss. Location and naming changes were already sent
                    // to the caller when they were made, and this button does not undo them.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("取消")
                    }
                    // Both buttons take weight 1f, so they split the row width equally after the
                    // 8.dp gap.
                    Button(
                        onClick = onSave,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("保存")
                    }
                }
            }
        }
    }
}

/**
 * 保存位置选项项
 * @param location 位置
 * @param selected 是否被选中
 * @param uri 自定义位置URI
 * @param context 上下文
 * @param onLocationClick 位置点击回调
 * @param onSelectCustomLocation 选择自定义位置回调
 */
@Composable
private fun SaveLocationItem(
    location: CropSaveLocation,
    selected: Boolean,
    uri: Uri?,
    context: Context,
    onLocationClick: (CropSaveLocation) -> Unit,
    onSelectCustomLocation: () -> Unit
) {
    // The whole row is the selectable target with the RadioButton role, so a tap anywhere on it
    // calls onLocationClick with this row's location.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = { onLocationClick(location) }
            )
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 单选按钮
        RadioButton(
            selected = selected,
            onClick = null
        )
        
        Spacer(Modifier.width(12.dp))
        
        // 图标
        val icon: ImageVector = when (location) {
            // The when is used as an expression, so it must cover every CropSaveLocation constant.
            // Adding a constant means adding a branch here and in displayText below, or the code
            // will not compile.
            CropSaveLocation.PICTURES -> Icons.Default.PhotoLibrary
            CropSaveLocation.CUSTOM -> Icons.Default.Folder
        }
        
        // contentDescription is null because the title text in the same row already labels the
        // option.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        
        Spacer(Modifier.width(12.dp))
        
        // 标题和描述
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // weight(1f) on this column lets the text take the space left after the radio, the
            // icon and the optional button.
            Text(
                text = location.displayName,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            
            // Only CUSTOM depends on the uri. PICTURES always shows its static description, even
            // though every row is given customPath.
            val displayText = when (location) {
                CropSaveLocation.PICTURES -> location.description
                CropSaveLocation.CUSTOM -> {
                    // When a custom uri exists, the label comes from CropSaveManager with this
                    // location, uri and context. Without a uri, the row falls back to the enum
                    // description.
                    if (uri != null) {
                        "已选择：${CropSaveManager.getSaveLocationDisplayText(location, uri, context)}"
                    } else {
                        location.description
                    }
                }
            }
            
            Text(
                text = displayText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }
        
        // 仅对自定义位置显示选择按钮
        if (location == CropSaveLocation.CUSTOM) {
            // This button only calls onSelectCustomLocation and does not change selectedLocation
            // itself. The chosen folder appears here only after the caller passes a new
            // customPath.
            TextButton(onClick = onSelectCustomLocation) {
                Text("选择")
            }
        }
    }
}
