/*
 * Creates the viewer for a single selected tutorial document. It builds an HTML editor pane,
 * points its base URL at the document's temp directory, imports a platform-specific stylesheet and
 * shows the index page inside a TutorialDocumentPanel. Hyperlink, mouse and undoable-edit
 * listeners tie the pane to that panel, and edits made while the pane is editable are written back
 * to the document and flagged as changed. The returned viewer exposes a container panel, a print
 * adapter for the pane and the panel's actions.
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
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

/**
 * The class which performs the document viewer creation and add relevant files such as the style Sheet and main panel.
 */
public class TutorialDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Overwritten on each createViewer call; the undoable-edit listener reads this field rather
     * than a local copy.
     */
    private TutorialPluginDocument tutorialDocument;
    /**
     * Static, and replaced by the tutorial's name on each createViewer call, so getName returns
     * the name of the latest opened tutorial.
     */
    static String viewerName = "Teaching Exercise";

    @Override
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
        // Accepts exactly one TutorialPluginDocument, which is why createViewer can take
        // docList[0].
        DocumentSelectionSignature selectionSignature = new DocumentSelectionSignature(TutorialPluginDocument.class,1,1);
        return new DocumentSelectionSignature[]{selectionSignature};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        final JPanel panel = new JPanel(new BorderLayout());

        AnnotatedPluginDocument document = docList[0];
        tutorialDocument = (TutorialPluginDocument)document.getDocumentOrNull();
        TutorialDocumentViewerFactory.viewerName = tutorialDocument.getName();

        final TutorialEditorPane editorPane = new TutorialEditorPane(tutorialDocument) {
            @Override
            public void paint(Graphics g) {
                // Turns antialiasing on for this paint and restores the previous setting
                // afterwards, leaving the Graphics as found.
                Boolean antialiasingOn = GuiUtilities.setAntialiasing(g, true);
                super.paint(g);
                GuiUtilities.setAntialiasing(g, antialiasingOn);
            }
        };
        editorPane.setEditorKit(new javax.swing.text.html.HTMLEditorKit());
        final HTMLDocument htmlDocument = (HTMLDocument)editorPane.getDocument();
        try {
            // Relative image and link paths then resolve against the document's temp directory; on
            // failure only a log entry is written.
            htmlDocument.setBase(tutorialDocument.getTempDir().toURI().toURL());
        } catch (Exception e1) {
            Logs.info(e1.toString());
        }
        editorPane.setEditable(false);

        // Add CSS Stylesheet
        String os;
        // Picks one of three stylesheet suffixes; any system other than Windows or macOS uses
        // Unix.
        if(SystemUtilities.isWindows()){
            os = "Win";
        }
        else if(SystemUtilities.isMac()){
            os = "Mac";
        }
        else{
            os = "Unix";
        }
        // The path is relative to the working directory, for example
        // resources/documentStyleMac.css on macOS.
        File styleFile = new File(System.getProperty("user.dir")+"/resources/documentStyle"+os+".css");
        final HTMLDocument docu = (HTMLDocument)editorPane.getDocument();

        try {
            docu.getStyleSheet().importStyleSheet(styleFile.toURI().toURL());
        } catch (MalformedURLException e1) {
            // We can live without the stylesheet
        }

        final TutorialDocumentPanel documentPanel = new TutorialDocumentPanel(editorPane, tutorialDocument, document);
        // The panel starts at the document's index page, so that page is loaded first.
        if(tutorialDocument != null && tutorialDocument.getPage(documentPanel.getCurrentDocument()) != null){
            String text = tutorialDocument.getPage(documentPanel.getCurrentDocument()).getHtml();

            // if dark UI then use the "geneious_withName.png"
            if(GuiUtilities.isDarkThemedUI()) {
                // Under a dark theme only the first occurrence of the JPG image name is swapped
                // for the PNG variant.
                text = text.replaceFirst("geneious_withName.jpg", "geneious_withName.png");
            }

            // Prepends the host's HTML head to the page content.
            editorPane.setText(GuiUtilities.getHtmlHead() + text);
        }
        editorPane.setCaretPosition(0);

        // Link clicks go to TutorialHyperlinkListener, which is given both the document and the
        // panel.
        editorPane.addHyperlinkListener(new TutorialHyperlinkListener(tutorialDocument, documentPanel));

        editorPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Restores the default cursor on the root pane when the mouse leaves the editor.
                editorPane.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        documentPanel.updateToolbar();


        editorPane.getDocument().addUndoableEditListener(new UndoableEditListener(){

            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                // Changes are recorded only while the pane is editable. On every edit the whole
                // editor text is copied into the current page, and the page is flagged as changed,
                // which lets updateToolbar enable Save.
                if(editorPane.isEditable()){
                    tutorialDocument.setPageHtml(documentPanel.getCurrentDocument(), documentPanel.getText());
                    tutorialDocument.setPageChanged(documentPanel.getCurrentDocument(), true);
                    documentPanel.updateToolbar();
                }
            }
        });

        DocumentViewer viewer = new DocumentViewer() {

            public JComponent getComponent() {
                return panel;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Printing uses the editor pane's text directly.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(editorPane);
            }

            public ActionProvider getActionProvider() {
                return documentPanel.getActionProvider();
            }

        };

        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                // On each license type change, the container is emptied, the same document panel
                // is re-added and the container is repainted.
                panel.removeAll();
                panel.add(documentPanel, BorderLayout.CENTER);
                panel.repaint();
            }
        });
        panel.add(documentPanel, BorderLayout.CENTER);
        return viewer;
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("tutorial16.png", "tutorial32.png");
    }
}
