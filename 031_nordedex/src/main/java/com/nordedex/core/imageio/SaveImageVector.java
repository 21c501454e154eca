/*
 * Exports a Printable's first page as an SVG or PDF file. The constructor fixes the extension and
 * display name from the format. print sizes a page to the requested dimension and calls writeFile.
 * writeFile draws page 0 onto a Batik SVGGraphics2D, then either streams the SVG as UTF-8 text or
 * transcodes the SVG DOM into PDF with FOP's PDFTranscoder.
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

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Document;

public class SaveImageVector extends SaveImageFormat {
	private SaveImageVector$Format format;
    private String extension;
    private String name;

    /**
     * Only PDF and SVG are accepted; any other value, including null, throws
     * IllegalArgumentException. Both display names pass through License.proOnlyName.
     */
    public SaveImageVector(final SaveImageVector$Format format) {
    	this.format = format;
    	if(format == SaveImageVector$Format.PDF) {
	    	extension = ".pdf";
	        name = License.proOnlyName("PDF image"); // PDF images can only be constructed in Geneious Pro.
    	}
    	else if(format == SaveImageVector$Format.SVG){
    		extension = ".svg";
    		name = License.proOnlyName("SVG image"); // SVG images can only be constructed in Geneious Pro.
    	}
    	else {
    		throw new IllegalArgumentException("unsupported format "+format);
    	}
    }
    public String toString() {
        return name;
    }
	/*
	 * @see com.nordedex.core.imageio.SaveImageFormat#isVector()
	 */
	@Override
	public boolean isVector() {
		return true;
	}
	/*
	 * @see com.nordedex.core.imageio.SaveImageFormat#print(java.io.File, java.awt.print.Printable, java.awt.Dimension)
	 */
    @Override
    public void print(File file, Printable printable, Dimension size)  throws PrinterException, IOException {
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pageFormat.getPaper();
        paper.setSize(size.width, size.height);
        int width = (int)paper.getWidth();
        int height = (int)paper.getHeight();
        // As in the raster format, the imageable area is the whole page, so writeFile's canvas
        // equals the requested size.
        paper.setImageableArea(0, 0, width, height);
        pageFormat.setPaper(paper);

        // A transcoding failure is turned into a PrinterException that carries only the original
        // message.
        try {
	        writeFile(format, file, printable, pageFormat);
        } catch (TranscoderException e) {
            throw new PrinterException(e.getMessage());
        }

    }
    public String getExtension() {
        return extension;
    }
    public String getName() {
        return name;
    }

    /**
     * @param format format to use for the file
     * @param file file to print to
     * @param printable the Printable to print
     * @param pageFormat page layout to print with
     */
    private static void writeFile(SaveImageVector$Format format, File file, Printable printable, PageFormat pageFormat) throws PrinterException, IOException, SVGGraphics2DIOException, FileNotFoundException, TranscoderException {
    	// An empty SVG document in the SVG namespace. The generator draws into it, and the PDF
    	// branch transcodes it.
    	Document dom = SVGDOMImplementation.getDOMImplementation().createDocument(
    	    SVGDOMImplementation.SVG_NAMESPACE_URI, "svg", null);

        // Create an SVGGraphics2D 
    	SVGGraphics2D svgGraphics = new SVGGraphics2D(dom);

        // Setup svg2dGraphics
        int width = (int)pageFormat.getImageableWidth();
        // The canvas and clip are set to the imageable size, which here matches the size given to
        // print.
        int height = (int)pageFormat.getImageableHeight();
        Dimension d = new Dimension(width, height);
        svgGraphics.setSVGCanvasSize(d);
        svgGraphics.setClip(0,0,width, height);

        // Use the print the component on svgGraphics
        printable.print(svgGraphics, pageFormat, 0);

        // Only page index 0 is drawn, so a printable with more pages exports just its first page.
        if(format == SaveImageVector$Format.SVG) {
            FileOutputStream fos = new FileOutputStream(file);
    		Writer out = new OutputStreamWriter(fos, "UTF-8");
            // The second argument tells Batik to write styling as CSS style attributes.
            svgGraphics.stream(out, true);
            out.close();
        }
        else if(format == SaveImageVector$Format.PDF) {
            // Copies the drawn content onto the document's root svg element. The transcoder reads
            // the DOM, so without this it would see an empty drawing.
            svgGraphics.getRoot(dom.getDocumentElement());
            TranscoderInput tin = new TranscoderInput(dom);

            OutputStream pdfostream = new FileOutputStream(file);
            TranscoderOutput pdfoutput = new TranscoderOutput(pdfostream);

            PDFTranscoder transcoder = new PDFTranscoder();
            transcoder.transcode(tin, pdfoutput);

            pdfostream.close();
        }
        else {
        	// The constructor already rejects other formats, so print never reaches this branch.
        	throw new IllegalArgumentException("unsupported format "+format);
        }
    }

    @Override
    public boolean isScalable() {
        return true;
    }
}
