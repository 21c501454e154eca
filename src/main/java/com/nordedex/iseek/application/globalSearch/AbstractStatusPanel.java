/*
 * Base for status panels. It wraps one GPanel that has a BorderLayout, a two-pixel empty border
 * and the opaque search style, and exposes it through getPanel. Subclasses fill it by implementing
 * updateStatus and calling the protected helpers. setContentPanel clears the panel first, so it
 * holds one content component in the center at a time.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

abstract class AbstractStatusPanel {

    /**
     * Created once and owned by this object; subclasses change only its content, border, size,
     * colour and visibility, never the panel itself.
     */
    private final GPanel panel = new GPanel();

    public AbstractStatusPanel() {
        // default style
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.setLayout(new BorderLayout());
        SearchStyles.styleOpaquePanel(this.panel);
    }

    public abstract void updateStatus(SearchStatus status);

    /*
     * Styling utilities for inheriting classes
     */

    private void clearPanel() {
        ContainerUtils.clear(this.panel);
    }

    protected void revalidatePanel() {
        this.panel.revalidate();
    }

    protected void repaintPanel() {
        this.panel.repaint();
    }

    protected void setPanelSize(int width, int height) {
        this.panel.setPreferredSize(new Dimension(width, height));
    }

    protected void setPanelPadding(int top, int left, int bottom, int right) {
        // Replaces the whole border, including the two-pixel default set in the constructor.
        this.panel.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    protected void setContentPanel(JPanel content) {
        // remove current content if there is any
        clearPanel();
        // and add new one
        this.panel.add(content, BorderLayout.CENTER);
    }

    protected void setPanelBackground(Color color) {
        this.panel.setBackground(color);
    }

    protected void setPanelVisible(boolean visible) {
        this.panel.setVisible(visible);
    }

    /*
     * getter methods
     */

    public GPanel getPanel() {
        return this.panel;
    }

}
