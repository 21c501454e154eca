/*
 * Shows the pages of a tutorial document in a scrolling editor pane and keeps its own back/forward
 * history of page indices. Page changes go through setCurrentDocument, which loads the page text
 * and appends to the history. The back and forward actions first save the editor text into the
 * tutorial document, then move through the history. The save, edit, back, forward and index
 * actions are exposed through an ActionProvider, and updateActions keeps their enabled and
 * selected states in step with the history and the current page.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.text.Document;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class TutorialDocumentPanel extends JPanel  {

    private TutorialEditorPane editorPane;
    private TutorialPluginDocument doc;
    private AnnotatedPluginDocument outerDoc;
    private JScrollPane scrollPane;
    /**
     * Cursor into history; hasBack and hasForward compare it with the list bounds.
     */
    private int historyPosition = 0;
    /**
     * List of page indices visited in this panel, separate from the per-page string history in
     * HTMLDocument.
     */
    private ArrayList history;

    /**
     * Index of the page now shown; the back and forward actions use it to write edited text back
     * to the tutorial document.
     */
    public int currentDocument;


    private GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save changes made to the document",
            GuiUtils.getIcons( "save"), null, GeneiousActionOptions.MenuLocation.NotPresent, false, true, null, true)) {

        public void actionPerformed(ActionEvent actionEvent) {
            // The editor text is written into the tutorial document before the outer document is
            // saved, so the save includes the edits. a_4 and updateActions run after the save.
            getDoc(TutorialDocumentPanel.this).a(currentDocument, getEditorText());
            getOuterDoc(TutorialDocumentPanel.this).saveDocument();
            getDoc(TutorialDocumentPanel.this).a_4();
            updateActions();
        }
    };

    private NordedexAction editAction = new NordedexAction(new NordedexActionOptions("Edit", "Edit the document.",
                    GuiUtils.getIcons( "edit"), null, GeneiousActionOptions.MenuLocation.NotPresent, false, true, null, true, 0.0, true)) {

        public void actionDone(ActionEvent actionEvent) {
            // The page named "index" can never be edited; the toggle is pushed back to unselected
            // instead of making the pane editable.
            if (getDoc(TutorialDocumentPanel.this).a(getDoc(TutorialDocumentPanel.this).b()).getName().equals("index")) {
                // document is the index, so don't allow editing
                getEditAction(TutorialDocumentPanel.this).setSelected(false);
            } else {
                getEditorPane(TutorialDocumentPanel.this).setEditable(getEditAction(TutorialDocumentPanel.this).isSelected());
            }
        }
    };

    private GeneiousAction backAction = new GeneiousAction("", "Go back to the previous document.",
            GuiUtils.getIcons("back16.png"), null, GeneiousActionOptions.MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent actionEvent) {
            if (hasBack()) {
                // The value of a_3() is read before the text is written back and is passed to
                // a(currentDocument, boolean) after the new page loads, so that value outlives the
                // write-back. updateActions uses the same a_3() to enable Save.
                boolean editable = getDoc(TutorialDocumentPanel.this).a_3();

                // save back to doc
                getDoc(TutorialDocumentPanel.this).a(currentDocument, getEditorText());

                // navigate
                goBack();

                // goBack changes only currentDocument and the cursor, so the page text is loaded
                // here.
                getEditorPane(TutorialDocumentPanel.this).setText(getDoc(TutorialDocumentPanel.this).a(currentDocument).getCurrentPage());


                getDoc(TutorialDocumentPanel.this).a_2(currentDocument);
                // align to top
                getEditorPane(TutorialDocumentPanel.this).setCaretPosition(0);

                getDoc(TutorialDocumentPanel.this).a(currentDocument, editable);

                // update view
                TutorialDocumentPanel.this.repaint();


                updateActions();
            }
        }
    };

    private GeneiousAction forwardAction = new GeneiousAction("", "Go forward to the next document.",
            GuiUtils.getIcons("forward16.png"), null, GeneiousActionOptions.MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent actionEvent) {
            if (hasForward()) {
                boolean editable = getDoc(TutorialDocumentPanel.this).a_3();

                // save back to doc
                getDoc(TutorialDocumentPanel.this).a(currentDocument, getEditorText());

                // navigate
                goForward();


                // Same sequence as the back action, with the cursor moving forward instead.
                getEditorPane(TutorialDocumentPanel.this).setText(getDoc(TutorialDocumentPanel.this).a(currentDocument).getCurrentPage());

                getDoc(TutorialDocumentPanel.this).a_2(currentDocument);

                // align to top
                getEditorPane(TutorialDocumentPanel.this).setCaretPosition(0);


                getDoc(TutorialDocumentPanel.this).a(currentDocument, editable);

                // update view
                TutorialDocumentPanel.this.repaint();


                updateActions();
            }
        }
    };

    private GeneiousAction indexAction = new GeneiousAction("Index", "View the document index.",
            GuiUtils.getIcons("document.png"), null, GeneiousActionOptions.MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent actionEvent) {
            try {
                // Goes through setCurrentDocument, so the jump to the index is added to the
                // history like any link.
                navigateTo("index");
                updateActions();
            } catch (FileNotFoundException e) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Object[]{"Ok"},
                        "Error navigating to index.", 2);
                Dialogs.a(options, "Could not find the index document.");
            }
        }
    };


    public TutorialDocumentPanel(TutorialEditorPane editorPane, TutorialPluginDocument doc, AnnotatedPluginDocument outerDoc) {
        this.editorPane = editorPane;
        this.doc = doc;
        this.outerDoc = outerDoc;
        history = new ArrayList();
        // The history starts as one entry, the document's initial page, at position 0, so back and
        // forward start out disabled.
        currentDocument = doc.c();
        history.add(currentDocument);

        scrollPane = new JScrollPane(editorPane);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    public void updateActions() {
        // With no tutorial document there is nothing to read, so all action states are left as
        // they are.
        if (doc == null) return;
        backAction.setEnabled(hasBack());
        forwardAction.setEnabled(hasForward());
        saveAction.setEnabled(doc.a_3());
        editAction.setSelected(editorPane.isEditable());
        // Edit is disabled on the index page, and also when doc.a(doc.b()) returns null.
        if (doc.a(doc.b()) != null) editAction.setEnabled(!doc.a(doc.b()).getName().equals("index"));
        else editAction.setEnabled(false);
        // Also lets the editor pane refresh its own state after each change.
        editorPane.a_2();
    }

    public String getEditorText() {
        return editorPane.getText();
    }

    public Dimension getPreferredSize() {
        return new Dimension(350,100);
    }

    public JViewport getViewport() {
        return scrollPane.getViewport();
    }

    public void setCaretPosition(int pos) {
        editorPane.setCaretPosition(pos);
    }

    public Document getDocument() {
        return editorPane.getDocument();
    }

    public void setEditable(boolean b) {
        editorPane.setEditable(b);
    }

    public ActionProvider createActionProvider() {
        return new ActionProvider() {
            public List getOtherActions() {
                List actions = new ArrayList();
                // Non-pro licences get no extra actions at all.
                if (License.isProVersion()) {
                    actions.add(getBackAction(TutorialDocumentPanel.this));
                    actions.add(getForwardAction(TutorialDocumentPanel.this));
                    actions.add(getIndexAction(TutorialDocumentPanel.this));
                    // An action with an empty actionDone sits between the navigation actions and
                    // Edit.
                    actions.add(new NordedexAction(new NordedexActionOptions(true, 0.0)) {
                        public void actionDone(ActionEvent actionEvent) {
                        }
                    });
                    actions.add(getEditAction(TutorialDocumentPanel.this));
                }
                return actions;
            }

            public GeneiousAction getCopyAction() {
                return null;
            }

            public GeneiousAction getCutAction() {
                return null;
            }

            public GeneiousAction getPasteAction() {
                return null;
            }

            public GeneiousAction getSelectAllAction() {
                return null;
            }

            public GeneiousAction getDeleteAction() {
                return null;
            }

            public GeneiousAction getUndoAction() {
                // Undo and redo come from the editor pane; copy, cut, paste, select-all and delete
                // return null.
                return getEditorPane(TutorialDocumentPanel.this).a();
            }

            public GeneiousAction getRedoAction() {
                return getEditorPane(TutorialDocumentPanel.this).b();
            }

            private SimpleListenerManager listenerManager = new SimpleListenerManager();

            public void addActionsChangedListener(SimpleListener simpleListener) {
                listenerManager.add(simpleListener);
            }

            public void removeActionsChangedListener(SimpleListener simpleListener) {
                listenerManager.remove(simpleListener);
            }

            public GeneiousAction getSaveAction() {
                return TutorialDocumentPanel.getSaveAction(TutorialDocumentPanel.this);
            }
        };
    }

    public int getCurrentDocument() {
        return currentDocument;
    }

    public boolean hasForward() {
        return historyPosition < history.size()-1;
    }

    public boolean hasBack() {
        return historyPosition > 0;
    }

    /**
     * Editing is switched off before moving. Only the index changes; the caller must load the page
     * text.
     */
    public void goForward() {
        if (hasForward()) {
            editorPane.setEditable(false);

            historyPosition++;
            currentDocument = (Integer) history.get(historyPosition);
        }
    }

    public void goBack() {
        if (hasBack()) {
            editorPane.setEditable(false);

            historyPosition--;
            currentDocument = (Integer) history.get(historyPosition);
        }
    }

    private void addToHistory() {
        // Drops the forward branch before appending. Example: history [0,3,5] at position 1,
        // moving to page 7 removes 5, then gives [0,3,7] at position 2. Showing the same page
        // again still adds a duplicate entry.
        if (historyPosition != history.size()-1) {
            // remove the heads of the history that has since been written over
            for (int i=history.size()-1;i>historyPosition;i--) {
                history.remove(i);
            }

        }
        historyPosition++;
        history.add(currentDocument);
    }

    public void setCurrentDocument(int document) {
        Logs.b("Setting current page to " + document);
        // Indices outside 0 to doc.a()-1 are ignored without error, leaving the page and history
        // unchanged.
        if (document >= 0 && document < doc.a()) {
            currentDocument = document;
            editorPane.setText(doc.a(currentDocument).getCurrentPage());
            doc.a_2(currentDocument);
            addToHistory();
        }
    }

    public void navigateTo(String name) throws FileNotFoundException {
        Logs.b("Setting current page to " + name);
        // The first page whose name matches, ignoring case, wins. If none matches,
        // FileNotFoundException is thrown and nothing changes.
        for (int i=0;i<doc.a();i++) {
            if (doc.a(i).getName().equalsIgnoreCase(name)) {
                setCurrentDocument(i);
                return;
            }
        }

        throw new FileNotFoundException("Cannot find \"" + name + "\"");
    }

    /**
     * These static accessors give the anonymous action classes access to the panel's private
     * fields.
     */
    public static GeneiousAction getBackAction(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.backAction;
    }
    public static GeneiousAction getForwardAction(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.forwardAction;
    }
    public static GeneiousAction getIndexAction(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.indexAction;
    }
    public static NordedexAction getEditAction(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.editAction;
    }
    public static TutorialEditorPane getEditorPane(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.editorPane;
    }
    public static GeneiousAction getSaveAction(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.saveAction;
    }
    public static TutorialPluginDocument getDoc(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.doc;
    }
    public static AnnotatedPluginDocument getOuterDoc(TutorialDocumentPanel tutorialDocumentPanel ) {
        return tutorialDocumentPanel.outerDoc;
    }
}
