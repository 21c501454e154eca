/*
 * A text pane whose undo and redo step through the current page's own text history, using
 * TutorialPage's goBack, goForward and getCurrentText, instead of a Swing undo manager.
 * updateActions must run after the page or its history changes so that both buttons match
 * canGoBack and canGoForward; TutorialDocumentPanel.updateToolbar calls it.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class TutorialEditorPane extends JTextPane {

    TutorialPluginDocument doc;
    /**
     * updateActions and both actions dereference doc, so it must be non-null before they run. The
     * undo listener added here does nothing.
     */
    public TutorialEditorPane(TutorialPluginDocument doc)
    {
        super();
        this.doc = doc;
        getDocument().addUndoableEditListener(new DefaultUndoListener());
        GuiUtilities.addPopupEditMenu(this);
    }

    public List<GeneiousAction> getOtherActions() {
        return null;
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
        return undoAction;
    }

    public GeneiousAction getRedoAction() {
        return redoAction;
    }

    protected static class DefaultUndoListener implements UndoableEditListener {
        public void undoableEditHappened(UndoableEditEvent e) {
        }
    }

    public void updateActions(){
        undoAction.setEnabled(doc.getPage(doc.getCurrentPage()).canGoBack());
        redoAction.setEnabled(doc.getPage(doc.getCurrentPage()).canGoForward());
    }

    /**
     * The pane is made read-only during setText so the factory's edit listener does not record the
     * restored text as a new edit; the earlier editable flag is restored afterwards. The caret
     * moves one place left only if that position fits the new text. For example, caret 10 with
     * restored text of length 8 stays where setText left it.
     */
    private GeneiousAction undoAction = new GeneiousAction("Undo"){
        public void actionPerformed(ActionEvent e){
            TutorialPage page = doc.getPage(doc.getCurrentPage());
            int pos = getCaretPosition();
            if(page.canGoBack()){
                page.goBack();
                boolean editable = isEditable();
                setEditable(false);
                setText(page.getCurrentText());
                if(pos > 0 && pos-1 <= getDocument().getLength()){
                    setCaretPosition(pos-1);
                }
                setEditable(editable);
            }
            updateActions();
        }
    };

    /**
     * The caret moves one place right. If that passes the end of the text, setCaretPosition throws
     * and the exception is swallowed, so the caret stays where setText left it.
     */
    private GeneiousAction redoAction = new GeneiousAction("Redo"){
        public void actionPerformed(ActionEvent e){
            TutorialPage page = doc.getPage(doc.getCurrentPage());
            int pos = getCaretPosition();
            if(page.canGoForward()){
                page.goForward();
                boolean editable = isEditable();
                setEditable(false);
                setText(page.getCurrentText());
                try {
                    setCaretPosition(pos+1);
                } catch (Exception er){
                    //Do Nothing
                }
                setEditable(editable);
            }
            updateActions();
        }
    };

    private SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    public void addActionsChangedListener(SimpleListener simpleListener) {
        actionsChangedListeners.add(simpleListener);
    }

    public void removeActionsChangedListener(SimpleListener simpleListener) {
        actionsChangedListeners.remove(simpleListener);
    }
}
