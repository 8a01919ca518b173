package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.LectureViewModel

@Composable
fun RecordScreen(viewModel: LectureViewModel, onBack: () -> Unit, onSaved: (Long) -> Unit) {
    TODO("pending issue")
}
