package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val ChessGreen = Color(0xFF3E8E5A)
val panelBorder = Color.White.copy(alpha = 0.22f)
val uiCornerRadius = 16.dp

/** A translucent dark panel: the content is clipped to [shape]. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(Color(0xB3202B26))
