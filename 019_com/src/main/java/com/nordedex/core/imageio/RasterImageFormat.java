/*
 * Renders a Printable page by page into white-filled RGB bitmaps of the requested size, stacks the
 * pages top to bottom into one image, and writes that image to a file. The stored name is the
 * ImageIO format name. When the name is "jpg", the com.sun JPEG codec is tried first at quality
 * 0.9, and ImageIO is used if that class is missing at runtime. The extension and description back
 * the file-name filter inherited from ImageFormat.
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

public class RasterImageFormat extends ImageFormat {
    private final String name;
    private final String defaultExtension;
    private final String description;

    /**
     * The parameter order differs from the field order: the extension and description come first,
     * and the last argument is the ImageIO format name.
     */
    public RasterImageFormat (String defaultExtension, String description, String name) {
        super();
        this.name = name;
        this.defaultExtension = defaultExtension;
        this.description = description;
    }

    public String getDefaultExtension() {
        return defaultExtension;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return description;
    }

    public boolean isVector() {
        return false;
    }

    public boolean isProOnly() {
        return false;
    }

    /**
     * Each page is drawn into its own bitmap until print stops reporting PAGE_EXISTS; for example,
     * a 400x300 size with three pages gives a 400x900 file.
     */
    public void writeImage (File file, Printable printable, Dimension imageSize)
                            throws PrinterException, IOException {
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.PORTRAIT);
        Paper paper = pf.getPaper();
        // The imageable area is set to the whole paper, so the printable draws with no margin, and
        // the paper size is cut to whole pixels.
        paper.setSize(imageSize.width, imageSize.height);
        int width = (int)paper.getWidth();
        int height = (int)paper.getHeight();
        paper.setImageableArea(0, 0, width, height);
        pf.setPaper(paper);
        boolean pageExists = true;
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        // The page that fails to report PAGE_EXISTS ends the loop, and its bitmap is not kept.
        for( int pageIndex = 0; pageExists; pageIndex++ ) {
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = bufferedImage.getGraphics();
            g.setColor(Color.white);
            // TYPE_INT_RGB starts out black, so the page is filled white before drawing.
            g.fillRect(0, 0, width, height);
            g.setClip(0,0,width, height);
            pageExists = (printable.print(g, pf, pageIndex) == Printable.PAGE_EXISTS);
            if (pageExists) images.add(bufferedImage);
            g.dispose();
        }
        // Stack all pages vertically into a single image
        BufferedImage finalImage = new BufferedImage(width, height * images.size(), BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < images.size(); i++) {
            BufferedImage bufferedImage = images.get(i);

            Graphics g = finalImage.getGraphics();
            // Page i is placed at y = i * height; with a height of 300, the third page (i = 2)
            // starts at y = 600.
            g.drawImage(bufferedImage, 0, (i * height), Color.white, null);
            g.dispose();
        }

        Logs.temp("image pages ="+images.size());
        // Only an exact match on "jpg" takes the codec path; every other name goes straight to
        // ImageIO.
        if (name.equals("jpg")) {
            try {
                // This runtime lookup throws ClassNotFoundException when the codec is absent,
                // which sends the write to the ImageIO fallback below.
                Class.forName("com.sun.image.codec.jpeg.JPEGEncodeParam");
                FileOutputStream fos = new FileOutputStream(file);
                JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(finalImage);
                // Sets quality 0.9, and the false flag means baseline JPEG is not forced.
                param.setQuality(0.9f, false);
                JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos, param);
                encoder.encode(finalImage, param);
                fos.close();
            }
            catch (ClassNotFoundException e) {
                Logs.warning("com.sun.image.codec.jpeg is not installed in this runtime environment.");
                // The fallback uses ImageIO's default JPEG settings, so the quality here is not
                // 0.9.
                ImageIO.write(finalImage, name, file);
            }
        }
        else ImageIO.write(finalImage, name, file);
    }   
}
