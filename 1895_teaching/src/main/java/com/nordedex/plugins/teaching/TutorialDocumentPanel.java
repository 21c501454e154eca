/*
 * Shows the pages of one tutorial document in a scrolling TutorialEditorPane and keeps a
 * back/forward history of page indices. setCurrentPage loads a page's text into the pane, makes
 * the pane read-only and appends the page to the history. goBack and goForward only move the
 * history position, so the back and forward actions reload the text themselves. The save, edit,
 * back, forward and index actions reach the host through getActionProvider. updateToolbar must run
 * after each navigation or edit so the actions' enabled state matches the history and the
 * document.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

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

public class TutorialDocumentPanel extends JPanel {

    private TutorialEditorPane editorPane;
    private TutorialPluginDocument doc;
    /**
     * Kept only so saveAction can call saveDocument on it.
     */
    private AnnotatedPluginDocument outterDoc;//outer document which needs to be saved if changes need to be saved
    private JScrollPane scrollPane;
    /**
     * Position in history of the page now shown. History always holds at least the starting page,
     * so this stays between 0 and history.size()-1.
     */
    private int historyPosition = 0;
    /**
     * Page indices in the order they were visited. Entries after historyPosition are the forward
     * list; makeHistory drops them when a new page is opened.
     */
    private ArrayList<Integer> history;
    /**
     * Index of the page shown. After any navigation it equals history.get(historyPosition).
     */
    int currentDocument;

    /**
     * The starting index comes from doc.c() and is the only history entry, so canGoBack and
     * canGoForward both start false. The pane's text is not set here; the viewer factory loads it
     * afterwards.
     */
    public TutorialDocumentPanel(TutorialEditorPane editorPane, TutorialPluginDocument doc, AnnotatedPluginDocument outterDoc)
    {
        this.editorPane = editorPane;
        this.doc = doc;
        this.outterDoc = outterDoc;
        history = new ArrayList();
        currentDocument = doc.c();
        history.add(currentDocument);
        scrollPane = new JScrollPane(editorPane);
        this.setLayout(new BorderLayout());
        this.add(scrollPane, BorderLayout.CENTER);
    }

    public void updateToolbar(){
        // Returns early when doc is null. Otherwise the back and forward buttons follow the
        // history, and the save button follows doc.a_3().
        if(doc == null) return;
        backAction.setEnabled(canGoBack());
        forwardAction.setEnabled(canGoForward());
        saveAction.setEnabled(doc.a_3());
        editAction.setSelected(editorPane.isEditable());
        // Edit stays disabled when doc.a(doc.b()) is null, or when that entry's b_3() equals
        // "index" exactly.
        if(doc.a(doc.b()) != null) editAction.setEnabled(!doc.a(doc.b()).b_3().equals("index")); else editAction.setEnabled(false);
        editorPane.updateActions();
    }

    public String getText(){
        return editorPane.getText();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(350,100);
    }

    public JViewport getViewport() {
        return scrollPane.getViewport();
    }

    public void setText(String text){
        editorPane.setText(text);
    }

    public void setCaretPosition(int position){
        editorPane.setCaretPosition(position);
    }

    public Document getDocument(){
        return editorPane.getDocument();
    }

    public void setEditable(boolean b){
        editorPane.setEditable(b);
    }

    public boolean isEditable(){
        return editorPane.isEditable();
    }

    /**
     * Builds a new provider on each call, each with its own listener manager. It returns the
     * shared action fields and the editor pane's undo and redo actions, and null for copy, cut,
     * paste, select all and delete.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider(){
            public List<GeneiousAction> getOtherActions() {
                // The host receives the index action, then a divider, then the edit toggle.
                List list = new ArrayList();
                list.add(indexAction);
                list.add(new GeneiousAction.Divider());
                list.add(editAction);
               return list;
            }

            public GeneiousAction getBackAction() {
                return backAction;
            }

            public GeneiousAction getForwardAction() {
                return forwardAction;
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
                return editorPane.getUndoAction();
            }

            public GeneiousAction getRedoAction() {
                return editorPane.getRedoAction();
            }

            private SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();
            public void addActionsChangedListener(SimpleListener simpleListener) {
                actionsChangedListeners.add(simpleListener);
            }

            public void removeActionsChangedListener(SimpleListener simpleListener) {
                actionsChangedListeners.remove(simpleListener);
            }

            public GeneiousAction getSaveAction() {
                return saveAction;
            }
        };
    }

    public int getCurrentDocument(){
        return currentDocument;
    }

    /**
     * True while entries follow the current position. For example, history [0,3,5] at position 1
     * gives 1 < 2, so forward is possible.
     */
    public boolean canGoForward(){
        return historyPosition < history.size()-1;
    }

    public boolean canGoBack(){
        return historyPosition > 0;
    }

    /**
     * Makes the pane read-only and moves one step, but leaves the text unchanged. The caller must
     * load doc.a(currentDocument).a(), as forwardAction does.
     */
    public void goForward(){
        if(canGoForward()){
            editorPane.setEditable(false);
            historyPosition++;
            currentDocument = history.get(historyPosition);
        }
    }

    public void goBack(){
        if(canGoBack()){
            editorPane.setEditable(false);
            historyPosition--;
            currentDocument = history.get(historyPosition);
        }
    }

    /**
     * Expects currentDocument to already hold the new page. If the user had gone back, the forward
     * entries are cut first. For example, history [0,3,5] at position 0 opening page 7 removes 5
     * and then 3, leaving [0,7] at position 1. Removing from the end keeps the lower indices
     * valid.
     */
    private void makeHistory(){
        if(historyPosition != history.size()-1){
            for(int i = history.size()-1; i > historyPosition; i--){
                history.remove(i);
            }
        }
        historyPosition++;
        history.add(currentDocument);
    }

    /**
     * An index outside 0..doc.a()-1 is ignored silently and leaves the history unchanged.
     * currentDocument is set before makeHistory because that method appends it. Reopening the page
     * already shown still adds another history entry.
     */
    void setCurrentPage(int page){
        com.nordedex.geneious.common.b.b.b("Setting current page to "+page);
        if(page >= 0 && page < doc.a()){
            currentDocument = page;
            setEditable(false);
            editorPane.setText(doc.a(currentDocument).a());
            doc.a_2(page);
            makeHistory();
        }
    }

    /**
     * Searches the pages in order and compares each b_3() value without regard to case. The first
     * match is opened. If nothing matches it throws FileNotFoundException, which indexAction turns
     * into a warning dialog.
     */
    void setCurrentPage(String page) throws FileNotFoundException {
        com.nordedex.geneious.common.b.b.b("Setting current page to "+page);
        for(int i = 0; i < doc.a(); i++){
            if(doc.a(i).b_3().equalsIgnoreCase(page))
            {
                setCurrentPage(i);
                return;
            }
        }
        throw new FileNotFoundException("Cannot find \""+page+"\"");
    }

    /**
     * Stores the pane's text into the current page, saves the outer document, calls doc.a_4(), and
     * then refreshes the toolbar so the save button is recomputed from doc.a_3().
     */
    private GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save changes made to the document", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, false))
    {
        public void actionPerformed(ActionEvent e) {
            doc.a(currentDocument, getText());
            outterDoc.saveDocument();//does all of the difficult stuff
            doc.a_4();
            updateToolbar();
            return;
        }
    };

    /**
     * Sets the pane's editable flag from the toggle. updateToolbar copies the flag back into the
     * toggle, so navigation, which makes the pane read-only, also unselects it.
     */
    private GeneiousAction.ToggleAction editAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Edit", "Edit the document.", StandardIcons.edit.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, false, 0.0))
    {
            public void actionToggled(ActionEvent e, boolean selected)
            {
                editorPane.setEditable(editAction.isSelected());
            }
    };

    /**
     * The modified flag is read before the current text is stored, then passed to doc.a for the
     * page being opened. goBack makes the pane read-only before setText, so the factory's edit
     * listener, which records only while the pane is editable, does not count the loaded text as a
     * change. Caret 0 scrolls the new page to the top.
     */
    private GeneiousAction backAction = new GeneiousAction("", "Go back to the previous document.", IconUtilities.getIcons("back16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null)
    {
            public void actionPerformed(ActionEvent e)
            {
                if(canGoBack())
                {
                    boolean modified = doc.a_3();
                    doc.a(currentDocument,getText());
                    goBack();
                    editorPane.setText(doc.a(currentDocument).a());
                    doc.a_2(currentDocument);
                    editorPane.setCaretPosition(0);
                    doc.a(currentDocument, modified);
                    repaint();
                    updateToolbar();
                }
            }
    };

    /**
     * Same sequence as backAction, but it steps with goForward.
     */
    private GeneiousAction forwardAction = new GeneiousAction("", "Go forward to the next document.", IconUtilities.getIcons("forward16.png"), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null)
    {
        public void actionPerformed(ActionEvent e)
        {
            if(canGoForward())
            {
                boolean modified = doc.a_3();
                doc.a(currentDocument, getText());
                goForward();
                editorPane.setText(doc.a(currentDocument).a());
                doc.a_2(currentDocument);
                editorPane.setCaretPosition(0);
                doc.a(currentDocument, modified);
                repaint();
                updateToolbar();
            }
        }
    };

    /**
     * Opens the page matched by "index" through setCurrentPage(String), so the index page is added
     * to the history like any other page.
     */
    private GeneiousAction indexAction = new GeneiousAction("Index", "View the document index.", StandardIcons.document.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null)
    {
        public void actionPerformed(ActionEvent e)
        {
            try {
                setCurrentPage("index");
                updateToolbar();
            } catch (FileNotFoundException e1) {
                Dialogs.showDialog(
                        new Dialogs.DialogOptions(
                                Dialogs.OK_ONLY, "Error navigating to index.", null, Dialogs.DialogIcon.WARNING), "Could not find the index document.");
            }
        }
    };
}
