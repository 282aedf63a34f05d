/*
 * Provides the styled card and button that the screens share. Each enum constant carries the one
 * value a composable reads: a container colour or an elevation. Callers therefore pick a look by
 * naming a constant rather than passing colours. ModernCard wraps a Material3 Card with the
 * variant's colour, the shadow level's elevation and an optional 1dp gradient border, then insets
 * its content. ModernButton wraps a Material3 Button with a fixed light content colour and derives
 * its disabled colours from the variant.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class CardVariant(val containerColor: Color) {
    /**
     * The colour is copied at 85% alpha, so whatever lies behind the card shows through slightly.
     */
    GLASS_STRONG(Color(0xFF2A3344).copy(alpha = 0.85f))
}

enum class ShadowLevel(val elevation: Dp) {
    /**
     * Passed as Card's default elevation only; the pressed, focused and other states keep
     * CardDefaults' own values.
     */
    STRONG(8.dp)
}

enum class ButtonVariant(val containerColor: Color) {
    SECONDARY(Color(0xFF3A6073)),
    SUCCESS(Color(0xFF2E7D32))
}

/**
 * A card in the screens' dark colours; the gradient border runs from the accent colour to white.
 */
@Composable
fun ModernCard(
    modifier: Modifier = Modifier,
    variant: CardVariant,
    shadowLevel: ShadowLevel,
    shape: Shape = RoundedCornerShape(16.dp),
    contentPadding: PaddingValues = PaddingValues(8.dp),
    hasGradientBorder: Boolean = false,
    content: @Composable () -> Unit
) {
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = variant.containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = shadowLevel.elevation),
        border = if (hasGradientBorder) {
            // With no start or end given, linearGradient spans the whole border box diagonally, so
            // the accent colour sits at one corner and white at the opposite one.
            BorderStroke(1.dp, Brush.linearGradient(listOf(AccentColor, Color.White)))
        } else {
            // A null border draws no stroke at all.
            null
        }
    ) {
        // Padding goes inside the Card, so the container colour reaches the card's edge while the
        // content stays contentPadding away from it.
        Box(modifier = Modifier.padding(contentPadding)) {
            content()
        }
    }
}

/**
 * A button whose variant sets its colour; disabled, it fades to a third of its colour.
 */
@Composable
fun ModernButton(
    onClick: () -> Unit,
    variant: ButtonVariant,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    content: @Composable RowScope.() -> Unit
) {
    // Both disabled colours are derived rather than fixed: the container keeps its hue at 0.3
    // alpha and the text drops to 0.4 alpha. A disabled SUCCESS button therefore still reads as a
    // faint green.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = variant.containerColor,
            contentColor = LightText,
            disabledContainerColor = variant.containerColor.copy(alpha = 0.3f),
            disabledContentColor = LightText.copy(alpha = 0.4f)
        ),
        contentPadding = PaddingValues(horizontal = 8.dp),
        content = content
    )
}
