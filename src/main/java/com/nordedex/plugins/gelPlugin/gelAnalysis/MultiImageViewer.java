package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.TextMetrics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Shows several images as a grid of thumbnails
 */
public class MultiImageViewer extends DocumentViewer {

    /**
     * This is the current thumbnail edge in pixels; wheel zoom keeps it between 10 and
     * maxThumbnailSize.
     */
    private int thumbnailSize = 175;
    private static int maxThumbnailSize = 250;
    private AnnotatedPluginDocument[] documents;
    private GeneiousImage[] images;
    private JPanel imagePanel;

    public MultiImageViewer(AnnotatedPluginDocument[] documents) {
        this.documents = documents;
        images = new GeneiousImage[documents.length];
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            public int print(Graphics2D g, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                // Content is only ever shrunk to the page width, never enlarged.
                double scale = Math.min(1, pageSize.getWidth() / imagePanel.getPreferredSize().width);
                // Each page shifts the drawing up by one page height so the next slice of the
                // panel shows.
                g.translate(0, (int) -pageIndex * (int) pageSize.height);
                g.scale(scale, scale);
                imagePanel.print(g);
                int pagesRequired = getPagesRequired(pageSize, options);
                // 0 and 1 match Printable.PAGE_EXISTS and NO_SUCH_PAGE.
                return pageIndex < pagesRequired ? 0 : 1;
            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                double scale = Math.min(1, pageSize.getWidth() / imagePanel.getPreferredSize().width);
                double scaledHeight = imagePanel.getPreferredSize().height * scale;
                // For example, a scaled height of 1300 on 500-high pages needs ceil(2.6) = 3
                // pages.
                return (int) Math.ceil(scaledHeight / pageSize.getHeight());
            }
        };
    }

    public JPanel buildPanel() {
        for (int i = 0; i < documents.length; i++) {
            final GeneiousImage image =
                    (GeneiousImage) documents[i].getDocumentOrNull();
            images[i] = image;
            Image javaImage = image.getImage();


            // Waits until each image is fully loaded so that its width and height are known before
            // layout and painting.
            MediaTracker mt = new MediaTracker(new JPanel());
            mt.addImage(javaImage, 0);
            try {
                mt.waitForAll();
            } catch (InterruptedException e) {
            }
        }

        final AtomicInteger selectedImage = new AtomicInteger();
        // -1 means no thumbnail is under the mouse, so no thumbnail gets the darker shadow.
        selectedImage.set(-1);
        final JScrollPane scr = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        imagePanel = new JPanel() {
            public void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;


                g2d.setBackground(Color.white);
                //paint the background
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());

                //determine the number of columns that the gel should have

                int columns = (scr.getViewport().getWidth() - 20) / (thumbnailSize + 10);
                int rows = (int) Math.ceil((double) documents.length / columns);

                for (int i = 0; i < columns; i++) {
                    for (int j = 0; j < rows; j++) {
                        GeneiousImage image = getImageAt(i, j, rows, columns);

                        if (image != null) {

                            g.setColor(Color.black);
                            double scale = image.getScaleFactor(thumbnailSize);
                            // Cell index j*columns+i is the document's position in row-major
                            // order, which matches getImageAt.
                            String string = documents[j * columns + i].getName();
                            string = TextMetrics.truncateToWidth(string, g.getFont(), thumbnailSize, 1, g2d);
                            // Centres the label within the cell after truncating it to the
                            // thumbnail width.
                            int offset = (thumbnailSize - TextMetrics.getStringWidth(string, g.getFont(), (Graphics2D)g)) / 2;
                            g.drawString(string,
                                    9 + i * (thumbnailSize + 10) + offset,
                                    9 + j * (thumbnailSize + 25) + thumbnailSize + 15);
                            int imgWidth = (int) (image.getImage().getWidth(this) * scale);
                            int imgHeight = (int) (image.getImage().getHeight(this) * scale);
                            int offsetX = 10 + i * (thumbnailSize + 10) + (thumbnailSize - imgWidth) / 2;
                            // Images are aligned to the bottom of the cell so that labels line up
                            // under them.
                            int offsetY = 10 + j * (thumbnailSize + 25) + (thumbnailSize - imgHeight);


                            //drop shadow
                            int transp = (j * columns + i) == selectedImage.get() ? 24 : 15;

                            // Four translucent rectangles offset by 3 down to 0 px build up a soft
                            // shadow that darkens towards the image.
                            for (int k = 3; k >= 0; k--) {
                                g.setColor(new Color(0, 0, 0, transp));
                                g2d.fill(new Rectangle2D.Double(
                                        k + offsetX - 1, k + offsetY - 1,
                                        imgWidth + 2, imgHeight + 2));
                            }

                            //draw image
                            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            // The transform is saved and restored so that scaling does not leak
                            // into later cells.
                            AffineTransform at = g2d.getTransform();
                            g2d.translate(offsetX, offsetY);
                            g2d.scale(scale, scale);
                            g.drawImage(image.getImage(), 0, 0, this);
                            g2d.setTransform(at);
                        }
                    }
                }

            }

            public GeneiousImage getImageAt(int i, int j, int rows, int columns) {
                int index = columns * j + i;

                if (index < documents.length) {
                    return images[index];
                } else {
                    return null;
                }

            }

            public Dimension getPreferredSize() {
                //determine the number of columns that the gel should have
                int columns = (scr.getViewport().getWidth() - 20) / (thumbnailSize + 10);
                int rows = (int) Math.ceil((double) images.length / columns);
                // With a single row the width covers only the images present, rather than the
                // whole viewport.
                if (rows == 1) {
                    columns = images.length;
                }
                return new Dimension(20 + (thumbnailSize + 10) * columns,
                        20 + (thumbnailSize + 25) * rows);
            }

        };
        imagePanel.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {}

            // Hover tracking: the index drives both the cursor and the highlighted shadow.
            public void mouseMoved(MouseEvent e) {
                int columns = (scr.getViewport().getWidth() - 20) / (thumbnailSize + 10);
                int rows = (int) Math.ceil((double) images.length / columns);

                // The same column and row arithmetic as painting, so hit testing matches what is
                // drawn.
                int index = getIndexAt(e.getX(), e.getY(), rows, columns);
                selectedImage.set(index);

                if (index >= 0 && index < documents.length) {
                    imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    imagePanel.setCursor(Cursor.getDefaultCursor());
                }

                imagePanel.repaint();
            }
        });

        imagePanel.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                int columns = (scr.getViewport().getWidth() - 20) / (thumbnailSize + 10);
                int rows = (int) Math.ceil((double) images.length / columns);

                int index = getIndexAt(e.getX(), e.getY(), rows, columns);

                if (index >= 0 && index < documents.length) {
                    // Clicking a thumbnail selects the matching document in the host application.
                    DocumentUtilities.selectDocument(documents[index].getURN());
                }
            }

            public void mousePressed(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {}
            public void mouseEntered(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {
                // Leaving the panel clears the highlight, which shows at the next repaint.
                selectedImage.set(-1);
            }
        });



        // Ctrl or Alt with the wheel zooms the thumbnails; otherwise the wheel scrolls
        MouseWheelListener pzMouseWheelListener = new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {

                if ((evt.getModifiers() & (InputEvent.CTRL_MASK)) > 0 ||
                        (evt.getModifiers() & (InputEvent.ALT_MASK)) > 0) {
                    // Each wheel notch changes the size by 10 px; rolling up enlarges the
                    // thumbnails.
                    thumbnailSize -= 10 * evt.getWheelRotation();
                    if (thumbnailSize > maxThumbnailSize) {
                        thumbnailSize = maxThumbnailSize;
                    }
                    if (thumbnailSize < 10) {
                        thumbnailSize = 10;
                    }
                    // Revalidate recomputes the preferred size, so the scroll range follows the
                    // new thumbnail size.
                    imagePanel.revalidate();
                } else {
                    if (evt.getScrollAmount() > 0) {

                        JScrollBar scrollBar = (evt.getModifiers() & InputEvent.SHIFT_MASK) > 0
                                ? scr.getHorizontalScrollBar()
                                : scr.getVerticalScrollBar();

                        // If the preferred bar is hidden, the other bar is used; if neither is
                        // visible, the event is ignored.
                        if (scrollBar == null || !scrollBar.isVisible()) {
                            scrollBar = (evt.getModifiers() & InputEvent.SHIFT_MASK) > 0
                                    ? scr.getVerticalScrollBar()
                                    : scr.getHorizontalScrollBar();

                            if (scrollBar == null || !scrollBar.isVisible()) {
                                return;
                            }
                        }

                        // Only the direction is taken from the rotation; the magnitude comes from
                        // the scroll amount.
                        int unitsToScroll = evt.getWheelRotation() < 0 ? -1 : 1;
                        if (evt.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                            ScrollBars.scrollByUnits(scrollBar, unitsToScroll, evt.getScrollAmount());
                        } else if (evt.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                            ScrollBars.scrollByBlock(scrollBar, unitsToScroll);
                        }
                    }
                }

            }
        };

        imagePanel.addMouseWheelListener(pzMouseWheelListener);
        scr.setWheelScrollingEnabled(true);
        imagePanel.setAutoscrolls(true);

        scr.getVerticalScrollBar().setUnitIncrement(24);
        scr.getHorizontalScrollBar().setUnitIncrement(24);
        JPanel p = new JPanel(new BorderLayout());
        scr.setViewportView(imagePanel);
        p.add(scr, BorderLayout.CENTER);

        return p;
    }

    public int getIndexAt(int mouseX, int mouseY, int rows, int columns) {
        int i = mouseX / (thumbnailSize + 10);
        int j = mouseY / (thumbnailSize + 25);

        // Returns -10 for the 10 px gaps between cells and for points outside the grid, which
        // callers treat as no hit.
        if (i >= columns || mouseX - i * (thumbnailSize + 10) < 10 || mouseX < 0) {
            return -10;
        }

        // Each row is thumbnailSize+25 high, which leaves room for the label under the image.
        if (j >= rows || mouseY - j * (thumbnailSize + 25) < 10 || mouseY < 0) {
            return -10;
        }

        return columns * j + i;
    }

    public JComponent getComponent() {
        // The panel is rebuilt on every call, which reloads all the images.
        return buildPanel();
    }
}
