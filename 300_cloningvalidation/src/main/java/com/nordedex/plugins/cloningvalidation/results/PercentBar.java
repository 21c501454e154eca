/*
 * Shows a percentage as a label such as "75%" beside a 50 by 5 progress bar on a 0 to 100 scale.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class PercentBar extends JPanel {
    PercentBar(int percent) {
        super(new GridBagLayout());
        JProgressBar progress = new JProgressBar();
        progress.setMaximum(100);
        progress.setValue(percent);
        // Green only at exactly 100; any other value, such as 99, is orange.
        if(percent == 100) {
            progress.setForeground(Color.GREEN);
        }
        else {
            progress.setForeground(Color.ORANGE);
        }
        progress.setBackground(Color.GRAY);
        progress.setPreferredSize(new Dimension(50, 5));
        GridBagConstraints cst = new GridBagConstraints();
        add(new JLabel(String.format("%d%%", percent)), cst);
        cst.gridx = 1;
        // Leaves 5 px between label and bar and 10 px after the bar.
        cst.insets = new Insets(0, 5, 0, 10);
        add(progress, cst);
    }
}
