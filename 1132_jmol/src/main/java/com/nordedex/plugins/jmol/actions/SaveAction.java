/*
 * Stores the viewer's current appearance in the document's additional XML and reads it back. A
 * save asks the viewer for its state, removes embedded model data and frame lines, appends a model
 * line, and stores the text under the field code; success disables the action and fires
 * actionListeners, failure shows a dialog. NullPointerExceptions raised inside the viewer while
 * producing state are matched against listed stack frames and reported as a failed save, while
 * others propagate. getSavedState prefers the XML and moves a value found in the older document
 * field into it. setDocument must be called before a save.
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
     * Its code is both the XML element name and the key for setAdditionalXml and getAdditionalXml;
     * the field itself is read only for older values.
     */
    private static final DocumentField stateField = DocumentField.createStringField("State", "current appearance of this molecule", "state");

    private final JmolViewer viewer;
    /**
     * Null until setDocument; getSavedState then returns an empty string.
     */
    private AnnotatedPluginDocument document;

    SaveAction(JmolViewer viewer) {
        super(new GeneiousActionOptions("Save", "Save the current appearance of this molecule", StandardIcons.save.getIcons()));
        this.viewer = viewer;
    }

    //hacky way to avoid the enabled state from being initialised before it's actually done
    private boolean mayEnable = false;

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The first listener registration sets mayEnable, and nothing clears it again.
        mayEnable = true;
        super.addPropertyChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling always goes through; enabling is dropped until mayEnable is set.
        if(enabled && !mayEnable) {
            return;
        }
        super.setEnabled(enabled);
    }

    void setDocument(AnnotatedPluginDocument document) {
        this.document = document;
    }

    /**
     * Fired once after each successful save.
     */
    private final SimpleListenerManager actionListeners = new SimpleListenerManager();

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // With savingAutomatically false, failures are shown in a dialog and never thrown, so
            // the catch only satisfies the checked signature.
            save(false);
        } catch (JmolCrashedRetrievingStateException crash) {
            throw new RuntimeException("should never happen");
        }
    }

    /**
     * savingAutomatically chooses between throwing JmolCrashedRetrievingStateException and showing
     * a dialog, for both failures: a viewer crash while getting state, and an IOException while
     * storing.
     */
    private void save(boolean savingAutomatically) throws JmolCrashedRetrievingStateException {
        String state = getStateFromViewerOrNullIfGettingItCrashed();
        if(state != null) {
            Exception saveException = saveState(state);
            if(saveException == null) {
                // Disabled because the stored state now matches the viewer.
                setEnabled(false);
                actionListeners.fire();
            }
            else {
                String errorMessage = "Couldn't save structure state.  Reason: " + StringUtilities.formatStackTrace(saveException);
                if(savingAutomatically) {
                    throw new JmolCrashedRetrievingStateException(errorMessage);
                }
                Dialogs.showMessageDialog(errorMessage);
            }
        }
        else {
            String errorMessage = "Couldn't save structure state, as jmol's viewer crashed whilst getting state information.";
            if(savingAutomatically) {
                throw new JmolCrashedRetrievingStateException(errorMessage);
            }
            Dialogs.showMessageDialog(errorMessage);
        }
    }


    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    private Exception saveState(String state) {
        // The IOException is returned rather than thrown so each caller picks its own handling;
        // null means stored.
        Element field = new Element(stateField.getCode());
        field.setText(state);
        try {
            document.setAdditionalXml(stateField.getCode(), true, field);
        }
        catch (IOException e) {
            return e;
        }
        return null;
    }

    private String getStateFromViewerOrNullIfGettingItCrashed() {
        String state;
        try {
            state = viewer.getStateInfo();
        }
        catch (NullPointerException e) {
            //jmol sometimes throws this exception when getting state.
            if(isCrashAKnownGetStateCrash(e)) {
                return null;
            }
            else {
                throw e;
            }
        }
        // Any exception other than NullPointerException from getStateInfo propagates to the
        // caller.
        return getActualStateSection(state);
    }

    /**
     * Each inner list gives expected frames from the top of the stack down: the first matches a
     * throw inside Viewer.getStateInfo, the second a throw in Viewer.loadShape called from
     * GlobalSettings.getState.
     */
    private static final List<List<StackFrameSpec>> KNOWN_JMOL_CRASHES_GETTING_STATE = Arrays.asList(
            Arrays.asList(new StackFrameSpec("org.jmol.viewer.Viewer", "getStateInfo")),
            Arrays.asList(new StackFrameSpec("org.jmol.viewer.Viewer", "loadShape"), new StackFrameSpec("org.jmol.viewer.StateManager.GlobalSettings", "getState"))
    );

    private boolean isCrashAKnownGetStateCrash(RuntimeException exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        if(stackTrace != null  && stackTrace.length > 0) {
            for(List<StackFrameSpec> knownCrashStack : KNOWN_JMOL_CRASHES_GETTING_STATE) {
                //todo - find out if the stack trace will always be up to date.  May have to take the inlining of methods on different java versions into account
                boolean correctStack = true;
                // Only the first min(spec length, trace length) frames are compared, so a
                // one-frame trace in Viewer.loadShape still matches the second spec.
                for(int i = 0; i < Math.min(knownCrashStack.size(), stackTrace.length); i++) {
                    StackTraceElement element = stackTrace[i];
                    StackFrameSpec expected = knownCrashStack.get(i);
                    if(!(element.getClassName().equals(expected.getClassName()) && element.getMethodName().equals(expected.getMethodName()))) {
                        correctStack = false;
                    }
                }
                if(correctStack) {
                    return true;
                }
            }
        }
        return false;
    }

    String getSavedState() {
        if(document == null) {
            return "";
        }
        try {
            // The XML element wins; the older document field is consulted only when no element
            // exists.
            Element stateElement = document.getAdditionalXml(stateField.getCode(), true);
            if(stateElement != null) {
                return stateElement.getText();
            }
        }
        catch (IOException e) {
            // A read failure shows a dialog and returns an empty string, which callers treat as
            // nothing saved.
            Dialogs.showMessageDialog("Couldn't restore structure state.  Reason: " + StringUtilities.formatStackTrace(e));
            return "";
        }
        //legacy
        Object stateFieldValue = document.getFieldValue(stateField);
        if(stateFieldValue != null) {
            //noinspection ThrowableResultOfMethodCallIgnored
            if(saveState((String)stateFieldValue) == null) {
                document.setFieldValue(stateField, null);
            }
            return (String)stateFieldValue;
        }

        return "";
    }

    /**
     * Drops each block from a line whose trimmed text starts with "data " through the line
     * containing end "model inline", plus "frame " lines outside blocks; "zoom 100", data line,
     * atom line, end line, "spin on" keeps only "zoom 100" and "spin on".
     */
    private String getActualStateSection(String state) {
        BufferedReader reader = new BufferedReader(new StringReader(state));
        boolean inData = false;
        StringBuilder script = new StringBuilder();
        try {
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                if(!inData) {
                    if(line.trim().startsWith("data ")) {
                        inData = true;
                    }
                    else if(!line.startsWith("frame ")) {
                        script.append(line).append("\n");
                    }
                }
                else if(line.contains("end \"model inline\"")) {
                    inData = false;
                }
            }
        }
        catch (IOException e) {
            //won't happen with string readers
        }
        // The model line is appended after the filtered script, so it is the last command.
        return script.toString() + getModelScript();
    }

    private String getModelScript() {
        // Adds one to the viewer's display model index, so index 0 is written as "Model 1".
        return "Model " + (viewer.getDisplayModelIndex()+1) + "\n";
    }

    /**
     * Checked exception carrying the failure message when save runs with savingAutomatically set.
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

    /**
     * Class and method name pair; a stack frame matches only when both names are equal.
     */
    private static class StackFrameSpec {
        private String className;
        private String methodName;

        private StackFrameSpec(String className, String methodName) {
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
}
