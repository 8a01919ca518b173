package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- Brand Palette (جهش طلایی) ---
val JaheshGoldPrimary = Color(0xFFF59E0B)
val JaheshGoldSecondary = Color(0xFFFBBF24)  // Amber Golden
val JaheshGoldDark = Color(0xFFD97706)       // Shadowed Golden Accent
val JaheshTextWhite = Color(0xFFFFFFFF)

// Semantic Accents
val JaheshRocketOrange = Color(0xFFF97316)
val JaheshFlameRed = Color(0xFFEF4444)
val JaheshEmeraldSuccess = Color(0xFF10B981)
val JaheshTealAccent = Color(0xFF0EA5E9)

// --- Dark Theme (شب طلایی) ---
val JaheshDarkBackground = Color(0xFF0B0F19)  // Ultra Deep Black-Blue
val JaheshDarkSurface = Color(0xFF131826)     // Subtle slate surface
val JaheshDarkSurfaceVariant = Color(0xFF1E2638)
val JaheshDarkSurfaceCard = Color(0xFF171F32)
val JaheshBorderColor = Color(0xFF28344D)
/**
 * Same value as JaheshLightBackground, so dark-theme text matches the light background color.
 */
val JaheshTextPrimaryDark = Color(0xFFF8FAFC)
val JaheshTextSecondaryDark = Color(0xFF94A3B8)

// --- Light Theme (روز طلایی) ---
val JaheshLightBackground = Color(0xFFF8FAFC) 
/**
 * Light surface and card are both opaque white, so cards do not differ from surfaces by color.
 */
val JaheshLightSurface = Color(0xFFFFFFFF)
val JaheshLightSurfaceVariant = Color(0xFFF1F5F9)
val JaheshLightSurfaceCard = Color(0xFFFFFFFF)
val JaheshLightBorder = Color(0xFFE2E8F0) 
val JaheshTextPrimaryLight = Color(0xFF0F172A)
val JaheshTextSecondaryLight = Color(0xFF64748B)
