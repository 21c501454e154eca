package com.nordedex.geneious.publicapi.components;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controls for the zoom level of a view: a slider over the allowed zoom levels on a logarithmic scale, and
 * optionally buttons to zoom in and out, to zoom to 100% or to fit the screen, and to zoom to the selection.
 * Listeners are sent a {@link ZoomChangeEvent} whenever the user changes the level.
 */
public class ZoomPanel extends JPanel {
    private final JSlider slider = new JSlider(0, 1, 0);
    private final int stepsPerDoubling;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private JButton zoomInButton;
    private JButton zoomOutButton;
    private JButton actualSizeButton;
    private JButton fitButton;
    private JButton zoomToSelectionButton;
    private double minimumZoom = 1;
    private double fitZoom = 1;
    private double maximumZoom = 1;
    private double zoomLevel = 1;
    private boolean updatingSlider;

    /**
     * @param showZoomInAndOut         whether to show buttons that zoom in and out
     * @param showActualSizeAndFit     whether to show buttons that zoom to 100% and to fit the screen
     * @param showZoomToSelection      whether to show a button that zooms to the selection; see
     *                                 {@link #addZoomToSelectionActionListener(ActionListener)}
     * @param stepsPerDoubling         how many slider steps double the zoom level
     */
    /**
     * A panel with zoom in/out and 100%/fit buttons, 10 slider steps per doubling.
     */
    public ZoomPanel() {
        this(true, true, false, 10);
    }

