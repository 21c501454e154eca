/*
 * Exports a Printable as a single raster image. Pages are drawn one at a time into white RGB
 * images of the requested size, stacked top to bottom into one tall image, and written to the
 * file. A format name of "jpg" goes through the com.sun JPEG encoder at quality 0.8 when that
 * class loads, and falls back to ImageIO otherwise. Every other format name goes straight to
 * ImageIO. isVector and isScalable are both false.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.common.logs.Logs;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class SaveImageRaster extends SaveImageFormat {
    private String extension;
    private String name;
    private String formatName;

    /**
     * Note the order: extension, display name, then the format name passed to ImageIO and compared
     * with "jpg".
     */
    public SaveImageRaster(String extension, String name, String formatName) {
        this.formatName = formatName;
        this.extension = extension;
        this.name = name;
    }
    public String getExtension() {
        return extension;
    }
    public String getName() {
        return name;
    }
    public String toString() {
        return name;
    }
    /*
	 * @see com.nordedex.core.imageio.SaveImageFormat#isVector()
	 */
	@Override
	public boolean isVector() {
		return false;
	}
	/*
	 * @see com.nordedex.core.imageio.SaveImageFormat#isScalable()
	 */
    @Override
    public boolean isScalable() {
        return false;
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
        // The imageable area covers the whole page from the origin, so the printable can draw over
        // the full image.
        paper.setImageableArea(0, 0, width, height);
        pageFormat.setPaper(paper);

        List imagePages = new ArrayList();
        int result = java.awt.print.Printable.PAGE_EXISTS;
        int pageIndex = 0;
        // Each pass starts with a fresh white image and asks for the next page index. Pages are
        // kept while print returns PAGE_EXISTS, and the image from the first other result is
        // discarded.
        while(result == java.awt.print.Printable.PAGE_EXISTS) {

            BufferedImage bi =
                            new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = bi.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, width, height);
            graphics.setClip(0, 0, width, height);
            result = printable.print(graphics, pageFormat, pageIndex);
            if(result == java.awt.print.Printable.PAGE_EXISTS) {
                imagePages.add(bi);
            }
            pageIndex++;
        }
        // Pages are stacked vertically. With 3 pages of height 200, the image is 600 pixels high
        // and page i starts at y = i*200. If there are no pages the height is 0, and the
        // BufferedImage constructor throws IllegalArgumentException.
        BufferedImage image = new BufferedImage(width, height*imagePages.size(), BufferedImage.TYPE_INT_RGB);
        for(int i = 0; i < imagePages.size(); i++) {
            BufferedImage pageImage = (BufferedImage)imagePages.get(i);
            image.getGraphics().drawImage(pageImage, 0, i*height, Color.white, null);
        }
        Logs.logDebug("image pages ="+imagePages.size());
        // Only the exact string "jpg" takes this branch; "jpeg" goes to ImageIO.
        if(formatName.equals("jpg")) {
            // if this is available use it
            // we only write with compression 80
            try {
                // Checks at run time that the com.sun JPEG codec is present. If it is missing, the
                // ClassNotFoundException branch writes with ImageIO instead.
                Class.forName("com.sun.image.codec.jpeg.JPEGEncodeParam");
                FileOutputStream out = new FileOutputStream(file);
                JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
                // Quality 0.8 on a 0 to 1 scale. false means the quantization tables are not
                // forced to baseline.
                param.setQuality(0.8f, false);
                JPEGImageEncoder encoder =
                        JPEGCodec.createJPEGEncoder(out, param);
                encoder.encode(image, param);
                out.close();
            }
            catch(ClassNotFoundException e) {
                Logs.logWarning("com.sun.image.codec.jpeg is not installed in this runtime environment.");
                ImageIO.write(image, formatName, file);
            }
        }
        else {
            ImageIO.write(image, formatName, file);
        }
    }
}
