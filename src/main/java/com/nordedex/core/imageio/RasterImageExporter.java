/*
 * Renders each page a Printable reports into a white RGB image of the requested size, then stacks
 * the pages top to bottom into one image and writes it with ImageIO. The format name picks the
 * path: "jpg" uses an explicit JPEG writer with a fixed quality, and any other name goes through
 * ImageIO's default writer for that format.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class RasterImageExporter extends ImageExporter {
    private final String formatName;
    private final String extension;
    private final String description;

    /**
     * Compression quality on the 0 to 1 scale used by ImageWriteParam, applied only when
     * formatName is "jpg".
     */
    private static final float JPEG_QUALITY = 0.9f;

    /**
     * The arguments come in the order extension, description, formatName, which differs from the
     * field order; formatName is passed to ImageIO and compared with "jpg".
     */
    public RasterImageExporter(String extension, String description, String formatName) {
        this.formatName = formatName;
        this.extension = extension;
        this.description = description;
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
    public String toString() {
        return description;
    }

    @Override
    public boolean isVector() {
        return false;
    }

    @Override
    public boolean supportsTextSelection() {
        return true;
    }

    @Override
    public void exportToFile(File file, Printable printable, Dimension size, Options options) throws PrinterException,
            IOException {
        PageFormat format = new PageFormat();
        format.setOrientation(PageFormat.PORTRAIT);
        Paper paper = format.getPaper();
        paper.setSize(size.width, size.height);
        // The paper was sized from int dimensions, so these casts give back the requested width
        // and height.
        int width = (int)paper.getWidth();
        int height = (int)paper.getHeight();
        paper.setImageableArea(0, 0, width, height);
        format.setPaper(paper);

        List<BufferedImage> pages = new ArrayList<BufferedImage>();

        boolean printed = true;
        int index = 0;
        // Indexes count up from 0 until print reports anything other than PAGE_EXISTS; the image
        // drawn for that last index is discarded, so the Printable must eventually report a
        // missing page.
        while (printed) {
            BufferedImage image;
            try {
                image = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_RGB);
            } catch (OutOfMemoryError e) {
                // Turns the allocation failure into a declared PrinterException so callers handle
                // it like any other print failure.
                throw new PrinterException("out of memory");
            }
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.white);
            // TYPE_INT_RGB images start black, so the fill makes any area the Printable leaves
            // undrawn come out white.
            graphics.fillRect(0, 0, width, height);
            graphics.setClip(0, 0, width, height);
            printed = printable.print(graphics, format, index++) == Printable.PAGE_EXISTS;
            if (printed) {
                pages.add(image);
            }
            graphics.dispose();
        }

        // Stack all rendered pages vertically into a single image
        BufferedImage image = new BufferedImage(width, height * pages.size(), BufferedImage.TYPE_INT_RGB);
        // Page i is drawn at y = i * height; with a height of 300, the third page (i = 2) starts
        // at y = 600 in an image 900 tall.
        for (int i = 0; i < pages.size(); i++) {
            BufferedImage pageImage = pages.get(i);
            Graphics graphics = image.getGraphics();
            graphics.drawImage(pageImage, 0, i * height, Color.white, null);
            graphics.dispose();
        }

        // An exact, case-sensitive match; the writer itself is looked up under the name "jpeg".
        if (formatName.equals("jpg")) {
            ImageOutputStream output = null;
            ImageWriter writer = null;
            try {
                output = ImageIO.createImageOutputStream(file);
                writer = ImageIO.getImageWritersByFormatName("jpeg").next();

                // Just a simple add of the default set of writing parameters.
                ImageWriteParam param = writer.getDefaultWriteParam();

                // Explicit mode is required before setCompressionQuality, which otherwise throws
                // IllegalStateException.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(JPEG_QUALITY);


                // Write JPEG file
                writer.setOutput(output);
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                // The stream is closed and the writer disposed even when writing throws.
                if (output != null) {
                    output.close();
                }
                if (writer != null) {
                    writer.dispose();
                }
            }
        } else {
            ImageIO.write(image, formatName, file);
        }
    }
}
