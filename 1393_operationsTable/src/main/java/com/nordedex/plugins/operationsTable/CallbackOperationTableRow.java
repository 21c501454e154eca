package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.utilities.OptionsViewer;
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
 * OperationCallback table row class which uses xml for persistence
 * of the operations table entry.
 */
public class CallbackOperationTableRow extends OperationTableRow implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {
    /**
     * the callback for this operation.
     */
    private OperationManagerCallback callback;

    /**
     * the name of this operation.
     */
    private String name;

    /**
     * the button to restore the progress frame if any.
     */
    private JButton popOutButton;

    /**
     * the button to show the operation's options, if any.
     */
    private JButton showOptionsButton;

    /**
     * the progress frame.
     */
    private ProgressFrame progressFrame;

    /**
     * the progress listener attached to the progress frame.
     */
    private ProgressListener progressListener;

    /**
     * the start date of this operation.
     */
    private Date startDate;

    /**
     * the status label for the operation.
     */
    private String status;

    /**
     * a list of the result URN's
     */
    List<URN> resultUrns = new ArrayList<URN>();

    /**
     * xml elements.
     */
    private static final String NAME_ELEMENT = "name";
    private static final String START_DATE_ELEMENT = "startDate";
    private static final String PROGRESS_ELEMENT = "progress";
    private static final String RESULT_URNS_ELEMENT = "operationResultDocumentsUrns";

    /**
     * Status labels.
     */
    private static final String CANCELED_STATUS = "Canceled";
    private static final String FINISHED_STATUS = "Finished";

    /**
     * the progress value if determinate.
     */
    private Double progressValue = null;

    /**
     * true if operation has an indeterminate progress.
     */
    private boolean indeterminate = false;

    /**
     * Runnable to update the status and the display
     */
    private Runnable updateTask = new Runnable() {
        public void run() {

            // Nothing is done until the first determinate progress value arrives, so a row that
            // has only reported indeterminate progress never finishes here.
            if (progressValue == null) return;

            // Once the row is marked finished or canceled it must not run the completion steps a
            // second time, because result URNs would be added twice and the listener would be
            // notified again.
            if (FINISHED_STATUS.equals(status) || CANCELED_STATUS.equals(status)) return;

            // MachineAccuracy.same is used instead of == because a progress such as 0.9999999 from
            // floating point arithmetic still counts as complete.
            if (MachineAccuracy.same(progressValue, 1)) {
                // A canceled progress frame also reports full progress, so checking for
                // cancellation is the only way to tell the two end states apart.
                if (progressFrame.isCanceled()) {
                    status = CANCELED_STATUS;
                } else {
                    status = FINISHED_STATUS;
                }
                // Clearing progressFrame makes isInProgress return false, and the null checks in
                // the pop out action and in cancel then turn them into no-ops.
                popOutButton = null;
                if (progressListener != null) {
                    progressFrame.removeProgressListener(progressListener);
                }
                progressFrame = null;

                //get the result urns.
                for (AnnotatedPluginDocument doc : callback.getResultDocuments()) {
                    resultUrns.add(doc.getURN());
                }

                //detach from the running operation and notify the listener.
                finish();
            }
            updateDisplay();
        }
    };

