/*
 * Draws only the first page of a Printable into an SVG DOM through Batik's SVGGraphics2D. That DOM
 * is then either streamed as UTF-8 SVG text or transcoded to PDF with FOP's PDFTranscoder. The
 * constructor fixes the extension and description from the chosen Format. writeImage builds a
 * margin-less page of the requested size and passes it to writeToFile. isProOnly always returns
 * true, and the descriptions are wrapped with License.proOnlyName.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * VectorImageFormat class used to generate an image in the given format from a given Printable
 *
 */
    public class VectorImageFormat extends ImageFormat {
    /**
     * Set once in the constructor, this field picks the output branch in writeToFile.
     */
    private Format format;
    private String extension;
    private String description;

    public static enum Format {
        PDF,
        SVG
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * A null format matches neither constant, so it reaches the else branch and raises
     * IllegalArgumentException with the message "unsupported format null".
     */
    public VectorImageFormat (Format f) {
            super();
            format = f;
            if (format == Format.PDF) {
                extension = ".pdf";
                description = License.proOnlyName("PDF image");
            } else if (format == Format.SVG) {
                extension = ".svg";
                description = License.proOnlyName("SVG image");
            } else throw new IllegalArgumentException("unsupported format " + format);
        }

    public String toString() {
        return description;
    }

    public boolean isVector() {
        return true;
    }

    public void writeImage(File file, Printable imageable, Dimension clipRect)
                        throws PrinterException, IOException {
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pf.getPaper();
        // Builds the same page setup as the raster format: the paper matches clipRect, and the
        // imageable area covers the whole paper.
        paper.setSize(clipRect.width, clipRect.height);
        int width = (int)paper.getWidth();
        int height = (int)paper.getHeight();
        paper.setImageableArea(0, 0, width, height);
        pf.setPaper(paper);
        try {
            writeToFile(format, file, imageable, pf);
        }
        catch (TranscoderException e) {
            // The TranscoderException is turned into a PrinterException so that callers only
            // handle the two exceptions declared by ImageFormat.writeImage.
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * @see com.nordedex.utilities.FileUtils.SaveFileNameFilter
     */
    public String getDefaultExtension() {
        // The extension includes the leading dot, so the inherited accept() matches names ending
        // in ".pdf" or ".svg".
        return extension;
    }

    /**
     * @see com.nordedex.utilities.FileUtils.SaveFileNameFilter
     */
    public String getDescription() {
        return description;
    }

    private static void writeToFile(Format format,
                                    File file,
                                    Printable printable,
                                    PageFormat pageFormat) throws PrinterException, IOException,
            SVGGraphics2DIOException, FileNotFoundException, TranscoderException {
        // Create the GraphicsContext
        DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
        String svgNS = "http://www.w3.org/2000/svg";
        // SVGGraphics2D records the drawing calls as elements of this document, whose root is an
        // svg element in the SVG namespace.
        Document document = domImpl.createDocument(svgNS, "svg", null);
        SVGGraphics2D graphicsContext = new SVGGraphics2D(document);
        int width = (int)pageFormat.getImageableWidth();
        int height = (int)pageFormat.getImageableHeight();
        // The canvas size becomes the width and height of the emitted svg root, matching the
        // page's imageable size.
        graphicsContext.setSVGCanvasSize(new Dimension(width, height));
        // Print
        graphicsContext.setClip(0,0,width, height);
        // Only page index 0 is drawn, and the PAGE_EXISTS result is ignored.
        printable.print(graphicsContext, pageFormat, 0);
        if (format == Format.SVG) {
            // Stream the output to the designated file.
            FileOutputStream out = new FileOutputStream(file);
            Writer outWriter = new OutputStreamWriter(out, "UTF-8");
            // The true flag writes styling as CSS style attributes rather than as separate
            // presentation attributes.
            graphicsContext.stream(outWriter, true);
            // Closing the writer flushes the buffered UTF-8 text and also closes the underlying
            // file stream.
            outWriter.close();
        } else if (format == Format.PDF) {
            Element root = document.getDocumentElement();
            // getRoot fills the existing document element with the drawn content, so the
            // transcoder sees the drawing; streaming in the SVG branch serializes directly without
            // this step.
            graphicsContext.getRoot(root);

            TranscoderInput input = new TranscoderInput(document);
            OutputStream out = new FileOutputStream(file);
            TranscoderOutput output = new TranscoderOutput(out);
            Transcoder transcoder = new PDFTranscoder();
            // The transcoder writes the PDF bytes into out, which is closed only after transcoding
            // returns.
            transcoder.transcode(input, output);
            out.close();
        } else throw new IllegalArgumentException("unsupported format " + format);
    }
}
