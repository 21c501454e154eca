/*
 * Shows the download state of one database file: the filename beside a 0–100 progress bar, with a
 * status line underneath. getListener hands out a task listener whose updates are moved onto the
 * Swing event thread, where they set the status text and the bar. When new status text changes the
 * label's preferred size, the enclosing window is repacked so the text fits, unless that window is
 * an AbstractFrame.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.virion.jam.framework.AbstractFrame;

/**
* A class to display the progress of a download
*/
class DownloadProgressViewer extends JPanel {
    final JProgressBar progressBar;
    private final JLabel label;
    String labelText = "";
    private final JPanel topPanel;
    final FileDatabaseFile file;

    private static final String HTML_START = "<html>";
    private static final String HTML_END = "</html>";

    DownloadProgressViewer(FileDatabaseFile file) {

        this.file = file;
        setLayout(new BorderLayout(3, 3));


        topPanel = new GPanel();
        topPanel.setLayout(new GridLayout(1, 2));
        GLabel filenameLabel = new GLabel(HTML_START + "<b>" + file.getFilename() + "</b>" + HTML_START, false);
        topPanel.add(filenameLabel);

        progressBar = new JProgressBar(0, 100);
        int height = progressBar.getPreferredSize().height;
        // Fixes the bar's width at ten times its natural height.
        progressBar.setMinimumSize(new Dimension(height * 10, height));
        progressBar.setMaximumSize(new Dimension(height * 10, height));
        progressBar.setValue(0);
        topPanel.add(progressBar);
        add(topPanel, BorderLayout.CENTER);

        label = new NeverGetsSmallerLabel();
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setText(labelText);
        add(label, BorderLayout.SOUTH);
    }

    JPanel getTopPanel() {
        return topPanel;
    }

    final void updateLabel() {
        // Captured before the text changes so the two preferred sizes can be compared; because of
        // NeverGetsSmallerLabel they differ only when the label grows.
        Dimension size = label.getPreferredSize();
        label.setText(HTML_START + labelText + HTML_END);
        if (!size.equals(label.getPreferredSize())) {
            Container ancestor = getTopLevelAncestor();
            if (ancestor != null && ancestor instanceof Window) {
                if (!(ancestor instanceof AbstractFrame)) {
                    ((Window) ancestor).pack();
                }
            }
        }
        label.revalidate();
    }

    FileSetup.TaskListener getListener() {
        return new FileSetup.TaskListener() {
            @Override
            protected void update(final String update, final double progress) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        labelText = update;
                        updateLabel();
                        // Progress is taken as a fraction of one: 0.375 becomes 37, since the cast
                        // truncates.
                        int val = (int) (100 * progress);
                        progressBar.setValue(val);
                    }
                });
            }
        };
    }

    /**
     * Reports the largest preferred size it has ever computed, so a shorter status line never
     * shrinks the label.
     */
    private static class NeverGetsSmallerLabel extends GLabel {
        private Dimension maxPreferredSize = new Dimension(0, 0);

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Takes each dimension's maximum separately: a stored 200×30 and a new 150×45 give
            // 200×45.
            maxPreferredSize = new Dimension(
                    Math.max(maxPreferredSize.width, size.width),
                    Math.max(maxPreferredSize.height, size.height)
            );
            return maxPreferredSize;
        }

        @Override
        public Dimension getMinimumSize() {
            // Minimum equals the preferred size, so layouts that honor minimums cannot squeeze the
            // label below its widest text so far.
            return getPreferredSize();
        }
    }
}