    /**
     * Create a row for a running operation.
     *
     * @throws IllegalArgumentException if the callback is null
     */
    public CallbackOperationTableRow(OperationManagerCallback operationManagerCallback) {
        if (operationManagerCallback == null) throw new IllegalArgumentException("operationCallbackImplementation is null");
        this.callback = operationManagerCallback;

        name = operationManagerCallback.getOperation().getActionOptions().getToolbarName();
        startDate = new Date();
        progressFrame = operationManagerCallback.getProgressFrame();

        if (progressFrame == null) {
            popOutButton = null;
        } else {
            progressListener = new ProgressListener() {
                protected void _setProgress(double progress) {
                    progressValue = progress;
                    indeterminate = false;
                    // Progress updates are batched through CallSoon with a 50 ms delay, so a burst
                    // of setProgress calls leads to few display refreshes. progressValue always
                    // holds the latest value when the task runs.
                    CallSoon.add(updateTask, 50, false);
                }

                protected void _setIndeterminateProgress() {
                    indeterminate = true;
                    updateDisplay();
                }

                protected void _setMessage(String message) {
                }

                // This listener only observes progress. Cancellation is read from the progress
                // frame itself in updateTask.
                public boolean isCanceled() {
                    return false;
                }

                public void setTitle(String title) {
                    // A title change renames the row, and the new name is what gets written to
                    // xml.
                    name = title;
                    updateDisplay();
                }
            };
            progressFrame.addProgressListener(progressListener);
            //add the pop out button
            popOutButton = createButton("Pop Out", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //get the progress frame if any.
                    if (progressFrame != null) {
                        // The window can be null, for example when the frame is not shown, so the
                        // pop out button then does nothing.
                        Window w = progressFrame.getWindow();
                        if (w != null) {
                            w.setVisible(true);
                        }
                    }
                }
            });
        }

        //add the show options button
        Options o = getOptions();
        if (o == null) {
            showOptionsButton = null;
        } else {
            // The options are fetched again on click; after fromXML clears the callback,
            // getOptions returns null and the click does nothing.
            showOptionsButton = createButton("Show Options", e -> {
                Options options = getOptions();
                if (options != null) {
                    OptionsViewer.showOptions(options, null);
                }
            });
        }
    }

    private JButton createButton(String name, ActionListener listener) {
        JButton button = new JButton(name);
        button.addActionListener(listener);
        // The button is not focusable, so clicking it inside the table does not take keyboard
        // focus from the table.
        button.setFocusable(false);
        button.setRolloverEnabled(false);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Cancel the operation's progress frame, if any.
     */
    protected void cancel() {
        if (progressFrame != null) {
            progressFrame.cancel();
        }
    }

    /**
     * Create a row from xml.
     *
     * @param xmlData - the xml to read.
     */
    public CallbackOperationTableRow(Element xmlData) throws XMLSerializationException {
        fromXML(xmlData);
    }

    public void fromXML(Element xmlData) throws XMLSerializationException {
        try {
            // A row restored from xml is always detached. It has no callback, progress frame or
            // buttons, so isInProgress is false and it cannot be canceled.
            callback = null;
            progressListener = null;

            //populate.
            name = xmlData.getChild(NAME_ELEMENT).getText();
            // The status is stored under the "progress" element; the numeric progress value itself
            // is never persisted.
            status = xmlData.getChild(PROGRESS_ELEMENT).getText();
            String date = xmlData.getChild(START_DATE_ELEMENT).getText();
            // The date is stored as epoch milliseconds in plain text, so a non-numeric value ends
            // up as an XMLSerializationException through the catch below.
            startDate = new Date(Long.parseLong(date));

            //make sure the buttons are null.
            popOutButton = null;
            showOptionsButton = null;
            progressFrame = null;

            resultUrns = parseResultUrns(xmlData);

            progressValue = null;
            indeterminate = false;

        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Writing the row to xml and reading it back clears every live reference (callback, frame,
     * buttons, progress value). The finished row then looks exactly like one loaded from storage.
     */
    private void refreshFromXml() {
        Element xml = toXML();
        try {
            fromXML(xml);
        } catch (XMLSerializationException e) {
            // Reading back xml that toXML has just produced is expected to succeed, so a failure
            // here is treated as unchecked.
            throw new RuntimeException(e);
        }
        updateDisplay();
    }

    public Element toXML() {
        Element element = new Element("callbackOperationTableRow");

        //add the name
        element.addContent(new Element(NAME_ELEMENT).setContent(new CDATA(name)));

        //add the date
        element.addContent(new Element(START_DATE_ELEMENT).setText("" + startDate.getTime()));

        //add the progress.
        element.addContent(new Element(PROGRESS_ELEMENT).setContent(new CDATA(status)));

        //add the urns.
        Element urnElement = new Element(RESULT_URNS_ELEMENT);
        for (URN urn : resultUrns) {
            urnElement.addContent(urn.toXML("operationResultDocumentUrn"));
        }
        element.addContent(urnElement);

        return element;
    }

    /**
     * does this xml block represent this row.
     *
     * @param xml - the xml to test.
     * @return - true if it does.
     */
    public boolean matchesXml(Element xml) {

        //check the name
        Element nameElement = xml.getChild(NAME_ELEMENT);
        if ((nameElement == null) || !nameElement.getText().equals(name)) return false;

        //check the date
        Element dateElement = xml.getChild(START_DATE_ELEMENT);
        // The date is compared as a millisecond string, which matches what toXML writes.
        if ((dateElement == null) || !dateElement.getText().equals("" + startDate.getTime())) return false;

        //check the status
        Element progressElement = xml.getChild(PROGRESS_ELEMENT);
        if ((progressElement == null) || !progressElement.getText().equals(status)) return false;

        //check the urns.
        List<URN> urnList;
        try {
            // The URNs are compared as a set with equal sizes, so their order in the xml does not
            // matter, but duplicate URNs could make two different lists compare as equal.
            urnList = parseResultUrns(xml);
        } catch (MalformedURNException e) {
            // A malformed URN is reported as an unchecked exception, because this method cannot
            // declare the checked one.
            throw new IllegalArgumentException("Was passed an element with a malformed URN: " + e.getMessage(), e);
        }

        if (urnList.size() != resultUrns.size()) return false;
        for (URN u : urnList) {
            if (!resultUrns.contains(u)) return false;
        }

        //done.
        return true;
    }

    /**
     * Is the operation still running? This is the case while the row is attached to a progress frame.
     *
     * @return true if the operation is in progress.
     */
    @Override
    public boolean isInProgress() {
        return progressFrame != null;
    }


    @Override
    public String getOperationDescription() {
        // Rows loaded from xml have no callback, so the description, remote service and options
        // are all null for them.
        if (callback == null) return null;
        return callback.getDescription();
    }

    /**
     * get the name of this operation.
     *
     * @return - the operation name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * the start date of this operation.
     *
     * @return - the start date of this operation.
     */
    @Override
    public Date getStartDate() {
        return startDate;
    }

    /**
     * the progress of this operation.
     *
     * @return - the value of the progress.
     */
    @Override
    public Double getProgressValue() {
        return progressValue;
    }

    /**
     * the status label for this progress.
     *
     * @return - a string denoting the status of the progress.
     */
    @Override
    public String getStatus() {
        return status;
    }

    /**
     * is this job currently determinate or not.
     *
     * @return - true if the job does not have a determinate progress.
     */
    @Override
    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public GeneiousRemoteService getRemoteService() {
        if (callback == null) return null;
        return callback.getRemoteService();
    }

    /**
     * the options that belong to this row.
     *
     * @return the options that belong to this row.
     */
    @Override
    public Options getOptions() {
        if (callback == null) return null;
        return callback.getOptions();
    }

    @Override
    public String getInfoItemText(String code) {
        // A "Select results" link is offered only for the importable info item, and only once
        // result URNs have been collected at finish.
        if (code.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode())) {
            if (!resultUrns.isEmpty()) {
                return "<html><a href=\"\">Select results</a></html>";
            }
        }
        return null;
    }

    @Override
    public AbstractAction getInfoItemAction(String code) {
        if (code.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultUrns.isEmpty()) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                    for (URN urn : resultUrns) {
                        // Result documents that can no longer be found by URN are skipped, so only
                        // the ones still present get selected.
                        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                        if (document != null) {
                            documents.add(document);
                        }
                    }
                    DocumentUtilities.selectDocuments(documents);
                }
            };
        }
        else {
            return null;
        }
    }

    @Override
    public JButton getPopOutButton() {
        return popOutButton;
    }

    @Override
    public JButton getShowOptionsButton() {
        return showOptionsButton;
    }

    /**
     * get the result urns from the given xml.
     *
     * @param xml - the xml to parse.
     * @return the list of result urns.
     */
    private static List<URN> parseResultUrns(Element xml) throws MalformedURNException {
        List<URN> result = new ArrayList<URN>();
        Element urnList = xml.getChild(RESULT_URNS_ELEMENT);
        // A missing URN list element gives an empty list rather than an error, so older xml
        // without results still loads.
        if (urnList != null) {
            for (Element urnElement : (List<Element>) urnList.getChildren()) {
                result.add(URN.fromXML(urnElement));
            }
        }
        return result;
    }

    private RowFinishedListener listener;

    public void setListener(RowFinishedListener listener) {
        this.listener = listener;
    }

    private void finish() {
        // The row is detached before the listener is notified, so the listener always sees the row
        // in its final persisted state.
        refreshFromXml();
        if (listener != null) {
            listener.rowFinished(this);
        }
    }

    public static interface RowFinishedListener {
        public void rowFinished(CallbackOperationTableRow row);
    }
}
