/*
 * Shows a gel image document in a zoomable, scrollable panel with brightness and contrast sliders,
 * red marks over selected lane positions, a save action and printing. createPanel reads the image
 * and its stored brightness and contrast from the document and waits for the image to load. It
 * then wires the image panel, zoom control, scroll and wheel listeners and sliders around the
 * shared zoomLevel and sourceImage fields. A slider change runs a background task that filters the
 * image from geneiousImage.a() into sourceImage and then calls the zoom listener to relayout and
 * repaint. A change that arrives while that task is still running cancels it and queues a rerun
 * instead of starting another thread.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SingleImageViewer extends DocumentViewer {
    private AnnotatedPluginDocument document;

    private Image sourceImage;
    double zoomLevel = 1;
    private int brightness;
    private int contrast;

    JPanel imagePanel;
    private boolean printing = false;

    /**
     * Passes the current slider values to the image through a and b, saves the document, then
     * disables itself until a slider again differs from the stored values.
     */
    GeneiousAction saveAction = new GeneiousAction("Save", "Save your document", IconUtilities.getIcons("save16.png")) {
        public void actionPerformed(ActionEvent e) {
            GeneiousImage gi = (GeneiousImage) geneiousImage;
            gi.a(brightness);
            gi.b(contrast);
            document.saveDocument();

            saveAction.setEnabled(false);
        }

        @Override
        public void setEnabled(boolean newValue) {

            super.setEnabled(newValue);
        }
    };

    /**
     * Assigned in createPanel, so saveAction and the brightness listener depend on createPanel
     * having run first.
     */
    GeneiousImage geneiousImage;

    public SingleImageViewer(AnnotatedPluginDocument document) {
        this.document = document;

    }


    public ActionProvider getActionProvider() {
        return new ActionProvider() {

            public GeneiousAction getSaveAction() {
                    return saveAction;
                }
        };
    }



    /**
     * Fits the panel onto the page by taking the smaller of the two axis ratios, so the aspect
     * ratio is kept, and only ever shrinks: a 800x400 panel on a 400x600 page gives min(0.5, 1.5)
     * = 0.5. The printing flag turns the background white only for the duration of
     * imagePanel.print.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            public int print(Graphics2D g, Dimension pageSize, int pageNumber, Options o) throws PrinterException {
                if (imagePanel != null) {
                    printing = true;
                    Dimension fullDocSize = imagePanel.getPreferredSize();
                    double xScale = pageSize.getWidth() / fullDocSize.width;
                    double yScale = pageSize.getHeight() / fullDocSize.height;
                    double scale = Math.min(xScale, yScale);
                    if (scale < 1) {
                        g.scale(scale, scale);

                    }
                    imagePanel.print(g);
                    printing = false;
                }
                // Only page 0 is reported as existing, which matches getPagesRequired returning 1.
                return pageNumber == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
            }

            public int getPagesRequired(Dimension pageSize, Options currentOptions) {
                return 1;
            }
        };
    }

    /**
     * Builds a new panel on every call from getComponent; the save action starts disabled because
     * the sliders begin at the stored values.
     */
    public JPanel createPanel() {
        saveAction.setEnabled(false);
        geneiousImage = (GeneiousImage) document.getDocumentOrNull();
        brightness = geneiousImage.a_2();
        contrast = geneiousImage.b();
        sourceImage = geneiousImage.a();
        // waitForAll blocks until the image has loaded, so getWidth and getHeight return real
        // sizes rather than -1; an interrupt is swallowed and setup continues.
        MediaTracker m = new MediaTracker(new JPanel());
        m.addImage(sourceImage, 0);
        try {
            m.waitForAll();
        } catch (InterruptedException e) {
        }


        final List<Lane> lanes = getLanes(geneiousImage);

        final ZoomPanel zoom = new ZoomPanel();

        final JScrollPane scroller = new JScrollPane();

        imagePanel = new JPanel() {
                // The fit zoom is computed on the first paint because only then does the viewport
                // have its real size; the minimum and starting zoom are both set to the fit level,
                // and the maximum to 8.
                boolean firstTime = true;
            public void paintComponent(Graphics g) {
                if (firstTime) {
                    Dimension imageSize = new Dimension(sourceImage.getWidth(new JPanel()), sourceImage.getHeight(new JPanel()));
                    Dimension screenSize = scroller.getViewport().getSize();
                    zoom.setMinimumAndMaximumAndCurrentZoomLevels(getFitZoomLevel(imageSize, screenSize), 8.0, getFitZoomLevel(imageSize, screenSize), true);
                    firstTime = false;
                }


                g.setColor(printing ? Color.white : SystemColor.controlShadow);
                g.fillRect(0, 0, getWidth(), getHeight());

                // Higher-quality rendering is requested when shrinking and faster rendering when
                // enlarging.
                if (zoomLevel < 1) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                } else {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                }
                ((Graphics2D)g).scale(zoomLevel, zoomLevel);
                // Because the graphics are already scaled by zoomLevel, the image and the lane
                // marks below are drawn in image pixel coordinates.
                g.drawImage(sourceImage, 0, 0, this);


                g.setColor(Color.red);
                for (Lane lane : lanes) {
                    if (lane.getSelected() != null)
                    for (int i = 0; i < lane.getLength(); i++) {
                        if (lane.getSelected().contains(i)) {

                        // Index i steps i pixels along the lane from its start: x moves by
                        // sin(angle)*i and y by cos(angle)*i, so angle 0 runs straight down the
                        // image.
                        int startX = lane.getPosition().x + ((int)(Math.sin(lane.getAngle()) * i));
                        int startY = lane.getPosition().y + ((int)(Math.cos(lane.getAngle()) * i));

                        // Draws a line of the lane's width, perpendicular to the lane and centred
                        // on it. For position (16,3), angle 0, width 28 and i = 10, the start is
                        // (16,13) and the line runs from (30,13) to (2,13).
                        g.drawLine(startX + (int) (Math.cos(lane.getAngle()) * lane.getWidth() / 2), startY - (int) (Math.sin(lane.getAngle()) * lane.getWidth() / 2), startX - (int) (Math.cos(lane.getAngle()) * lane.getWidth() / 2), startY + ((int)(Math.sin(lane.getAngle()) * lane.getWidth() / 2)));
                    }
                }
                }
            }

            public Dimension getPreferredSize() {
                // Scaling the preferred size by zoomLevel makes the scroll extent follow the zoom
                // once the zoom listener revalidates the panel.
                return new Dimension((int) (sourceImage.getWidth(this) * zoomLevel), (int) (sourceImage.getHeight(this) * zoomLevel));
            }
        };


        // Keeps the same image point at the centre of the view across a zoom change. The centre is
        // converted to image coordinates with the old zoom before zoomLevel is updated. Example: a
        // 400x300 view at (200,100) with old zoom 1 has its centre at (400,250); at zoom 2 the
        // view moves to (800-200, 500-150) = (600,350). The event argument is never read, which is
        // why other callers pass null.
        final ChangeListener zoomListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Rectangle viewRect = scroller.getViewport().getViewRect();
                final Rectangle viewRect1 = viewRect;
                final Point2D.Double d = new Point2D.Double((viewRect.x + viewRect.width/2) / zoomLevel, (viewRect.y + viewRect.height/2) / zoomLevel);

                zoomLevel = zoom.getZoomLevel();
                
                // The revalidate and reposition go through invokeNowOrWait because this listener
                // is also called from the render worker thread.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    final Point2D point = d;
                    final Rectangle rect = viewRect1;
                    public void run() {
                        imagePanel.revalidate();
                        scroller.getViewport().setViewPosition(new Point((int) (point.getX() * zoomLevel - rect.width/2), (int) (((point.getY() * zoomLevel) - (rect.getHeight()/2)))));
                    }
                });

                imagePanel.repaint();
            }
        };
        MouseWheelListener mouseWheelListener = new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {

                // control or alt zooms, otherwise the wheel scrolls
                if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) > 0) {
                    // Each wheel notch multiplies the zoom by 1 - rotation/5: a rotation of 1
                    // gives x0.8 and -1 gives x1.2, and the result is clamped to the zoom
                    // control's range.
                    double newZoomLevel = zoom.getZoomLevel() * (1 - (e.getWheelRotation() / 5.0));

                    if (newZoomLevel < zoom.getMinZoomLevel()) {
                        newZoomLevel = zoom.getMinZoomLevel();
                    }

                    if (newZoomLevel > zoom.getMaxZoomLevel()) {
                        newZoomLevel = zoom.getMaxZoomLevel();
                    }
                    zoom.setZoomLevel(newZoomLevel);

                } else {

                    if (e.getScrollAmount() > 0) {
                        JScrollBar bar;

                        // shift scrolls horizontally
                        if ((e.getModifiers() & (InputEvent.SHIFT_MASK)) > 0) {
                            bar = scroller.getHorizontalScrollBar();
                        } else {
                            bar = scroller.getVerticalScrollBar();
                        }
                        // If the preferred bar is hidden, the other bar is used instead; if both
                        // are hidden, the event is ignored.
                        if (bar == null || !bar.isVisible()) {
                            if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                                bar = scroller.getVerticalScrollBar();
                            } else {
                                bar = scroller.getHorizontalScrollBar();
                            }

                        if (bar == null || !bar.isVisible()) {
                            return;
                        }


                    }
                    // Only the sign of the rotation is kept; unit scrolls also pass the scroll
                    // amount to c.a, while block scrolls do not.
                    int dir = e.getWheelRotation() < 0 ? -1 : 1;

                    if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        c.a(bar, dir, e.getScrollAmount());

                    } else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                        c.a(bar, dir);
                    }


                    }
                }
            }
        };
        imagePanel.addMouseWheelListener(mouseWheelListener);
        scroller.getVerticalScrollBar().setUnitIncrement(24);
        scroller.getHorizontalScrollBar().setUnitIncrement(24);
        

        final Preferences p = Preferences.userNodeForPackage(SingleImageViewer.class);
        ExpandableOptions rightPanel = new ExpandableOptions(p);

        zoom.addChangeListener(zoomListener);

        scroller.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                // On resize, the fit zoom becomes the new minimum and the previous zoom level is
                // restored, so resizing does not change the user's zoom.
                double oldZoom = zoom.getZoomLevel();
                Dimension imageDim = new Dimension(sourceImage.getWidth(imagePanel), sourceImage.getHeight(imagePanel));
                double fitZoomLevel = getFitZoomLevel(imageDim, scroller.getViewport().getSize());
                zoom.setMinimumAndFitToScreenZoomLevel(fitZoomLevel);
                zoom.setZoomLevel(oldZoom);
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                    // When the scroller is shown, the zoom listener runs once to relayout the
                    // panel and recentre the view.
                    zoomListener.stateChanged(null);
            }

            public void componentHidden(ComponentEvent e) {
            }
        });

        OptionsPanel options = new OptionsPanel(false, false);

        options.addSpanningComponent(zoom);



        // Brightness ranges over 0 to 255 and contrast over 0 to 1024, both starting at the
        // document's stored values; the contrast slider takes its height from the brightness
        // slider.
        final JSlider brightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, brightness);
        final JSlider contrastSlider = new JSlider(JSlider.HORIZONTAL, 0, 1024, contrast);
        brightnessSlider.setPaintTicks(true);
        contrastSlider.setPaintTicks(true);
        brightnessSlider.setPreferredSize(new Dimension(100, (int) brightnessSlider.getPreferredSize().height));
        contrastSlider.setPreferredSize(new Dimension(100, (int) brightnessSlider.getPreferredSize().height));
        options.addComponentWithLabel("Brightness", brightnessSlider, true);
        options.addComponentWithLabel("Contrast", contrastSlider, true);

        // Holds reruns requested while a render is in progress; after each run only the head entry
        // is executed and the rest are cleared, so any number of quick slider moves collapse into
        // one rerun.
        final Queue< Runnable> pendingUpdates = new LinkedList<Runnable>();
        final CancellableTask renderTask = new CancellableTask() {
            j filter;
            public void run() {
                    // A new filter is built on every run from the latest field values, so a queued
                    // rerun picks up the newest slider positions.
                    filter = new j(brightness, contrast);
                try {

                    ImageProducer ip = new FilteredImageSource(geneiousImage.a().getSource(), filter);
                    Image newImage = Toolkit.getDefaultToolkit().createImage(ip);
                    MediaTracker m = new MediaTracker(zoom);
                    m.addImage(newImage, 0);
                    try {
                        m.waitForAll();
                    } catch (InterruptedException e1) {
                    }
                    // sourceImage changes only after the filtered image has fully loaded; a
                    // stopped filter leaves the previous image in place.
                    sourceImage = newImage;

                } catch (IllegalStateException e) {
                    // the filter was stopped
                    System.out.println("cancelled!");
                }
                
                // The relayout and repaint run whether or not the render finished, and any queued
                // rerun then executes on this same worker thread.
                zoomListener.stateChanged(null);
                if (pendingUpdates.peek() != null) {
                    Runnable task = pendingUpdates.element();
                    pendingUpdates.clear();
                    task.run();
                }
            }

            @Override
            public void cancel() {
                // Does nothing before the first run has created a filter.
                if (filter != null) {
                    filter.a();
                }
            }
        };

        // Remembers the last worker started. Because queued reruns execute inside that worker, it
        // stays alive while work remains, and later changes are queued rather than starting
        // another thread.
        final AtomicReference<Thread> runningThread = new AtomicReference<Thread>();
        ChangeListener updateBrightness = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                brightness = brightnessSlider.getValue();
                contrast = contrastSlider.getValue();

                // Saving is enabled only while either slider differs from the value stored in the
                // image.
                saveAction.setEnabled(brightness != geneiousImage.a_2() || contrast != geneiousImage.b());

                if (runningThread.get() != null && runningThread.get().isAlive()) {
                    renderTask.cancel();
                    pendingUpdates.add(renderTask);
                } else {
                    Thread workerThread = new Thread(renderTask);
                    runningThread.set(workerThread);
                    workerThread.start();
                }
            }
        };
        // The first render runs with the stored values before the listeners are attached, so the
        // initial display already has the saved brightness and contrast applied.
        updateBrightness.stateChanged(null);
        brightnessSlider.addChangeListener(updateBrightness);
        contrastSlider.addChangeListener(updateBrightness);

        rightPanel.addOption(options);

        JPanel leftPanel = new JPanel(new BorderLayout());
        // The scroller fills the centre of the left panel and the options panel sits on its east
        // side.
        scroller.setViewportView(imagePanel);
        leftPanel.add(scroller);
        leftPanel.add(rightPanel, BorderLayout.EAST);

        JPanel rightPanel2 = new JPanel(new BorderLayout());
        rightPanel2.add(leftPanel, BorderLayout.CENTER);
        return rightPanel2;
    }

    private abstract static class CancellableTask implements Runnable {
        public abstract void cancel();
    }

    public double getFitZoomLevel(Dimension imageSize, Dimension screenSize) {
        // Takes the smaller of the height and width ratios, capped at 1 so small images are never
        // enlarged: a 1000x500 image in a 400x400 viewport gives min(1, min(0.8, 0.4)) = 0.4.
        return Math.min(1, Math.min(screenSize.getHeight() / imageSize.getHeight(), screenSize.getWidth() / imageSize.getWidth()));
    }

    /**
     * Lanes are chosen by matching the image name against three fixed names, each with preset
     * start points and angles, a width of 28 and a length of 360; any other name returns an empty
     * list, so no marks are drawn.
     */
    protected static List<Lane> getLanes(GeneiousImage gi) {
        ArrayList<Lane> lanes = new ArrayList<Lane>();

        if (((GeneiousImage)gi).getName().equals("aflp-gel_01_notext.jpg")) {
            lanes.add(new Lane("Lane 1", new Point(16,3), 0, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 2", new Point(51, 3), 0, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 3", new Point(86, 3), 0, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 4", new Point(121, 3), 0, 33 - 5, 405 - 45));

        } else if (((GeneiousImage)gi).getName().equals("aflp-gel_01_notext_rotate.jpg")) {
            lanes.add(new Lane("Lane 1", new Point(16,202), (float)Math.PI/6, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 2", new Point(46, 183), (float)Math.PI/6, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 3", new Point(75, 166), (float)Math.PI/6, 33 - 5, 405 - 45));
            lanes.add(new Lane("Lane 4", new Point(104, 149), (float)Math.PI/6, 33 - 5, 405 - 45));
        } else if(((GeneiousImage)gi).getName().equals("aflp-gel_01_notext_rotate2.jpg")) {
            lanes.add(new Lane("Lane 1", new Point(197,9), -(float)Math.PI/6, 33 - 5, 405 - 45));

        }
        return lanes;
    }

    /**
     * Each call rebuilds the panel through createPanel, which re-reads the document and replaces
     * imagePanel and sourceImage.
     */
    public JComponent getComponent() {
        return createPanel();
        
    }

}
