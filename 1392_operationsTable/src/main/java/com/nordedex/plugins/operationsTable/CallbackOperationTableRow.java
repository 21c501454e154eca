/*
 * Models one operation as a table row that is either live, fed by an operation callback and its
 * progress frame, or restored from XML with only its name, start time, progress text and result
 * URNs. While live, a progress listener on the frame stores each reported fraction and schedules a
 * completion check. Once the fraction reaches one, that check records Finished or Canceled,
 * detaches from the frame, gathers the result document URNs and tells the registered listener.
 * Serialisation, the XML constructor and the element comparison all read and write the same four
 * children.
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
import com.nordedex.utilities.ak;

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

public class CallbackOperationTableRow extends b implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {
    private OperationManagerCallback callback;
    private String name;
    private JButton popOutButton;
    private JButton optionsButton;
    private ProgressFrame progressFrame;
    private ProgressListener progressListener;
    private Date startDate;
    private String progress;
    /**
     * Filled on completion or from XML; when it is non-empty, the "Select results" link and its
     * action are offered.
     */
    List<URN> resultUrns = new ArrayList<URN>();

    /**
     * Element names shared by toXML, the XML constructor and a(Element); renaming one stops
     * previously saved rows from being read or matched.
     */
    private static final String NAME = "name";
    private static final String START_DATE = "startDate";
    private static final String PROGRESS = "progress";
    private static final String RESULT_URNS = "operationResultDocumentsUrns";
    /**
     * Once progress holds either value, the completion check returns at once, so completion
     * handling runs at most once per row.
     */
    private static final String CANCELED = "Canceled";
    private static final String FINISHED = "Finished";

    /**
     * Stays null until the frame first reports a fraction; rows restored from XML keep it null.
     */
    private Double progressValue = null;
    private boolean indeterminate = false;

    /**
     * A null callback is rejected with IllegalArgumentException. When the callback has no progress
     * frame, no listener is registered and no pop-out button is made.
     */
    public CallbackOperationTableRow(final OperationManagerCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("operationCallbackImplementation is null");
        }
        this.callback = callback;
        // Initial row name, which the listener's setTitle may later replace.
        this.name = callback.a().getActionOptions().getToolbarName();
        this.startDate = new Date();
        this.progressFrame = callback.a();
        if (progressFrame != null) {
            progressListener = new ProgressListener() {
                @Override
                protected void _setProgress(double progressFraction) {
                    // Every fraction update clears the indeterminate flag and hands the completion
                    // check to CallSoon instead of running it inline.
                    progressValue = progressFraction;
                    indeterminate = false;
                    CallSoon.add(checkProgressRunnable, 50, false);
                }

                @Override
                protected void _setIndeterminateProgress() {
                    indeterminate = true;
                    a();
                }

                @Override
                protected void _setMessage(String message) {
                }

                // The listener never reports cancellation itself; the completion check reads
                // cancellation from the frame.
                @Override
                public boolean isCanceled() {
                    return false;
                }

                public void setTitle(String title) {
                    name = title;
                    a();
                }
            };
            // Removed again in the completion check, so a finished row stops receiving updates.
            progressFrame.addProgressListener(progressListener);

            popOutButton = createButton("Pop Out", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Completion sets progressFrame to null, but the table may still hold this
                    // button, so a click after that does nothing.
                    if (progressFrame == null) {
                        return;
                    }
                    Window window = progressFrame.getWindow();
                    if (window != null) {
                        window.setVisible(true);
                    }
                }
            });
        }

        // The options button exists only when a_9 returns non-null options.
        final Options options = a_9();
        if (options == null) {
            optionsButton = null;
        } else {
            optionsButton = createButton("Show Options", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ak.a(options, null);
                }
            });
        }
    }

    /**
     * Buttons are shown inside table rows, so focus, rollover and focus painting are turned off.
     */
    private JButton createButton(String label, ActionListener actionListener) {
        JButton button = new JButton(label);
        button.addActionListener(actionListener);
        button.setFocusable(false);
        button.setRolloverEnabled(false);
        button.setFocusPainted(false);
        return button;
    }

    // Once progress reaches completion, marks the row finished or canceled and collects the result documents.
    private Runnable checkProgressRunnable = new Runnable() {
        public void run() {
            if (FINISHED.equals(progress) || CANCELED.equals(progress)) {
                return;
            }
            // Compares with a tolerance, so a fraction just short of 1.0 still counts as complete.
            // progressValue is assigned before every scheduling, so it is set here.
            if (MachineAccuracy.same(progressValue, 1)) {
                if (progressFrame.isCanceled()) {
                    progress = CANCELED;
                } else {
                    progress = FINISHED;
                }
                // Clearing the frame makes b_2 return false and b_4 a no-op from now on.
                popOutButton = null;
                if (progressListener != null) {
                    progressFrame.removeProgressListener(progressListener);
                }
                progressFrame = null;
                // The callback's list is cast through a raw List to treat its elements as
                // documents.
                for (AnnotatedPluginDocument annotatedPluginDocument : (List<AnnotatedPluginDocument>) (List) callback.c()) {
                    resultUrns.add(annotatedPluginDocument.getURN());
                }
                // Called after the URNs are collected, so the listener already sees the results.
                notifyListener();
            }
            // Runs on every check, whether or not the operation has completed.
            a();
        }
    };

    private Listener listener;

    /**
     * Cancels only while the row still has a frame; finished or restored rows ignore it.
     */
    protected void b_4() {
        if (progressFrame != null) {
            progressFrame.cancel();
        }
    }

    /**
     * Any missing child, non-numeric start time or malformed URN becomes an
     * XMLSerializationException. The callback stays null, so c, a_8 and a_9 return null for
     * restored rows.
     */
    public CallbackOperationTableRow(Element element) throws XMLSerializationException {
        try {
            this.name = element.getChild(NAME).getText();
            this.progress = element.getChild(PROGRESS).getText();
            String date = element.getChild(START_DATE).getText();
            // The start time is stored as epoch milliseconds, so the text "1000" restores a Date
            // one second after the epoch.
            startDate = new Date(Long.parseLong(date));
            this.optionsButton = null;
            this.popOutButton = null;
            this.progressFrame = null;

            resultUrns = parseUrns(element);
        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }

    @Override
    public Element toXML() {
        // Name and progress are written as CDATA so any characters in them survive; the start date
        // is written as its millisecond count.
        Element rootElement = new Element("callbackOperationTableRow");
        rootElement.addContent(new Element(NAME).setContent(new CDATA(name)));
        rootElement.addContent(new Element(START_DATE).setText("" + startDate.getTime()));
        rootElement.addContent(new Element(PROGRESS).setContent(new CDATA(progress)));
        Element urnsElement = new Element(RESULT_URNS);
        for (URN urn : resultUrns) {
            urnsElement.addContent(urn.toXML("operationResultDocumentUrn"));
        }
        rootElement.addContent(urnsElement);
        return rootElement;
    }

    @Override
    public boolean a(Element element) {
        Element child = element.getChild(NAME);
        if (child == null || !child.getText().equals(name)) {
            return false;
        }
        child = element.getChild(START_DATE);
        if (child == null || !child.getText().equals("" + startDate.getTime())) {
            return false;
        }
        child = element.getChild(PROGRESS);
        if (child == null || !child.getText().equals(progress)) {
            return false;
        }
        List<URN> urns;
        try {
            urns = parseUrns(element);
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException("Was passed an element with a malformed URN: " + e.getMessage(), e);
        }
        if (urns.size() != resultUrns.size()) {
            return false;
        }
        for (URN urn : urns) {
            if (!resultUrns.contains(urn)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b_2() {
        return progressFrame != null;
    }

    @Override
    public String c() {
        if (callback == null) {
            return null;
        }
        return callback.a();
    }

    @Override
    public String a_4() {
        return name;
    }

    @Override
    public Date a_5() {
        return startDate;
    }

    @Override
    public Double a_6() {
        return progressValue;
    }

    @Override
    public String b_3() {
        return progress;
    }

    @Override
    public boolean a_7() {
        return indeterminate;
    }

    @Override
    public GeneiousRemoteService a_8() {
        if (callback == null) {
            return null;
        }
        return callback.a();
    }

    @Override
    public Options a_9() {
        if (callback == null) {
            return null;
        }
        return callback.a();
    }

    @Override
    public String a_10(String infoItem) {
        // Link text is returned only for the importable info item and only once results exist;
        // otherwise null.
        if (infoItem.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultUrns.isEmpty()) {
            return "<html><a href=\"\">Select results</a></html>";
        }
        return null;
    }

    @Override
    public AbstractAction a(String infoItem) {
        // Uses the same condition as a_10, so an action exists exactly when the link text is
        // shown.
        if (infoItem.equals(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode()) && !resultUrns.isEmpty()) {
            return new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Here, this is the anonymous action, not the row.
                    new t(this, "SelectDocuments").start();
                }
            };
        }
        return null;
    }

    @Override
    public JButton a_11() {
        return popOutButton;
    }

    @Override
    public JButton b() {
        return optionsButton;
    }

    /**
     * A missing wrapper element yields an empty list rather than an error. Each child is parsed by
     * URN.fromXML in document order.
     */
    private static List<URN> parseUrns(Element element) throws MalformedURNException {
        List<URN> urns = new ArrayList<URN>();
        Element urnElement = element.getChild(RESULT_URNS);
        if (urnElement != null) {
            for (Object o : urnElement.getChildren()) {
                urns.add(URN.fromXML((Element) o));
            }
        }
        return urns;
    }

    /**
     * Holds one listener; a new call replaces the previous one, and null disables notification.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.rowCompleted(this);
        }
    }

    public static interface Listener {
        public void rowCompleted(CallbackOperationTableRow row);
    }
}
