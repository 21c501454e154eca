/*
 * Builds the viewer for one selected TutorialPluginDocument. The viewer is an HTML
 * TutorialEditorPane styled with a platform stylesheet and wrapped in a TutorialDocumentPanel,
 * which supplies the navigation and save actions. Hyperlinks go to a b built from the document and
 * the panel. An undoable-edit listener copies the pane's text into the current page while the pane
 * is editable, marks the page, and refreshes the toolbar. Each createViewer call replaces the
 * stored document and the shared static viewerName, so getName reports the document opened most
 * recently.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTMLDocument;

import org.virion.jam.util.SimpleListener;

public class TutorialDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Replaced on each createViewer call, so it refers to the document this factory opened most
     * recently.
     */
    private TutorialPluginDocument pluginDocument;
    /**
     * Static, so it is shared by all instances. It starts as "Teaching Exercise" and is
     * overwritten with the name of each document opened.
     */
    static String viewerName = "Teaching Exercise";

    public boolean isDisplayedInHelpPanel() {
        return true;
    }

    public String getName() {
        return viewerName;
    }

    public String getDescription() {
        return "A viewer for the teaching documents";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one TutorialPluginDocument, which is why createViewer reads only
        // docList[0].
        DocumentSelectionSignature signature = new DocumentSelectionSignature(TutorialPluginDocument.class, 1, 1);
        return new DocumentSelectionSignature[]{signature};
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        final JPanel panel = new JPanel(new BorderLayout());
        AnnotatedPluginDocument annotatedPluginDoc = docList[0];
        pluginDocument = (TutorialPluginDocument)annotatedPluginDoc.getDocumentOrNull();
        viewerName = pluginDocument.getName();
        final TutorialEditorPane editorPane = new TutorialEditorPane(pluginDocument){
            // The version is parsed as a double, so "1.5" turns antialiasing on while "1.8" and
            // "11" do not. A value that does not parse is ignored and painting continues.
            public void paint(Graphics g){
                // Turn on antialiasing when running in java 5 or less
                try {
                    double version = Double.parseDouble(System.getProperty("java.specification.version"));
                    if(version < 1.6) {
                        Graphics2D g2 = (Graphics2D)g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    }
                } catch (NumberFormatException e) {
                }
                super.paint(g);
            }
        };
        editorPane.setEditorKit(GuiUtils.a());
        HTMLDocument document = (HTMLDocument)editorPane.getDocument();
        // With the base set, relative URLs in the page HTML resolve against a_12(). Any exception
        // is caught and its text is passed on, and the viewer still opens.
        try {
            document.setBase(pluginDocument.a_12().toURL());
        } catch (Exception e) {
            com.nordedex.geneious.common.b.b.a(e.toString());
        }
        editorPane.setEditable(false);
        String plaf;
        // Picks the stylesheet suffix. On a Mac, for example, the file read is
        // resources/documentStyleMac.css under the working directory.
        if(SystemUtilities.isWindows()){
            plaf = "Win";
        } else if(SystemUtilities.isMac()){
            plaf = "Mac";
        } else {
            plaf = "Unix";
        }
        File cssDoc = new File(System.getProperty("user.dir")+"/resources/documentStyle"+plaf+".css");
        HTMLDocument doc = (HTMLDocument)editorPane.getDocument();
        try {
            doc.getStyleSheet().importStyleSheet(cssDoc.toURL());
        } catch (MalformedURLException e) {
        }
        final TutorialDocumentPanel documentPanel = new TutorialDocumentPanel(editorPane,pluginDocument,annotatedPluginDoc);
        // Text is loaded only when the starting page exists. Caret 0 keeps the view at the top.
        if(pluginDocument != null && pluginDocument.a(documentPanel.getCurrentDocument()) != null)
            editorPane.setText(pluginDocument.a(documentPanel.getCurrentDocument()).a());
        editorPane.setCaretPosition(0);
        editorPane.addHyperlinkListener(new b(pluginDocument,documentPanel));//could load a new page
        editorPane.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e){
                editorPane.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        });
        documentPanel.updateToolbar();
        // The panel's navigation makes the pane read-only before calling setText, so only typing
        // in edit mode reaches the inner branch. Each edit stores the pane's full text, not just
        // the change.
        editorPane.getDocument().addUndoableEditListener(new UndoableEditListener(){

            public void undoableEditHappened(UndoableEditEvent e) {
                if(editorPane.isEditable()){
                    pluginDocument.a(documentPanel.getCurrentDocument(),documentPanel.getText());
                    pluginDocument.a(documentPanel.getCurrentDocument(),true);
                    documentPanel.updateToolbar();
                }
            }
        });
        DocumentViewer viewer = new DocumentViewer(){

            public JComponent getComponent() {
                return panel;
            }

            public ExtendedPrintable getExtendedPrintable() {

                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(editorPane);
            }

            public ActionProvider getActionProvider() {
                return documentPanel.getActionProvider();
            }
        };
        // When the license type changes, the panel is put back into the container and repainted.
        License.addLicenseTypeChangeListener(new SimpleListener(){

            public void objectChanged() {
                panel.removeAll();
                panel.add(documentPanel, BorderLayout.CENTER);
                panel.repaint();
            }
        });

        panel.add(documentPanel, BorderLayout.CENTER);
        return viewer;
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("tutorial16.png","tutorial32.png");
    }
}
