package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.LectureViewModel

@Composable
fun LectureDetailScreen(viewModel: LectureViewModel, lectureId: Long, onBack: () -> Unit) {
    TODO("pending issue")
}
