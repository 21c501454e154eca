/*
 * Describes one of three vector export formats, giving its name, extension and a description
 * passed through License.proOnlyName, and writes the image. PDF and SVG output goes to a new
 * VectorImageFormat of the matching kind. EPS is made here: page 0 of the printable is drawn into
 * a Batik SVG DOM sized to the image, and FOP's EPSTranscoder turns that DOM into the file.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.render.ps.EPSTranscoder;
import org.w3c.dom.Document;

/**
 * A vector image format (PDF, SVG or EPS). PDF and SVG are written by {@link VectorImageFormat};
 * EPS is written here from the same SVG drawing.
 */
public class EnumImageFormat extends ImageFormat implements ImageExportFilter {

    /**
     * Each constant carries the file extension and the readable description used by
     * getDefaultExtension and getDescription.
     */
    public enum Format {
        PDF(".pdf", "PDF image"),
        SVG(".svg", "SVG image"),
        EPS(".eps", "EPS image");

        final String extension;
        final String description;

        Format(String extension, String description) {
            this.extension = extension;
            this.description = description;
        }
    }

    private final Format format;

    public EnumImageFormat(Format format) {
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }

    public String getName() {
        return format.name();
    }

    public String getDefaultExtension() {
        return format.extension;
    }

    public String getDescription() {
        return License.proOnlyName(format.description);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public boolean isVector() {
        return true;
    }

    public boolean isVectorFormat() {
        return true;
    }

    public boolean isProOnly() {
        return true;
    }

    public Options getOptions() {
        return null;
    }

    public void writeImage(File file, Printable printable, Dimension size) throws PrinterException, IOException {
        switch (format) {
            case PDF:
                new VectorImageFormat(VectorImageFormat.Format.PDF).writeImage(file, printable, size);
                return;
            case SVG:
                new VectorImageFormat(VectorImageFormat.Format.SVG).writeImage(file, printable, size);
                return;
            // Only EPS reaches this branch, because the other two constants return above.
            default:
                writeEps(file, printable, size);
        }
    }

    /**
     * Draws page 0 of the printable into an SVG document the size of the image and transcodes it to EPS.
     */
    private static void writeEps(File file, Printable printable, Dimension size) throws PrinterException, IOException {
        // Both the paper and its imageable area equal the image size, so the printable draws from
        // origin 0,0 with no margins; a 400 by 300 image gives a 400 by 300 page.
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pageFormat.getPaper();
        paper.setSize(size.width, size.height);
        paper.setImageableArea(0, 0, size.width, size.height);
        pageFormat.setPaper(paper);

        Document document = SVGDOMImplementation.getDOMImplementation().createDocument(SVGDOMImplementation.SVG_NAMESPACE_URI, "svg", null);
        SVGGraphics2D graphics = new SVGGraphics2D(document);
        // The canvas size sets the width and height of the SVG root, and the clip keeps drawing
        // outside the image out of the output.
        graphics.setSVGCanvasSize(new Dimension(size.width, size.height));
        graphics.setClip(0, 0, size.width, size.height);
        printable.print(graphics, pageFormat, 0);
        // getRoot with the document element copies the drawn content into that element, so the DOM
        // handed to the transcoder holds the drawing.
        graphics.getRoot(document.getDocumentElement());

        // The file is closed even when transcoding fails; transcoder errors are rethrown as a
        // PrinterException that carries only the message.
        try (OutputStream out = new FileOutputStream(file)) {
            new EPSTranscoder().transcode(new TranscoderInput(document), new TranscoderOutput(out));
        } catch (TranscoderException e) {
            throw new PrinterException(e.getMessage());
        }
    }
}
