/*
 * Supplies the viewer for a single COGs result document: a split pane with the hit ids listed on
 * the left and an HTML pane on the right. Selecting a hit looks up the DisplayData, Cog and hit id
 * at that same index in the document's three lists and renders them through buildHitHtml. The list
 * model reads the document's hitIds on every call rather than holding a copy.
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

public class CogsInfoDocumentViewer extends DocumentViewerFactory{
    public String getName() {
        return "COGs Results";
    }

    public String getDescription() {
        return "Information about the results of your COGs Search";
    }

    public String getHelp() {
        return null;
    }

    /**
     * Applies to CogsInfoDocument selections; createViewer only ever reads the first selected
     * document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(CogsInfoDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        return new DocumentViewer(){
            public JComponent getComponent() {
                final CogsInfoDocument document = (CogsInfoDocument)annotatedDocuments[0].getDocumentOrNull();
                // No component is produced when the document cannot be loaded.
                if(document == null){
                    return null;
                }
                JSplitPane content = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                // The left pane starts 200 pixels wide.
                content.setDividerLocation(200);

                ListModel listModel = new ListModel(){
                    public int getSize() {
                        return document.getHitIds().size();
                    }

                    public Object getElementAt(int index) {
                        return document.getHitIds().get(index);
                    }

                    // Listener registration is ignored, so the list is never told of changes and
                    // relies on hitIds staying fixed while the viewer is open.
                    public void addListDataListener(ListDataListener l) {}
                    public void removeListDataListener(ListDataListener l) {}
                };

                final JEditorPane editorComponent = new GEditorPane(){
                    public void paint(Graphics g) {
                        // Turns antialiasing on for this paint only and restores the previous
                        // settings afterwards, so the Graphics passed in is left as it was found.
                        Boolean oldAnitAliasSetting = GuiUtilities.setAntialiasing(g, true);
                        Boolean oldTextAntiAliasSetting = GuiUtilities.setTextAntialiasing(g, true);
                        super.paint(g);
                        GuiUtilities.setAntialiasing(g, oldAnitAliasSetting);
                        GuiUtilities.setTextAntialiasing(g, oldTextAntiAliasSetting);
                    }
                };
                editorComponent.addHyperlinkListener(new DefaultHyperlinkListener());
                editorComponent.setContentType("text/html");
                editorComponent.setEditable(false);

                JScrollPane editorScrollPane = new JScrollPane(editorComponent);
                editorScrollPane.setOpaque(false);

                final JList hitList = new JList(listModel);
                hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                hitList.addListSelectionListener(new ListSelectionListener(){
                    public void valueChanged(ListSelectionEvent e) {
                        // An index of -1 means the selection was cleared, which blanks the pane.
                        if(hitList.getSelectedIndex() < 0){
                            editorComponent.setText("");
                        }else{
                            editorComponent.setText(
                                    buildHitHtml(
                                            document.getCogs().get(hitList.getSelectedIndex()),
                                            document.getDisplayData().get(hitList.getSelectedIndex()),
                                            document.getHitIds().get(hitList.getSelectedIndex())));

                            // Moves the caret to the start so a newly selected hit is shown from
                            // the top instead of keeping the previous scroll position.
                            editorComponent.setCaretPosition(0);
                        }
                    }
                });

                JPanel listHolder = new JPanel(new BorderLayout());
                listHolder.add(new JScrollPane(hitList), BorderLayout.CENTER);
                listHolder.add(new JLabel("Hits"), BorderLayout.NORTH);

                content.setLeftComponent(listHolder);
                content.setRightComponent(editorScrollPane);

                return content;
            }
        };
    }

    /**
     * Builds the page for one hit: its DisplayData summary, a spacer paragraph, then either a
     * not-found heading when cog is null or a heading followed by Cog.toHtmlDescription(). For
     * example, a hit with no COG yields the summary plus a heading reading that its id was not
     * found in any COG. The body is wrapped in GuiUtilities.getHtmlHead() and a closing html tag.
     */
    private static String buildHitHtml(Cog cog, DisplayData data, String hitId){
        String html = data.getDescriptionHtml();
        html += "<p>&nbsp;</p>";
        if(cog == null){
            html += "<h2>"+hitId+" was not found in any COG</h2>";
        }else{
            html += "<h2>"+hitId+" is found in the following COG:</h2>";
            html += cog.toHtmlDescription();
        }
        return GuiUtilities.getHtmlHead() + html + "</html>";
    }
}
