/*
 * Saves the viewer's current appearance into the document and reads it back. Saving takes Jmol's
 * state script, strips inline model data and frame lines, appends a Model line, and stores the
 * result as additional XML under the stateField code; success disables the action and fires
 * actionListeners. Reading prefers that XML and otherwise moves a value held in the stateField
 * document field into it. setDocument must be called before saving.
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
import org.jmol.viewer.Viewer;
import org.virion.jam.util.SimpleListenerManager;

public class SaveAction extends GeneiousAction {

    /**
     * Its code names both the XML element and the additional-XML key, and the field itself is read
     * as a fallback by getSavedState.
     */
    public static final DocumentField stateField = DocumentField.createStringField("State", "current appearance of this molecule", "state");

    private final JmolViewer viewer;
    private AnnotatedPluginDocument document;

    SaveAction(JmolViewer viewer) {
        super(new GeneiousActionOptions("Save", "Save the current appearance of this molecule", StandardIcons.save.getIcons()));
        this.viewer = viewer;
    }

    /**
     * Starts false, so setEnabled(true) is ignored until the first addPropertyChangeListener call;
     * disabling always goes through.
     */
    private boolean mayEnable = false;

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mayEnable = true;
        super.addPropertyChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(enabled && !mayEnable) {
            return;
        }
        super.setEnabled(enabled);
    }

    void setDocument(AnnotatedPluginDocument document) {
        this.document = document;
    }

    private final SimpleListenerManager actionListeners = new SimpleListenerManager();

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            save(false);
        } catch (JmolCrashedRetrievingStateException e1) {
            throw new RuntimeException("should never happen");
        }
    }

    /**
     * The flag picks how failure is reported: true throws JmolCrashedRetrievingStateException with
     * the message, false shows it in a dialog. Both a failed viewer read (null state) and an
     * IOException while storing count as failure.
     */
    private void save(boolean userThroughSavingAutomatically) throws JmolCrashedRetrievingStateException {
        String state = getStateFromViewerOrNullIfGettingItCrashed();
        if (state != null) {
            Exception exception = saveState(state);
            if(exception == null) {
                setEnabled(false);
                actionListeners.fire();
            } else {
                String message = "Couldn't save structure state.  Reason: " + StringUtilities.formatStackTrace(exception);
                if(userThroughSavingAutomatically) {
                    throw new JmolCrashedRetrievingStateException(message);
                } else {
                    Dialogs.showMessageDialog(message);
                }
            }
        } else {
            String message = "Couldn't save structure state, as jmol's viewer crashed whilst getting state information.";
            if(userThroughSavingAutomatically) {
                throw new JmolCrashedRetrievingStateException(message);
            } else {
                Dialogs.showMessageDialog(message);
            }
        }
    }

    /**
     * Returns the IOException instead of throwing it, so save and getSavedState decide how to
     * react; null means the state was stored.
     */
    private Exception saveState(String state) {
        Element stateElement = new Element(stateField.getCode());
        stateElement.setText(state);
        try {
            document.setAdditionalXml(stateField.getCode(), true, stateElement);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * Only NullPointerExceptions whose top stack frames match a known Jmol crash become null; any
     * other NullPointerException is rethrown.
     */
    private String getStateFromViewerOrNullIfGettingItCrashed() {
        String stateInfo;
        try {
            stateInfo = viewer.getStateInfo();
        }catch (NullPointerException e) {
            if(isCrashAKnownGetStateCrash(e)) {
                return null;
            }
            throw e;
        }
        return getActualStateSection(stateInfo);
    }

    /**
     * Each inner list is a prefix of stack frames, topmost first, identifying one known crash.
     */
    private static final List<List<MethodRef>> KNOWN_JMOL_CRASHES_GETTING_STATE = Arrays.asList(
            List.of(new MethodRef("org.jmol.viewer.Viewer", "getStateInfo")),
            Arrays.asList(new MethodRef("org.jmol.viewer.Viewer", "loadShape"), new MethodRef("org.jmol.viewer.StateManager.GlobalSettings", "getState"))
    );

    private boolean isCrashAKnownGetStateCrash(RuntimeException exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();

        if(stackTrace != null && stackTrace.length > 0) {
            for (List<MethodRef> crashMethods : KNOWN_JMOL_CRASHES_GETTING_STATE) {
                boolean matchAllCrashList = true;
                // Compares only as many frames as both have, so a one-frame pattern matches any
                // trace whose top frame is Viewer.getStateInfo, and a trace with Viewer.loadShape
                // above GlobalSettings.getState matches the second pattern. An empty or null trace
                // never matches.
                for(int i = 0; i < Math.min(crashMethods.size(), stackTrace.length); i++) {
                    StackTraceElement element = stackTrace[i];

                    MethodRef knownCrashLocation = crashMethods.get(i);
                    if(!element.getClassName().equals(knownCrashLocation.getClassName()) ||
                            !element.getMethodName().equals(knownCrashLocation.getMethodName())
                    ) {
                        matchAllCrashList = false;
                        break;
                    }
                }
                if(matchAllCrashList) {
                    return true;
                }
            }
        }
        return false;
    }

    String getSavedState() {
        // Without a document there is nothing to read, so the empty string stands for no saved
        // state.
        if (document == null) {
            return "";
        }
        try {
            Element stateElement = document.getAdditionalXml(stateField.getCode(), true);
            if(stateElement != null) {
                return stateElement.getText();
            }
        } catch (IOException e) {
            // On a read failure the user is told and the empty string is returned, skipping the
            // field fallback.
            Dialogs.showMessageDialog("Couldn't restore structure state.  Reason: " + StringUtilities.formatStackTrace(e));
            return "";
        }
        // Fallback: a state held as a document field is copied into the additional XML, and the
        // field is cleared only if that copy succeeded, so a failed copy keeps the value for the
        // next call; the value is returned either way.
        Object oldState = document.getFieldValue(stateField);
        if (oldState != null) {
            if(saveState((String)oldState) == null) {
               document.setFieldValue(stateField, null);
            }
            return (String)oldState;
        }
        return "";
    }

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
     * Copies the state line by line, dropping each block from a line whose trimmed text starts
     * with "data " up to and including the line containing end "model inline", and dropping lines
     * that start with "frame ". For example, data "model inline", two atom lines and end "model
     * inline" are all omitted, while the lines around them are kept with a newline each.
     */
    private String getActualStateSection(String rawState) {
        BufferedReader reader = new BufferedReader(new StringReader(rawState));
        boolean inState = false;
        StringBuilder state = new StringBuilder();
        try {
            String line = reader.readLine();
            while(line != null) {
                if(inState) {
                    if (line.contains("end \"model inline\"")) {
                        inState = false;
                    }
                }else{
                    if(line.trim().startsWith("data ")) {
                        inState = true;
                    } else if(!line.startsWith("frame ")) {
                        state.append(line).append("\n");
                    }
                }
                line = reader.readLine();
            }

        } catch (IOException e) {
            //can't actually occur
        }
        return state + getModelScript();
    }

    private String getModelScript() {
        // Writes "Model n" where n is the viewer's am.cmi plus one, so 0 gives "Model 1"; the cast
        // requires the viewer to be a Viewer.
        return "Model " + (((Viewer)viewer).am.cmi + 1) + "\n";
    }

    /**
     * Class and method name pair matched against StackTraceElement values.
     */
    private static class MethodRef {
        private final String className;
        private final String methodName;

        private MethodRef(String className, String methodName) {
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
