/*
 * Shows a GeneiousImage document in a zoomable scroll pane, with brightness and contrast sliders
 * and lane markers. createPanel waits for the stored image to load and wires the zoom panel, mouse
 * wheel and resize handling through a ZoomScrollListener. Each slider change starts a background
 * thread, which runs a BrightnessContrastFilter over the original image and replaces sourceImage.
 * The fields zoomLevel, sourceImage, brightness and contrast are shared by the painting code, the
 * listeners and that worker thread. Saving copies the slider values into the document.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.PixelGrabber;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SingleImageViewer extends DocumentViewer {
    GeneiousImage image;
    private Image sourceImage;
    /**
     * Written by ZoomScrollListener and read by painting and getPreferredSize, so the drawn image
     * and the scroll extents follow the zoom.
     */
    double zoomLevel = 1.0f;
    private AnnotatedPluginDocument document;
    
    /**
     * Current slider values. They differ from the values stored in the image until the user saves.
     */
    private int brightness, contrast;

    JPanel imagePanel;

    public SingleImageViewer(AnnotatedPluginDocument document) {
        this.document = document;
    }

    /**
     * Writes the slider values into the image before saving the document, then disables itself
     * until a slider moves away from the saved values again.
     */
    GeneiousAction saveAction = new GeneiousAction("Save", "Save your document", IconUtilities.getIcons("save16.png")) {
        public void actionPerformed(ActionEvent event) {
            image.setBrightness(brightness);
            image.setContrast(contrast);
            document.saveDocument();
            saveAction.setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }
    };


    public ActionProvider getActionProvider(){
        return new ActionProvider(){
            public GeneiousAction getSaveAction() {
                return saveAction;

            }
        };
    }
    /**
     * While true, paintComponent fills the background with white instead of the control shadow
     * colour, so the printed page has a white background.
     */
    private boolean printing = false;
    public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {

                    public int print(Graphics2D g, Dimension pageFormat, int pageIndex, Options options) throws PrinterException {
                        if(imagePanel!= null){
                            printing = true;
                            Dimension dim = imagePanel.getPreferredSize();
                            // Scales down only, never up. For example, a 1000x500 panel on a
                            // 500x800 page gives min(0.5, 1.6) = 0.5.
                            double scale = Math.min((pageFormat.getWidth()/dim.width), ((pageFormat.getHeight())/dim.height));
                            if(scale <1.0) g.scale(scale,scale);

                            imagePanel.print(g);
                            printing = false;

                        }
                        // Always one page: index 0 exists and any other index does not.
                        return pageIndex == 0 ? java.awt.print.Printable.PAGE_EXISTS : java.awt.print.Printable.NO_SUCH_PAGE;
                    }

                    public int getPagesRequired(Dimension pageFormat, Options options) {
                        return 1;
                    }
                };
    }


    /**
     * Builds a new panel on every call. The image must finish loading before its width and height
     * are read below; an interruption while waiting is ignored.
     */
    public JPanel createPanel() {
        saveAction.setEnabled(false);
        image = (GeneiousImage)document.getDocumentOrNull();
        this.brightness = image.getBrightness();
        this.contrast = image.getContrast();
        sourceImage = image.getImage();


        // Wait for the image to load
        MediaTracker tracker = new MediaTracker(new JPanel());
        tracker.addImage(sourceImage, 0);
        try{
            tracker.waitForAll();
        } catch(InterruptedException a){}

        List<ImageLane> lanes = lanesForImage(image);
        final ZoomPanel zoomPanel = new ZoomPanel();
        final JScrollPane scrollPane = new JScrollPane();

        imagePanel = new JPanel() {
            boolean firstTime = true;
            public void paintComponent(Graphics g) {
                // The fit zoom is worked out on the first paint, because the viewport only has a
                // real size after layout. It becomes both the minimum and the starting zoom, with
                // 8x as the maximum.
                if(firstTime){
                    Dimension imageSize = new Dimension(sourceImage.getWidth(new JPanel()), sourceImage.getHeight(new JPanel()));
                    Dimension componentSize = scrollPane.getViewport().getSize();
                    double fitToScreenZoom = fitZoomLevel(imageSize, componentSize);
                    zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(fitToScreenZoom, 8.0f, fitToScreenZoom, true);
                    firstTime = false;
                }

                g.setColor(printing ? Color.WHITE : SystemColor.controlShadow);
                g.fillRect(0,0, getWidth(), getHeight());


                // Quality rendering is used when shrinking the image and speed rendering when
                // enlarging it.
                if(zoomLevel < 1.0){
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                }else{
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                }
                ((Graphics2D)g).scale(zoomLevel, zoomLevel);
                g.drawImage(sourceImage, 0,0, this);
                g.setColor(Color.red);
                // For each marked offset i, the code steps i pixels along the lane from its start,
                // then draws a line width pixels long, centred on that point and perpendicular to
                // the lane. For example, with angle 0, start (16,3), width 28 and i = 10, the
                // centre is (16,13) and the line runs from (30,13) to (2,13).
                for(ImageLane lane : lanes){
                    if(lane.getIndices() != null)
                    for(int i = 0; i < lane.getLength(); i++){
                        if(lane.getIndices().contains(i)){
                            int x = lane.getPosition().x + (int)(Math.sin(lane.getAngle()) * i);
                            int y = lane.getPosition().y + (int)(Math.cos(lane.getAngle()) * i);

                            g.drawLine(x + (int)(Math.cos(lane.getAngle()) * (lane.getWidth()/2d)), y - (int)(Math.sin(lane.getAngle()) * (lane.getWidth()/2d)),
                                    x - (int)(Math.cos(lane.getAngle()) * (lane.getWidth()/2d)), y + (int)(Math.sin(lane.getAngle()) * (lane.getWidth()/2d)));
                        }
                    }

                }
            }

            // Reports the zoomed image size, so the scroll pane's scrollable area grows and
            // shrinks with zoomLevel.
            public Dimension getPreferredSize() {
                return new Dimension((int)(zoomLevel * sourceImage.getWidth(this)), (int)(zoomLevel * sourceImage.getHeight(this)));
            }
        };


       MouseWheelListener wheelListener = new MouseWheelListener(){
            public void mouseWheelMoved(MouseWheelEvent e){
                // Holding Ctrl or the middle button turns the wheel into zoom. One notch down
                // multiplies the zoom by 0.8, and one notch up multiplies it by 1.2. The result is
                // clamped to the zoom panel's limits.
                if((e.getModifiers() & InputEvent.BUTTON2_MASK) > 0 || (e.getModifiers() & InputEvent.CTRL_MASK) > 0){
                    double newZoomLevel = zoomPanel.getZoomLevel() * (1 - (e.getWheelRotation()/5.0));
                    if(newZoomLevel < zoomPanel.getMinZoomLevel()) newZoomLevel = zoomPanel.getMinZoomLevel();
                    if(newZoomLevel > zoomPanel.getMaxZoomLevel()) newZoomLevel = zoomPanel.getMaxZoomLevel();
                    zoomPanel.setZoomLevel(newZoomLevel);
                }
                else if(e.getScrollAmount() > 0){
                    // Shift selects the horizontal bar. If the chosen bar is missing or hidden,
                    // the other bar is used.
                    JScrollBar scrollBar = ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) ? scrollPane.getHorizontalScrollBar() : scrollPane.getVerticalScrollBar();
                    if(scrollBar == null || !scrollBar.isVisible()) scrollBar = ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) ? scrollPane.getVerticalScrollBar() : scrollPane.getHorizontalScrollBar();
                    if(scrollBar != null && scrollBar.isVisible()){
                        int direction = (e.getWheelRotation() < 0) ? -1 : 1;
                        if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL){
                            ScrollBars.scrollByUnits(scrollBar, direction, e.getScrollAmount());
                        }else if(e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL){
                            ScrollBars.scrollByBlock(scrollBar, direction);
                        }
                    }
                }
            }
        };
        imagePanel.addMouseWheelListener(wheelListener);
        
        scrollPane.getVerticalScrollBar().setUnitIncrement(24);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        ExpandableOptions options = new ExpandableOptions(SingleImageViewer.class);

        // Keeps the same image point centred whenever the zoom panel's level changes.
        final ZoomScrollListener zoomScrollListener = new ZoomScrollListener(this, scrollPane, zoomPanel);
        zoomPanel.addChangeListener(zoomScrollListener);
        scrollPane.addComponentListener(new ComponentListener(){

            public void componentHidden(ComponentEvent e) {}
            public void componentMoved(ComponentEvent e) {}
            // A resize changes the fit-to-screen zoom and so the minimum. The earlier zoom is then
            // requested again so that the user's zoom is kept.
            public void componentResized(ComponentEvent e) {
                double oldZoomLevel = zoomPanel.getZoomLevel();
                Dimension imageSize = new Dimension(sourceImage.getWidth(imagePanel), sourceImage.getHeight(imagePanel));
                double fitToScreenZoom = fitZoomLevel(imageSize, scrollPane.getViewport().getSize());
                zoomPanel.setMinimumAndFitToScreenZoomLevel(fitToScreenZoom);
                zoomPanel.setZoomLevel(oldZoomLevel);
            }
            public void componentShown(ComponentEvent e) {
                zoomScrollListener.stateChanged(null);
            }
        });

        OptionsPanel imageOptions = new OptionsPanel(false, false);
        imageOptions.addSpanningComponent(zoomPanel);
        // The ranges match the filter's neutral points: brightness 128 and contrast 255 leave the
        // image unchanged.
        final JSlider brightSlider = new JSlider(0, 255, brightness);
        final JSlider contrastSlider = new JSlider(0,1024, contrast);
        brightSlider.setPaintTicks(true);
        contrastSlider.setPaintTicks(true);

        brightSlider.setPreferredSize(new Dimension(100, brightSlider.getPreferredSize().height));
        contrastSlider.setPreferredSize(new Dimension(100, brightSlider.getPreferredSize().height));




        imageOptions.addComponentWithLabel("Brightness", brightSlider, true);
        imageOptions.addComponentWithLabel("Contrast", contrastSlider, true);

        // Holds a request to rerun the filter, added when a slider moves while a filter pass is
        // still running. It is emptied before the rerun, so any number of queued requests lead to
        // just one rerun.
        final Queue<CancellableTask> pendingTasks = new LinkedList<CancellableTask>();

        final CancellableTask task = new CancellableTask(){
            BrightnessContrastFilter filter;
            public void run(){
                // A new filter is built from the fields each time, so every run, including a
                // rerun, uses the latest slider values.
                filter = new BrightnessContrastFilter(brightness, contrast);
                try{
                    // Always filters the document's original image rather than sourceImage, so
                    // repeated adjustments do not stack.
                    Image filteredImage = Toolkit.getDefaultToolkit().createImage(
                        new FilteredImageSource(image.getImage().getSource(), filter));
                    
                    // Wait for the filtered image to load
                    MediaTracker tracker = new MediaTracker(zoomPanel);
                    tracker.addImage(filteredImage, 0);
                    try{
                        tracker.waitForAll();
                    } catch(InterruptedException a){}

                    // Replaced only after the filtered image has loaded. If the filter's exception
                    // reaches the catch, the previous image stays.
                    sourceImage = filteredImage;
                }catch(IllegalStateException e){
                    System.out.println("cancelled!");
                }
                zoomScrollListener.stateChanged(null);
                // The rerun happens on this same worker thread, straight after the view refresh.
                if(pendingTasks.peek() != null){
                    Runnable task = pendingTasks.element();
                    pendingTasks.clear();
                    task.run();
                }
            }

            public void cancel(){
                // No filter exists before the first run, so there is nothing to cancel then.
                if(filter != null){
                    filter.cancel();
                }
            }
        };
        // Holds the most recent worker thread. A new thread is started only when that one is
        // absent or finished.
        final AtomicReference<Thread> threadRef = new AtomicReference<Thread>();
        ChangeListener changeListener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                brightness  = brightSlider.getValue();
                contrast  = contrastSlider.getValue();

                saveAction.setEnabled(brightness != image.getBrightness() || contrast != image.getContrast());
                // While a pass is running, the code cancels it and queues one rerun instead of
                // starting a second thread.
                if(threadRef.get() != null && threadRef.get().isAlive()){
                    task.cancel();
                    pendingTasks.add(task);
                }else{
                    Thread thread = new Thread(task);
                    threadRef.set(thread);
                    thread.start();
                }
            }
        };
        // Run once before the listeners are attached, so the image is drawn with the stored
        // brightness and contrast. The event argument is not read.
        changeListener.stateChanged(null);

        brightSlider.addChangeListener(changeListener);
        contrastSlider.addChangeListener(changeListener);

        options.addOption(imageOptions);

        JPanel panel = new JPanel(new BorderLayout());
        scrollPane.setViewportView(imagePanel);
        panel.add(scrollPane);
        panel.add(options, BorderLayout.EAST);
        JPanel newOuterPanel = new JPanel(new BorderLayout());
        newOuterPanel.add(panel, BorderLayout.CENTER);

        return newOuterPanel;
    }

    /**
     * Never returns more than 1. For example, an 800x600 image in a 400x600 viewport gives min(1,
     * min(1.0, 0.5)) = 0.5.
     */
    public double fitZoomLevel(Dimension imageSize, Dimension availableSize) {
        return Math.min(1.0, Math.min(availableSize.getHeight()/imageSize.getHeight(), availableSize.getWidth()/imageSize.getWidth()));
    }

    /**
     * Lane layouts are hard-coded for three specific image names. Any other name gives an empty
     * list, so no markers are drawn.
     */
    protected static List<ImageLane> lanesForImage(GeneiousImage image){
        List<ImageLane> lanes = new ArrayList<ImageLane>();
        if(image.getName().equals("aflp-gel_01_notext.jpg")){

            lanes.add(new ImageLane("Lane 1", new Point(16, 3), 0.0f, 28, 360));
            lanes.add(new ImageLane("Lane 2", new Point(51, 3), 0.0f, 28, 360));
            lanes.add(new ImageLane("Lane 3", new Point(86, 3), 0.0f, 28, 360));
            lanes.add(new ImageLane("Lane 4", new Point(121, 3), 0.0f, 28, 360));
        }else if(image.getName().equals("aflp-gel_01_notext_rotate.jpg")){
            lanes.add(new ImageLane("Lane 1", new Point(16, 202), (float)(Math.PI/6), 28, 360));
            lanes.add(new ImageLane("Lane 2", new Point(46, 183), (float)(Math.PI/6), 28, 360));
            lanes.add(new ImageLane("Lane 3", new Point(75, 166), (float)(Math.PI/6), 28, 360));
            lanes.add(new ImageLane("Lane 4", new Point(104, 149), (float)(Math.PI/6), 28, 360));
        }else if(image.getName().equals("aflp-gel_01_notext_rotate2.jpg")){
            lanes.add(new ImageLane("Lane 1", new Point(197, 9), (float)(-Math.PI/6), 28, 360));
        }
        return lanes;
    }

    /**
     * Returns one value per step along the lane: the mean grey across the lane, inverted so that
     * darker bands give higher numbers. It returns null if grabbing pixels is interrupted.
     */
    protected static int[] laneProfile(Image image, ImageLane lane)
    {
        Point location = lane.getPosition();
        float angle = lane.getAngle();
        int width = lane.getWidth(), length = lane.getLength();

       
        int imgWidth = image.getWidth(null);
        int imgHeight = image.getHeight(null);
        int pixels[] = new int[imgWidth * imgHeight];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, imgWidth, imgHeight, pixels, 0, imgWidth);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            return null;
        }
        // Repacks the row-major pixels so they can be indexed as [x][y].
        int[][] pixels2 = new int[imgWidth][imgHeight];
        for(int j = 0; j < imgHeight; j++)
        for(int i = 0; i < imgWidth; i++){
            pixels2[i][j] = pixels[j * imgWidth + i];
        }

        int[] profile = null;
        profile = new int[length];
       try{
           for(int i = 0; i < length; i++){
                int sum = 0;
               int lineX = location.x + (int)(Math.sin(angle) * i);
               int lineY = location.y + (int)(Math.cos(angle) * i);

               // Samples run from -width/2 to width/2 - 1, which is 28 samples for width 28.
               for(int j = -width/2; j < width/2; j++){
                   int x = lineX + (int)(Math.cos(angle) * j);
                   int y = lineY - (int)(Math.sin(angle) * j);

                   // A sample outside the image throws. The catch below then reports the error and
                   // returns the profile, with zeros for the steps not yet reached.
                   sum += toGrey((pixels2[x][y]));
               }
               // For example, 28 white samples give a sum of 28*255 and a mean of 255, so the
               // profile value is 0.
               profile[i] = 255 - (sum / width);
               System.out.println(profile[i]);
           }  
       }catch(Exception e){
            com.nordedex.geneious.common.b.b.a("Error " + e.getMessage());
        }
        return profile;
    }

    /**
     * Unweighted mean of the three channels. For example, (30, 60, 90) gives 60.
     */
    private static int toGrey(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff ;
        int b = rgb & 0xff;
        return (r+g+b)/3;
    }


    public JComponent getComponent() {
       return createPanel();
    }

    /**
     * A Runnable that can also be asked to stop work already in progress.
     */
    private static abstract class CancellableTask implements Runnable{
        public abstract void cancel();
    }
}
