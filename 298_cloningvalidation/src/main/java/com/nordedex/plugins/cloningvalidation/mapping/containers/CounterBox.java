/*
 * Shows an integer count as text in a dark, opaque label with five pixels of side padding. Its
 * minimum height is the given size, and updateCount replaces the text and repaints.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class CounterBox extends JLabel {

    public CounterBox(int size) {
        super("0");
        setBackground(UI.General.getPanelDarkColor());
        setOpaque(true);
        setBorder(new EmptyBorder(0, 5, 0, 5));
        setMinimumSize(new Dimension(getPreferredSize().width, size));
    }

    public void updateCount(int number) {
        setText(String.format("%d", number));
        repaint();
    }
}
