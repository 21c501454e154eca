/*
 * Stores the viewer's current appearance as Jmol state script text in the document's additional
 * XML under the 'state' code, and reads it back. Saving fetches the viewer's state, strips the
 * inline atom data and frame lines, and appends a Model line. It then stores the result, disables
 * itself and fires its action listeners, and failures go to a dialog or, when requested, to
 * JmolCrashedRetrievingStateException. Requests to enable are dropped until a property change
 * listener has been added. Reading falls back to a plain document field and moves its value into
 * the XML.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListenerManager;

public class SaveAction extends GeneiousAction {

    /**
     * Its code serves both as the XML element name and as the key under which the additional XML
     * is stored.
     */
    private final static DocumentField stateField = DocumentField.createStringField("State", "current appearance of this molecule", "state");
    private final JmolViewer viewer;

    private AnnotatedPluginDocument document;


    SaveAction(JmolViewer viewer) {
        super(new GeneiousActionOptions("Save", "Save the current appearance of this molecule", StandardIcons.save.getIcons()));
        this.viewer = viewer;
    }

    private boolean mayEnable = false;

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mayEnable = true;
        super.addPropertyChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean newValue) {
        // Disabling always goes through; enabling is ignored until mayEnable has been set by a
        // listener registration.
        if(newValue && !mayEnable) {
            return;
        }
        super.setEnabled(newValue);
    }

    void setDocument(AnnotatedPluginDocument document) {
        this.document = document;
    }
    
    private final SimpleListenerManager actionListeners = new SimpleListenerManager();

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // With false, save reports problems in dialogs and does not throw, so this catch does
            // not run.
            save(false);
        } catch (JmolCrashedRetrievingStateException e1) {
            throw new RuntimeException("should never happen");
        }
    }

    private void save(boolean throwExceptionOnCrash) throws JmolCrashedRetrievingStateException {
        // A null state means the viewer hit one of the recognised crashes.
        String state = getStateFromViewerOrNullIfGettingItCrashed();
        if(state != null) {
            Exception saveError = saveState(state);
            if(saveError == null) {
                // After a successful save the button stays disabled until a later action
                // re-enables it.
                setEnabled(false);
                actionListeners.fire();
            } else {
                String errorMessage = "Couldn't save structure state.  Reason: " + StringUtilities.formatStackTrace(saveError);
                if(throwExceptionOnCrash) {
                    throw new JmolCrashedRetrievingStateException(errorMessage);
                } else {
                    Dialogs.showMessageDialog(errorMessage);
                }
            }
        } else {
            String crashError = "Couldn't save structure state, as jmol's viewer crashed whilst getting state information.";
            if(throwExceptionOnCrash) {
                throw new JmolCrashedRetrievingStateException(crashError);
            } else {
                Dialogs.showMessageDialog(crashError);
            }
        }
    }

    /**
     * Returning the IOException instead of throwing lets getSavedState test whether the write
     * succeeded without a try block.
     */
    private Exception saveState(String state) {
        Element additionalXml = new Element(stateField.getCode());
        additionalXml.setText(state);
        try {
            document.setAdditionalXml(stateField.getCode(), true, additionalXml);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    private String getStateFromViewerOrNullIfGettingItCrashed() {
        String stateInfo;
        try {
            // Only NullPointerExceptions whose stack trace matches a listed crash become a null
            // result; any other one is rethrown unchanged.
            stateInfo = viewer.getStateInfo();
        } catch (NullPointerException e) {
            if (isCrashAKnownGetStateCrash(e)) {
                return null;
            } else {
                throw e;
            }
        }
        return getActualStateSection(stateInfo);
    }

    /**
     * Each entry lists frames from the top of the stack downward; the second matches when the top
     * frame is Viewer.loadShape and the next is GlobalSettings.getState.
     */
    private static final List<List<KnownCrashFrame>> KNOWN_JMOL_CRASHES_GETTING_STATE = Arrays.asList(
            Arrays.asList(
                    new KnownCrashFrame("org.jmol.viewer.Viewer", "getStateInfo")
            ),
            Arrays.asList(
                    new KnownCrashFrame("org.jmol.viewer.Viewer", "loadShape"),
                    new KnownCrashFrame("org.jmol.viewer.StateManager.GlobalSettings", "getState")
            )
    );

    private boolean isCrashAKnownGetStateCrash(RuntimeException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            for (List<KnownCrashFrame> knownCrash : KNOWN_JMOL_CRASHES_GETTING_STATE) {
                boolean matched = true;
                // Frames are compared position by position from the top, and a single mismatch
                // rejects the pattern before the next one is tried.
                for (int i = 0; i < Math.min(knownCrash.size(), stackTrace.length); i++) {
                    StackTraceElement element = stackTrace[i];
                    KnownCrashFrame expected = knownCrash.get(i);
                    if (!element.getClassName().equals(expected.getClassName()) || !element.getMethodName().equals(expected.getMethodName())) {
                        matched = false;
                    }
                }
                if (matched) return true;
            }
        }
        return false;
    }


    /**
     * Holds a class and method name to compare with one stack trace frame.
     */
    private static class KnownCrashFrame {
        private String className;
        private String methodName;

        private KnownCrashFrame(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }
    }

    /**
     * Without a document the result is empty. The XML copy is preferred. If it is absent, the
     * plain field is used and written to XML, and the field is cleared only when that write
     * succeeded, though the value is returned either way.
     */
    String getSavedState() {
        if(document == null) {
            return "";
        }
        try {
            Element additional = document.getAdditionalXml(stateField.getCode(), true);
            if(additional != null) {
                return additional.getText();
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog("Couldn't restore structure state.  Reason: " + StringUtilities.formatStackTrace(e)); //should never really happen
            return "";
        }
        String state = (String)document.getFieldValue(stateField);
        if(state != null) {
            if(saveState(state) == null) {
                document.setFieldValue(stateField, null); //migrate the state
            }
            return state;
        }
        return "";
    }

    /**
     * Lines from one whose trimmed text starts with 'data ' through the one containing end "model
     * inline" are dropped, as are lines starting with 'frame '. For example, 'load x', 'data
     * "model inline"', two atom lines, 'end "model inline"', 'frame 1', 'color red' leaves only
     * 'load x' and 'color red'.
     */
    private String getActualStateSection(String stateInfo) {
        BufferedReader br = new BufferedReader(new StringReader(stateInfo));
        boolean insideAtoms = false;
        StringBuilder builder = new StringBuilder();
        try {
            for (String thisLine = br.readLine(); thisLine != null; thisLine = br.readLine()) {
                if(!insideAtoms) {
                    if(thisLine.trim().startsWith("data ")) {
                        insideAtoms = true;
                    } else if(!thisLine.startsWith("frame ")) {
                        builder.append(thisLine).append("\n");
                    }
                } else {
                    if(thisLine.contains("end \"model inline\"")) {
                        insideAtoms = false;
                    }
                }
            }
        } catch (IOException e) {
            //todo: handle
        }
        return builder.toString() + getModelScript();
    }

    private String getModelScript() {
        // JmolViewer.getDisplayModelIndex() is 0-based, while the Model command counts from 1
        return "Model " + (viewer.getDisplayModelIndex() + 1) + "\n";
    }

    /**
     * Exception to be thrown indicating that the jmol library crashed whilst getting the state of the viewer
     */
    public static class JmolCrashedRetrievingStateException extends Exception {
        public JmolCrashedRetrievingStateException() {
        }

        public JmolCrashedRetrievingStateException(String message) {
            super(message);
        }

        public JmolCrashedRetrievingStateException(String message, Throwable cause) {
            super(message, cause);
        }

        public JmolCrashedRetrievingStateException(Throwable cause) {
            super(cause);
        }
    }
}
