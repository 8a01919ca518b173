/*
 * Turns a markdown-like string into Compose UI by reading it one line at a time inside a
 * selectable column. Lines between fences are collected and drawn by CodeBox. Every other line is
 * sorted by its trimmed prefix into a spacer, a heading, a callout card, a bullet row or a plain
 * paragraph. BulletRow, CalloutNote and CodeBox are private helpers placed in the same column, in
 * source order. Only block-level syntax is recognised, so inline markers other than "**" in
 * paragraphs are shown as they are.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.JaheshBorderColor
import com.example.ui.theme.JaheshDarkSurfaceVariant
import com.example.ui.theme.JaheshGoldDark
import com.example.ui.theme.JaheshGoldPrimary
import com.example.ui.theme.JaheshGoldSecondary
import com.example.ui.theme.JaheshRocketOrange

@Composable
fun MarkdownRenderer(
    markdownText: String,
    modifier: Modifier = Modifier
) {
    // Wrapping the column in SelectionContainer lets the user select and copy across all child
    // Text composables, code boxes included.
    SelectionContainer(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Splitting an empty string still yields one empty line, so empty input draws a single
            // 10dp spacer.
            val lines = markdownText.split("\n")
            // The parse state lives in plain locals rather than remembered state, so it is rebuilt
            // from markdownText each time this composable recomposes.
            var currentCodeBlock = mutableListOf<String>()
            var isInCodeBlock = false

            lines.forEach { line ->
                val trimmedLine = line.trim()

                // Code Block handling
                if (trimmedLine.startsWith("```")) {
                    // A fence toggles the state, and any text after the backticks (such as a
                    // language name) is ignored. Lines "```kotlin", "val x = 1", "```" give one
                    // CodeBox that shows "val x = 1".
                    if (isInCodeBlock) {
                        // Render code block
                        val code = currentCodeBlock.joinToString("\n")
                        // The box is emitted at the closing fence, so it appears in order among
                        // the surrounding blocks. Two fences in a row still draw an empty card.
                        CodeBox(code = code)
                        // A fresh list is needed so the next fenced block does not inherit these
                        // lines.
                        currentCodeBlock = mutableListOf()
                        isInCodeBlock = false
                    } else {
                        isInCodeBlock = true
                    }
                    return@forEach
                }

                if (isInCodeBlock) {
                    // The untrimmed line is kept so that indentation inside code is preserved.
                    currentCodeBlock.add(line)
                    return@forEach
                }

                // Standard markdown formatting
                when {
                    // Blank lines become fixed spacers that stack, so three blank lines in a row
                    // give 30dp of space.
                    trimmedLine.isEmpty() -> {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    // A heading needs a space right after its hashes. "#Title" and "#### Title"
                    // match no heading branch and fall through to a plain paragraph.
                    trimmedLine.startsWith("### ") -> {
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = trimmedLine.removePrefix("### "),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = JaheshGoldSecondary,
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                    }
                    // A level-two heading gets a thin 1dp divider in the border colour, while
                    // level one below gets a 2dp dark-gold divider.
                    trimmedLine.startsWith("## ") -> {
                        Spacer(modifier = Modifier.height(18.dp))
                        Text(
                            text = trimmedLine.removePrefix("## "),
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = JaheshGoldPrimary,
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.padding(vertical = 6.dp)
                        )
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = JaheshBorderColor,
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                    }
                    trimmedLine.startsWith("# ") -> {
                        Spacer(modifier = Modifier.height(20.dp))
                        Text(
                            text = trimmedLine.removePrefix("# "),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                color = JaheshGoldPrimary,
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.padding(vertical = 6.dp)
                        )
                        HorizontalDivider(
                            thickness = 2.dp,
                            color = JaheshGoldDark,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    // The quote prefix is removed first, then the warning-sign prefix, then
                    // whitespace. "> ⚠️ Careful" becomes "⚠️ Careful", then " Careful", then
                    // "Careful".
                    trimmedLine.startsWith("> ") || trimmedLine.startsWith("\u26a0\ufe0f") -> {
                        // Blockquote / Callout Card
                        CalloutNote(text = trimmedLine.removePrefix("> ").removePrefix("\u26a0\ufe0f").trim())
                    }
                    // A marker must be followed by a space, so "**Note** text" does not count as a
                    // bullet and falls to the paragraph branch, where its "**" markers are
                    // removed.
                    trimmedLine.startsWith("- ") || trimmedLine.startsWith("* ") || trimmedLine.startsWith("\u2022 ") -> {
                        // Bulleted list item
                        val text = trimmedLine.replace(Regex("^[-*\u2022]\\s*"), "")
                        BulletRow(text = text)
                    }
                    else -> {
                        // Regular text paragraph; bold markers are stripped
                        Text(
                            text = trimmedLine.replace("**", ""),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = MaterialTheme.colorScheme.onBackground,
                                lineHeight = 26.sp
                            ),
                            modifier = Modifier.padding(vertical = 3.dp)
                        )
                    }
                }
            }

            // Code block left unclosed at the end of the text
            if (isInCodeBlock && currentCodeBlock.isNotEmpty()) {
                // This block is skipped when the unclosed fence has no lines after it, so a lone
                // trailing "```" draws nothing.
                CodeBox(code = currentCodeBlock.joinToString("\n"))
            }
        }
    }
}

@Composable
private fun BulletRow(text: String) {
    // The Row uses top alignment so that, when the text wraps, the dot stays beside the first line
    // instead of centring on the whole paragraph.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 7dp dot is pushed down 8dp so it sits level with the first line of the
        // 24sp-line-height text.
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(7.dp)
                .clip(CircleShape)
                .background(JaheshGoldPrimary)
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge.copy(
                color = MaterialTheme.colorScheme.onBackground,
                lineHeight = 24.sp
            )
        )
    }
}

@Composable
private fun CalloutNote(text: String) {
    // The card fill is dark gold at 12% alpha, so the background shows through it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = JaheshGoldDark.copy(alpha = 0.12f)
        )
    ) {
        // The border sits on the inner Row with the same 12dp corner shape as the card, so the
        // outline follows the card's rounded edges.
        Row(
            modifier = Modifier
                .border(1.dp, JaheshGoldPrimary.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The accent bar has a fixed 36dp height and does not grow with longer text. The text
            // is centred vertically against it.
            Box(
                modifier = Modifier
                    .size(width = 6.dp, height = 36.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(JaheshRocketOrange)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = JaheshGoldSecondary,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

@Composable
private fun CodeBox(code: String) {
    // The code text keeps its line breaks from the joined lines. Long lines wrap to the card width
    // because this code has no horizontal scrolling.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = JaheshDarkSurfaceVariant
        )
    ) {
        // A monospace 13sp font with a 20sp line height keeps columns of code aligned inside the
        // 14dp padding.
        Text(
            text = code,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = JaheshGoldSecondary,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 20.sp
            ),
            modifier = Modifier.padding(14.dp)
        )
    }
}
