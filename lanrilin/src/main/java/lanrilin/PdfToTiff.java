/*
 * Converts every page of a PDF into one multi-page TIFF by rendering each page with PDFBox and
 * writing it as a JPEG-compressed frame through an ImageIO writer sequence. Each IOException is
 * printed when logging is on and rethrown as a PdfToTiffException with a short message.
 */
package lanrilin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lanrilin.exceptions.PdfToTiffException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfToTiff {

    public static void convert(String pdfFilePath, String outputTifFilePath) throws PdfToTiffException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        // Takes the first TIFF writer; if none is registered, next() throws NoSuchElementException
        // rather than PdfToTiffException.
        ImageWriter imageWriter = writers.next();
        ImageOutputStream ios;
        try {
            ios = ImageIO.createImageOutputStream(new File(outputTifFilePath));
        } catch (IOException e) {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.err.println("Exception while trying to open TIFF file for writing: " + e.getMessage());
            throw new PdfToTiffException("Error occurred while trying to open TIFF file for writing!");
        }
        imageWriter.setOutput(ios);
        try {
            // Starts a multi-page stream with no stream metadata; it must come before any
            // writeToSequence call.
            imageWriter.prepareWriteSequence(null);
        } catch (IOException e) {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.err.println("Exception while trying to create image writer for TIFF file: " + e.getMessage());
            throw new PdfToTiffException("Error occurred while trying to create image writer for TIFF file!");
        }
        ImageWriteParam params = imageWriter.getDefaultWriteParam();
        // Explicit mode must be set first, since setCompressionType throws IllegalStateException
        // in any other mode.
        params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        params.setCompressionType("JPEG");
        try {
            try (PDDocument document = PDDocument.load(new File(pdfFilePath))) {
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                for (int page = 0; page < document.getNumberOfPages(); page++) {
                    // At 300 DPI a letter page of 8.5 by 11 inches renders as 2550 by 3300 pixels,
                    // and each page becomes one TIFF frame in page order.
                    BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
                    imageWriter.writeToSequence(new IIOImage(bim, null, null), params);
                }
                // Ends the sequence and closes the output stream; this runs only after the last
                // page is written.
                imageWriter.endWriteSequence();
                ios.close();
                document.close();
            }
        } catch (IOException e) {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.err.println("Exception while trying to save TIFF file: " + e.getMessage());
            throw new PdfToTiffException("Error occurred while saving TIFF file!");
        }
    }

}
