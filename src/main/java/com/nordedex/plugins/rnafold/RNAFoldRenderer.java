/*
 * Draws a computed RNA or DNA fold as a zoomable, rotatable 2-D diagram and handles mouse zoom,
 * pan and wheel scrolling for it. Each paint reads coordinates, base pairs and probabilities from
 * the FoldComputation, centres the fold and fits the zoom to the visible area, rotates about the
 * fold's centre, then draws pair lines and backbone, optional base letters and optional end
 * markers. setSelection fills a per-base mask that the draw methods use to dim unselected bases
 * and, in side-by-side mode, to scroll once to the selection. Until the computation reports a
 * result, a grey "computing" screen is painted instead, and the first such paint fires the
 * computation's options listener.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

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

public class RNAFoldRenderer extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Shared zoom control; its level scales every drawing and is set to fit-to-screen on the first
     * data paint.
     */
    private ZoomPanel zoomLevel;
    private RNAFoldOptions foldOptions;
    private FoldComputation foldData;
    private RNAFoldViewer foldViewer;
    private boolean initialZoomSet;
    private boolean notScrolled;
    /**
     * Mouse-press position in panel pixels, used as the reference point for drag panning; it is
     * updated only on press.
     */
    private int y;
    private int x;
    /**
     * True only when setSelection marked at least one base; gates dimming and scroll-to-selection.
     */
    private boolean selectionMade;
    /**
     * Guards the one-time allocation of selectedBases, so later calls reuse the array sized by the
     * first call.
     */
    private boolean sequenceSizeSet;
    private boolean dataReady;
    /**
     * Limits the extra repaint issued while the fold is still computing to one per computing
     * period; reset after data is drawn.
     */
    private boolean paintedGreyArea = false;
    /**
     * One entry per displayed base: 1 means selected (or no selection in force), 0 means dim it.
     */
    private int[] selectedBases;
    private boolean hasFiredFirstCalculation = false;
    /**
     * Padding, in fold units, added on each side of the selection's bounding box before scrolling
     * to it.
     */
    private static final int SELECTION_PADDING = 8;

    /**
     * Rebuilds the selection mask from the interval list; later calls must not pass a larger
     * maxSequenceLength than the first, because the array is never regrown.
     */
    public void setSelection(SequenceSelection newSelection, int maxSequenceLength) {
        //maxSequenceLength sizes the selectedBases array, which is only created on the first call
        if (!sequenceSizeSet) {
            selectedBases = new int[maxSequenceLength];
            sequenceSizeSet = true;
        }
        //fill selectedBases with 0s before starting
        for (int i = 0; i < maxSequenceLength; i++) {
            selectedBases[i] = 0;
        }
        int numOfSelections = newSelection.getIntervals().size();

        selectionMade = false;
        // DNA folds and empty selections take the else branch, which marks every base as selected
        // and leaves selectionMade false.
        if (numOfSelections > 0 && !foldData.dna) {
            for (int i = 0; i < numOfSelections; i++) {
                //get start and end of each selection
                int startResidue = (newSelection.getIntervals().get(i)).getMinResidue();
                int endResidue = (newSelection.getIntervals().get(i)).getMaxResidue();

                // Intervals are clipped to 0..maxSequenceLength; e.g. an interval 5..12 on a
                // length-10 sequence marks indices 5 to 9.
                if (startResidue < 0) {
                    startResidue = 0;
                }
                if (endResidue > maxSequenceLength) {
                    endResidue = maxSequenceLength;
                }
                //populate chosen selected bases with 1
                for (int j = startResidue; j < endResidue; j++) {
                    selectedBases[j] = 1;
                    selectionMade = true;
                    // Arms the one-shot scroll in drawBackbone so the next paint brings this
                    // selection into view.
                    notScrolled = true;
                }
            }
        } else {
            selectionMade = false;
            for (int i = 0; i < maxSequenceLength; i++) {
                selectedBases[i] = 1; //won't be painted if there is no selection
            }
        }
    }

    public RNAFoldRenderer(RNAFoldOptions options, ZoomPanel zoomPanel, final FoldComputation computation, RNAFoldViewer viewer) {
        foldOptions = options;
        zoomLevel = zoomPanel;
        foldData = computation;
        foldViewer = viewer;
        sequenceSizeSet = false; //need to set selectedBases array size & only first time
        selectionMade = false;
        dataReady = false;
        selectedBases = null;
        initialZoomSet = false;
        notScrolled = false;

        // Listeners are attached only if the panel reports itself visible during construction;
        // otherwise no mouse handling or repaint-on-change is wired up.
        if (!isVisible()) {
            return;
        }

        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        // Ctrl or Alt with the wheel zooms, Shift with the wheel scrolls 16 px sideways, and a
        // plain wheel scrolls 16 px vertically.
        addMouseWheelListener(new MouseWheelListener() {
            private boolean isZoomModifierDown(InputEvent e) {
                return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) > 0;
            }

            private boolean isShiftDown(InputEvent e) {
                return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                if (isZoomModifierDown(event)) {
                    if (event.getWheelRotation() < 0) {
                        zoomLevel.zoomIn();
                    } else {
                        zoomLevel.zoomOut();
                    }
                } else if (isShiftDown(event)) {
                    JViewport viewport = foldViewer.scrollPane.getViewport();
                    Point p = viewport.getViewPosition();
                    if (event.getWheelRotation() < 0) {
                        p.x -= 16;
                    } else {
                        p.x += 16;
                    }

                    // Only the lower bound is clamped here; the position is then handed back to
                    // the scroll pane's viewport.
                    if (p.x < 0) {
                        p.x = 0;
                    }
                    viewport.setViewPosition(p);
                    foldViewer.scrollPane.setViewport(viewport);
                } else {
                    JViewport viewport = foldViewer.scrollPane.getViewport();
                    Point p = viewport.getViewPosition();
                    if (event.getWheelRotation() < 0) {
                        p.y -= 16;
                    } else {
                        p.y += 16;
                    }

                    if (p.y < 0) {
                        p.y = 0;
                    }

                    viewport.setViewPosition(p);
                    foldViewer.scrollPane.setViewport(viewport);
                }
            }
        });

        // Any change in the computation relays out (preferred size depends on fold size and zoom)
        // and repaints the fold.
        foldData.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                revalidate();
                repaint();
            }
        });
    }

    private class MouseHandler extends MouseInputAdapter {
        private boolean isZoomModifierDown(InputEvent e) {
            return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) > 0;
        }

        private boolean isShiftDown(InputEvent e) {
            return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;
        }

        /**
         * Shortcut key used for panning: Meta on Mac, Ctrl elsewhere.
         */
        final private int platformModifierMask = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

        /**
         * @param e the event to be checked for the pan modifiers
         * @return true if both Alt and the platform's shortcut modifier (Meta on Mac, Ctrl elsewhere) are down.
         */
        public boolean isPanModifierDown(InputEvent e) {
            return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & platformModifierMask) > 0;
        }

        public void mousePressed(MouseEvent e) {
            x = e.getX();
            y = e.getY();
        }

        /**
         * Panning adds the distance between the press point and the current pointer to the view
         * position; without both pan modifiers a drag does nothing.
         */
        public void mouseDragged(MouseEvent event) {
            if (isPanModifierDown(event)) {
                int deltaX = x - event.getX();
                int deltaY = y - event.getY();
                JViewport viewport = foldViewer.scrollPane.getViewport();
                Point p = viewport.getViewPosition();
                p.x += deltaX;
                if (p.x < 0) {
                    p.x = 0;
                }
                p.y += deltaY;
                if (p.y < 0) {
                    p.y = 0;
                }

                viewport.setViewPosition(p);
                foldViewer.scrollPane.setViewport(viewport);
            }
        }

        /**
         * Ctrl/Alt-click zooms in, and adding Shift zooms out.
         */
        public void mouseClicked(MouseEvent event) {

            if (isZoomModifierDown(event)) {
                if (isShiftDown(event)) {
                    zoomLevel.zoomOut();
                } else {
                    zoomLevel.zoomIn();
                }
            }

        }
    }

    /**
     * Transforms applied here (centring translate, zoom scale, rotation) stay on g2d for all later
     * draw calls, so their order sets the final layout.
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Polled on every paint, so the view switches from the grey screen to the fold on the
        // repaint that follows completion.
        dataReady = foldData.isComputed();
        if (isVisible()) {
            if (dataReady) {
                paintedGreyArea = false;
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
                centreInPanel(g2d); //may translate g2d to centre the fold
                g2d.scale(zoomLevel.getZoomLevel(), zoomLevel.getZoomLevel());
                g2d.transform(getRotateTransform());
                drawBackbone(g2d);
                // Letters and end markers also need coordinates; the backbone itself is drawn
                // without this check.
                if (foldOptions.isShowBases() && foldData.getCoordinates() != null) {
                    drawBaseLetters(g2d);
                }
                if (foldOptions.isHighlightEnds() && foldData.getCoordinates() != null) {
                    highlightEnds(g2d);
                }
            } else {
                g2d.setColor(Color.gray);
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.setColor(Color.lightGray);
                JViewport viewport = foldViewer.scrollPane.getViewport();
                Point viewPoint = viewport.getViewPosition();
                int viewX = (int)viewPoint.getX();
                int viewY = (int)viewPoint.getY();
                // The message is placed about the centre of the visible viewport by adding the
                // view offset, so it stays visible when the panel is scrolled.
                g2d.drawString("Computing fold - please wait", (viewport.getWidth() / 2 - 90) + viewX, viewport.getHeight() / 2 + viewY);
                if (!hasFiredFirstCalculation){
                    hasFiredFirstCalculation = true;
                    // Kicks off the first computation by notifying the options listener exactly
                    // once for the life of this renderer.
                    foldData.optionsListener.objectChanged();
                }
                if (!paintedGreyArea){
                    repaint();      //repaint once more while still computing
                    paintedGreyArea = true;
                }
            }
        }
    }

    /**
     * Fits the fold's square size into the smaller side of the clip bounds and centres it; e.g. a
     * 600x400 clip and size 200 give 400/200 = 2.0, and at zoom 2.0 xDiff = (600 - 400)/2 = 100,
     * yDiff = 0.
     */
    void centreInPanel(Graphics2D g2d) {
        Rectangle visibleRectangle = g2d.getClipBounds();
        double componentHeight = visibleRectangle.getHeight();
        double componentWidth = visibleRectangle.getWidth();
        double foldComponentSize;
        if (componentHeight < componentWidth) {
            foldComponentSize = componentHeight;
        } else {
            foldComponentSize = componentWidth;
        }
        foldComponentSize = ((foldComponentSize) / foldData.getSize()); //fit to screen zoom level
        // The fit value becomes the actual zoom only on the first paint and is copied to the
        // viewer; after that the user's zoom is kept and only the minimum/fit level is refreshed.
        if (!initialZoomSet) {
            zoomLevel.setZoomLevel(foldComponentSize);
            initialZoomSet = true;
            foldViewer.zoomLevel = zoomLevel.getZoomLevel();
        }
        zoomLevel.setMinimumAndFitToScreenZoomLevel(foldComponentSize);
        double xDiff = (visibleRectangle.getWidth() - (foldData.getSize() * zoomLevel.getZoomLevel())) / 2;
        double yDiff = (visibleRectangle.getHeight() - (foldData.getSize() * zoomLevel.getZoomLevel())) / 2;
        // Offsets are applied only when the scaled fold is smaller than the visible area; a larger
        // fold stays at the origin and is reached by scrolling.
        if (xDiff > 0) {
            g2d.translate(xDiff, 0);        //shift the origin to centre the fold
        }
        if (yDiff > 0) {
            g2d.translate(0, yDiff);
        }
    }

    /**
     * Rotates by the configured degrees about the fold's centre (size/2, size/2) so rotation keeps
     * the fold inside its square.
     */
    AffineTransform getRotateTransform() {
        double xy = foldData.getSize() / 2.0;
        return AffineTransform.getRotateInstance(Math.toRadians(foldOptions.getRotation()), xy, xy);
    }

    /**
     * Draws base-pair lines, then the backbone between consecutive bases, tinting unselected
     * segments and collecting the selection's bounding box. Flipping mirrors each y as foldSize -
     * y throughout.
     */
    void drawBackbone(Graphics2D g2d) {
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.setPaint(Color.gray);
        float foldSize = foldData.getSize();
        Point2D.Float[] foldCoordinates = foldData.getCoordinates();
        int[][] bps = foldData.getPairs();
        float x1;
        float x2;
        float y1;
        float y2;
        String mainSequence = getBases();
        // Pair entries are 1-based base numbers, hence the -1 when indexing the 0-based coordinate
        // array.
        for (int i = 0; i < foldData.getPairCount(); i++) {
            x1 = (foldCoordinates[bps[i][0] - 1]).x;
            if (foldOptions.isFlipHorizontal()) {
                y1 = foldSize - (foldCoordinates[bps[i][0] - 1]).y;
            } else {
                y1 = (foldCoordinates[bps[i][0] - 1]).y;
            }
            x2 = (foldCoordinates[bps[i][1] - 1]).x;
            if (foldOptions.isFlipHorizontal()) {
                y2 = foldSize - (foldCoordinates[bps[i][1] - 1]).y;
            } else {
                y2 = (foldCoordinates[bps[i][1] - 1]).y;
            }

            g2d.draw(new Line2D.Float(x1, y1, x2, y2));
        }
        // With letters hidden, thick white strokes are drawn along the backbone over the pair
        // lines so those lines appear to stop short of each base; the backbone itself then uses a
        // 2-px stroke.
        if (!foldOptions.isShowBases()) {
            g2d.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g2d.setPaint(Color.white);
            for (int i = 1; i < mainSequence.length(); i++) {
                x1 = (foldCoordinates[i - 1]).x;
                if (foldOptions.isFlipHorizontal()) {
                    y1 = foldSize - (foldCoordinates[i - 1]).y;
                } else {
                    y1 = foldData.getCoordinates()[i - 1].y;
                }
                x2 = (foldCoordinates[i]).x;
                if (foldOptions.isFlipHorizontal()) {
                    y2 = foldSize - (foldCoordinates[i]).y;
                } else {
                    y2 = (foldCoordinates[i]).y;
                }
                g2d.draw(new Line2D.Float(x1, y1, x2, y2));
            }
            g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        }
        g2d.setPaint(Color.darkGray);
        //each selection bound starts from the opposite extreme of the whole fold
        float minX = foldData.getMaxX();
        float maxX = foldData.getMinX();
        float minY = foldData.getMaxY();
        float maxY = foldData.getMinY();

        // Starting at 1 draws the segment from base i-1 to i coloured by base i, so base 0 never
        // extends the selection box.
        for (int i = 1; i < mainSequence.length(); i++) {
            if (!selectionMade || foldOptions.isShowSelection() == false) {
                g2d.setPaint(Color.darkGray);
            } else if (selectedBases[i] == 0) {//needs to turn paint back to light
                g2d.setPaint(Color.lightGray);
            } else { //stay dark
                g2d.setPaint(Color.darkGray);
                float selectedBaseXPosition = (foldCoordinates[i]).x;
                float selectedBaseYPosition;
                if (foldOptions.isFlipHorizontal()) {
                    selectedBaseYPosition = foldSize - (foldCoordinates[i]).y;
                } else {
                    selectedBaseYPosition = (foldCoordinates[i]).y;
                }
                if (selectedBaseXPosition < minX) {
                    minX = selectedBaseXPosition;
                }
                if (selectedBaseXPosition > maxX) {
                    maxX = selectedBaseXPosition;
                }
                if (selectedBaseYPosition < minY) {
                    minY = selectedBaseYPosition;
                }
                if (selectedBaseYPosition > maxY) {
                    maxY = selectedBaseYPosition;
                }
            }
            x1 = (foldCoordinates[i - 1]).x;
            x2 = (foldCoordinates[i]).x;
            if (foldOptions.isFlipHorizontal()) {
                y1 = foldSize - (foldCoordinates[i - 1]).y;
                y2 = foldSize - (foldCoordinates[i]).y;
            } else {
                y1 = (foldCoordinates[i - 1]).y;
                y2 = (foldCoordinates[i]).y;
            }
            // Segments touching the space that separates the two DNA strands are skipped, leaving
            // a gap between strands.
            if ((!mainSequence.substring(i, i + 1).equals(" ") && (!mainSequence.substring(i - 1, i).equals(" ")))) {
                g2d.draw(new Line2D.Float(x1, y1, x2, y2));
            }
        }
        // Scrolls only once per selection (notScrolled is cleared below) and only when the viewer
        // is side by side.
        if (selectionMade && notScrolled && foldViewer.isSideBySide()) {
            float minXFullSelection = minX - SELECTION_PADDING;
            float maxXFullSelection = maxX + SELECTION_PADDING;
            float minYFullSelection = minY - SELECTION_PADDING;
            float maxYFullSelection = maxY + SELECTION_PADDING;
            Rectangle rectangle = new Rectangle((int)(minXFullSelection), (int)(minYFullSelection), (int)(maxXFullSelection - minXFullSelection), (int)(maxYFullSelection - minYFullSelection));
            Rectangle sss = new Rectangle(rectangle);
            Area area = new Area(sss);
            // Mapping the box through the current transform converts fold units to panel pixels,
            // including centring, zoom and rotation.
            area = area.createTransformedArea(g2d.getTransform());

            foldViewer.renderer.scrollRectToVisible(area.getBounds());
            notScrolled = false;    //so that once has scrolled to selection, doesn't do it again until new selection made

        }
    }

    /**
     * Marks the first base with a blue circle and the last with a red one; for DNA the second
     * strand's first base (just after the separator space) and the first strand's last base get
     * circles as well.
     */
    void highlightEnds(Graphics2D g2d) {
        float foldSize = foldData.getSize();

        Point2D.Float[] foldCoordinates = foldData.getCoordinates();
        // Shifts by half the 16-unit circle so each circle is centred on its base; undone at the
        // end.
        g2d.translate(-8, -8);
        g2d.setStroke(new BasicStroke(2.0f));
        g2d.setPaint(Color.BLUE);
        float x1 = (foldCoordinates[0]).x;
        float y1;
        if (foldOptions.isFlipHorizontal()) {
            y1 = foldSize - foldCoordinates[0].y;
        } else {
            y1 = foldCoordinates[0].y;
        }
        float x2 = (foldCoordinates[foldCoordinates.length - 1]).x;
        float y2;
        if (foldOptions.isFlipHorizontal()) {
            y2 = foldSize - foldCoordinates[foldCoordinates.length - 1].y;
        } else {
            y2 = foldCoordinates[foldCoordinates.length - 1].y;
        }
        g2d.draw(new Ellipse2D.Float(x1, y1, 16, 16));
        g2d.setPaint(Color.RED);
        g2d.draw(new Ellipse2D.Float(x2, y2, 16, 16));
        if (foldData.dna) {
            g2d.setPaint(Color.BLUE);
            x1 = (foldCoordinates[foldData.sequence.length() + 1]).x;
            if (foldOptions.isFlipHorizontal()) {
                y1 = foldSize - foldCoordinates[foldData.sequence.length() + 1].y;
            } else {
                y1 = foldCoordinates[foldData.sequence.length() + 1].y;
            }
            x2 = (foldCoordinates[foldData.sequence.length() - 1]).x;
            if (foldOptions.isFlipHorizontal()) {
                y2 = foldSize - foldCoordinates[foldData.sequence.length() - 1].y;
            } else {
                y2 = foldCoordinates[foldData.sequence.length() - 1].y;
            }
            g2d.draw(new Ellipse2D.Float(x1, y1, 16, 16));
            g2d.setPaint(Color.RED);
            g2d.draw(new Ellipse2D.Float(x2, y2, 16, 16));
        }
        g2d.translate(8, 8);
    }

    /**
     * Paints a filled disc per base in the chosen colour scheme, then the letter, then a
     * translucent white disc over unselected bases. The translations net to (-6,-6) for the
     * 12-unit discs, centring them on the base, and (-4,4) for the text baseline; the final
     * translate restores the transform.
     */
    void drawBaseLetters(Graphics2D g2d) {
        g2d.setPaint(Color.black);
        Font f = new Font("SansSerif", Font.PLAIN, 12);
        float x1 = 0;
        float x2 = 0;
        float y1 = 0;
        float y2 = 0;
        float size = 0;
        boolean endDna = false;
        String mainSequence;
        String colourSchemeName = foldOptions.getColorSchemeName();
        boolean isForeground = colourSchemeName.equals(RNAFoldOptions.foregroundColorScheme.getName());
        boolean isBackground = colourSchemeName.equals(RNAFoldOptions.backgroundColorScheme.getName());
        boolean isProbability = colourSchemeName.equals(foldOptions.probabilityColorScheme.getName());
        boolean isStrand = colourSchemeName.equals(RNAFoldOptions.strandColorScheme.getName());

        g2d.translate(-4, 4);
        g2d.translate(-2, -10);
        float[] probabilities = foldData.getProbabilities();
        mainSequence = getBases();
        Point2D.Float[] foldCoordinates = foldData.getCoordinates();
        float foldSize = foldData.getSize();
        String base;

        //create a filled bounding circle for each base, so half of base isnt printed over flood fill color
        for (int i = 0; i < mainSequence.length(); i++) {
            if (isProbability && probabilities != null) {
                g2d.setPaint(getProbabilityColor(probabilities[i]));
            } else if (isBackground) {
                base = mainSequence.substring(i, i + 1);
                if (base.equals("A")) {
                    g2d.setPaint(new Color(255, 120, 120));
                } else if (base.equals("C")) {
                    g2d.setPaint(new Color(120, 120, 255));
                } else if (base.equals("G")) {
                    g2d.setPaint(new Color(251, 231, 2));
                } else if (base.equals("T")) {
                    g2d.setPaint(Color.green);
                } else {
                    g2d.setPaint(Color.white);
                }
            } else if (isStrand) {
                if (mainSequence.substring(i, i + 1).equals(" ")) {
                    endDna = true;
                }
                if (!endDna) {
                    g2d.setPaint(Color.green);
                } else {
                    g2d.setPaint(Color.red);
                }
            } else {
                g2d.setPaint(Color.white);
            }

            x1 = (foldCoordinates[i]).x;
            if (foldOptions.isFlipHorizontal()) {
                y1 = foldSize - (foldCoordinates[i]).y;
            } else {
                y1 = (foldCoordinates[i]).y;
            }
            if (!mainSequence.substring(i, i + 1).equals(" ")) {
                g2d.fill(new Ellipse2D.Float(x1, y1, 12, 12));
            }
        }

        g2d.translate(2, 10);
        g2d.setFont(f);
        for (int i = 0; i < mainSequence.length(); i++) {
            x1 = (foldCoordinates[i]).x;
            if (foldOptions.isFlipHorizontal()) {
                y1 = foldSize - (foldCoordinates[i]).y;
            } else {
                y1 = (foldCoordinates[i]).y;
            }
            // Undoing the fold rotation about this point, which in the translated space is the
            // base's own coordinate, keeps each letter upright; the matching rotate after
            // drawString restores the transform.
            g2d.rotate(-Math.toRadians(foldOptions.getRotation()), x1 + 4, y1 - 4);
            //find correct base
            base = mainSequence.substring(i, i + 1);
            if (isForeground) {
                if (base.equals("A")) {
                    g2d.setPaint(Color.red.darker());
                } else if (base.equals("C")) {
                    g2d.setPaint(Color.blue.darker());
                } else if (base.equals("G")) {
                    g2d.setPaint(Color.yellow.darker());
                } else {
                    g2d.setPaint(Color.green.darker());
                }
            } else {
                g2d.setPaint(Color.black);
            }
            //paint the base letter
            g2d.drawString(base, x1, y1);
            g2d.rotate(Math.toRadians(foldOptions.getRotation()), x1 + 4, y1 - 4);
        }

        //floodfill unselected bases with translucent white paint
        if (selectionMade && foldOptions.isShowSelection()) {
            g2d.translate(-2, -10);
            g2d.setPaint(new Color(255, 255, 255, 180));
            for (int i = 0; i < mainSequence.length(); i++) {
                if (selectedBases[i] == 0) {    //if not selected, color it white translucent
                    x1 = (foldCoordinates[i]).x;
                    if (foldOptions.isFlipHorizontal()) {
                        y1 = foldSize - (foldCoordinates[i]).y;
                    } else {
                        y1 = (foldCoordinates[i]).y;
                    }
                    g2d.fill(new Ellipse2D.Float(x1, y1, 12, 12));
                }
            }
            g2d.translate(2, 10);
        }


        g2d.translate(4, -4);
    }

    /**
     * Maps a probability to a hue in tenths after capping at 1; e.g. 0.37 gives level 3 and hue
     * 0.4, and 1.0 or more gives level 10 and hue 1.0. Values at or below -0.1 give a negative
     * level and throw.
     */
    private Color getProbabilityColor(float base) {
        int level = (int)(Math.min(base, 1) * 10); //0-10
        float hue;
        switch (level) {
            case 0:
                hue = 0.6f;
                break;
            case 1:
                hue = 0.5f;
                break;
            case 2:
                hue = 0.4f;
                break;
            case 3:
                hue = 0.4f;
                break;
            case 4:
                hue = 0.3f;
                break;
            case 5:
                hue = 0.3f;
                break;
            case 6:
                hue = 0.15f;
                break;
            case 7:
                hue = 0.1f;
                break;
            case 8:
                hue = 0.05f;
                break;
            case 9:
                hue = 0.05f;
                break;
            case 10:
                hue = 1.0f;
                break;
            default:
                throw new IllegalStateException("level not between 0 and 10: " + level);
        }

        return Color.getHSBColor(hue, 0.8f, 1.0f); //gradient from blue to red
    }

    /**
     * Square size is the fold size times the zoom; e.g. size 300 at zoom 1.5 gives 450 x 450,
     * which sets the scrollable area.
     */
    @Override
    public Dimension getPreferredSize() {
        float foldSize = foldData.getSize();
        return new Dimension((int)(foldSize * zoomLevel.getZoomLevel()), (int)(foldSize * zoomLevel.getZoomLevel()));
    }

    /**
     * For DNA the two strands are joined by a single space, so the separator's index equals the
     * first strand's length; the draw methods rely on this layout.
     */
    private String getBases() {
        String mainSequence = "";
        if (foldData.dna) {
            mainSequence = foldData.sequence + " " + foldData.secondSequence;
        } else {
            mainSequence = foldData.sequence;
        }
        return mainSequence;
    }
}
