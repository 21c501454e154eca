/*
 * Keeps a process-wide list of open document frames and tells listeners on windowListListeners
 * whenever that list or a frame title changes, so a window menu can be rebuilt from
 * getWindowActions. The list is guarded by synchronizing on the list itself, and readers iterate
 * over copies from copyDocumentFrames. closeAllDocuments asks the main frame first and then each
 * frame to close. setMainFrame must have been called before closeAllDocuments. scheduleRefresh
 * hands one shared runnable to CallSoon, and that runnable asks every frame to check that its
 * viewed documents still exist.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

public class DocumentFrameRegistry {
    /**
     * Every add and remove synchronizes on this list. Iteration works on a snapshot, so a frame
     * closing during a loop does not change the list being walked.
     */
    private static final List<ISeekDocumentFrame> documentFrames = new ArrayList<ISeekDocumentFrame>();
    private static ISeekFrame mainFrame;

    public static void addDocumentFrame(final ISeekDocumentFrame frame) {
        synchronized (documentFrames) {
            documentFrames.add(frame);
        }

        // On close, the frame is dropped from the registry and this listener detaches itself.
        // Listeners are then fired so menus lose the closed window.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                synchronized (documentFrames) {
                    documentFrames.remove(frame);
                }
                frame.removeWindowListener(this);
                windowListListeners.fire();
            }
        });
        // Only "title" changes matter here, because frame titles are the labels of the window
        // actions.
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt != null && "title".equals(evt.getPropertyName())) {
                    windowListListeners.fire();
                }
            }
        });
        // Fired after both listeners are attached, so a rebuilt menu already includes the new
        // frame.
        windowListListeners.fire();
    }

    public static int getDocumentFrameCount() {
        return documentFrames.size();
    }

    public static final SimpleListenerManager windowListListeners = new SimpleListenerManager();

    /**
     * Returned whenever no frame is registered, so a window menu shows one greyed-out entry
     * instead of being empty. The list is shared and fixed, not rebuilt per call.
     */
    private static final List<GeneiousAction> noDocumentsActions = Arrays.<GeneiousAction>asList(new NordedexAction(new NordedexActionOptions(
            new GeneiousActionOptions("No document windows open"), 0.1
    )) {
        public void actionDone(ActionEvent e) {}
    });

    static {
        // Disabled once at class load, so the placeholder entry can never be clicked.
        for (GeneiousAction action : noDocumentsActions) {
            action.setEnabled(false);
        }
    }

    public static List<GeneiousAction> getWindowActions() {
        if(documentFrames.size() == 0) {
            return noDocumentsActions;
        }

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Each call builds new actions from a snapshot. Each action brings its frame to the front
        // and requests focus.
        for (final ISeekDocumentFrame documentFrame : copyDocumentFrames()) {
            actions.add(new GeneiousAction(documentFrame.getTitle()) {
                public void actionPerformed(ActionEvent e) {
                    documentFrame.toFront();
                    documentFrame.requestFocus();
                }
            });
        }
        return actions;
    }

    /**
     * Stops at the first refusal and returns false. Frames that already closed earlier in the loop
     * stay closed. The method returns true only when the main frame and every frame agreed.
     */
    public static boolean closeAllDocuments() {
        if(!mainFrame.canClose()) return false;
        for (ISeekDocumentFrame frame : copyDocumentFrames()) {
            if(!frame.tryClose()) return false;
        }

        return true;
    }

    private static List<ISeekDocumentFrame> copyDocumentFrames() {
        ArrayList<ISeekDocumentFrame> documentFrames;
        synchronized (DocumentFrameRegistry.documentFrames) {
            documentFrames = new ArrayList<ISeekDocumentFrame>(DocumentFrameRegistry.documentFrames);
        }
        return documentFrames;
    }

    /**
     * A single instance is reused by scheduleRefresh, so every scheduling call passes CallSoon the
     * same runnable.
     */
    private static final Runnable refreshRunnable = new Runnable() {
        public void run() {
            for (ISeekDocumentFrame frame : copyDocumentFrames()) {
                frame.checkViewedDocumentsExist();
            }
        }
    };
    
    public static void scheduleRefresh(){
        CallSoon.add(refreshRunnable, 100, true);
    }

    public static void setMainFrame(ISeekFrame mainFrame) {
        DocumentFrameRegistry.mainFrame = mainFrame;
    }
}
