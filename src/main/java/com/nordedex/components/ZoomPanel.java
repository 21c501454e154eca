package com.nordedex.components;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A zoom control: a slider over a range of zoom levels on a logarithmic scale, optionally with
 * zoom in / zoom out buttons and a percentage label.
 */
public class ZoomPanel extends JPanel {

    private final JSlider slider = new JSlider();
    private final JLabel percentLabel = new JLabel();
    private final int stepsPerDoubling;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    private double minimumZoom = 1;
    private double maximumZoom = 1;
    private double zoomLevel = 1;
    private boolean adjusting;

    /**
     * @param showButtons        true to show zoom in and zoom out buttons beside the slider
     * @param showFitButton      true to show a button that zooms out to the minimum level
     * @param showPercentage     true to show the zoom level as a percentage; null means false
     * @param stepsPerDoubling   number of slider steps for each doubling of the zoom level
     */
    public ZoomPanel(boolean showButtons, boolean showFitButton, Boolean showPercentage, int stepsPerDoubling) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        this.stepsPerDoubling = Math.max(1, stepsPerDoubling);
        slider.setOpaque(false);
        slider.addChangeListener(e -> {
            if (!adjusting) {
                setZoomLevelInternal(sliderToZoom(slider.getValue()), true);
            }
        });
        if (showButtons) {
            JButton out = new JButton("-");
            out.setToolTipText("Zoom out");
            out.addActionListener(e -> zoomOut());
            add(out);
        }
        add(slider);
        if (showButtons) {
            JButton in = new JButton("+");
            in.setToolTipText("Zoom in");
            in.addActionListener(e -> zoomIn());
            add(in);
        }
        if (showFitButton) {
            JButton fit = new JButton("Fit");
            fit.setToolTipText("Zoom to fit");
            fit.addActionListener(e -> setZoomLevelInternal(minimumZoom, true));
            add(fit);
        }
        if (Boolean.TRUE.equals(showPercentage)) {
            add(percentLabel);
        }
        updateSlider();
    }

    /**
     * A zoom panel with zoom in, zoom out and fit buttons.
     */
    public ZoomPanel() {
        this(true, true, false, 4);
    }

    /**
     * Sets the smallest zoom level, which is also the level that fits the whole view on screen.
     */
    public void setMinimumAndFitToScreenZoomLevel(double minimum) {
        setMinimumAndMaximumAndCurrentZoomLevels(minimum, Math.max(minimum, maximumZoom), zoomLevel, true);
    }

    public void setMaximumZoomLevel(double maximum) {
        setMinimumAndMaximumAndCurrentZoomLevels(minimumZoom, maximum, zoomLevel, true);
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public boolean isAtMinimumZoom() {
        return zoomLevel <= minimumZoom;
    }

    /**
     * Sets the range of zoom levels and the current level (limited to the range).
     *
     * @param fireChange true to tell the change listeners
     */
    public void setMinimumAndMaximumAndCurrentZoomLevels(double minimum, double maximum, double current, boolean fireChange) {
        minimumZoom = minimum;
        maximumZoom = Math.max(minimum, maximum);
        setZoomLevelInternal(current, fireChange);
    }

    /**
     * Zooms in by one slider step.
     */
    public void zoomIn() {
        setZoomLevelInternal(sliderToZoom(zoomToSlider(zoomLevel) + 1), true);
    }

    /**
     * Zooms out by one slider step.
     */
    public void zoomOut() {
        setZoomLevelInternal(sliderToZoom(zoomToSlider(zoomLevel) - 1), true);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void setZoomLevelInternal(double level, boolean fireChange) {
        double limited = Math.max(minimumZoom, Math.min(maximumZoom, level));
        boolean changed = limited != zoomLevel;
        zoomLevel = limited;
        updateSlider();
        if (changed && fireChange) {
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
                listener.stateChanged(event);
            }
        }
    }

    private void updateSlider() {
        adjusting = true;
        try {
            slider.setMinimum(0);
            slider.setMaximum(zoomToSlider(maximumZoom));
            slider.setValue(zoomToSlider(zoomLevel));
        } finally {
            adjusting = false;
        }
        percentLabel.setText(Math.round(zoomLevel * 100) + "%");
    }

    private int zoomToSlider(double zoom) {
        if (zoom <= minimumZoom || minimumZoom <= 0) {
            return 0;
        }
        return (int) Math.round(stepsPerDoubling * Math.log(zoom / minimumZoom) / Math.log(2));
    }

    private double sliderToZoom(int value) {
        if (value <= 0) {
            return minimumZoom;
        }
        if (value >= zoomToSlider(maximumZoom)) {
            return maximumZoom;
        }
        return minimumZoom * Math.pow(2, (double) value / stepsPerDoubling);
    }
}
