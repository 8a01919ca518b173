/*
 * Renders a lecture session into a multi-page PDF in the app cache, and offers a finished file to
 * other apps through a share chooser. generateLecturePdf runs on the IO dispatcher, joins the
 * notes and the optional transcript into one text, and lays out each line with createStaticLayout
 * before drawing it. Two local helpers share the mutable page, canvas, page number and vertical
 * cursor: drawHeader fills the top of the first page, and finishCurrentPageAndStartNew stamps a
 * footer, closes the page and opens the next one. The File it returns can then be passed to
 * sharePdf.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.example.R
import com.example.data.model.LectureSession
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfExporter {

    /**
     * Page size in PDF points (1/72 inch), which matches A4.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 40f
    /**
     * Width left for text between the two margins: 595 - 80 = 515 points.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - (MARGIN * 2).toInt()

    /**
     * Errors are caught and returned as a failed Result, so callers check the Result instead of
     * catching exceptions.
     */
    suspend fun generateLecturePdf(
        context: Context,
        lecture: LectureSession,
        includeTranscript: Boolean = true
    ): Result<File> = withContext(Dispatchers.IO) {
        // Made before the try so that the finally below closes it on failure as well.
        val pdfDocument = PdfDocument()
        try {
            val cacheDir = File(context.cacheDir, "generated_pdfs")
            cacheDir.mkdirs()
            // Each run of characters outside ASCII letters, digits and the Arabic-script range in
            // the pattern becomes one underscore, and the title part is cut to 30 characters. The
            // millisecond timestamp keeps exports made at different times from overwriting each
            // other.
            val fileName = "Jahesh_${lecture.title.replace(Regex("[^a-zA-Z0-9آ-ی]+"), "_").take(30)}_${System.currentTimeMillis()}.pdf"
            val pdfFile = File(cacheDir, fileName)

            // Fonts and Paints
            val customTypeface = try {
                // getFont can return null or throw when the font can't be loaded, and both cases
                // fall back to the default typeface.
                ResourcesCompat.getFont(context, R.font.vazirmatn) ?: Typeface.DEFAULT
            } catch (e: Exception) {
                Typeface.DEFAULT
            }

            val headerTitlePaint = TextPaint().apply {
                color = Color.rgb(180, 110, 0) // deep amber
                textSize = 18f
                typeface = Typeface.create(customTypeface, Typeface.BOLD)
                isAntiAlias = true
            }

            val headerTextPaint = TextPaint().apply {
                color = Color.rgb(30, 41, 59) // dark slate
                textSize = 14f
                typeface = Typeface.create(customTypeface, Typeface.BOLD)
                isAntiAlias = true
            }

            val metaInfoPaint = TextPaint().apply {
                color = Color.rgb(100, 116, 139) // slate 500
                textSize = 10f
                typeface = customTypeface
                isAntiAlias = true
            }

            val sectionTitlePaint = TextPaint().apply {
                color = Color.rgb(15, 23, 42) // slate 900
                textSize = 14f
                typeface = Typeface.create(customTypeface, Typeface.BOLD)
                isAntiAlias = true
            }

            val bodyTextPaint = TextPaint().apply {
                color = Color.rgb(30, 41, 59)
                textSize = 11f
                typeface = customTypeface
                isAntiAlias = true
            }

            val dividerPaint = Paint().apply {
                color = Color.rgb(226, 232, 240) // slate 200
                strokeWidth = 1.5f
            }

            val badgePaint = Paint().apply {
                color = Color.rgb(254, 243, 199) // pale amber
                style = Paint.Style.FILL
            }

            val footerPaint = TextPaint().apply {
                color = Color.rgb(148, 163, 184) // slate 400
                textSize = 9f
                typeface = customTypeface
                isAntiAlias = true
            }

            // pageNumber, pageInfo, page and canvas are reassigned by
            // finishCurrentPageAndStartNew, so later drawing must read canvas again rather than
            // keep an older reference.
            var pageNumber = 1
            var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas

            // Vertical cursor in points from the top of the current page, and every drawing step
            // moves it down.
            var currentY = MARGIN

            // --- DRAW HEADER ---
            fun drawHeader(cvs: Canvas) {
                // Top decorative stripe
                cvs.drawRect(MARGIN, currentY, (PAGE_WIDTH - MARGIN), currentY + 54f, badgePaint)

                // Product Label
                cvs.drawText("سامانه جهش نمونه | جزوه جامع دانشگاهی", MARGIN + 12f, currentY + 22f, headerTitlePaint)
                
                // Date & Time
                val sdf = SimpleDateFormat("yyyy/MM/dd - HH:mm", Locale.getDefault())
                // createdAt is handed to Date, so it is read as epoch milliseconds.
                val dateStr = sdf.format(Date(lecture.createdAt))
                cvs.drawText("تاریخ تنظیم: $dateStr", MARGIN + 12f, currentY + 42f, metaInfoPaint)

                // Skips the 54-point stripe plus a 12-point gap, so from 40 the cursor reaches
                // 106.
                currentY += 66f

                // Draw Lecture Title
                val titleLayout = createStaticLayout(lecture.title, headerTextPaint, CONTENT_WIDTH)
                // StaticLayout draws at its own origin, so the canvas is moved to the cursor and
                // then restored, which keeps the absolute coordinates used later valid.
                cvs.save()
                cvs.translate(MARGIN, currentY)
                titleLayout.draw(cvs)
                cvs.restore()
                currentY += titleLayout.height + 8f

                // Draw metadata row
                val metaBuilder = StringBuilder()
                // A separator follows each optional field, and the duration always comes last, so
                // the row never ends with a separator.
                if (lecture.subject.isNotBlank()) metaBuilder.append("درس: ${lecture.subject}  |  ")
                if (lecture.instructor.isNotBlank()) metaBuilder.append("استاد: ${lecture.instructor}  |  ")
                metaBuilder.append("مدت زمان: ${lecture.durationSeconds / 60} دقیقه")
                val metaLayout = createStaticLayout(metaBuilder.toString(), metaInfoPaint, CONTENT_WIDTH)
                cvs.save()
                cvs.translate(MARGIN, currentY)
                metaLayout.draw(cvs)
                cvs.restore()
                currentY += metaLayout.height + 12f

                // Draw Divider
                cvs.drawLine(MARGIN, currentY, PAGE_WIDTH - MARGIN, currentY, dividerPaint)
                currentY += 16f
            }

            // Helper to start a new page and reset currentY
            fun finishCurrentPageAndStartNew() {
                // Footer for current page
                val footerText = "صفحه $pageNumber  •  تولید خودکار با هوش مصنوعی جهش نمونه"
                // Centres the footer: x = (595 - width) / 2, with the baseline 20 points above the
                // bottom edge and below the 782-point content limit.
                val footerWidth = footerPaint.measureText(footerText)
                canvas.drawText(footerText, (PAGE_WIDTH - footerWidth) / 2f, PAGE_HEIGHT - 20f, footerPaint)

                // PdfDocument allows only one open page, so the current page must be finished
                // before the next is started.
                pdfDocument.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                // Continuation pages start at 50: the label baseline is at 60, the rule at 66, and
                // content begins at 80.
                currentY = MARGIN + 10f

                // Small page header
                canvas.drawText("جهش نمونه  •  ${lecture.title.take(40)}", MARGIN, currentY + 10f, metaInfoPaint)
                canvas.drawLine(MARGIN, currentY + 16f, PAGE_WIDTH - MARGIN, currentY + 16f, dividerPaint)
                currentY += 30f
            }

            // Initial page setup
            drawHeader(canvas)

            // --- DRAW NOTES MARKDOWN CONTENT ---
            val contentToDraw = StringBuilder()
            // Blank notes add neither their heading nor their text.
            if (lecture.notesMarkdown.isNotBlank()) {
                contentToDraw.append("### جزوه علمی و تحلیلی جلسه\n\n")
                contentToDraw.append(lecture.notesMarkdown)
                contentToDraw.append("\n\n")
            }
            
            // Optional append transcript
            if (includeTranscript && lecture.transcript.isNotBlank()) {
                contentToDraw.append("### متن پیاده‌سازی شده صوت جلسه (ترانسکریپت کامل)\n\n")
                contentToDraw.append(lecture.transcript)
            }

            // Every source line becomes its own paragraph, and trim() also drops a trailing
            // carriage return.
            val linesList = contentToDraw.toString().split("\n")
            
            for (line in linesList) {
                val trimmed = line.trim()
                // An empty line draws nothing and only adds 8 points of space.
                if (trimmed.isEmpty()) {
                    currentY += 8f
                    continue
                }

                // The header test comes first, so a line starting with "#" is never treated as a
                // bullet.
                val isHeader = trimmed.startsWith("#")
                val isBullet = trimmed.startsWith("-") || trimmed.startsWith("*") || trimmed.startsWith("•")
                
                val activePaint = if (isHeader) sectionTitlePaint else bodyTextPaint
                
                val renderText = if (isHeader) {
                    // Strips the leading hashes and spaces, so "### Title" becomes "Title".
                    trimmed.replace(Regex("^#+\\s*"), "")
                } else if (isBullet) {
                    "• " + trimmed.replace(Regex("^[-*•]\\s*"), "")
                } else {
                    trimmed
                }

                // Width 515 wraps long lines, and the layout's height is the full wrapped height.
                val layout = createStaticLayout(renderText, activePaint, CONTENT_WIDTH)
                val requiredHeight = layout.height + if (isHeader) 16f else 6f

                // Check page overflow
                if (currentY + requiredHeight > PAGE_HEIGHT - 60f) {
                    finishCurrentPageAndStartNew()
                }

                if (isHeader) {
                    currentY += 8f
                }
                
                // The lines that fit are drawn, clipped to them, and a paragraph taller than the
                // room left goes on over the next pages.
                var firstLine = 0
                while (firstLine < layout.lineCount) {
                    val top = layout.getLineTop(firstLine).toFloat()
                    var endLine = firstLine + 1
                    // endLine starts one past firstLine, so every pass draws at least one line.
                    while (endLine < layout.lineCount && currentY + layout.getLineBottom(endLine) - top <= PAGE_HEIGHT - 60f) endLine++
                    val bottom = layout.getLineTop(endLine).toFloat()
                    canvas.save()
                    // Shifting by currentY - top puts the layout's line firstLine on the cursor.
                    canvas.translate(MARGIN, currentY - top)
                    // The clip is in layout coordinates. It spans the whole page width and keeps
                    // only the lines from top to bottom, hiding those drawn before and those left
                    // for the next page.
                    canvas.clipRect(-MARGIN, top, PAGE_WIDTH.toFloat(), bottom)
                    layout.draw(canvas)
                    canvas.restore()
                    currentY += bottom - top
                    firstLine = endLine
                    // A new page is opened only while lines remain, and the next pass continues
                    // from endLine.
                    if (firstLine < layout.lineCount) finishCurrentPageAndStartNew()
                }

                // Space after the paragraph, larger after a header.
                currentY += if (isHeader) 10f else 4f
            }

            // Finish final page
            val lastFooterText = "صفحه $pageNumber  •  تولید خودکار با هوش مصنوعی جهش نمونه"
            val lastFooterWidth = footerPaint.measureText(lastFooterText)
            // The last page gets its footer here because finishCurrentPageAndStartNew runs only
            // when another page follows.
            canvas.drawText(lastFooterText, (PAGE_WIDTH - lastFooterWidth) / 2f, PAGE_HEIGHT - 20f, footerPaint)
            pdfDocument.finishPage(page)

            // Write to storage
            FileOutputStream(pdfFile).use { fos ->
                pdfDocument.writeTo(fos)
            }

            // The document is closed in finally after writeTo, so the returned file is complete.
            Result.success(pdfFile)
        } catch (e: Exception) {
            Log.e("PdfExporter", "Error generating PDF", e)
            Result.failure(e)
        } finally {
            // Runs on both the success and the failure path.
            pdfDocument.close()
        }
    }

    private fun createStaticLayout(text: String, paint: TextPaint, width: Int): StaticLayout {
        // The text direction is forced to right-to-left for every paragraph. Line spacing adds 3
        // points and multiplies by 1.15, and the padding keeps the tops of tall glyphs inside the
        // measured height.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL) // automatically matches RTL text desc
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setLineSpacing(3f, 1.15f)
            .setIncludePad(true)
            .build()
    }

    // Share the generated PDF file
    fun sharePdf(context: Context, file: File, title: String) {
        try {
            // getUriForFile throws IllegalArgumentException if no FileProvider path for this
            // authority covers the file's directory.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, "جزوه کلاسی استخراج‌شده توسط جهش‌یار: $title")
                // Grants the receiving app read access to this one URI only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(Intent.createChooser(shareIntent, "اشتراک‌گذاری جزوه PDF"))
        } catch (e: Exception) {
            // Failures are only logged, so the caller gets no signal that sharing did not start.
            Log.e("PdfExporter", "Error sharing PDF", e)
        }
    }
}
