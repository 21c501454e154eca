/*
 * Base class for annotation-table actions that work on the annotations currently selected in an
 * EventSelectionModel1_6. The action's enabled state follows the selection: an empty selection
 * disables it, and for a non-empty one the subclass decides through canHandleAnnotations. The
 * constructor computes the state once and then recomputes it whenever a selection change finishes
 * adjusting. Subclasses also get two helpers for their handlers. One asks the outgoing message
 * handler whether the sequence viewer is editing and shows a message if so. The other offers a tip
 * when more than one annotation is selected.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.common.talkback.client.a;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

import unnamed.bO;
import unnamed.fU;

@SuppressWarnings({ "WeakerAccess" })
public abstract class DoSomethingWithAnnotationGeneiousAction extends GeneiousAction {
    // Source name passed with each message sent through outgoingMessageHandler in these actions.
    protected static final String myName = "AnnotationTable";

    protected final EventSelectionModel1_6<fU> eventSelectionModel;
    protected final JComponent owner;
    protected final DocumentViewerMessageHandler outgoingMessageHandler;

    DoSomethingWithAnnotationGeneiousAction(String name, String description, Icons icons, final EventSelectionModel1_6<fU> eventSelectionModel, JComponent owner, DocumentViewerMessageHandler outgoingMessageHandler) {
        super(name, description, icons);
        this.eventSelectionModel = eventSelectionModel;
        this.owner = owner;
        this.outgoingMessageHandler = outgoingMessageHandler;
        // The initial state is set here because the listener below only reacts to later selection
        // changes.
        setEnabled();        
        eventSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events of a multi-step change are skipped, so only the final event,
                // with getValueIsAdjusting false, triggers a recompute.
                if(e.getValueIsAdjusting()) {
                    return;
                }
                setEnabled();
            }
        });
    }

    // Recomputes the enabled state on the Swing event thread. It runs directly if already there,
    // otherwise through invokeAndWait, so the caller returns only after the state has been
    // applied.
    public void setEnabled() {
        final Runnable runnable = new Runnable() {
            public void run() {
                if(eventSelectionModel.isSelectionEmpty()) {
                    DoSomethingWithAnnotationGeneiousAction.this.setEnabled(false);
                }
                else {
                    EventList<fU> selected = eventSelectionModel.getSelected();
                    DoSomethingWithAnnotationGeneiousAction.this.setEnabled(canHandleAnnotations(selected));
                }
            }
        };
        if(EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            try{
                // invokeAndWait may not be called from the event thread itself, which is why
                // isDispatchThread is checked first.
                EventQueue.invokeAndWait(runnable);
            }
            catch(InterruptedException e) {
                String message = "AnnotationTable InterruptedException (GEN-15155 + GEN-15880): " + e.getMessage();
                bO.d(message);
                a.a(message + " class=" + DoSomethingWithAnnotationGeneiousAction.class.getName());
            }
            catch(InvocationTargetException e) {
                // Any exception thrown inside the runnable, for example from a subclass's
                // canHandleAnnotations, is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    // In this class it is called only with a non-empty selection; returning false disables the
    // action.
    protected abstract boolean canHandleAnnotations(@SuppressWarnings({ "UnusedParameters" }) EventList<fU> annotations);

    protected boolean isSequenceViewerEditingAndIfSoDisplayDialog() {
        // A true answer means the sequence viewer reports unsaved edits; the user is told, and the
        // caller is expected to stop when this returns true.
        boolean isSequenceViewerEditing = outgoingMessageHandler.handleMessage(new Element("IsSequenceViewerEditing"), myName, false);
        if(isSequenceViewerEditing) {
            Dialogs.showMessageDialog("You must save the changes using the save button in the Sequence View before you can perform this action.", "Sequence View has unsaved changes");
        }
        return isSequenceViewerEditing;
    }

    protected void suggestUsingOtherExtractAnnotationsAction() {
        // The tip appears only when more than one annotation is selected. The key string ties the
        // dialog's "Don't show this again" choice to this tip.
        if(eventSelectionModel.getSelected().size() > 1) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Extract Annotations", owner, Dialogs.DialogIcon.INFORMATION),
                    "There is another useful tool for extracting annotations. It can be found in the 'Tools' menu under 'Extract Annotations'.",
                    "AnnotationTableSuggestUsingOtherExtractAnnotationsAction", "Don't show this again");
        }
    }
    
}
