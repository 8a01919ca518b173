/*
 * Routes the app between login, home, recording and lecture-detail screens inside one composable,
 * holding the current screen and selected lecture id in remembered state instead of a navigation
 * library. The view model's auth session gates all of it: while logged out, only the login screen
 * is shown. Home and record callbacks store the lecture id and call selectLecture before switching
 * to DETAIL, so the detail screen receives that id. A back press on any screen other than HOME
 * returns to HOME.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.LectureViewModel
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LectureDetailScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.RecordScreen

@Composable
fun JaheshAppNav(viewModel: LectureViewModel) {
    val authSession by viewModel.authSession.collectAsStateWithLifecycle()
    var currentScreen by remember { mutableStateOf(Screen.HOME) }
    var selectedLectureId by remember { mutableStateOf<Long?>(null) }

    // When logged out, the early return skips the back handler and the animated content entirely;
    // the remembered screen state is kept, and onLoggedIn resets it to HOME.
    if (!authSession.isLoggedIn) {
        LoginScreen(viewModel = viewModel, onLoggedIn = { currentScreen = Screen.HOME })
        return
    }

    // Disabled on HOME so that there the system back press falls through to its default handling.
    BackHandler(enabled = currentScreen != Screen.HOME) {
        currentScreen = Screen.HOME
    }

    // Going to HOME slides the new screen in from the left and the old one out to the right; any
    // other target slides the opposite way, like a push versus a pop.
    AnimatedContent(
        targetState = currentScreen,
        transitionSpec = {
            if (targetState == Screen.HOME) {
                (slideInHorizontally(initialOffsetX = { -it }) + fadeIn()) togetherWith
                        (slideOutHorizontally(targetOffsetX = { it }) + fadeOut())
            } else {
                (slideInHorizontally(initialOffsetX = { it }) + fadeIn()) togetherWith
                        (slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
            }
        },
        label = "ScreenTransition"
    ) { screen ->
        when (screen) {
            Screen.LOGIN -> {
                LoginScreen(viewModel = viewModel, onLoggedIn = { currentScreen = Screen.HOME })
            }
            Screen.HOME -> {
                HomeScreen(
                    viewModel = viewModel,
                    onRecordClick = { currentScreen = Screen.RECORD },
                    onLectureClick = { lectureId ->
                        selectedLectureId = lectureId
                        viewModel.selectLecture(lectureId)
                        currentScreen = Screen.DETAIL
                    }
                )
            }
            Screen.RECORD -> {
                RecordScreen(
                    viewModel = viewModel,
                    onBack = { currentScreen = Screen.HOME },
                    onSaved = { savedLectureId ->
                        selectedLectureId = savedLectureId
                        viewModel.selectLecture(savedLectureId)
                        currentScreen = Screen.DETAIL
                    }
                )
            }
            Screen.DETAIL -> {
                // If no lecture id has been set, DETAIL renders nothing.
                selectedLectureId?.let { lectureId ->
                    LectureDetailScreen(
                        viewModel = viewModel,
                        lectureId = lectureId,
                        onBack = { currentScreen = Screen.HOME }
                    )
                }
            }
        }
    }
}
