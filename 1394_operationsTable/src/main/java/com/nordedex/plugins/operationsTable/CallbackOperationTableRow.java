/*
 * Tracks one long-running operation as a table row, either live from an operation callback or
 * rebuilt from saved XML. A live row subscribes a ProgressListener to the callback's progress
 * frame and records fraction, indeterminate flag and title. Progress changes are scheduled through
 * CallSoon onto progressUpdater. When the fraction reaches 1, progressUpdater marks the row
 * Finished or Canceled, detaches from the frame, copies the result document URNs and notifies the
 * registered completion listener. toXML saves name, start time, state and URNs; the Element
 * constructor reads them back with no frame, button or callback, and a(Element) checks saved XML
 * against the current fields.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.utilities.SerializedXmlSerializableList;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Table row for a long running operation that is being tracked via a ProgressFrame
 */
public class CallbackOperationTableRow extends b implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {
    /**
     * Null on rows rebuilt from XML, which is why c() and a_8() check it before delegating.
     */
    private OperationManagerCallback operationCallback;
    private String name;
    private JButton popOutButton;
    private ProgressFrame progressFrame;
    private ProgressListener progressListener;
    private Date startDate;
    private String progressState;
    /**
     * Filled when the operation reaches full progress or when read back from XML; a(Element)
     * compares it without regard to order.
     */
    private List<URN> resultDocumentUrns = new ArrayList<URN>();

    /**
     * These child element names are shared by toXML, the Element constructor, a(Element) and
     * readResultUrns, so changing one stops previously saved rows from reading back or matching.
     */
    private static final String OPERATION_NAME_KEY = "name";
    private static final String OPERATION_START_DATE_KEY = "startDate";
    private static final String OPERATION_PROGRESS_KEY = "progress";
    private static final String OPERATION_RESULT_DOCUMENTS_URNS = "operationResultDocumentsUrns";
    /**
     * Terminal states: once progressState holds either one, later runs of progressUpdater return
     * at once, so the completion steps are not repeated.
     */
    private static final String CANCELED_STATE = "Canceled";
    private static final String FINISHED_STATE = "Finished";

    /**
     * Stays null until the first _setProgress call, and a_6 returns it unchanged, so callers must
     * accept null.
     */
    private Double progressFraction = null;
    private boolean indeterminate = false;

