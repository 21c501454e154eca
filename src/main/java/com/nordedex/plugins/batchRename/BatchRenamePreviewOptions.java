/*
 * Shows the first previewCount old and new names in a NamePreviewTable. A grey caption above the
 * table states how many names are shown. The panel takes the table view's preferred size.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A Preview Options component for displaying a preview of what the new document names would look like
 */
public class BatchRenamePreviewOptions extends Options {
    private NamePreviewTable preview;
    private int previewCount;

    public BatchRenamePreviewOptions(List<? extends CharSequence> oldNames, List<? extends CharSequence> newNames, int previewCount) {
        // previewCount must not exceed either list's size, or subList throws.
        this.preview = new NamePreviewTable(oldNames.subList(0, previewCount), newNames.subList(0, previewCount));
        this.previewCount = previewCount;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new GPanel(new BorderLayout());
        panel.setPreferredSize(preview.getView().getPreferredSize());
        panel.add(preview.getView(), BorderLayout.CENTER);
        // Reads "the first name" for one row, else for example "the first 20 names".
        JLabel label = new JLabel("Previewing the first "+(previewCount==1?"name":previewCount+" names"));
        label.setForeground(Color.GRAY);
        label.setBorder(new EmptyBorder(0,10,0,0));
        panel.add(label, BorderLayout.NORTH);
        return panel;
    }

}
