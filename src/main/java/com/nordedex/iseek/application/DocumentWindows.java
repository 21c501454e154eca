/*
 * Keeps a process-wide registry of open document frames and notifies subscribers of the shared
 * listener manager whenever a frame is added, closed or retitled. Frames leave the registry on
 * their own when their window closes, and readers that iterate work on a copy taken under the
 * list's lock. The registry feeds three things: a menu of actions that each raise a frame, a
 * close-all sequence, and a deferred check that viewed documents still exist. setMainFrame must
 * run before closeAllDocuments.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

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

public class DocumentWindows {

    private static final List<ISeekDocumentFrame> documentFrames = new ArrayList<ISeekDocumentFrame>();

    private static ISeekFrame mainFrame;

    public static void addDocumentFrame(final ISeekDocumentFrame frame) {
        synchronized (documentFrames) {
            documentFrames.add(frame);
        }
        // On close the frame leaves the registry, this adapter unregisters itself, and subscribers
        // are notified so menus can drop the frame.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                synchronized (documentFrames) {
                    documentFrames.remove(frame);
                }
                frame.removeWindowListener(this);
                listeners.fire();
            }
        });
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only title changes notify subscribers, since the titles label the actions built
                // by getDocumentActions.
                if (evt != null && "title".equals(evt.getPropertyName())) {
                    listeners.fire();
                }
            }
        });
        listeners.fire();
    }

    public static int getDocumentCount() {
        int i = documentFrames.size();
        return i;
    }

    public static final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * One shared, disabled placeholder list, returned as the same instance whenever no frames are
     * open.
     */
    private static final List<GeneiousAction> noDocumentActions = Arrays.asList(new GeneiousAction[]{new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("No document windows open"), 0.1)){
        public void actionDone(ActionEvent e) {}//do nothing
    }});
    static {
        for(GeneiousAction action : noDocumentActions){
            action.setEnabled(false);
        }
    }

    public static List<GeneiousAction> getDocumentActions(){
        if(documentFrames.size() == 0){
            return noDocumentActions;
        }

        final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Each label is the frame's title at build time, so a retitled frame needs a rebuild,
        // which the title listener prompts by firing.
        for (final Frame documentFrame : getDocumentFrames()) {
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
     * The main frame is asked first. After that, the first document frame that refuses stops the
     * loop with false, and frames closed before it stay closed.
     */
    public static boolean closeAllDocuments(){
        if(!mainFrame.canClose()){
            return false;
        }
        for (ISeekDocumentFrame documentFrame : getDocumentFrames()) {
            if(!documentFrame.tryClose()){
                return false;
            }
        }
        return true;
    }

    /**
     * The copy lets callers iterate while windowClosed removes frames from the registry.
     */
    private static List<ISeekDocumentFrame> getDocumentFrames() {
        synchronized (documentFrames) {
            List<ISeekDocumentFrame> frames = new ArrayList<ISeekDocumentFrame>(documentFrames);
            return frames;
        }
    }

    /**
     * One shared task instance; each run checks the frames registered at that moment.
     */
    private static final Runnable refreshTask = new Runnable() {
        public void run() {
            for (ISeekDocumentFrame frame : getDocumentFrames()) {
                frame.checkViewedDocumentsExist();
            }
        }
    };

    /**
     * Check if any of the document frames have displayed document that no longer exists
     */
    public static void scheduleDocumentCheck(){
        CallSoon.add(refreshTask, 100, true);
    }

    public static void setMainFrame(ISeekFrame mainFrame) {
        DocumentWindows.mainFrame = mainFrame;
    }
}
