/*
 * Builds the viewer for one selected TutorialPluginDocument. createViewer loads the document into
 * a read-only HTML TutorialEditorPane and wraps that pane in a TutorialDocumentPanel. It returns a
 * DocumentViewer whose component is a BorderLayout panel, filled with the document panel under a
 * pro license or with a shared error panel otherwise. A license-change listener swaps that child
 * whenever the license type changes. Edits made while the pane is editable are written back to the
 * document through an undoable-edit listener. Each createViewer call overwrites the static name
 * and the tutorialDocument field.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTMLEditorKit;

import org.virion.jam.util.SimpleListener;

public class TutorialDocumentViewerFactory extends DocumentViewerFactory {
    /**
     * Set on each createViewer call and read by getTutorialDocument, so it holds the document of
     * the most recently created viewer.
     */
    private TutorialPluginDocument tutorialDocument;
    /**
     * Public and static, so getName on every factory instance returns whatever document name
     * createViewer stored last; until then it is the fixed label.
     */
    public static String name = "Teaching Exercise";

    /**
     * Built lazily by getErrorPanel and then reused by every non-pro viewer of this factory.
     */
    private JPanel errorPanel;

    public boolean isDisplayedInHelpPanel() {
        return true;
    }


    public String getName() {
        return name;
    }

    public String getDescription() {
        return "A viewer for the teaching documents";
    }

    public String getHelp() {
        return "";
    }

    /**
     * Minimum and maximum are both 1, so exactly one TutorialPluginDocument is selected, which is
     * why createViewer reads only index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature signature = new DocumentSelectionSignature(TutorialPluginDocument.class, 1, 1);
        return new DocumentSelectionSignature[]{signature};
    }

    /**
     * @param annotatedDocuments the list of documents to be viewed.
     * @return A DocumentViewer appropriate for viewing the given documents.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {

        //The panel that will be used for the viewer
        final JPanel panel = new JPanel(new BorderLayout());

        final AnnotatedPluginDocument doc = annotatedDocuments[0];


        // The cast relies on the selection signature; any other document type would throw
        // ClassCastException here.
        tutorialDocument = (TutorialPluginDocument) doc.getDocument();

        name = tutorialDocument.getName();

       
        final TutorialEditorPane editorPane = new TutorialEditorPane(tutorialDocument) {
            public void paint(Graphics gWindow) {
                    try {
                        // Antialiasing is forced only when the specification version parses below
                        // 1.6: "1.5" turns it on, while "1.8" or "11" leave the default. An
                        // unparseable version just skips the hint.
                        if (Double.parseDouble(System.getProperty("java.specification.version")) < 1.6) {
                            ((Graphics2D) gWindow).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                    }
                    catch (NumberFormatException e) {
                        //ignore
                    }
                super.paint(gWindow);
            }
        };

        //Render the content as HTML
        final HTMLEditorKit kit = new HTMLEditorKit();
        editorPane.setEditorKit(kit);

        //Relative links such as images resolve against the temp folder of the user data directory
        javax.swing.text.html.HTMLDocument htmlDoc = (javax.swing.text.html.HTMLDocument) editorPane.getDocument();
        // Any failure while building the base URL is only logged, and the viewer is still built
        // without that base.
        try {
            final String tempUserDataPath = Utils.getUserDataDirectory().getAbsolutePath();
            htmlDoc.setBase((new File(tempUserDataPath + "/temp/")).toURL());
        } catch (Exception e) {
            Logs.a(e.toString());
        }

        editorPane.setEditable(false);

        // Resolved against the working directory, not against the user data directory used for the
        // base URL above.
        File globalStyleFile = new File(System.getProperty("user.dir") + "/resources/documentStyle.css");

        //load in the global style sheet to this html document
        javax.swing.text.html.HTMLDocument htmlTempDoc = (javax.swing.text.html.HTMLDocument) editorPane.getDocument();

        // A malformed URL is ignored, so the kit's default styles stay in place.
        try{
            htmlTempDoc.getStyleSheet().importStyleSheet(globalStyleFile.toURL());
        }
        catch(MalformedURLException e){
            //do nothing
        }

        //the document panel
        final TutorialDocumentPanel documentPanel = new TutorialDocumentPanel(editorPane, tutorialDocument, doc);
        // Text is loaded only when tutorialDocument.a(documentPanel.a_6()) is non-null; otherwise
        // the pane stays empty.
        if (tutorialDocument != null && tutorialDocument.a(documentPanel.a_6()) != null) editorPane.setText(tutorialDocument.a(documentPanel.a_6()).a());

        // Puts the caret back at the start after setText, so the view opens at the top.
        editorPane.setCaretPosition(0);

        editorPane.addHyperlinkListener(new MyHyperlinkListener(tutorialDocument, documentPanel));

        documentPanel.a();
        
        // Fires for every change to the pane's document, including programmatic setText calls. The
        // isEditable check skips changes made while editing is off, such as the initial load and
        // the undo and redo reloads in TutorialEditorPane.
        editorPane.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(final UndoableEditEvent e) {
                if(editorPane.isEditable()){
                    // Writes documentPanel.a_2() into the document under documentPanel.a_6(),
                    // calls the boolean overload with true, then calls documentPanel.a(), which
                    // also runs once during setup.
                    tutorialDocument.a(documentPanel.a_6(), documentPanel.a_2());
                    tutorialDocument.a(documentPanel.a_6(), true);
                    documentPanel.a();
                }
            }
        });

        final DocumentViewer viewer = new DocumentViewer() {
            public JComponent getComponent() {
                return panel;
            }
            // Under a pro license, printing uses the editor pane's contents; otherwise the
            // DocumentViewer default applies. The license is checked on each call.
            public ExtendedPrintable getExtendedPrintable() {
                return License.isProVersion() ? ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(editorPane) : super.getExtendedPrintable();
            }
            public ActionProvider getActionProvider() {
                // The document panel supplies actions only under a pro license.
                return License.isProVersion() ? documentPanel.a_5() : super.getActionProvider();
            }
        };

        // Registered once per created viewer. removeAll drops the current child before the one
        // matching the new license is added.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                panel.removeAll();
                if(License.isProVersion()){
                    panel.add(documentPanel, BorderLayout.CENTER);
                }else{
                    panel.add(getErrorPanel(), BorderLayout.CENTER);
                }
                panel.repaint();
            }
        });

        // Sets the initial child by the same rule as the listener above.
        if(License.isProVersion()){
        panel.add(documentPanel, BorderLayout.CENTER);
        }
        else{
            panel.add(getErrorPanel(), BorderLayout.CENTER);
        }

        return viewer;
    }

    /**
     * Creates the panel on the first request; later calls return the same instance.
     */
    private JPanel getErrorPanel(){
        if(errorPanel == null){
            createErrorPanel();
        }            
        return errorPanel;
    }
    private void createErrorPanel(){

        // The icon path is resolved from the working directory. The two position calls below place
        // the text under the centred icon.
        JLabel label = new JLabel("<html><p align=\"center\">Teaching Exercises are not available in the free version of Geneious<br><br>" +
                "Please consider upgrading to Geneious Pro</p></html>", new ImageIcon(System.getProperty("user.dir") + "/resources/images/viewer-error.png"), JLabel.CENTER);
        label.setVerticalTextPosition(JLabel.BOTTOM);
        label.setHorizontalTextPosition(JLabel.CENTER);
        errorPanel = new JPanel(new BorderLayout());
        JPanel mySpacer = new JPanel();

        mySpacer.setOpaque(false);
        // A transparent 50x50 spacer in the SOUTH slot lifts the label off the bottom edge.
        mySpacer.setPreferredSize(new Dimension(50, 50));

        errorPanel.add(label, BorderLayout.CENTER);
        errorPanel.add(mySpacer, BorderLayout.SOUTH);

        errorPanel.setOpaque(false);
    }

    public Icons getIcons() {
        Icons icons = GuiUtils.getIcons("tutorial16.png", "tutorial32.png");
        return icons;
    }

    /**
     * Gives code that holds a factory instance access to its private document and to its lazily
     * built error panel.
     */
    public static TutorialPluginDocument getTutorialDocument(TutorialDocumentViewerFactory factory) {
        return factory.tutorialDocument;
    }

    public static JPanel getErrorPanel(TutorialDocumentViewerFactory factory) {
        return factory.getErrorPanel();
    }
}
