/*
 * Base class for actions that work on the rows selected in an annotation table. It keeps the
 * action's enabled state in step with a selection model, and gives subclasses helpers that check
 * whether the sequence viewer is editing and that suggest another extraction tool. The constructor
 * stores the selection model, the owner component and the message handler, computes enablement
 * once, and then recomputes it whenever a selection change settles. Enablement is always computed
 * on the event dispatch thread. It is false for an empty selection; otherwise the subclass's
 * canHandleAnnotations decides it from the selected rows.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

public abstract class DoSomethingWithAnnotationGeneiousAction extends GeneiousAction {

    /**
     * Sent as the source name with every message this class and its subclasses pass to the
     * outgoing message handler.
     */
    protected static final String myName = "AnnotationTable";

    /**
     * Holds the table selection that enablement and the subclass actions read; the constructor
     * attaches a listener to it.
     */
    protected final EventSelectionModel1_6<AnnotationRow> eventSelectionModel;
    /**
     * Parent component for the suggestion dialog in suggestUsingOtherExtractAnnotationsAction.
     */
    protected final JComponent owner;
    protected final DocumentViewerMessageHandler outgoingMessageHandler;

    /**
     * Package-private, so only actions in this package can extend it. It runs setEnabled before
     * the listener exists, so the action matches any selection already present at construction.
     */
    DoSomethingWithAnnotationGeneiousAction(String name, String description, com.nordedex.geneious.publicapi.plugin.Icons icons, EventSelectionModel1_6<AnnotationRow> eventSelectionModel, JComponent owner, DocumentViewerMessageHandler outgoingMessageHandler) {
        super(name, description, icons);
        this.eventSelectionModel = eventSelectionModel;
        this.owner = owner;
        this.outgoingMessageHandler = outgoingMessageHandler;
        setEnabled();
        eventSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events, such as those fired during a drag selection, so
                // enablement is recomputed once, when the selection is final.
                if (e.getValueIsAdjusting()) return;
                setEnabled();
            }
        });
    }

    /**
     * Updates the enabled state of this action from the current selection, on the event dispatch thread.
     */
    public void setEnabled() {
        // Carries the enablement check so the same code can run inline or be handed to the
        // dispatch thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try{
                    if (eventSelectionModel.isSelectionEmpty()) {
                        setEnabled(false);
                    } else {
                        // Non-empty here, so subclasses never receive an empty list from this
                        // path.
                        EventList<AnnotationRow> selected = eventSelectionModel.getSelected();

                        setEnabled(canHandleAnnotations(selected));
                    }
                }
                catch(IndexOutOfBoundsException e){
                    //GEN-15150
                    String msg = "AnnotationTable eventSelectionModel IndexOutOfBoundsException (GEN-15150): " + e.getMessage();
                    // If the selection model throws while being read, the problem is logged and
                    // reported through the talkback client, and the enabled state keeps its
                    // previous value.
                    Logs.warning(msg);
                    TalkbackClient.reportProblem(msg + " class=" + DoSomethingWithAnnotationGeneiousAction.class.getName());
                }

            }
        };

        // On the dispatch thread the check runs directly; waiting on the thread that is itself
        // running the code could never return.
        if (EventQueue.isDispatchThread()) {

            runnable.run();

        } else {

            try {
                // Blocks the caller until the check has run, so the enabled state is current when
                // setEnabled returns. If the wait is interrupted, it is logged and reported and
                // the state may be stale.
                ThreadUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                //GEN-15155 and GEN-15880
                String msg = "AnnotationTable InterruptedException (GEN-15155 + GEN-15880): " + e.getMessage();
                Logs.warning(msg);
                TalkbackClient.reportProblem(msg + " class=" + DoSomethingWithAnnotationGeneiousAction.class.getName());
            } catch (InvocationTargetException e) {
                // An exception thrown inside the runnable reaches the caller wrapped as an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This method determines enablement of the action
     * <p/>
     * Subclasses should implement this method and return true if they support the given list of annotations.
     *
     * @param annotationRows the annotation(s) to check for support
     * @return true if the annotations are supported
     */
    protected abstract boolean canHandleAnnotations(EventList<AnnotationRow> annotationRows);

    protected boolean isSequenceViewerEditingAndIfSoDisplayDialog() {
        // Asks the viewer, through the message handler, whether the sequence viewer has unsaved
        // edits.
        boolean isSequenceViewerEditingValue = outgoingMessageHandler.handleMessage(new Element("IsSequenceViewerEditing"), myName, false);

        // The dialog is shown only in the editing case; returning the same flag lets the caller
        // stop its action right after.
        if (isSequenceViewerEditingValue == true) {
            Dialogs.showMessageDialog("You must save the changes using the save button in the Sequence View before you can perform this action.", "Sequence View has unsaved changes");
        }
        return isSequenceViewerEditingValue;
    }

    protected void suggestUsingOtherExtractAnnotationsAction() {
        // Only a multi-row selection triggers the hint. The dialog's key lets the user suppress it
        // for good.
        if (eventSelectionModel.getSelected().size() > 1) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Extract Annotations", owner, Dialogs.DialogIcon.INFORMATION),
                    "There is another useful tool for extracting annotations. It can be found in the 'Tools' menu under 'Extract Annotations'.",
                    "AnnotationTableSuggestUsingOtherExtractAnnotationsAction", "Don't show this again");
        }
    }
}
