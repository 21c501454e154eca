/*
 * Shows a Swing dialog for an ExecutionFailedException. For invocation failures it adds the given
 * file actions as buttons after OK and runs the one the user picks. For runtime failures or error
 * returns it shows the exception message with a support note. showErrorDialogAndWait runs this on
 * the event thread through the static invokeShowErrorDialog and blocks until the dialog closes and
 * any chosen action has returned.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class ExecutionFailedDialog {
    private void buildAndShowErrorDialog(ExecutionFailedException e, FileAction[] fileActions) {
        ExecutionFailedException.ErrorType errorType = e.getErrorType();
        String programName = e.getProgramName();
        String errorMessage = e.getMessage();
        switch(errorType) {
            case ErrorInvokingProgram:
                 int numActions = fileActions.length;
                 // Slot 0 holds OK, so button i+1 stands for fileActions[i]. With two actions the
                 // labels are [OK, first, second].
                 String[] actionLabels = new String[numActions + 1];
                 actionLabels[0] = OK;
                 for(int i=0; i<numActions; i++) {
                     actionLabels[i+1] = fileActions[i].toString();
                 }
                 int index = JOptionPane.showOptionDialog(null, Program.name() + " could not invoke ClustalW because the specified program location doesn't appear to be valid.\n\n" +
                                                          "If you do already have ClustalW, then please double check the specified location or let\n" +
                                                          Program.name() + " search for it.\n\n" +
                                                          "If you do not have ClustalW, you must install it before using this feature.\n\n",
                         "Error invoking ClustalW",
                         JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, actionLabels, null);
                 // OK_OPTION is 0, which matches the OK button's index here. CLOSED_OPTION (-1)
                 // means the window was closed, and both cases do nothing.
                 if(index == JOptionPane.CLOSED_OPTION || index == JOptionPane.OK_OPTION) {
                     return;
                 } else {
                     // The index is shifted back by one to skip OK. For example, pressing the
                     // third button (index 2) runs fileActions[1].
                     FileAction action = fileActions[index-1];
                     action.perform();
                 }
                 break;

            // The two runtime failures share one dialog whose text comes from the exception's
            // combined message.
            case ErrorWhileProgramWasRunning:
            case ProgramReturnedAnError:
                JOptionPane.showMessageDialog(null, errorMessage + "\n\nIf this error keeps occuring, please send a description of what you were doing\n" +
                                                    "along with the documents on which you were trying to invoke " + programName + "\n" +
                                                    "to " + Program.supportEmail() + ".",
                        "ClustalW Error",
                        JOptionPane.ERROR_MESSAGE);


                break;
            // A null error type fails earlier, at the switch itself, with NullPointerException.
            default: throw new IllegalArgumentException("Error type " + errorType + " not recognised");
        }

    }

    /**
     * This blocks the calling thread until the dialog work finishes on the event thread. Swing's
     * invokeAndWait throws an Error if it is called from the event dispatch thread itself, so
     * callers must be on another thread.
     */
    public void showErrorDialogAndWait(final ExecutionFailedException e, final FileAction[] fileActions) {
        try {
            final ExecutionFailedDialog dialog = this;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    invokeShowErrorDialog(dialog, e, fileActions);
                }
            });
        } catch (InterruptedException ex) {
            // An interruption or an exception thrown inside the dialog code is logged and printed,
            // not rethrown, so the caller just carries on.
            Logs.warning("interrupted" + ex);
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            Logs.warning("interrupted" + ex);
            ex.printStackTrace();
        }

    }

    public static void invokeShowErrorDialog(ExecutionFailedDialog dialog, ExecutionFailedException e, FileAction[] fileActions) {
        dialog.buildAndShowErrorDialog(e, fileActions);
    }

    private final static String OK = "OK";


}
