/*
 * Keeps static registries of open windows: all registered frames, including the main frame, and
 * the subset that are document frames. Document frames remove themselves from both lists when
 * closed. documentFramesListeners fires whenever a document frame is added, closed or retitled, so
 * listeners can rebuild the window actions from getDocumentFrameActions. The other methods walk
 * all frames to refresh them, ask whether they may close, or check their viewed documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

import unnamed.ClosePermission;
import unnamed.Refreshable;

public class FrameManager {
    private static List<Frame> allFrames = new ArrayList<Frame>();
    private static List<Frame> documentFrames = new ArrayList<Frame>();

    /**
     * Registers the frame in both lists and fires the listeners; the window listener undoes the
     * registration on close and detaches itself.
     */
    public static void addDocumentFrame(final Frame frame) {
        allFrames.add(frame);
        documentFrames.add(frame);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                allFrames.remove(frame);
                documentFrames.remove(frame);
                frame.removeWindowListener(this);
                documentFramesListeners.fire();
            }
        });

        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only title changes fire, because titles become the action names in
                // getDocumentFrameActions.
                if(evt != null && "title".equals(evt.getPropertyName())) {
                    documentFramesListeners.fire();
                }
            }
        });

        documentFramesListeners.fire();
    }

    public static int getNumberOfDocumentFramesOpen() {
        return documentFrames.size();
    }
    
    public static final SimpleListenerManager documentFramesListeners = new SimpleListenerManager();

    /**
     * A single placeholder action returned whenever no document frame is open; the same list
     * object is handed out each time.
     */
    private static final List<GeneiousAction> EMPTY_FRAME_ACTIONS = Arrays.asList((GeneiousAction)new NordedexAction(new NordedexActionOptions(
            new GeneiousActionOptions("No document windows open"), 0.1) ) {
        public void actionDone(ActionEvent e) {
        }
    });
    static {
        // Disabled once when the class loads, since its action does nothing.
        for (GeneiousAction action : EMPTY_FRAME_ACTIONS) {
            action.setEnabled(false);
        }
    }

    /**
     * Builds fresh actions on every call, one per document frame in registration order and named
     * by the frame's current title; invoking one brings that frame forward and focuses it.
     */
    public static List<GeneiousAction> getDocumentFrameActions() {
        if(documentFrames.size() == 0) {
            return EMPTY_FRAME_ACTIONS;
        }
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        for(final Frame documentFrame : documentFrames) {
            actions.add(new GeneiousAction(documentFrame.getTitle()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    documentFrame.toFront();
                    documentFrame.requestFocus();
                }
            });
        }

        return actions;
    }

    public static void refreshAllFrames() {
        for(Frame f : allFrames) {
            // Refreshable frames refresh themselves; any other frame only repaints.
            if(f instanceof Refreshable) {
                ((Refreshable)f).refresh();
            }
            else {
                f.repaint();
            }
        }
    }

    /**
     * One refusing frame is enough to veto; frames that don't implement ClosePermission never
     * veto.
     */
    public static boolean canAllFramesClose() {
        for(Frame frame : allFrames) {
            if(frame instanceof ClosePermission) {
                if(!((ClosePermission)frame).canClose()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static void checkViewedDocumentsExist() {
           for(Frame frame : allFrames) {
               if(frame instanceof ISeekDocumentFrame) {
                   ((ISeekDocumentFrame)frame).checkViewedDocumentsExist();
               }
           }
    }


    /**
     * The main frame joins allFrames only, so it never gets a window action and no close listener
     * removes it.
     */
    public static void setMainFrame(Frame mainFrame) {
        allFrames.add(mainFrame);
    }
}
