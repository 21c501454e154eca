/*
 * A JSplitPane that holds back a fractional divider position requested before its first paint and
 * applies it during that paint. Once setPreferenceKey is called, it also keeps the user's divider
 * fraction in java.util.prefs under that key. Show and hide events on either side or on the pane
 * rerun checkDividerVisibility, which hides the divider when only one side is visible and
 * otherwise restores the saved fraction and attaches splitterMovedListener. That listener clamps
 * the position to the minimum section fraction and stores it. setPreferenceKey must therefore come
 * after both components are set.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

/**
 * Here we allow remembering a relative divider location, proportional to the total length. The value
 * specified might not be exactly what results if a sub-component of the panel doesn't end up with its
 * exact requested size.
 */

public class GSplitPane extends JSplitPane {
    public GSplitPane(int newOrientation) {
        super(newOrientation);
    }

    /**
     * Until the first paint the pane may have no size to scale a fraction against, so
     * setDividerLocation(double) only stores the latest request.
     */
    private boolean isPainted = false;

    private boolean hasAProportionalLocationToSet;
    private double proportionalLocation;

    /**
     * Set divider location proportionally to the total size (eg 0.8 puts divider 80% of the way from left
     * edge to right edge)
     *
     * @param proportionalLocation a proportion between 0 and 1, must not be NaN
     */
    public void setDividerLocation(double proportionalLocation) {
        if (proportionalLocation < 0.0 || proportionalLocation > 1.0) {
            throw new IllegalArgumentException("proportionalLocation must be in range 0 to 1, but got " + proportionalLocation);
        }
        if (!isPainted) {
            hasAProportionalLocationToSet = true;
            this.proportionalLocation = proportionalLocation;
        } else {
            super.setDividerLocation(proportionalLocation);
        }
    }

    /**
     * Applies a proportional location that was requested before the first paint.
     */
    @Override
    public void paint(Graphics gg) {
        // Set before the call below so setDividerLocation goes straight to JSplitPane instead of
        // deferring again.
        isPainted = true;
        if (hasAProportionalLocationToSet) {
            hasAProportionalLocationToSet = false;
            setDividerLocation(proportionalLocation);
            // lay out immediately so the new divider location takes effect
            invalidate();
            synchronized (getTreeLock()) {
                validateTree();
            }
            doLayout();
        }
        super.paint(gg);
    }


    private String preferenceKey = null;
    private double defaultLeftOrTopPaneWeight;
    private double minimumSizeFractionForEachSection;

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(GSplitPane.class).node("SplitterLocations").node(preferenceKey);
    }

    /**
     * Fires on every bound property change, including divider moves, but acts only after painting
     * with both sides visible. With a minimum fraction of 0.1, a drag to 0.95 saves 0.9 and snaps
     * the divider back there.
     */
    private PropertyChangeListener splitterMovedListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (isPainted && getNumberOfVisibleComponents() > 1) {
                double relativeDividerLocation = getRelativeDividerLocation();
                boolean stopUserMovingSplitterTooFarToTheEdge = false;
                if (relativeDividerLocation < minimumSizeFractionForEachSection) {
                    relativeDividerLocation = minimumSizeFractionForEachSection;
                    stopUserMovingSplitterTooFarToTheEdge = true;
                }
                if (relativeDividerLocation > 1.0 - minimumSizeFractionForEachSection) {
                    relativeDividerLocation = 1.0 - minimumSizeFractionForEachSection;
                    stopUserMovingSplitterTooFarToTheEdge = true;
                }
                String text = Double.toString(relativeDividerLocation);
                getPreferences().put("relativeLocation", text);
                // restore's guard keeps the property change that this snap causes from re-entering
                // it.
                if (stopUserMovingSplitterTooFarToTheEdge) restoreDividerLocationFromPreferences();
            }
        }
    };

    private double getRelativeDividerLocation() {
        double length;
        if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            length = getHeight();
        } else {
            length = getWidth();
        }
        // Inverse of JSplitPane's proportional setter: width 505, divider size 5 and location 400
        // give 400 / 500 = 0.8.
        return getDividerLocation() / (length - getDividerSize());
    }

    private boolean restoringDividerPreferences = false;

    private void restoreDividerLocationFromPreferences() {
        if (restoringDividerPreferences) return;

        restoringDividerPreferences = true;
        // With nothing saved yet, the default pane weight doubles as the starting fraction.
        double relativePosition = getPreferences().getDouble("relativeLocation", defaultLeftOrTopPaneWeight);
        if (relativePosition < minimumSizeFractionForEachSection)
            relativePosition = minimumSizeFractionForEachSection;
        if (relativePosition > 1.0 - minimumSizeFractionForEachSection)
            relativePosition = 1.0 - minimumSizeFractionForEachSection;
        setDividerLocation(relativePosition);
        setResizeWeight(defaultLeftOrTopPaneWeight);
        restoringDividerPreferences = false;
    }

    private int getNumberOfVisibleComponents() {
        int nVisibleComponents = 0;
        if (getLeftComponent() != null && getLeftComponent().isVisible()) nVisibleComponents++;
        if (getRightComponent() != null && getRightComponent().isVisible()) nVisibleComponents++;
        return nVisibleComponents;
    }

    /**
     * Detaches the move listener first so the changes below are not stored as user preferences and
     * it is never attached twice; it is reattached only when both sides are visible, and with none
     * visible it stays off.
     */
    private Runnable checkDividerVisibility = new Runnable() {
        public void run() {
            removePropertyChangeListener(splitterMovedListener);
            if (getNumberOfVisibleComponents() == 1) {
                setDividerSize(0);
                if (getLeftComponent() != null && getLeftComponent().isVisible()) {
                    setDividerLocation(0);
                    setResizeWeight(0.0);
                } else {
                    setDividerLocation(99000);
                    setResizeWeight(1.0);
                }
            } else if (getNumberOfVisibleComponents() > 1) {
                setResizeWeight(defaultLeftOrTopPaneWeight);
                setDividerSize(5);
                addPropertyChangeListener(splitterMovedListener);
                restoreDividerLocationFromPreferences();
            }
        }
    };

    /**
     * The range 0 to 0.5 keeps the lower clamp at or below the upper one. The final run applies
     * the current visibility at once, and a saved fraction restored before the first paint is held
     * until that paint.
     */
    public void setPreferenceKey(String preferenceKey, double defaultLeftOrTopPaneWeight, double minimumSizeFractionForEachSection) {
        this.preferenceKey = preferenceKey;
        this.defaultLeftOrTopPaneWeight = defaultLeftOrTopPaneWeight;
        if (minimumSizeFractionForEachSection < 0 || minimumSizeFractionForEachSection > 0.5) {
            throw new IllegalArgumentException("minimumSizeFractionForEachSection=" + minimumSizeFractionForEachSection);
        }
        this.minimumSizeFractionForEachSection = minimumSizeFractionForEachSection;

        ComponentAdapter componentAdapter = new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                checkDividerVisibility.run();
            }

            public void componentHidden(ComponentEvent e) {
                checkDividerVisibility.run();
            }
        };
        getLeftComponent().addComponentListener(componentAdapter);
        getRightComponent().addComponentListener(componentAdapter);
        addComponentListener(componentAdapter);
        checkDividerVisibility.run();
    }
}
