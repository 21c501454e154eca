/*
 * Draws an RNA fold as a square, zoomable and rotatable Swing panel, or a grey "computing"
 * placeholder while the fold data is not ready. Each paint reads coordinates, pairs and sequence
 * from the shared fold data. It applies centring, zoom and rotation in that order, then draws pair
 * lines, the backbone, optional base circles and letters, and optional end markers. setSelection
 * records which base indices are selected, and painting fades the unselected ones. On the first
 * paint after a new selection, the selected region is scrolled into view through the viewer's
 * scroll pane. Mouse wheel and click gestures zoom or scroll that same scroll pane.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ae;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

import org.virion.jam.util.SimpleListener;

/**
 * Renderer for RNAFold. Displays a planar drawing of an RNA secondary structure fold. If a Geneious selection exists,
 * bases not in the selection are rendered more faintly.
 *
 */
public class RNAFoldRenderer extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Zoom source shared with the viewer; its level scales both painting and getPreferredSize.
     */
    private ZoomPanel zoomLevel;
    private RNAFoldOptions foldOptions;
    private FoldData foldData;
    private RNAFoldViewer foldViewer;

    /**
     * Cleared only in the constructor, so the fit-to-screen zoom is forced once per renderer and
     * later zoom changes are kept.
     */
    private boolean initialZoomSet;      // used to determine whether the initial zoom is being set
    private boolean notScrolled;         // used to determine whether the fold view has yet been scrolled (to show
                                         // the selection) in this visit
    private int x;                       // used to calculate distance for panning
    private int y;                       // ..
    private boolean selectionMade;       // used to determine whether to paint only the selection or the whole sequence
    /**
     * Set on the first setSelection call; every later call reuses the array allocated then.
     */
    private boolean sequenceSizeSet;     // ..

    private boolean dataReady;             // paint light grey background if this is not ready to be displayed
    private boolean paintedGreyArea = false; // whether the grey placeholder has already requested a repaint
    /**
     * Holds one entry per base index, 1 for selected and 0 for not; it is indexed in the same
     * order as the bases string and the coordinates.
     */
    private int[] selectedBases;           // array used to determine whether a particular seq range base is selected
    /**
     * Guards the one-off notification to the data listener while the first calculation is pending.
     */
    private boolean hasFiredFirstCalculation = false;
    /**
     * Margin in fold units, added on each side of the selected bounding box before it is
     * transformed to screen space.
     */
    private static final int SELECTION_PADDING = 8;

    /**
     * Marks bases as selected from the selection intervals, treating each interval's max residue
     * as exclusive. With no intervals, or for a dimer, every base is marked selected and
     * selectionMade stays false, so painting ignores selectedBases.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setSelection(SequenceSelection selection, int max) {

        // The array is sized by max only on the first call.
        if(!sequenceSizeSet) {
            selectedBases = new int[max];
            sequenceSizeSet = true;
        }

        // initialize selectedBases to all be deselected (0)
        for(int i = 0; i < max; i++) {
            selectedBases[i] = 0;
        }

        // Reset first, so a selection with no interval that covers any base leaves selectionMade
        // false.
        int intervals = selection.getIntervals().size();
        selectionMade = false;

        // only do anything if a side of the selection is actually given as an interval
        if(intervals > 0 && !foldData.dimer) {  // dimers are not handled here

            // Intervals are OR-ed together, so overlapping or duplicate intervals mark the same
            // bases without side effects.
            for(int j = 0; j < intervals; j++) {

                int min = selection.getIntervals().get(j).getMinResidue();
                int max2 = selection.getIntervals().get(j).getMaxResidue();

                // get bounds which will still be within sequence length
                if(min < 0) {min = 0;}
                // Clamping keeps the loop below inside the array; an interval that starts at or
                // past max marks nothing.
                if(max2 > max) {max2 = max;}

                // For example, an interval from 3 to 7 marks indices 3, 4, 5 and 6. notScrolled is
                // re-armed only if at least one base is marked.
                for(int k = min; k < max2; k++) {
                    selectedBases[k] = 1;  //   ... selected (1)
                    selectionMade = true;  //   ... selection has been made
                    notScrolled = true;    //   ... renderer hasn't moved viewport yet
                }

            }
        } else {
            // When every base is marked 1, selectedBases[k] is never 0, so the fade pass in
            // drawBaseLetters draws nothing.
            selectionMade = false;
            for(int l = 0; l < max; l++) {
                selectedBases[l] = 1;
            }
        }

    }

    /**
     * Stores the shared collaborators and resets the selection and zoom flags. It then attaches
     * mouse handling and a data listener that revalidates and repaints on every data change.
     */
    public RNAFoldRenderer(
            RNAFoldOptions foldOptions
                              , final ZoomPanel zoomPanel
                              , FoldData foldData
                              , final RNAFoldViewer viewer
                             ) {

        this.foldOptions = foldOptions;
        this.zoomLevel = zoomPanel;
        this.foldData = foldData;
        this.foldViewer = viewer;

        sequenceSizeSet = false;
        selectionMade = false;
        dataReady = false;
        selectedBases = null;
        initialZoomSet = false;
        notScrolled = false;

        // When the panel reports itself not visible here, no mouse or data listeners are attached,
        // and data changes will not trigger repaints.
        if (!isVisible()) {
            return;
        }

        PanZoomListener panZoom = new PanZoomListener();
        addMouseListener(panZoom);
        addMouseMotionListener(panZoom);
        // Ctrl or Alt plus the wheel zooms. Shift plus the wheel scrolls sideways. A plain wheel
        // scrolls vertically by 16 pixels per event.
        addMouseWheelListener(new MouseWheelListener() {
            private boolean isZoomModifier(InputEvent e) {
                return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) > 0;
            }

            private boolean isHorizontalScrollModifier(InputEvent e) {
                return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;
            }

            // A negative rotation (wheel moved up or away) zooms in or scrolls toward the origin;
            // any other rotation does the opposite.
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (isZoomModifier(e)) {
                    if (e.getWheelRotation() < 0) {
                        zoomPanel.zoomIn();
                    } else {
                        zoomPanel.zoomOut();
                    }
                } else if(isHorizontalScrollModifier(e)) {
                    JViewport v = viewer.scrollPane.getViewport();
                    Point pos = v.getViewPosition();
                    if (e.getWheelRotation() < 0) {
                        pos.x -= 16;
                    } else {
                        pos.x += 16;
                    }
                    // Only the low side is clamped, so the view position never goes below zero.
                    if (pos.x < 0) {
                        pos.x = 0;
                    }
                    v.setViewPosition(pos);
                    viewer.scrollPane.setViewport(v);
                } else {
                    JViewport v = viewer.scrollPane.getViewport();
                    Point pos = v.getViewPosition();
                    if (e.getWheelRotation() < 0) {
                        pos.y -= 16;
                    } else {
                        pos.y += 16;
                    }
                    if (pos.y < 0) {
                        pos.y = 0;
                    }
                    v.setViewPosition(pos);
                    viewer.scrollPane.setViewport(v);
                }
            }
        });

        //whenever the data changes update
        foldData.addListener(new SimpleListener() {
            // revalidate lets the scroll pane pick up a new getPreferredSize when the fold size
            // changes; repaint then redraws it.
            public void objectChanged() {
                revalidate();
                repaint();
            }

        });

    }

    /**
     * Handles drag-panning and click-zooming. The press position is stored in the outer x and y
     * fields for use by later drag events.
     */
    private class PanZoomListener extends MouseInputAdapter {

        private boolean isZoomModifier(InputEvent e) {

            return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) > 0 ;
        }

        private boolean isZoomOutModifier(InputEvent e) {

            return (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK)) > 0 ;
        }

        /**
         * Uses Command on macOS and Ctrl elsewhere, as the second key of the pan gesture.
         */
        private final int zoomModifierMask = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

        /**
         * Panning requires Alt held together with the platform key; either key on its own does not
         * pan.
         */
        public boolean isPanModifier(InputEvent e) {
            return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & zoomModifierMask) > 0;
        }

        /**
         * Only the press updates x and y, so each drag measures its offset from the original press
         * point.
         */
        public void mousePressed(MouseEvent e) {

            x = e.getX();
            y = e.getY();
        }

        public void mouseDragged(MouseEvent e) {

            if (isPanModifier(e)) {

                // The offset is the press point minus the current pointer. Dragging right gives a
                // negative dx, which moves the view left so the content follows the pointer.
                int dx = x - e.getX();
                int dy = y - e.getY();
                JViewport v = foldViewer.scrollPane.getViewport();
                Point pos = v.getViewPosition();
                pos.x += dx;
                if (pos.x < 0) {
                    pos.x = 0;
                }
                pos.y += dy;
                if (pos.y < 0) {
                    pos.y = 0;
                }
                v.setViewPosition(pos);
                foldViewer.scrollPane.setViewport(v);
            }
        }

        /**
         * A Ctrl or Alt click zooms in, and adding Shift makes it zoom out.
         */
        public void mouseClicked(MouseEvent e) {

            if (isZoomModifier(e)) {
                if (isZoomOutModifier(e)) {
                    zoomLevel.zoomOut();
                } else {
                    zoomLevel.zoomIn();
                }
            }
        }
    }

    /**
     * Paints either the fold or the placeholder, depending on whether the fold data reports ready
     * at this moment.
     */
    public void paintComponent(Graphics g) {

        Graphics2D g2 = (Graphics2D)g;

        // antialiasing makes things look nice but comes with overhead
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING
                          , RenderingHints.VALUE_ANTIALIAS_ON
                         );

        // This is re-read on each paint, so the view switches from placeholder to fold on the
        // first repaint after the data becomes ready.
        dataReady = foldData.isReady();

        if (isVisible()) {

            if(dataReady) {

                paintedGreyArea = false;

                // clear background of white rectangle
                g2.setColor(Color.white);
                g2.fillRect(0, 0, getWidth(), getHeight());

                //scale for fit to screen and apply zoom
                centreInPanel(g2);
                // The zoom scale comes after the centring translation, so the offsets stay in
                // pixels. Rotation comes last, so the fold turns about its own centre in fold
                // units.
                g2.scale(zoomLevel.getZoomLevel(),zoomLevel.getZoomLevel());

                //transform for rotation
                g2.transform(getRotateTransform());

                //paint back bone first as element should overlap it
                drawBackbone(g2);
                // Letters and end markers are drawn after the backbone so that they sit on top of
                // it.
                if (foldOptions.isShowBases() && foldData.getCoordinates()!=null) {
                    drawBaseLetters(g2);
                }

                if (foldOptions.isHighlightEnds() && foldData.getCoordinates()!=null) {
                    highlightEnds(g2);
                }


            } else {
                // still calculating - not ready

                g2.setColor(Color.gray);
                g2.fillRect(0, 0, getWidth(), getHeight());

                g2.setColor(Color.lightGray);

                // The text is offset by the current view position, so it is drawn near the middle
                // of the visible part of the viewport rather than at the panel origin.
                JViewport v = foldViewer.scrollPane.getViewport();
                Point pos = v.getViewPosition();
                int xPos = pos.x;
                int yPos = pos.y;

                g2.drawString("Computing fold - please wait", v.getWidth()/2-90+xPos, v.getHeight()/2+yPos);

                // The data listener is called only once per renderer, on the first not-ready
                // paint.
                if(!hasFiredFirstCalculation) {

                    hasFiredFirstCalculation = true;

                    // notify the data listener once while the first calculation is pending
                    foldData.dataListener.objectChanged();

                }

                // Requests exactly one extra repaint per not-ready period; the flag is cleared
                // again the next time the fold paints.
                if(!paintedGreyArea) {
                    repaint();  // repaint once more so the placeholder is shown
                    paintedGreyArea = true;
                }

            }

        }

    }


    /**
     * Scales to fit screen and centers
     *
     * @param g2 the graphics to centre
     */
    void centreInPanel(Graphics2D g2) {

        // Fits the fold's square size into the smaller side of the clip. For an 800 by 600 clip
        // and a size of 300, the fit zoom is 600/300 = 2.
        Rectangle b = g2.getClipBounds();
        double h = b.getHeight();
        double w = b.getWidth();
        double m;
        if (h < w) {
            m = h;
        } else {
            m = w;
        }
        double zoomFitToScreen = m / foldData.getSize();

        // the zoom is set to fit the screen only the first time
        if(!initialZoomSet) {
            // Only the first paint applies the fit zoom and copies it into the viewer's
            // initialZoom; later paints keep the user's zoom level.
            zoomLevel.setZoomLevel(zoomFitToScreen);
            initialZoomSet = true;
            foldViewer.initialZoom = zoomLevel.getZoomLevel();
        }

        // The minimum zoom is refreshed on every paint, so resizing the panel changes how far the
        // user can zoom out.
        zoomLevel.setMinimumAndFitToScreenZoomLevel(zoomFitToScreen);

        // With the 800 by 600 clip, size 300 and zoom 2: xTrans = (800 - 600)/2 = 100 and yTrans =
        // 0.
        double xTrans = (b.getWidth() - foldData.getSize() * zoomLevel.getZoomLevel()) / 2;
        double yTrans = (b.getHeight() - foldData.getSize() * zoomLevel.getZoomLevel()) / 2;

        // Only positive offsets are applied, so a fold larger than the clip is drawn from the
        // origin and reached by scrolling.
        if(xTrans > 0)
            g2.translate(xTrans, 0);

        if(yTrans > 0)
            g2.translate(0, yTrans);

    }

    /**
     * Handles rotation
     *
     */
    AffineTransform getRotateTransform() {

        // Rotates by the options' angle in degrees about the point (size/2, size/2), which is the
        // centre of the fold's square.
        double centre = foldData.getSize() / 2;
        return AffineTransform.getRotateInstance(Math.toRadians(foldOptions.getRotation())
                                               ,centre
                                               ,centre
                                               );
    }

    /**
     * draws backbone
     *
     * @param g2 the graphics to draw the backbone
     */
    void drawBackbone(Graphics2D g2) {

        // Draws in three passes: a thin gray line for each base pair, then optional white
        // separator strokes, then the backbone between consecutive bases. It also tracks the
        // selected region's bounds and scrolls it into view once per selection.
        g2.setStroke(new BasicStroke(1));
        g2.setPaint(Color.gray);

        float flipHeight = foldData.getSize();
        Point2D.Float[] coordinates = foldData.getCoordinates();
        int[][] pairs = foldData.getPairs();
        String bases = getBases();

        // Pair indices are one-based, so each one is reduced by one before it indexes the
        // coordinates array.
        for (int i=0; i < foldData.getPairCount(); i++) {

            int a = pairs[i][0] -1;
            int b = pairs[i][1] -1;
            float x = coordinates[a].x;
            // The flip option mirrors y about the square's size; every drawing method applies the
            // same rule so that all layers line up.
            float y = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[a].y : coordinates[a].y;
            float xx = coordinates[b].x;
            float yy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[b].y : coordinates[b].y;
            g2.draw(new Line2D.Float(x, y, xx, yy));
        }

        //add white space to separate backbone from bases
        if (!foldOptions.isShowBases()) {
            // With letters hidden, wide white round-capped strokes along the backbone cover the
            // pair lines near each base, and the backbone drawn next at width 2 sits inside them.
            // With letters shown, the backbone keeps the 1-pixel stroke.
            g2.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g2.setPaint(Color.white);

            for (int i=1; i < bases.length(); i++) {
                float x = coordinates[i-1].x;
                float y = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i-1].y : foldData.getCoordinates()[i-1].y;
                float xx = coordinates[i].x;
                float yy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i].y : coordinates[i].y;
                g2.draw(new Line2D.Float(x, y, xx, yy));
            }

            g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        }

        g2.setPaint(Color.darkGray);
        // The bounding box starts from the fold's recorded extents and is widened by any selected
        // base that lies outside them.
        float minX = foldData.getMinX();
        float maxX = foldData.getMaxX();
        float minY = foldData.getMinY();
        float maxY = foldData.getMaxY();

        // draw backbone, painting unselected parts in light grey
        for (int i=1; i < bases.length(); i++) {

            // Each segment is coloured by the selection state of its end base i, not its start
            // base i-1.
            if(selectionMade && foldOptions.isShowSelection()) {
                if(selectedBases[i] == 0) {
                    g2.setPaint(Color.lightGray);
                } else {

                    g2.setPaint(Color.darkGray);

                    // only deal with these if it's a selected base
                    float xxx = coordinates[i].x;
                    // The box uses the flipped y, so it matches where the base is drawn.
                    float yyy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i].y : coordinates[i].y;

                    // for working out how much of backbone is selected
                    if(xxx < minX) { minX = xxx; }
                    if(xxx > maxX) { maxX = xxx; }
                    if(yyy < minY) { minY = yyy; }
                    if(yyy > maxY) { maxY = yyy; }

                }
            } else {
                g2.setPaint(Color.darkGray);
            }

            float x = coordinates[i-1].x;
            float y = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i-1].y : coordinates[i-1].y;
            float xx = coordinates[i].x;
            float yy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i].y : coordinates[i].y;

            // don't link across the gap between the two strands of a dimer
            if (!bases.substring(i, i+1).equals(" ") && !bases.substring(i-1, i).equals(" ")) {
                // A segment is skipped when either end is the space that separates the two strands
                // of a dimer.
                g2.draw(new Line2D.Float(x, y, xx, yy));
            }

        }

        // Runs only on the first paint after setSelection marked bases, and only when the viewer
        // allows auto-scrolling.
        if(selectionMade && notScrolled && foldViewer.shouldAutoScroll()) {

            // do position setting in here - if first visit this selection

            float xMinTmp = minX-SELECTION_PADDING;
            float xMaxTmp = maxX+SELECTION_PADDING;
            float yMinTmp = minY-SELECTION_PADDING;
            float yMaxTmp = maxY+SELECTION_PADDING;
            // For example, minX 40 and maxX 100 give a rectangle starting at x = 32 with a width
            // of 76.
            Rectangle pathRect = new Rectangle(((int)xMinTmp), ((int)yMinTmp), ((int)(xMaxTmp-xMinTmp)), ((int)(yMaxTmp-yMinTmp)));

            Rectangle tmpR = new Rectangle(pathRect);

            Area newArea = new Area(tmpR);
            // The graphics transform at this point includes centring, zoom and rotation, so the
            // bounds are in panel pixels as scrollRectToVisible expects.
            newArea = newArea.createTransformedArea(g2.getTransform());

            Rectangle targetR = newArea.getBounds();

            foldViewer.scrollTarget.scrollRectToVisible(targetR);

            // Cleared so later repaints do not pull the view back while the user scrolls.
            notScrolled = false;
        }

    }

    /**
     *  highlights 5' and 3' ends of sequences (including partner sequence if there is one)
     *
     *  @param g2 the graphics to highlight
     */
    void highlightEnds(Graphics2D g2) {

        // Circles the 5' end in blue and the 3' end in red. For dimers, it also circles the ends
        // on either side of the separator.
        float flipHeight = foldData.getSize();
        Point2D.Float[] coordinates = foldData.getCoordinates();

        // offset so the circles are centred on the bases
        double yOffset = -8;
        double xOffset = yOffset;
        // Shifts by half the 16-pixel circle diameter, so each circle, drawn from its top-left
        // corner, is centred on its base; the shift is undone at the end.
        g2.translate(xOffset, yOffset);

        // 5' and 3' ends circles
        g2.setStroke(new BasicStroke(2));
        g2.setPaint(Color.BLUE);
        // Index 0 is the first base and the last coordinate is the final base of the whole drawn
        // string, which for a dimer is the second strand's 3' end.
        float x = coordinates[0].x;
        float y = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[0].y : coordinates[0].y;
        float xx = coordinates[coordinates.length-1].x;
        float yy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[coordinates.length-1].y : coordinates[coordinates.length-1].y;

        g2.draw(new Ellipse2D.Float(x, y, 16, 16));

        g2.setPaint(Color.RED);
        g2.draw(new Ellipse2D.Float(xx, yy, 16, 16));

        if (foldData.dimer) {

            //5' and 3' ends circles
            g2.setPaint(Color.BLUE);
            // The first strand fills indices 0 to len-1 and the separator sits at len. For len =
            // 5, secondSide = 6 is the second strand's first base (blue) and index 4 is the first
            // strand's last base (red).
            int secondSide = foldData.sequence.length()+1;
            float xxx = coordinates[secondSide].x;
            float yyy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[secondSide].y : coordinates[secondSide].y;
            float xxxx = coordinates[secondSide-2].x;
            float yyyy = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[secondSide-2].y : coordinates[secondSide-2].y;

            g2.draw(new Ellipse2D.Float(xxx, yyy, 16, 16));
            g2.setPaint(Color.RED);
            g2.draw(new Ellipse2D.Float(xxxx, yyyy, 16, 16));

        }

        g2.translate(-xOffset, -yOffset);

    }

    /**
     * draws letters for eg. A T C G
     *
     * @param g2 the graphics to draw the letters
     */
    void drawBaseLetters(Graphics2D g2) {

        // Fills a 12-pixel circle per base coloured by the chosen scheme, draws each letter kept
        // upright against the fold rotation, then covers unselected bases with translucent white.
        g2.setPaint(Color.black);
        Font f = new Font("SansSerif", Font.PLAIN, 12);

        int i = 0;
        int sequenceEnd = 0;
        int j = 0;

        String colorScheme = foldOptions.getColorScheme();
        // Schemes are matched by name, and at most one of these flags is expected to be true; if
        // none matches, the circles are white and the letters are black.
        boolean isRedGreen = colorScheme.equals(RNAFoldOptions.foregroundBasesScheme.getName());
        boolean isCircleColors = colorScheme.equals(RNAFoldOptions.backgroundBasesScheme.getName());
        boolean isProbColour = colorScheme.equals(foldOptions.byProbabilityScheme.getName());
        boolean isStrandColours = colorScheme.equals(RNAFoldOptions.byStrandScheme.getName());

        // offsets used to align the letters with their circles
        double xOffset = -4f;
        double yOffset = 4f;

        // Combined with the extra (-2, -10) shift used for the circles, the net shift is (-6, -6),
        // which centres each 12-pixel circle on its base. Letters are drawn with the (-4, 4) shift
        // only.
        g2.translate(xOffset, yOffset);

        float[] probabilities = foldData.getProbabilities();
        String bases = getBases();
        Point2D.Float[] coordinates = foldData.getCoordinates();
        float flipHeight = foldData.getSize();

        // paint circles
        g2.translate(-2, -10);
        for (i=0; i < bases.length(); i++) {

            // If the probability scheme is chosen but no probabilities are available, this falls
            // through to white circles.
            if (isProbColour && probabilities != null) {
                g2.setPaint(getProbabilityColor(probabilities[i]));
            } else if (isCircleColors) {
                String s = bases.substring(i, i+1);
                if (s.equals("A")) {
                    g2.setPaint(new Color(255, 120, 120));          // pink
                } else if (s.equals("C")) {
                    g2.setPaint(new Color(120, 120, 255));          // blue
                } else if (s.equals("G")) {
                    g2.setPaint(new Color(251, 231, 2));            // yellow
                } else if (s.equals("T")) {
                    g2.setPaint(Color.green);                       // thymine, green
                } else {
                    g2.setPaint(Color.white);                       // any other base
                }
            } else if (isStrandColours) {
                // Once the dimer separator is seen, sequenceEnd stays 1, so the first strand is
                // green and every base after the space is red.
                String sign = bases.substring(i, i+1);
                if (sign.equals(" ")) {
                    sequenceEnd = 1;
                }

                if (sequenceEnd == 0) {
                    g2.setPaint(Color.green);
                } else {
                    g2.setPaint(Color.red);
                }
            } else {
                //white back
                g2.setPaint(Color.white);
            }

            float xStart = coordinates[i].x;
            float yStart = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[i].y : coordinates[i].y;

            // The paint is set before this check, but the separator position itself gets no
            // circle.
            if(bases.substring(i, i + 1).equals(" ")) {
                continue;
            }

            g2.fill(new Ellipse2D.Float(xStart, yStart, 12, 12));

        }

        // Undoes only the circle shift; the letter shift stays in place.
        g2.translate(2, 10);

        //paint letters
        g2.setFont(f);
        // Each letter is rotated by the negative fold angle about a point near the letter, then
        // rotated back, so text stays readable whatever the rotation.
        for (j=0; j < bases.length(); j++) {

            float xStart = coordinates[j].x;
            float yStart = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[j].y : coordinates[j].y;

            // keep the letter upright despite the rotation of the fold
            g2.rotate(-Math.toRadians(foldOptions.getRotation()), xStart+yOffset, yStart+xOffset);

            String base = bases.substring(j, j + 1);

            // In the red-green scheme, T and any other character, including the separator, are
            // drawn in dark green.
            if (isRedGreen) {
                //draw letters
                if (base.equals("A")) {
                    g2.setPaint(Color.red.darker());

                } else if (base.equals("C")) {
                    g2.setPaint(Color.blue.darker());

                } else if (base.equals("G")) {
                    g2.setPaint(Color.yellow.darker());

                } else {
                    //for "T" or " " draw in green
                    g2.setPaint(Color.green.darker());
                }

            } else {
                g2.setPaint(Color.black);
            }

            g2.drawString(base, xStart, yStart);
            g2.rotate(Math.toRadians(foldOptions.getRotation()), xStart+yOffset, yStart+xOffset);
        } // done painting letters

        // Fading is done by painting over the circles and letters with translucent white, rather
        // than by drawing unselected bases in other colours.
        if(selectionMade && foldOptions.isShowSelection()) {

            // fade out unselected bases

            // re-positioning for by-negative space painting
            g2.translate(-2, -10);

            // An alpha of 180 out of 255 leaves unselected bases faintly visible under the
            // overlay.
            g2.setPaint(new Color(255,255,255,180));

            for (int k=0; k < bases.length(); k++) {

                // Only bases whose entry is 0 get the overlay.
                if(selectedBases[k] != 0) {
                    continue;
                }
                
                float xStart = coordinates[k].x;
                float yStart = foldOptions.isFlipHorizontal() ? flipHeight-coordinates[k].y : coordinates[k].y;
                g2.fill(new Ellipse2D.Float(xStart, yStart, 12, 12));

            }

            g2.translate(2, 10);
            
        }

        // translate back
        g2.translate(-xOffset, -yOffset);

    }

    /**
     * Maps a probability to a hue on a ten-step scale. If the value from ae.a times ten truncates
     * to 0.47 × 10 = 4.7, level 4 gives hue 0.3 (green); a full 1.0 gives level 10, which is red.
     */
    private Color getProbabilityColor(float probability) {

        // set proper scale for algorithm
        int level = (int) (ae.a(probability, 1) * 10.0);

        float h;
        switch (level) {
            case 0: h = 0.6f; break;    // blue
            case 1: h = 0.5f; break;
            case 2: h = 0.4f; break;    // green
            case 3: h = 0.4f; break;
            case 4: h = 0.3f; break;    // bright green
            case 5: h = 0.3f; break;
            case 6: h = 0.15f; break;   // yellow
            case 7: h = 0.1f; break;
            case 8: h = 0.05f; break;   // orange
            case 9: h = 0.05f; break;
            case 10: h = 1.0f; break;   // red
            // Any level outside 0 to 10 stops painting with an exception instead of picking a
            // colour.
            default:
                throw new IllegalStateException("level not between 0 and 10: "+level);
        }

        // Saturation 0.8 and full brightness keep every level equally vivid, so only the hue
        // carries the probability.
        return Color.getHSBColor(h,0.8f,1);

    }

    /**
     * Reports a square of the fold size times the current zoom, for example 300 × 2 = 600 by 600,
     * which sets the scrollable area inside the scroll pane.
     */
    @Override
    public Dimension getPreferredSize() {

        float size = foldData.getSize();

        return new Dimension((int) (size * zoomLevel.getZoomLevel()),
                             (int) (size * zoomLevel.getZoomLevel()));
    }

    /**
     * @return return the bases (including secondary species for dimers)
     */
    private String getBases() {

        // For dimers, the two sequences are joined with one space, so the space's index equals the
        // first sequence's length and every index lines up with the coordinates.
        if (foldData.dimer) {
            return foldData.sequence+" "+foldData.secondSequence;
        } else {
            return foldData.sequence;
        }
    }

}
