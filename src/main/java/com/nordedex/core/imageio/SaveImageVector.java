/*
 * Exports a Printable as a vector file in one of five formats, fixed when the exporter is built.
 * exportToFile builds a single page sized to the requested dimension with no margins and passes it
 * to writeDocument, which picks a graphics backend: EPS through EpsGraphics2D, EMF and SWF through
 * FreeHEP VectorGraphics, and SVG and PDF through a Batik SVG document, which PDF then transcodes
 * with the FOP PDFTranscoder. Only page 0 is ever printed. For EPS and SVG, writeDocument reads
 * the "glyphCharacters" value from the Options that getOptions creates, so callers must pass those
 * options for these two formats.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics;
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
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;
import org.jibble.epsgraphics.EpsGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class SaveImageVector extends ImageExporter {
    /**
     * Set once in the constructor; it selects the extension, the options and the drawing backend.
     */
    private Format format;
    private String extension;
    private String description;

    public static enum Format {
        EPS, PDF, SVG, EMF, SWF
    }

    /**
     * A null format matches no branch and ends in IllegalArgumentException("unsupported format
     * null").
     */
    public SaveImageVector(Format format) {
        this.format = format;
        if(format == Format.PDF) {
            extension = ".pdf";
            description = "PDF image";
        } else if(format == Format.SVG) {
            extension = ".svg";
            description = "SVG image";
        } else if(format == Format.EPS) {
            extension = ".eps";
            description = "EPS image";
        } else if(format == Format.EMF) {
            extension = ".emf";
            description = "EMF image";
        } else if(format == Format.SWF) {
            extension = ".swf";
            description = "SWF image";
        } else {
            throw new IllegalArgumentException("unsupported format " + format);
        }
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public boolean isVector() {
        return true;
    }

    @Override
    public boolean supportsTextSelection() {
        return format != Format.EMF && format != Format.EPS;
    }

    public Format getFormat() {
        return format;
    }

    @Override
    public void exportToFile(File file, Printable printable, Dimension size, Options options) throws PrinterException, IOException {
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pageFormat.getPaper();
        paper.setSize(size.width, size.height);
        // The imageable area starts at the origin and covers the whole paper, so the drawing fills
        // the page with no margins.
        paper.setImageableArea(0, 0, (int)paper.getWidth(), (int)paper.getHeight());
        pageFormat.setPaper(paper);
        try {
            // Only the transcoder's message is kept; its stack trace is not carried into the
            // PrinterException.
            writeDocument(format, file, printable, pageFormat, options);
        } catch (TranscoderException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public String getDefaultExtension() {
        return extension;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Options getOptions() {
        // Only these two formats read the glyph option in writeDocument, so every other format
        // returns no options.
        if(format == Format.EPS || format == Format.SVG) {
            Options options = new Options(getClass());
            options.addBooleanOption("glyphCharacters", "Draw text as images (glyphs)", true).setDescription("Makes characters appear exactly as they do in Geneious, but you will not be able to select the text in editors such as Adobe Illustrator.");
            return options;
        } else {
            return null;
        }
    }

    private static void writeDocument(Format format, File file, Printable printable, PageFormat pageFormat, Options options) throws PrinterException, IOException, SVGGraphics2DIOException, FileNotFoundException, TranscoderException {
        if(format ==Format.EPS) {
            FileOutputStream out = new FileOutputStream(file);
            EpsGraphics2D epsgraphics = new EpsGraphics2D("Document", out, 0, 0, (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
            // The glyph option value is passed straight into the EPS graphics' accurate text mode.
            epsgraphics.setAccurateTextMode((Boolean)options.getValue("glyphCharacters"));
            epsgraphics.setClip(0, 0, (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());

            printable.print(new EpsGraphicsAdapter(epsgraphics), pageFormat, 0);
            // The EPS graphics is closed before the stream it writes to, so that its output is
            // finished before the file closes.
            epsgraphics.close();
            out.close();
        } else if(format == Format.EMF || format == Format.SWF) {
            VectorGraphics vg;
            if(format == Format.EMF) {
                vg = new EMFGraphics2D(file, new Dimension((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight()));
            } else {
                vg = new SWFGraphics2D(file, new Dimension((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight()));
            }


            vg.setCreator(Geneious.getName() + " " + Geneious.getVersion());
            // Drawing must happen between startExport and endExport, since the export only
            // completes in endExport.
            vg.startExport();
            vg.clipRect(0, 0, pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
            printable.print(vg, pageFormat, 0);
            vg.endExport();
        } else {
            DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
            org.w3c.dom.Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
            SVGGraphics2D svgGenerator;

            // PDF always turns text into glyphs and never reads options, so it works with the null
            // that getOptions returns for PDF; SVG reads the user's choice.
            boolean convertToGlyphs = format == Format.PDF ? true : (Boolean)options.getValue("glyphCharacters");

            if(convertToGlyphs) {
                // this makes all the text converted to paths, which are accurate and display consistently across
                // SVG viewers, however it means you can't select text in the file
                SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(document);
                // The true flag asks the generator to draw text as shapes.
                svgGenerator = new SVGGraphics2D(ctx, true);
            } else {
                svgGenerator = new SVGGraphics2D(document);
            }

            svgGenerator.setExtensionHandler(new SvgExtensionHandler());
            

            int width = (int)pageFormat.getImageableWidth();
            int height = (int)pageFormat.getImageableHeight();
            // The canvas size matches the clip below, so the SVG's extent equals the page.
            svgGenerator.setSVGCanvasSize(new Dimension(width, height));

            svgGenerator.setClip(0, 0, width, height);
            // Drawing and saving are timed separately, each against a threshold of 1000 in
            // ActivityLog.
            long started = ActivityLog.startTiming();
            printable.print(svgGenerator, pageFormat, 0);
            ActivityLog.logIfSlow(started, 1000, "printable.print");
            // The timer restarts so the second measurement covers only the file write.
            started = ActivityLog.startTiming();


            if(format == Format.SVG) {
                FileOutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "UTF-8");
                // The true flag makes the generator write styles as CSS style attributes.
                svgGenerator.stream(writer, true);
                writer.close();
            } else if (format == Format.PDF) {
                // Fills the document's own root element with the generated drawing; the transcoder
                // reads the document, not the generator, so without this the PDF would be blank.
                svgGenerator.getRoot(document.getDocumentElement());
                TranscoderInput in = new TranscoderInput(document);
                OutputStream out = new FileOutputStream(file);
                TranscoderOutput outputToFile = new TranscoderOutput(out);

                // Create a PDF transcoder
                PDFTranscoder t = new PDFTranscoder();

                // Transcode the SVG document into PDF file
                try {
                    t.transcode(in, outputToFile);
                } catch(OutOfMemoryError e) {
                    // Out-of-memory during transcoding is rethrown as an IOException with the
                    // error kept as its cause.
                    IOException ioe = new IOException(e.getMessage());
                    ioe.initCause(e);
                    throw ioe;
                } finally {
                    // The file stream is closed whether the transcoding succeeds or fails.
                    out.close();
                }
            } else {
                // EPS, EMF and SWF are handled above, so reaching this branch needs a format this
                // method does not know.
                throw new IllegalArgumentException("unsupported format " + format);
            }

            ActivityLog.logIfSlow(started, 1000, "save to file");
        }
    }
}
