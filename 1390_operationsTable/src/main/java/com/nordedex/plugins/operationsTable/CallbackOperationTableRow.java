/*
 * Represents one operation in the operations table, driven either live by an operation manager
 * callback or restored from saved XML. While the operation runs, a one-second Swing timer and a
 * progress listener on the callback's progress frame feed progress, title and indeterminate state
 * into the row and call refresh. When progress reaches 1, progressUpdater records Finished or
 * Canceled, stamps the end date, detaches from the frame and collects the result document URNs.
 * notifyFinished then round-trips the row through toXML and fromXML, so it keeps only serialized
 * state, before telling the registered listener.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.utilities.SerializedXmlSerializableList;
import com.nordedex.utilities.OptionsViewer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.Timer;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;

public class CallbackOperationTableRow extends TableRow implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {

    /**
     * Null once the row is rebuilt from XML, which makes getJobUrl, getService and getOptions
     * return null.
     */
    private OperationManagerCallback operationCallback;
    private String title;
    private JButton popOutButton;
    private JButton showOptionsButton;

    /**
     * Non-null only while the operation runs; it is cleared on completion and in fromXML, and
     * isRunning tests exactly this.
     */
    private ProgressFrame progressFrame;
    private ProgressListener progressListener;
    private Date startDate;
    private Date endDate;
    /**
     * Package-visible so SelectResultsThread can pass it to document selection; it is filled from
     * the callback's result documents on completion or parsed back from XML.
     */
    List<URN> resultDocumentUrns = new ArrayList<URN>();

    /**
     * Null until completion, then FINISHED_STATUS or CANCELED_STATUS, or whatever text the
     * progress element held when restored from XML.
     */
    private String status;
    private static final String NAME_TAG = "name";
    private static final String START_DATE_TAG = "startDate";
    private static final String END_DATE_TAG = "endDate";
    private static final String PROGRESS_TAG = "progress";
    private static final String RESULT_URNS_TAG = "operationResultDocumentsUrns";

    private static final String CANCELED_STATUS = "Canceled";
    private static final String FINISHED_STATUS = "Finished";

    /**
     * Null means no numeric progress has been reported yet, and progressUpdater then does nothing.
     */
    private Double progressValue = null;
    private boolean indeterminate = false;

    private Timer refreshTimer;

    public CallbackOperationTableRow(OperationManagerCallback operationManagerCallback) {
        if(operationManagerCallback == null) {
            throw new IllegalArgumentException("operationCallbackImplementation is null");
        }
        this.operationCallback = operationManagerCallback;
        this.title = operationManagerCallback.getOperation().getActionOptions().getToolbarName();
        this.progressFrame = operationManagerCallback.getProgressFrame();
        // Takes the start time from the progress frame's creation time when there is one, so it
        // reflects when the operation began; otherwise the row's construction time is used.
        this.startDate = progressFrame != null ? new Date(progressFrame.getCreationTime()) : new Date();

        // A row without a progress frame gets no timer, no listener and no pop-out button, so it
        // never reaches the completion path in progressUpdater.
        if(progressFrame == null) {
            popOutButton = null;
        } else {
            //refresh every second
            refreshTimer = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refresh();
                }
            });
            refreshTimer.start();

            progressListener = new ProgressListener() {

                protected void _setProgress(double v) {
                    progressValue = v;
                    indeterminate = false;
                    // Coalesces bursts of progress reports: the updater is queued through CallSoon
                    // with a 50 ms delay instead of refreshing on every report.
                    CallSoon.add(progressUpdater, 50, false);
                }

                protected void _setIndeterminateProgress() {
                    indeterminate = true;
                    refresh();
                }

                protected void _setMessage(String s) {
                }

                // Reports not canceled; cancellation is read from the progress frame itself in
                // progressUpdater.
                public boolean isCanceled() {
                    return false;
                }

                public void setTitle(String s) {
                    title = s;
                    refresh();
                }
            };
            progressFrame.addProgressListener(progressListener);

            popOutButton = createButton("Pop Out", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The frame may have been cleared by completion after this button was created,
                    // so it is checked again on each click.
                    if(progressFrame != null) {
                        Window window = progressFrame.getWindow();
                        if(window != null) {
                            window.setVisible(true);
                        }
                    }
                }
            });
        }

        // getOptions reads operationCallback, which was already assigned above, so the button
        // exists only when the callback supplies options.
        if(getOptions() == null) {
            showOptionsButton = null;
        } else {
            showOptionsButton = createButton("Show Options", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Options options = getOptions();
                    if(options != null) {
                        OptionsViewer.showOptions(options, null);
                    }
                }
            });
        }
    }


    private JButton createButton(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.addActionListener(listener);
        button.setFocusable(false);
        button.setRolloverEnabled(false);
        button.setFocusPainted(false);
        return button;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(progressValue == null) {
                return;
            }
            // Once a terminal status is set, later queued updates return here, so the completion
            // block runs at most once; restored rows with such a status are skipped as well.
            if("Finished".equals(status) || "Canceled".equals(status)) {
                return;
            }

            // Uses a tolerance comparison rather than exact equality, so a value a rounding error
            // below 1 still counts as done.
            if (MachineAccuracy.same(progressValue, 1)) {
                if (progressFrame.isCanceled()) {
                    status = CANCELED_STATUS;
                } else {
                    status = FINISHED_STATUS;
                }
                endDate = new Date();
                stopTimer();
                popOutButton = null;
                if (progressListener != null) {
                    // Detaches the listener so the finished frame stops driving this row; nulling
                    // progressFrame below then makes isRunning return false.
                    progressFrame.removeProgressListener(progressListener);
                }
                progressFrame = null;
                // The cast through a raw List is unchecked; an element that is not an
                // AnnotatedPluginDocument would fail with ClassCastException inside the loop.
                for(AnnotatedPluginDocument doc : (List<AnnotatedPluginDocument>) (List) operationCallback.getResultDocuments()) {
                    resultDocumentUrns.add(doc.getURN());
                }
                // notifyFinished reloads the row from its own XML, which also nulls
                // operationCallback and progressValue before the listener is told.
                notifyFinished();

            }
            // Runs for every non-terminal progress report as well as after completion.
            refresh();

        }
    };

    /**
     * Cancels through the progress frame and stops the timer even if the frame is already gone;
     * the status becomes Canceled only later, when progress reaches 1 and the frame reports
     * canceled.
     */
    protected void cancel() {
        if(progressFrame != null) {
            progressFrame.cancel();
        }
        stopTimer();
    }

    /**
     * Nulls the timer after stopping it, so repeated calls do nothing.
     */
    private void stopTimer() {
        if(refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    /**
     * Builds a detached row with no callback, frame, timer or buttons, so it never receives live
     * updates.
     */
    public CallbackOperationTableRow(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // A missing name, progress or start-date child makes getText throw NullPointerException,
        // which the catch wraps as XMLSerializationException.
        try {
            operationCallback = null;
            progressListener = null;

             title = element.getChild(NAME_TAG).getText();
            status = element.getChild(PROGRESS_TAG).getText();
            String startDate = element.getChild(START_DATE_TAG).getText();
            this.startDate = new Date(Long.parseLong(startDate));
            Element endDateElement = element.getChild(END_DATE_TAG);
            // The end date is optional; an absent child leaves endDate null.
            this.endDate = endDateElement == null ? null : new Date(Long.parseLong(endDateElement.getText()));
            this.popOutButton = null;
            this.showOptionsButton = null;
            this.progressFrame = null;
            this.resultDocumentUrns = parseResultUrns(element);
            this.progressValue = null;
            this.indeterminate = false;

        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Round-trips through XML to drop the callback, frame and progress value; a serialization
     * failure is rethrown unchecked because notifyFinished declares no checked exception.
     */
    private void reload() {
        Element xml = toXML();
        try {
            fromXML(xml);
            refresh();
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element toXML() {
        Element element = new Element("callbackOperationTableRow");
        element.addContent(new Element(NAME_TAG).setContent(new CDATA(title)));
        // Dates are stored as epoch milliseconds in decimal text, so 1500 ms becomes "1500", which
        // fromXML reads back with Long.parseLong.
        element.addContent(new Element(START_DATE_TAG).setText("" + startDate.getTime()));
        if (endDate != null) {
            element.addContent(new Element(END_DATE_TAG).setText("" + endDate.getTime()));
        }
        element.addContent(new Element(PROGRESS_TAG).setContent(new CDATA(status)));
        Element urnsElement = new Element(RESULT_URNS_TAG);
        for(URN resultUrn : resultDocumentUrns) {
            urnsElement.addContent(resultUrn.toXML("operationResultDocumentUrn"));
        }
        element.addContent(urnsElement);

        return element;
    }


    @Override
    public boolean matchesElement(Element element) {
        Element titleElement = element.getChild(NAME_TAG);
        if (titleElement != null && titleElement.getText().equals(title)) {
            Element startDate = element.getChild(START_DATE_TAG);
            if (startDate != null && startDate.getText().equals("" + this.startDate.getTime())) {
                Element endDateElement = element.getChild(END_DATE_TAG);
                if(!Objects.equals(this.endDate == null ? null : "" + this.endDate.getTime(), endDateElement == null ? null : endDateElement.getText())) {
                    return false;
                }
                Element progress = element.getChild(PROGRESS_TAG);
                if (progress != null && progress.getText().equals(status)) {
                    List<URN> urns;
                    try {
                        urns = parseResultUrns(element);
                    } catch (MalformedURNException e) {
                        // A malformed URN is rethrown unchecked because matchesElement declares no
                        // checked exception.
                        throw new IllegalArgumentException("Was passed an element with a malformed URN: " + e.getMessage(), e);
                    }
                    if(urns.size() != resultDocumentUrns.size()) {
                        return false;
                    }
                    for(URN urn : urns) {
                        if(!resultDocumentUrns.contains(urn)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        return progressFrame != null;
    }

    @Override
    public String getJobUrl() {
        if(operationCallback == null) {
            return null;
        }
        return operationCallback.getJobUrl();
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public Date getCreated() {
        return startDate;
    }

    @Override
    public Date getFinished() {
        return endDate;
    }

    @Override
    public Double getProgress() {
        return progressValue;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public GeneiousRemoteService getService() {
        if(operationCallback == null) {
            return null;
        }
        return operationCallback.getService();
    }

    @Override
    public Options getOptions() {
        if(operationCallback == null) {
            return null;
        }
        return operationCallback.getOptions();
    }

    @Override
    public String getJobInfoLabel(String itemCode) {
        // The "Select results" link is shown only for the importable-info item, and only when at
        // least one result URN was recorded.
        if(itemCode.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultDocumentUrns.isEmpty()) {
            return "<html><a href=\"\">Select results</a></html>";
        }
        return null;
    }

    @Override
    public AbstractAction getJobInfoAction(String itemCode) {
        if(itemCode.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultDocumentUrns.isEmpty()) {
            // The action is built with this row, and SelectResultsThread later reads
            // row.resultDocumentUrns through it.
            return new SelectResultsAction(this);
        }
        return null;
    }

    @Override
    public JButton getCancelButton() {
        return popOutButton;
    }

    @Override
    public JButton getPopOutButton() {
        return showOptionsButton;
    }

    /**
     * A missing container element yields an empty list rather than an error; a single malformed
     * child URN aborts the whole parse.
     */
    private static List<URN> parseResultUrns(Element element) throws MalformedURNException {
        List<URN> toReturn = new ArrayList<URN>();
        Element resultUrnsElement = element.getChild(RESULT_URNS_TAG);
        if(resultUrnsElement != null) {
            for(Element urnElement : (List<Element>)resultUrnsElement.getChildren()) {
                toReturn.add(URN.fromXML(urnElement));
            }
        }
        return toReturn;
    }

    /**
     * Holds a single listener, so a second call replaces the first.
     */
    public void addListener(RowListener rowListener) {
        listener = rowListener;
    }

    private CallbackOperationTableRow.RowListener listener;

    public interface RowListener {
        void onRowFinished(CallbackOperationTableRow row);
    }

    /**
     * The reload happens before the listener is called, so the listener sees only the serialized
     * state.
     */
    private void notifyFinished() {
        reload();
        if(listener != null) {
            listener.onRowFinished(this);
        }
    }
}