    public ZoomPanel(boolean showZoomInAndOut, boolean showActualSizeAndFit, boolean showZoomToSelection, int stepsPerDoubling) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        this.stepsPerDoubling = Math.max(1, stepsPerDoubling);
        slider.setOpaque(false);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!updatingSlider) {
                    changeZoom(sliderToZoom(slider.getValue()), false);
                }
            }
        });
        if (showZoomInAndOut) {
            zoomOutButton = addButton("-", "Zoom out");
            zoomOutButton.addActionListener(e -> zoomOut());
        }
        add(slider);
        if (showZoomInAndOut) {
            zoomInButton = addButton("+", "Zoom in");
            zoomInButton.addActionListener(e -> zoomIn());
        }
        if (showActualSizeAndFit) {
            actualSizeButton = addButton("100%", "Zoom to 100%");
            actualSizeButton.addActionListener(e -> zoomTo100Percent());
            fitButton = addButton("Fit", "Zoom to fit the screen");
            fitButton.addActionListener(e -> fitToScreen());
        }
        if (showZoomToSelection) {
            zoomToSelectionButton = addButton("Sel", "Zoom to the selection");
        }
        updateSlider();
    }

    private JButton addButton(String text, String toolTip) {
        JButton button = new JButton(text);
        button.setToolTipText(toolTip);
        add(button);
        return button;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Has the listener told when the zoom to selection button is pressed. Does nothing if the panel has no such button.
     */
    public void addZoomToSelectionActionListener(ActionListener listener) {
        if (zoomToSelectionButton != null) {
            zoomToSelectionButton.addActionListener(listener);
        }
    }

    /**
     * Adds the keyboard shortcuts of the zoom actions to the tooltips of the matching buttons. Any may be null.
     */
    public void addKeyStrokesToTooltips(KeyStroke zoomIn, KeyStroke zoomOut, KeyStroke actualSize, KeyStroke fit, KeyStroke zoomToSelection) {
        addKeyStrokeToTooltip(zoomInButton, zoomIn);
        addKeyStrokeToTooltip(zoomOutButton, zoomOut);
        addKeyStrokeToTooltip(actualSizeButton, actualSize);
        addKeyStrokeToTooltip(fitButton, fit);
        addKeyStrokeToTooltip(zoomToSelectionButton, zoomToSelection);
    }

    private static void addKeyStrokeToTooltip(JButton button, KeyStroke keyStroke) {
        if (button == null || keyStroke == null) {
            return;
        }
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = java.awt.event.KeyEvent.getKeyText(keyStroke.getKeyCode());
        button.setToolTipText(button.getToolTipText() + " (" + (modifiers.isEmpty() ? "" : modifiers + "+") + key + ")");
    }

    /**
     * @return the slider, e.g. to place it elsewhere
     */
    public JSlider getZoomSlider() {
        return slider;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public double getMinZoomLevel() {
        return minimumZoom;
    }

    public double getMaxZoomLevel() {
        return maximumZoom;
    }

    /**
     * Zooms to the given level (kept within the minimum and maximum) and tells the listeners.
     */
    public void setZoomLevel(double zoomLevel) {
        changeZoom(zoomLevel, false);
    }

    public boolean isAtMinimumZoom() {
        return zoomLevel <= minimumZoom;
    }

    /**
     * Sets the allowed zoom levels and the current one; fitting to the screen zooms to the minimum.
     *
     * @param fireChange whether listeners are told about the new level
     */
    public void setMinimumAndMaximumAndCurrentZoomLevels(double minimum, double maximum, double current, boolean fireChange) {
        setMinimumAndMaximumAndCurrentZoomLevels(minimum, minimum, maximum, current, fireChange);
    }

    /**
     * Sets the allowed zoom levels and the current one.
     *
     * @param fitToScreen the zoom level that fits the view to the screen
     * @param fireChange  whether listeners are told about the new level
     */
    public void setMinimumAndMaximumAndCurrentZoomLevels(double minimum, double fitToScreen, double maximum, double current, boolean fireChange) {
        minimumZoom = minimum;
        maximumZoom = Math.max(minimum, maximum);
        fitZoom = clamp(fitToScreen);
        zoomLevel = clamp(current);
        updateSlider();
        if (fireChange) {
            fireChange(false);
        }
    }

    /**
     * Sets the highest allowed zoom level, lowering the current level if it is above it.
     */
    public void setMaximumZoomLevel(double maximum) {
        setMinimumAndMaximumAndCurrentZoomLevels(minimumZoom, fitZoom, maximum, zoomLevel, false);
    }

    /**
     * Sets the zoom level that fits the view to the screen, which is also the lowest allowed; if the panel was
     * fitted to the screen (or is below the new level) it moves to the new level and tells the listeners.
     */
    public void setMinimumAndFitToScreenZoomLevel(double fitToScreen) {
        boolean wasFitted = zoomLevel <= fitZoom;
        minimumZoom = Math.min(fitToScreen, maximumZoom);
        fitZoom = minimumZoom;
        if (wasFitted || zoomLevel < minimumZoom) {
            changeZoom(fitZoom, true);
        } else {
            updateSlider();
        }
    }

    /**
     * Shows the zoom level the view is moving towards, without telling the listeners.
     */
    public void setTargetZoomLevel(double target) {
        zoomLevel = clamp(target);
        updateSlider();
    }

    /**
     * Doubles the zoom level, up to the maximum.
     */
    public void zoomIn() {
        changeZoom(zoomLevel * 2, false);
    }

    /**
     * Halves the zoom level, down to the minimum.
     */
    public void zoomOut() {
        changeZoom(zoomLevel / 2, false);
    }

    public void zoomTo100Percent() {
        changeZoom(1, false);
    }

    public void fitToScreen() {
        changeZoom(fitZoom, true);
    }

    private void changeZoom(double newZoomLevel, boolean fitToScreen) {
        zoomLevel = clamp(newZoomLevel);
        updateSlider();
        fireChange(fitToScreen);
    }

    private void fireChange(boolean fitToScreen) {
        ZoomChangeEvent event = new ZoomChangeEvent(this, zoomLevel, fitToScreen);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }

    private double clamp(double zoom) {
        return Math.max(minimumZoom, Math.min(maximumZoom, zoom));
    }

    /**
     * Slider positions count steps from the minimum zoom level; each step multiplies the level by the
     * stepsPerDoubling-th root of 2.
     */
    private double sliderToZoom(int value) {
        return clamp(sliderBase() * Math.pow(2, value / (double) stepsPerDoubling));
    }

    private int zoomToSlider(double zoom) {
        return (int) Math.round(stepsPerDoubling * Math.log(Math.max(zoom, sliderBase()) / sliderBase()) / Math.log(2));
    }

    /**
     * @return the zoom level of the slider's first position: the minimum, or a tiny level if the minimum is 0
     */
    private double sliderBase() {
        return minimumZoom > 0 ? minimumZoom : 1e-6;
    }

    private void updateSlider() {
        updatingSlider = true;
        try {
            slider.setMinimum(0);
            slider.setMaximum(Math.max(1, zoomToSlider(maximumZoom)));
            slider.setValue(zoomToSlider(zoomLevel));
        } finally {
            updatingSlider = false;
        }
    }
}