    public CallbackOperationTableRow(OperationManagerCallback operationCallbackImplementation) {
        // Rejected up front because the constructor dereferences the callback straight away.
        if(operationCallbackImplementation == null) {
            throw new IllegalArgumentException("operationCallbackImplementation is null");
        }
        this.operationCallback = operationCallbackImplementation;
        
        name = operationCallbackImplementation.a().getActionOptions().getToolbarName();
        startDate = new Date();
        progressFrame = operationCallbackImplementation.a();
        // With no progress frame, no listener is attached and no Pop Out button is made, so
        // progressUpdater is never scheduled for this row.
        if(progressFrame == null) {
            popOutButton = null;
        }
        else {
            progressListener = new ProgressListener() {
                @Override
                protected void _setProgress(double v) {
                    // Records the fraction and clears the indeterminate flag, then schedules
                    // progressUpdater through CallSoon; completion is detected only there.
                    progressFraction = v;
                    indeterminate = false;
                    CallSoon.add(progressUpdater, 50, false);
                }

                @Override
                protected void _setIndeterminateProgress() {
                    indeterminate = true;
                    a();
                }

                @Override
                protected void _setMessage(String s) {

                }

                @Override
                public boolean isCanceled() {
                    // Always reports not canceled; the canceled state is read from progressFrame
                    // inside progressUpdater instead.
                    return false;
                }

                @Override
                public void setTitle(String s) {
                    // The frame's title replaces the toolbar name taken in the constructor, and
                    // this is the name toXML saves.
                    name = s;
                    a();
                }
            };

            progressFrame.addProgressListener(progressListener);

            popOutButton = new JButton("Pop Out");
            popOutButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Needed because progressUpdater sets progressFrame to null on completion
                    // while the button can still be on screen.
                    if (progressFrame == null) {
                        return;
                    }
                    Window w = progressFrame.getWindow();
                    if (w == null) {
                        return;
                    }

                    w.setVisible(true);
                }
            });
            popOutButton.setFocusable(false);
            popOutButton.setRolloverEnabled(false);
            popOutButton.setFocusPainted(false);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is assigned before the listener
     * can schedule it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(FINISHED_STATE.equals(progressState) || CANCELED_STATE.equals(progressState)) {
                return;
            }
            // Completion means a fraction within machine accuracy of 1: for example, 0.5 only
            // refreshes the row, while 1.0 runs the finishing steps below.
            if(MachineAccuracy.same(progressFraction, 1)) {
                // A frame that reached 1 but reports canceled is recorded as Canceled; any other
                // is recorded as Finished.
                if(progressFrame.isCanceled()) {
                    progressState = CANCELED_STATE;
                }
                else{
                    progressState = FINISHED_STATE;
                }
                // Clearing the button, listener and frame makes b_2() return false and b_3() do
                // nothing from here on.
                popOutButton = null;
                if(progressListener != null) {
                    progressFrame.removeProgressListener(progressListener);
                }
                progressFrame = null;
                
                // The URNs are copied now so the row can still select its results after the frame
                // is gone and after a save to XML.
                for(AnnotatedPluginDocument doc : operationCallback.c()) {
                    resultDocumentUrns.add(doc.getURN());
                }
                // Runs after the state and URNs are set, so the listener sees the finished row.
                notifyCompleted();
            }

            a();
        }
    };

    /**
     * Cancels through the frame; does nothing once the operation has completed or for a row
     * rebuilt from XML.
     */
    protected void b_3() {
        if(progressFrame != null) {
            progressFrame.cancel();
        }
    }

    /**
     * Reconstitute element read in from a serialized instance of this class
     *
     * @param el XML to read from
     * @throws XMLSerializationException if there is a problem reading the element
     */
    public CallbackOperationTableRow(Element el) throws XMLSerializationException {
        // Any failure, such as a missing child element or a non-numeric start time, is wrapped as
        // XMLSerializationException.
        try {
            name = el.getChild(OPERATION_NAME_KEY).getText();
            progressState = el.getChild(OPERATION_PROGRESS_KEY).getText();
            String time = el.getChild(OPERATION_START_DATE_KEY).getText();
            startDate = new Date(Long.parseLong(time));

            // No progress bar, we have been deserialised
            popOutButton = null;
            // operationCallback and progressFraction also stay null, so c(), a_8() and a_6()
            // return null for such rows.
            progressFrame = null;

            resultDocumentUrns = readResultUrns(el);
        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }

    public Element toXML() {

        Element el = new Element("callbackOperationTableRow");
        el.addContent(new Element(OPERATION_NAME_KEY).setContent(new CDATA(this.name)));
        // The start time is saved as decimal milliseconds; for example, 1000 ms becomes the text
        // "1000", the same form a(Element) compares against.
        el.addContent(new Element(OPERATION_START_DATE_KEY).setText(""+ startDate.getTime()));
        el.addContent(new Element(OPERATION_PROGRESS_KEY).setContent(new CDATA(progressState)));

        Element urns = new Element(OPERATION_RESULT_DOCUMENTS_URNS);
        for(URN u: resultDocumentUrns) {
            urns.addContent(u.toXML("operationResultDocumentUrn"));
        }
        el.addContent(urns);

        return el;
    }

    /**
     * Returns true only when name, start millis and progress text match exactly and both URN lists
     * have equal size, with every URN from the element present here. For example, saved [u1,u2]
     * matches current [u2,u1]. A missing child gives false, and a malformed URN throws
     * IllegalArgumentException.
     */
    public boolean a(Element el) {
        Element nameElement = el.getChild(OPERATION_NAME_KEY);
        if(nameElement == null || !nameElement.getText().equals(this.name)) {
            return false;
        }

        Element startElement = el.getChild(OPERATION_START_DATE_KEY);
        if(startElement == null || !startElement.getText().equals(""+ this.startDate.getTime())) {
            return false;
        }

        Element progressElement = el.getChild(OPERATION_PROGRESS_KEY);
        if(progressElement == null || !progressElement.getText().equals(this.progressState)) {
            return false;
        }

        List<URN> checkUrns;
        try {
            checkUrns = readResultUrns(el);
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException("Was passed an element with a malformed URN: " + e.getMessage(), e);        }
        if(checkUrns.size() != resultDocumentUrns.size()) {
            return false;
        }
        for(URN u: checkUrns) {
            if(!resultDocumentUrns.contains(u)) {
                return false;
            }
        }

        return true;
    }

    public void fromXML(Element el) throws XMLSerializationException {
        // Rows are rebuilt only through the Element constructor; this method always throws.
        throw new UnsupportedOperationException();
    }

    public boolean b_2() {
        // True only while a live progress frame is attached, that is, until progressUpdater sees
        // completion.
        return progressFrame != null;
    }

    public String c() {
        if(operationCallback == null) {
            return null;
        }
        return operationCallback.a();
    }
    public String a_4() {
        return name;
    }

    public Date a_5() {
        return startDate;
    }

    public Double a_6() {
        return progressFraction;
    }

    public String b() {
        return progressState;
    }

    public boolean a_7() {
        return indeterminate;
    }

    public GeneiousRemoteService a_8() {
        if(operationCallback == null) {
            return null;
        }
        return operationCallback.a();
    }

    public String a_9(String infoItem) {
        // Only the importable info item gets a link, and only once result URNs exist; any other
        // item, or a row with no results, gets null.
        if(infoItem.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultDocumentUrns.isEmpty()) {
            return "<html><a href=\"\">Select results</a></html>";
        }
        return null;
    }

    public AbstractAction a(String infoItem) {
        // Uses the same condition as a_9, so an action exists exactly when the link is shown.
        if(infoItem.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultDocumentUrns.isEmpty()) {
            return new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // The dialog appears when selectDocuments returns false for the stored
                            // URNs.
                            if(!DocumentUtilities.selectDocuments(resultDocumentUrns)) {
                                Dialogs.showMessageDialog("<html><b>The result documents could not be found</b><br><br>They have probably been deleted.", "Unable to select Results");
                            }
                        }
                    };
        }
        return null;
    }

    public JButton a_10() {
        return popOutButton;
    }

    /**
     * A missing URN container gives an empty list, so rows saved without results read back with
     * none.
     */
    private static List<URN> readResultUrns(Element el) throws MalformedURNException {
        List<URN> result = new ArrayList<URN>();
        Element urns = el.getChild(OPERATION_RESULT_DOCUMENTS_URNS);
        if(urns != null) {
            for(Element e: (List<Element>)urns.getChildren()) {
                result.add(URN.fromXML(e));
            }
        }                
        return result;
    }

    private CallbackOperationTableRow.a listener;
    /**
     * Holds a single listener: a later call replaces the earlier one, and null turns notification
     * off.
     */
    public void a(CallbackOperationTableRow.a listener) {
        this.listener = listener;
    }

    public interface a {
        void a(CallbackOperationTableRow row);
    }

    /**
     * Called only from progressUpdater when completion is detected.
     */
    private void notifyCompleted() {
        if(listener != null) {
            listener.a(this);
        }
    }
}
