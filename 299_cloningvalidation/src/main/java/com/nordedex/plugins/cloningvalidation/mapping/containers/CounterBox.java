/*
 * Square panel of fixed side length that shows one bold number, starting at 0; updateCount
 * replaces the text and repaints.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CounterBox extends JPanel {

    private final JLabel counter;

    public CounterBox(int size) {
        this.counter = new JLabel("0");
        // Min, preferred and max are all the same, so no layout stretches or shrinks the box; the
        // one label under default GridBag constraints sits centred.
        setMinimumSize(new Dimension(size, size));
        setPreferredSize(new Dimension(size, size));
        setMaximumSize(new Dimension(size, size));
        setBackground(UI.General.getPanelDarkColor());

        setLayout(new GridBagLayout());
        counter.setFont(counter.getFont().deriveFont(Font.BOLD));
        add(counter);
    }

    public void updateCount(int number) {
        counter.setText(String.format("%d", number));
        repaint();
    }

}
