/*
 * Hosts the scrollable editor pane for a tutorial document and keeps a browser-style page history
 * beside it. Navigation to a new page goes through setCurrentPage, which loads the page's HTML
 * into the editor, records the page in the document and appends it to the history list. The back
 * and forward actions only move a cursor within that list. historyPosition indexes history and
 * currentDocument holds the page index shown, and both must stay in step with the document's
 * current page. The actions read and write the shared doc, and updateToolbar must follow any page
 * change so their enabled states match the history and the change flag.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Logs;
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

/**
 * Represents the main panel in the Teaching document viewer. The document panel consists of only one tab within a
 * TutorialDocument and contains the navigation buttons/actions.
 */
public class TutorialDocumentPanel extends JPanel {
    private TutorialEditorPane editorPane;
    private TutorialPluginDocument doc;
    /**
     * Wrapper of doc that saveAction persists through saveDocument.
     */
    private AnnotatedPluginDocument outterDoc;
    private JScrollPane scrollPane;

    /**
     * Index into history of the page shown; it starts at 0, where history holds only the index
     * page.
     */
    private int historyPosition = 0;
    /**
     * Page indices in visiting order; never empty after construction, and may contain repeats.
     */
    private ArrayList<Integer> history;
    /**
     * Index of the page shown in the editor, readable through getCurrentDocument.
     */
    int currentDocument;

    public TutorialDocumentPanel(TutorialEditorPane editorPane, TutorialPluginDocument doc, AnnotatedPluginDocument outterDoc) {
        this.editorPane = editorPane;
        this.doc = doc;
        this.outterDoc = outterDoc;

        history = new ArrayList<Integer>();
        // Seeds history with the index page, so back and forward are both disabled until
        // navigation. The constructor does not load text into the editor.
        currentDocument = doc.getIndexPage();
        history.add(currentDocument);

        scrollPane = new BorderlessScrollPane(editorPane);

        this.setLayout(new BorderLayout());

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Call this after any operation which involves changing the current page.
     */
    public void updateToolbar(){
        // With a null doc the actions keep whatever states they already had.
        if(doc == null){
            return;
        }
        backAction.setEnabled(canGoBack());
        forwardAction.setEnabled(canGoForward());
        // Save is enabled only while the document reports unsaved changes.
        saveAction.setEnabled(doc.hasChanges());
        // Syncs the toggle with the pane, because navigation makes the pane read-only without
        // going through the toggle.
        editAction.setSelected(editorPane.isEditable());
        // The page named exactly "index" cannot be edited. The match is case-sensitive, unlike the
        // lookup in setCurrentPage(String). If no page exists at the current index, editing is
        // disabled too.
        if(doc.getPage(doc.getCurrentPage()) != null){
            editAction.setEnabled(!doc.getPage(doc.getCurrentPage()).getName().equals("index"));
        }
        else{
            editAction.setEnabled(false);
        }

        editorPane.updateActions();
    }

    public String getText(){
        return editorPane.getText();
    }

    /**
     * @return 350 width,  100 height
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(350,100);
    }

    public JViewport getViewport(){
        return scrollPane.getViewport();
    }

    public void setText(String text){
        this.editorPane.setText(text);
    }

    public void setCaretPosition(int position){this.editorPane.setCaretPosition(position);}

    public Document getDocument(){
        return editorPane.getDocument();
    }

    public void setEditable(boolean editable){
        editorPane.setEditable(editable);
    }

    public boolean isEditable(){
        return editorPane.isEditable();
    }

    public ActionProvider getActionProvider() {
        // Builds a new provider on each call, but every provider hands out this panel's single
        // action instances, so states set by updateToolbar show through all of them. Copy, cut,
        // paste, select-all and delete are not offered, and undo and redo come from the editor
        // pane.
        return new ActionProvider() {

            public List<GeneiousAction> getOtherActions() {
                List list = new ArrayList<GeneiousAction>();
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

            // Listeners are kept per provider instance, not per panel.
            private SimpleListenerManager listenerManager = new SimpleListenerManager();
            public void addActionsChangedListener(SimpleListener listener) {
                listenerManager.add(listener);
            }

            public void removeActionsChangedListener(SimpleListener listener) {
                listenerManager.remove(listener);
            }

            public GeneiousAction getSaveAction() {
                return saveAction;
            }
        };
    }


    public int getCurrentDocument(){
        return currentDocument;
    }

    public boolean canGoForward(){
        // Forward is possible while the cursor is before the last entry. For example, with history
        // [0,3,5] and position 1, 1 < 2, so forward is allowed.
        return historyPosition < history.size()-1;
    }

    public boolean canGoBack(){
        return historyPosition > 0;
    }

    /**
     * Moves the cursor only. The caller must load the page HTML and update the document, as
     * forwardAction does. Editing is switched off first so the next page opens read-only.
     */
    public void goForward(){
        if(canGoForward()){
            editorPane.setEditable(false);
            historyPosition++;
            currentDocument = history.get(historyPosition);
        }
    }

    /**
     * Counterpart of goForward, with the same caller duties.
     */
    public void goBack(){
        if(canGoBack()){
            editorPane.setEditable(false);
            historyPosition--;
            currentDocument = history.get(historyPosition);
        }
    }

    /**
     * Drops any forward history and appends the current page.
     */
    private void makeHistory(){
        // Truncates entries after the cursor, removing from the end so the remaining indices stay
        // valid. For example, history [0,3,5] at position 0 becomes [0], and visiting page 7 then
        // gives [0,7] at position 1.
        if(historyPosition != history.size()-1){
            for(int i = history.size()-1; i > historyPosition; i--){
                history.remove(i);
            }
        }

        // Increment and append together keep historyPosition equal to the last index.
        historyPosition++;
        history.add(currentDocument);
    }

    /**
     * Sets the current page and adds to history. Out-of-range pages are ignored.
     *
     * @param page in view.
     */
    void setCurrentPage(int page){
        Logs.fine("Setting current page to "+page);
        // Indices outside 0 to pageCount-1 are silently ignored, and history stays unchanged.
        if(page >= 0 && page < doc.getPageCount()){
            currentDocument = page;
            setEditable(false);
            editorPane.setText(doc.getPage(currentDocument).getHtml());
            doc.setCurrentPage(page);

            // History is recorded after the page is shown, and revisiting the page already shown
            // still appends a duplicate entry.
            makeHistory();
        }
    }

    /**
     * Sets the current page and adds to history.
     *
     * @param page in view.
     * @throws FileNotFoundException if page does not exist in the document.
     */
    void setCurrentPage(String page) throws FileNotFoundException {
        Logs.fine("Setting current page to "+page);
        // Linear scan by page name, ignoring case; when names repeat, the first match wins.
        for(int i = 0; i < doc.getPageCount(); i++){
            if(doc.getPage(i).getName().equalsIgnoreCase(page)){
                setCurrentPage(i);
                return;
            }
        }

        // Reached only when no page matches; indexAction turns this into a warning dialog.
        throw new FileNotFoundException("Cannot find \""+page+"\"");
    }

    private GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save changes made to the document", StandardIcons.save.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, false)){
        public void actionPerformed(ActionEvent e) {
            // Copies the editor's HTML into the page before saving through the wrapper, then
            // clears the change flag so updateToolbar disables Save.
            doc.setPageHtml(currentDocument, getText());
            outterDoc.saveDocument();
            doc.clearChanges();
            updateToolbar();
        }
    };

