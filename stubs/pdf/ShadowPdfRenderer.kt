// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer, backed by PDFium on a
// device), which Robolectric does not provide: these shadows open the document and draw its pages
// with Apache PDFBox, offering only the members the app calls. Registered in robolectric.properties.
package com.evvanex.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    /** Reads the whole file behind [input]; a file that is not a PDF throws IOException, as on a device. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor belongs to the caller's ParcelFileDescriptor.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    private val box get() = renderer.document.getPage(index).mediaBox

    @Implementation
    protected fun getIndex(): Int = index

    /** In points, as on a device. */
    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /** Draws the whole page scaled to [destination]; the clip and transform are not supported. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = PDFRenderer(renderer.document)
            .renderImage(index, destination.width / box.width, ImageType.ARGB)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {
    }
}
