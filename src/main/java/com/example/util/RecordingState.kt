/*
 * Three states of a recording: idle, recording or paused.
 */
package com.example.util

enum class RecordingState {
    IDLE,
    RECORDING,
    PAUSED
}
