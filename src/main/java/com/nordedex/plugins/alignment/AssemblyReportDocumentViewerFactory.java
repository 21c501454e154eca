package com.nordedex.plugins.alignment;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Shows an {@link AssemblyReportDocument} as its HTML report.
 */
public class AssemblyReportDocumentViewerFactory {

    /**
     * @return a scrolling, read-only view of the report's HTML
     */
    public static JComponent createComponentToDisplayReport(AssemblyReportDocument report) {
        JEditorPane pane = new JEditorPane("text/html", report.generateHtmlReport());
        pane.setEditable(false);
        pane.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setPreferredSize(new Dimension(500, 400));
        return scrollPane;
    }
}
