// Stand-in for the app's backend server, written for tests and the start command:
// renders the Form 10 PDFs (a title, header lines and a table) with Apache PDFBox.
package com.evvanex.stubs.backend

import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

internal object Form10Pdf {
    private const val MARGIN = 36f
    private const val SIZE = 9f
    private const val LINE = 13f

    /** [columns] are (heading, width in points); text outside printable ASCII is shown as '?'. */
    fun render(title: String, header: List<String>, columns: List<Pair<String, Float>>, rows: List<List<String>>): ByteArray =
        PDDocument().use { doc ->
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            val box = PDRectangle(PDRectangle.A4.height, PDRectangle.A4.width)
            var cs: PDPageContentStream? = null
            var y = 0f
            fun newPage() {
                cs?.close()
                val page = PDPage(box)
                doc.addPage(page)
                cs = PDPageContentStream(doc, page)
                y = box.height - MARGIN
            }
            fun write(x: Float, text: String, font: PDType1Font, size: Float, width: Float) {
                var t = text.map { if (it.code in 32..126) it else '?' }.joinToString("")
                while (t.isNotEmpty() && font.getStringWidth(t) / 1000f * size > width - 4f) t = t.dropLast(1)
                cs!!.beginText(); cs!!.setFont(font, size); cs!!.newLineAtOffset(x, y); cs!!.showText(t); cs!!.endText()
            }
            fun row(cells: List<String>, font: PDType1Font) {
                if (y < MARGIN + LINE) { newPage(); row(columns.map { it.first }, bold) }
                var x = MARGIN
                columns.forEachIndexed { i, (_, w) -> write(x, cells.getOrElse(i) { "" }, font, SIZE, w); x += w }
                y -= LINE
            }
            val fullWidth = box.width - 2 * MARGIN
            newPage()
            write(MARGIN, title, bold, 14f, fullWidth); y -= 22f
            header.forEach { write(MARGIN, it, regular, 10f, fullWidth); y -= LINE + 1f }
            y -= 6f
            row(columns.map { it.first }, bold)
            if (rows.isEmpty()) row(listOf("", "No surveys recorded"), regular)
            rows.forEach { row(it, regular) }
            cs?.close()
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
}
