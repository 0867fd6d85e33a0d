package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Single-line text field across the width; [hint] shows while it is empty. */
@Composable fun Field(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) =
    OutlinedTextField(value, onChange, modifier.fillMaxWidth(), singleLine = true,
        textStyle = TextStyle(fontFamily = Cairo, fontSize = 14.sp, color = C.ink),
        placeholder = { Text(hint, fontFamily = Cairo, fontSize = 14.sp, color = C.muted) },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White, unfocusedBorderColor = C.line))
