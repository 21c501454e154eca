/*
 * An HTML text pane bound to a TutorialPluginDocument, with Undo and Redo actions that step
 * through the history of doc.a(doc.b()). Each action checks that a step exists, takes it, and then
 * reloads the whole text with editing switched off. Switching editing off keeps the viewer
 * factory's edit listener from recording the reload.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.virion.jam.util.SimpleListenerManager;

public class TutorialEditorPane extends JTextPane {

    public TutorialPluginDocument doc;

    public TutorialEditorPane(TutorialPluginDocument doc) {
        this.doc = doc;

        getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent undoableEditEvent) {
            }
        });

        GuiUtils.addPopupSupport(this);
    }

    public GeneiousAction getUndoAction(){
        return undoAction;
    }

    public GeneiousAction getRedoAction(){
        return redoAction;
    }

    /**
     * Enables Undo when a_2() is true and Redo when b() is true, which are the same tests that
     * guard the actions.
     */
    public void updateActionStates(){
        undoAction.setEnabled(doc.a(doc.b()).a_2());
        redoAction.setEnabled(doc.a(doc.b()).b());
    }

    /** Go backwards and forwards through the list of actions. */
    private GeneiousAction undoAction = new GeneiousAction("Undo"){
        public void actionPerformed(ActionEvent e) {
            HTMLDocument htmlDoc = doc.a(doc.b());

            int currentPos = getCaretPosition();
            // If no undo step is available, nothing changes, but the action states are still
            // refreshed below.
            if(htmlDoc.a_2()){
                htmlDoc.c();

                boolean isEditable = isEditable();
                setEditable(false);

                setText(htmlDoc.a());

                try{
                    // Moves the caret one place back. An out-of-range value, such as -1 when the
                    // caret was at 0, throws; the exception is swallowed and the caret stays where
                    // setText left it.
                    setCaretPosition(currentPos - 1);
                }catch(Exception e1){

                }

                setEditable(isEditable);
            }
            updateActionStates();
        }
    };

    private GeneiousAction redoAction = new GeneiousAction("Redo"){
        public void actionPerformed(ActionEvent e) {
            HTMLDocument htmlDoc = doc.a(doc.b());

            int currentPos = getCaretPosition();
            if(htmlDoc.b()){
                htmlDoc.d();

                boolean isEditable = isEditable();
                setEditable(false);

                setText(htmlDoc.a());

                try{
                    // Moves the caret one place forward. A position past the end is swallowed the
                    // same way as in undo.
                    setCaretPosition(currentPos + 1);
                }catch(Exception e1){

                }

                setEditable(isEditable);
            }
            updateActionStates();
        }
    };

    private SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();
}
