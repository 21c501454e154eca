/*
 * Supplies a viewer for a single COGs results document: a hit list on the left and an HTML pane on
 * the right. getComponent loads the document once and shares it with the list model and the
 * selection listener through final locals. Choosing a hit passes the COG, display data and hit ID
 * at the same index to getHitHtml and shows the result. If the document is not loaded, no
 * component is built.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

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

public class CogsInfoDocumentViewer extends DocumentViewerFactory {
    public String getName() {
        return "COGs Results";
    }

    public String getDescription() {
        return "Information about the results of your COGs Search";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both count arguments are 1, which matches createViewer reading only documents[0].
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(CogsInfoDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
        return new DocumentViewer() {
            public JComponent getComponent() {
                // If the document is not loaded, the method returns null instead of building an
                // empty panel.
                final CogsInfoDocument documentOrNull = (CogsInfoDocument)documents[0].getDocumentOrNull();
                if(documentOrNull == null) {
                    return null;
                }

                JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                // The divider starts 200 pixels from the left, which gives the hit list its
                // initial width.
                splitPane.setDividerLocation(200);
                // The model reads the hit IDs straight from the document on every call. Listener
                // registration does nothing because the list never changes while it is shown.
                ListModel hitModel = new ListModel() {
                    public int getSize() {
                        return documentOrNull.getHitIds().size();
                    }

                    public Object getElementAt(int index) {
                        return documentOrNull.getHitIds().get(index);
                    }

                    public void addListDataListener(ListDataListener l) {
                    }

                    public void removeListDataListener(ListDataListener l) {
                    }
                };

                final JEditorPane editorPane = new GEditorPane() {
                    @Override
                    public void paint(Graphics g) {
                        Graphics2D g2 = (Graphics2D)g;
                        try{
                            // The version string is parsed as a number, so "1.5" gives 1.5 and
                            // turns smoothing on, while "1.8" or "11" skips it. A string that is
                            // not a number is caught below, and painting goes ahead unchanged.
                            if(Double.parseDouble(System.getProperty("java.specification.version")) < 1.6) {// don't need to do this on Java 1.6+
                                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                            }
                        }catch(NumberFormatException e) {
                            //ignore
                        }
                        super.paint(g2);
                    }
                };
                editorPane.addHyperlinkListener(new DefaultHyperlinkListener());
                editorPane.setContentType("text/html");
                editorPane.setEditable(false);
                final JScrollPane scrollPane = new JScrollPane(editorPane);
                scrollPane.setOpaque(false);

                final JList listOfHits = new JList(hitModel);
                listOfHits.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                listOfHits.addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        // A negative index means nothing is selected, so the pane is cleared.
                        if(listOfHits.getSelectedIndex() < 0) {
                            editorPane.setText("");
                        } else {
                            // The same index is used for all three lists, so a shorter cogs or
                            // display data list would throw here.
                            editorPane.setText(getHitHtml(documentOrNull.getCogs().get(listOfHits.getSelectedIndex()), documentOrNull.getDisplayData().get(listOfHits.getSelectedIndex()), documentOrNull.getHitIds().get(listOfHits.getSelectedIndex())));
                            // Moving the caret to 0 scrolls the newly loaded HTML back to the top.
                            editorPane.setCaretPosition(0);
                        }
                    }
                });

                JPanel leftPanel = new JPanel(new BorderLayout());
                leftPanel.add(new JScrollPane(listOfHits), BorderLayout.CENTER);
                leftPanel.add(new JLabel("Hits"), BorderLayout.NORTH);

                splitPane.setLeftComponent(leftPanel);
                splitPane.setRightComponent(scrollPane);

                return splitPane;
            }
        };
    }

    /**
     * Builds the page as the shared HTML head, the display data's e() text, a blank paragraph and
     * a heading. For hitId "X" with a null cog, the heading reads "X was not found in any COG",
     * and no COG section is added.
     */
    static String getHitHtml(Cog cog, DisplayData displayData, String hitId) {
        String html = "";
        html += displayData.e()+"<p>&nbsp;</p>";
        if(cog != null) {
            html += "<h2>"+hitId+" is found in the following COG:</h2>"+cog.b_3();
        } else {
            html += "<h2>"+hitId+" was not found in any COG</h2>";
        }
        return GuiUtilities.getHtmlHead()+html+"</html>";
    }
}
