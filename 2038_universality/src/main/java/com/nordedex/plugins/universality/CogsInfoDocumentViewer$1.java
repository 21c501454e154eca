/*
 * Builds the viewer component for a CogsInfoDocument as a split pane, with a list of hit
 * identifiers on the left and an HTML pane on the right. Selecting a list entry passes the cog,
 * display data and hit id at that same index to CogsInfoDocumentViewer.b, and the pane shows the
 * returned text. The document's three lists must therefore stay aligned.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CogsInfoDocumentViewer$1 extends DocumentViewer {
    /**
     * Only element 0 is read; any further documents are ignored.
     */
    final AnnotatedPluginDocument[] documents;
    final CogsInfoDocumentViewer viewer;

    CogsInfoDocumentViewer$1(CogsInfoDocumentViewer viewer, AnnotatedPluginDocument[] documents) {
        this.viewer = viewer;
        this.documents = documents;
    }

    public JComponent getComponent() {
        // Returns null when the document is not loaded.
        final CogsInfoDocument document = (CogsInfoDocument) documents[0].getDocumentOrNull();
        if (document == null)
            return null;

        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The divider starts 200 pixels from the left edge.
        sp.setDividerLocation(200);

        // Reads the document's hit list on every call; registering a listener does nothing, so the
        // JList is never told if that list changes.
        ListModel listModel = new ListModel() {
            public int getSize() {
                return document.getHitIds().size();
            }

            public Object getElementAt(int index) {
                return document.getHitIds().get(index);
            }

            public void addListDataListener(ListDataListener l) {
            }

            public void removeListDataListener(ListDataListener l) {
            }
        };
        final JEditorPane component = new CogsInfoDocumentViewer$1$2(this);
        component.addHyperlinkListener(new DefaultHyperlinkListener());
        component.setContentType("text/html");
        component.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setOpaque(false);

        final JList hits = new JList(listModel);
        hits.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hits.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A negative index means the selection was cleared, so the pane is emptied instead
                // of indexing the lists.
                if (hits.getSelectedIndex() < 0)
                    component.setText("");
                else {
                    component.setText(
                            CogsInfoDocumentViewer.b(
                                    document.getCogs().get(hits.getSelectedIndex()),
                                    document.getDisplayData().get(hits.getSelectedIndex()),
                                    document.getHitIds().get(hits.getSelectedIndex())));
                    // Moves the caret to the start so the newly set text is shown from the top
                    // rather than scrolled.
                    component.setCaretPosition(0);
                }

            }
        });
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JScrollPane(hits), BorderLayout.CENTER);
        listPanel.add(new JLabel("Hits"), BorderLayout.NORTH);

        sp.setLeftComponent(listPanel);
        sp.setRightComponent(scrollPane);
        return sp;
    }
}