    // Edit the current document
    private GeneiousAction.ToggleAction editAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Edit", "Edit the document.", StandardIcons.edit.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, false, 0.0)) {
        public void actionToggled(ActionEvent e, boolean isSelected) {
            // The pane becomes editable exactly when the toggle is selected.
            editorPane.setEditable(editAction.isSelected());
        }
    };

    // Goes back one document
    private GeneiousAction backAction = new GeneiousAction("", "Go back to the previous document.", StandardIcons.leftArrow.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null){
        public void actionPerformed(ActionEvent e) {
            if(canGoBack()){
                // The document-wide change flag is captured before the outgoing page's HTML is
                // stored back, and it is later reapplied as the change flag of the page being
                // shown.
                boolean wasModified = doc.hasChanges();
                // Stores the text of the page being left so edits survive navigation.
                doc.setPageHtml(currentDocument, getText());
                goBack();
                editorPane.setText(doc.getPage(currentDocument).getHtml());
                doc.setCurrentPage(currentDocument);
                // Places the caret at the start of the newly loaded page.
                editorPane.setCaretPosition(0);
                doc.setPageChanged(currentDocument, wasModified);
                repaint();
                updateToolbar();
            }
        }};

    // Goes forward one document
    private GeneiousAction forwardAction = new GeneiousAction("", "Go forward to the next document.", StandardIcons.rightArrow.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null){
        public void actionPerformed(ActionEvent e) {
            // Mirrors backAction step for step, moving the history cursor forward instead.
            if(canGoForward()){
                boolean wasModified = doc.hasChanges();
                doc.setPageHtml(currentDocument, getText());
                goForward();
                editorPane.setText(doc.getPage(currentDocument).getHtml());
                doc.setCurrentPage(currentDocument);
                editorPane.setCaretPosition(0);
                doc.setPageChanged(currentDocument, wasModified);
                repaint();
                updateToolbar();
            }
        }};

    // Goes back to the index document
    private GeneiousAction indexAction = new GeneiousAction("Index", "View the document index.", StandardIcons.document.getIcons(), null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null){
        public void actionPerformed(ActionEvent e) {
            try {
                // Jumps to the page named index in any case and records it as a new history entry,
                // which discards forward entries.
                setCurrentPage("index");
                updateToolbar();
            } catch (FileNotFoundException e1) {
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error navigating to index.", null, Dialogs.DialogIcon.WARNING), "Could not find the index document.");
            }
        }};
}
