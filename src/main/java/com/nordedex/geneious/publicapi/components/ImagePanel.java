/*
 * Shows one image at its own pixel size in a Swing panel. Setting the image, or a loading callback
 * from the observer, runs updateSize to match the panel's preferred and actual size to the image
 * and then repaints.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

class ImagePanel extends JPanel {

    private Image image;

    /**
     * Field initializers for observer and lock run before this body, so setImage can already use
     * them.
     */
    public ImagePanel(Image image) {
        setImage(image);
    }

    /**
     * Gets image loading callbacks; each one resizes and repaints, and returning false ends
     * further callbacks only once a single call reports both width and height.
     */
    private ImageObserver observer = new ImageObserver() {
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            boolean imageWidthCalculated = (infoflags & ImageObserver.WIDTH) != 0;
            boolean imageHeightCalculated = (infoflags & ImageObserver.HEIGHT) != 0;
            updateSize();
            repaint();
            return !imageWidthCalculated || !imageHeightCalculated;
        }
    };
    private final Object lock = new Object();

    private synchronized void updateSize() {
        synchronized (lock) {
            Dimension size = new Dimension(0, 0);
            if (image != null) {
                int width = image.getWidth(observer);
                int height = image.getHeight(observer);
                // Width or height is -1 while still unknown, so the panel stays 0x0 until the
                // observer calls back.
                if (width >= 0 && height >= 0) {
                    size = new Dimension(width, height);
                }
            }
            setPreferredSize(size);
            setSize(size);
        }
    }

    public void setImage(Image newImage) {
        this.image = newImage;
        updateSize();
        repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        }
    }
}
