package com.example

/**
 * Build settings of the app. It carries no AI keys: CloudflareAiService looks its fields up by
 * reflection and falls back to its placeholders, so keys come from the AI settings form.
 */
class BuildConfig
