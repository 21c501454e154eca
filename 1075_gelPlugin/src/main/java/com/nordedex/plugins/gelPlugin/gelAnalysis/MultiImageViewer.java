/*
 * Shows several image documents as a scrollable grid of scaled thumbnails, each with its document
 * name drawn underneath. getComponent calls buildPanel, which loads every image and then builds
 * imagePanel. The panel's painting, preferred size and mouse handlers all take their column count
 * from the viewport width and imageSize, so all of them agree on the layout. A hover index held in
 * an AtomicInteger is shared between the mouse listeners and paintComponent. A click selects the
 * document, and Ctrl or Alt with the wheel resizes the thumbnails. The printable renders
 * imagePanel scaled to the page width and split into page-height slices.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.av;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class MultiImageViewer extends DocumentViewer {
    /**
     * Edge of a thumbnail cell in pixels; wheel zoom changes it within 10 and maxImageSize.
     */
    private int imageSize = 175;
    private static int maxImageSize = 250;
    private AnnotatedPluginDocument[] documents;
    /**
     * Filled by buildPanel in the same order as documents, so an index from the grid selects from
     * both arrays.
     */
    private GeneiousImage[] images;
    /**
     * Set by buildPanel; the printable's methods read it, so the panel must be built before
     * printing.
     */
    private JPanel imagePanel;

    public MultiImageViewer(AnnotatedPluginDocument[] documents) {
        this.documents = documents;
        images = new GeneiousImage[documents.length];
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            @Override
            public int print(Graphics2D g, Dimension pageDimension, int pageNumber, Options options) throws PrinterException {
                // Only shrinks, never enlarges. Example: page width 500 and panel width 1000 give
                // scale 0.5.
                double scale = Math.min(1, (double) pageDimension.getWidth() / (double) imagePanel.getPreferredSize().width);
                
                // The shift is applied before scaling, so it is in page units. Each page therefore
                // shows the next page-height slice of the scaled panel.
                g.translate(0, -pageNumber * pageDimension.height);
                g.scale(scale, scale);

                imagePanel.print(g);

                return pageNumber < getPagesRequired(pageDimension, options) ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
            }

            @Override
            public int getPagesRequired(Dimension pageSize, Options options) {
                double scale = Math.min(1, (double) pageSize.getWidth() / (double) imagePanel.getPreferredSize().width);

                // Pages needed for the scaled height. Example: scale 0.5, panel height 2000, page
                // height 700 gives ceil(1000/700) = 2.
                return (int) Math.ceil(scale * imagePanel.getPreferredSize().height / pageSize.getHeight());
            }
        };
    }

    public JPanel buildPanel() {
        // Each document must resolve to a GeneiousImage. The MediaTracker wait lets the image's
        // width and height be known before painting; an interrupt ends the wait silently.
        for(int i=0; i<documents.length; i++) {
            GeneiousImage image = (GeneiousImage)documents[i].getDocumentOrNull();
            images[i] = image;
            Image im = image.a();

            MediaTracker tracker = new MediaTracker(new JPanel());
            tracker.addImage(im, 0);
            try { tracker.waitForAll(); } catch(InterruptedException e) { }
        }

        // Holds the hovered grid index, or -1 for none. mouseMoved writes it and paintComponent
        // reads it to darken that thumbnail's shadow.
        final AtomicInteger selectedImage = new AtomicInteger();
        selectedImage.set(-1);

        final JScrollPane scroller = new JScrollPane(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        imagePanel = new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setBackground(Color.white);
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());



                // Columns are cells of imageSize+10 that fit in the viewport after a 20 pixel
                // margin. Example: viewport 600 and size 175 give 580/185 = 3 columns, and 7
                // documents then need ceil(7/3) = 3 rows.
                int imagesAcross = (scroller.getViewport().getWidth()-20)/(imageSize+10);
                int imagesDown = (int)Math.ceil((double)documents.length/(double)imagesAcross);

                for(int x=0; x<imagesAcross; x++) {
                    for(int y=0; y<imagesDown; y++) {
                        GeneiousImage image = getImageAt(x,y,imagesDown,imagesAcross);
                        if(image == null) {
                            continue;
                        }

                        g.setColor(Color.black);
                        // Width and height below are multiplied by this factor, and the image is
                        // drawn through the same scale transform.
                        double scaleFactor = image.a_3(imageSize);
                        String name = documents[(y*imagesAcross)+x].getName();
                        name = av.a(
                                name, g.getFont(),imageSize, 1, g2);

                        // Centres the fitted name under the cell. The baseline sits 15 pixels
                        // below the image area, inside the extra 25 pixels each row has beyond
                        // imageSize.
                        int labelOffset = (imageSize-av.a(name,g.getFont(),(Graphics2D)g))/2;
                        g.drawString(name, 9+(x*(imageSize+10))+labelOffset, 9+(y*(imageSize+25))+imageSize+15);
                        int imWidth = (int)(image.a().getWidth(this)*scaleFactor);
                        int imHeight = (int)(image.a().getHeight(this)*scaleFactor);
                        
                        // The image is centred horizontally in its cell and bottom-aligned, so
                        // images of different heights share a baseline just above their labels.
                        int offX = 10+(x*(imageSize+10))+(imageSize-imWidth)/2;
                        int offY = 10+(y*(imageSize+25))+(imageSize-imHeight);

                        // Four translucent rectangles offset by 3 down to 0 pixels stack into a
                        // shadow that darkens towards the image. Alpha 24 instead of 15 marks the
                        // hovered thumbnail.
                        int baseValue = (y*imagesAcross)+x == selectedImage.get() ? 24 : 15;
                        for(int i=3; i>=0; i--) {
                            g.setColor(new Color(0,0,0,baseValue));
                            g2.fill(new Rectangle2D.Double(i+offX-1, i+offY-1, imWidth+2, imHeight+2));
                        }
                        
                        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                        // The transform is saved and restored so the scale does not leak into the
                        // next cell's drawing.
                        AffineTransform oldTransform = g2.getTransform();

                        g2.translate(offX, offY);
                        g2.scale(scaleFactor, scaleFactor);

                        g.drawImage(image.a(), 0,0, this);

                        g2.setTransform(oldTransform);
                    }
                }
            }

            public GeneiousImage getImageAt(int x, int y, int imagesDown, int imagesAcross) {
                // Row-major index. Cells past the last document return null, which leaves the tail
                // of the last row empty.
                int index = (y*imagesAcross)+x;
                if(index < documents.length) {
                    return images[index];
                }
                return null;
            }

            @Override
            public Dimension getPreferredSize() {
                int xAllowed = (scroller.getViewport().getWidth()-20)/(10+imageSize);
                // Uses the same column formula as painting, so the panel grows by whole rows and
                // the scroll range matches what is drawn.
                int yAllowed = (int)Math.ceil((double)images.length/(double)xAllowed);
                // Make sure that if possible the images all appear on the same line
                if(yAllowed == 1) { xAllowed = images.length; }
                // Example: 2 images with room for 3 columns gives a single row, so the width
                // becomes 20+2*185 = 390 instead of using the full viewport.
                return new Dimension(20+(xAllowed*(10+imageSize)), 20+(yAllowed*(25+imageSize)));
            }
        };
        imagePanel.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent mouseEvent) { }

            public void mouseMoved(MouseEvent mouseEvent) {
                int xAllowed = (scroller.getViewport().getWidth()-20)/(10+imageSize);
                int yAllowed = (int)Math.ceil((double)images.length/(double)xAllowed);

                // Any index is stored, including -10 and indexes past the last document; painting
                // only highlights a cell that holds an image.
                int index = documentIndexAt(mouseEvent.getX(), mouseEvent.getY(), yAllowed, xAllowed);
                selectedImage.set(index);
                if(index < 0 || index >= documents.length) {
                    imagePanel.setCursor(Cursor.getDefaultCursor());
                }
                else {
                    imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                // Repainting on every move keeps the shadow highlight in step with the pointer.
                imagePanel.repaint();
            }
        });
        imagePanel.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent mouseEvent) {
                int xAllowed = (scroller.getViewport().getWidth()-20)/(10+imageSize);
                int yAllowed = (int)Math.ceil((double)images.length/(double)xAllowed);

                int index = documentIndexAt(mouseEvent.getX(), mouseEvent.getY(), yAllowed, xAllowed);
                // documentIndexAt can return -10 for gaps, or a value past the last document for
                // empty cells in the final row; neither selects anything.
                if(index < 0 || index >= documents.length) {
                    return;
                }

                DocumentUtilities.selectDocument(documents[index].getURN());
            }

            public void mousePressed(MouseEvent mouseEvent) { }

            public void mouseReleased(MouseEvent mouseEvent) { }

            public void mouseEntered(MouseEvent mouseEvent) { }

            // Clears the hover index, so the next paint draws no highlight.
            public void mouseExited(MouseEvent mouseEvent) { selectedImage.set(-1);  }
        });
        MouseWheelListener mouseWheelListener = new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent event) {
                if((event.getModifiers()&MouseEvent.CTRL_MASK)>0 || (event.getModifiers()&MouseEvent.ALT_MASK)>0) {
                    // Rotating the wheel away gives a negative rotation and enlarges the
                    // thumbnails. Example: rotation -1 at size 175 gives 185. The result is
                    // clamped to 10..maxImageSize.
                    imageSize -= 10*event.getWheelRotation();
                    if(imageSize > maxImageSize) { imageSize = maxImageSize; }
                    if(imageSize < 10) { imageSize = 10; }

                    // revalidate makes the scroll pane ask getPreferredSize again, so the grid
                    // reflows for the new size.
                    imagePanel.revalidate();
                }
                else {
                    int amount = event.getScrollAmount();
                    if(amount <= 0) { return; }

                    // Shift prefers the horizontal bar and otherwise the vertical one. If the
                    // preferred bar is missing or hidden, the other is used, and the event is
                    // dropped when neither is visible.
                    JScrollBar scrollBar = (event.getModifiers()&MouseEvent.SHIFT_MASK)>0
                            ? scroller.getHorizontalScrollBar()
                            : scroller.getVerticalScrollBar();
                    if(scrollBar == null || !scrollBar.isVisible()) {

                        scrollBar = (event.getModifiers()&MouseEvent.SHIFT_MASK)>0
                            ? scroller.getVerticalScrollBar()
                            : scroller.getHorizontalScrollBar();
                        if(scrollBar == null || !scrollBar.isVisible()) { return; }
                    }

                    // Only the sign of the rotation is kept. Unit scrolls also pass the platform's
                    // scroll amount, while block scrolls pass just the direction.
                    int direction = event.getWheelRotation() < 0 ? -1 : 1;

                    if(event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        c.a(scrollBar, direction, event.getScrollAmount());

                    }
                    else if (event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL){
                        c.a(scrollBar, direction);
                    }
                }
            }
        };
        imagePanel.addMouseWheelListener(mouseWheelListener);


        scroller.setWheelScrollingEnabled(true);


        imagePanel.setAutoscrolls(true);

        // 24-pixel unit steps apply to scrollbar arrows and to the unit scrolls handled above.
        scroller.getVerticalScrollBar().setUnitIncrement(24);
        scroller.getHorizontalScrollBar().setUnitIncrement(24);
        
        JPanel panel = new JPanel(new BorderLayout());

        scroller.setViewportView(imagePanel);
        panel.add(scroller, BorderLayout.CENTER);

        return panel;
    }

    public int documentIndexAt(int x, int y, int yAllowed, int xAllowed) {
        // Each cell is imageSize+10 wide and imageSize+25 tall, and its first 10 pixels in each
        // direction are a gap. Example at size 175: x=200 gives column 1 with offset 15, so it
        // counts, while y=5 falls in the top gap and returns -10.
        int xIndex = x / (imageSize+10);
        int yIndex = y / (imageSize+25);

        if(xIndex >= xAllowed) { return -10; }
        if(x-(xIndex*(imageSize+10)) < 10 || x < 0) { return -10; }       // Gap between images - click doesn't count

        if(yIndex >= yAllowed) { return -10; }
        if(y-(yIndex*(25+imageSize)) < 10 || y < 0) { return -10; }       // Gap after an image - click doesn't count

        // Rows use xAllowed columns, matching getImageAt. In the final row the result can exceed
        // the document count, so callers must check it.
        return (yIndex*xAllowed)+(xIndex);
    }

    public JComponent getComponent() {
        // Each call builds a fresh panel, reloading every image and replacing imagePanel, which
        // the printable reads.
        return buildPanel();
    }
}
