/*
 * Tracks open document windows in a static list and builds window-menu actions from it. Frames
 * enter through registerDocumentFrame and leave when closed, and each registration, close or title
 * change fires changeListeners so that menus can rebuild. Iterating methods work on a copy taken
 * under the list's lock, so a frame closing meanwhile does not disturb them. tryCloseAllDocuments
 * needs setMainFrame to have been called first.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.CallSoon;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Keeps track of open {@link ISeekDocumentFrame}s and provides window-menu actions for them.
 */
public class DocumentFrameRegistry {
    /**
     * Adds, removes and copies are made while holding this list's own monitor.
     */
    private static final List<ISeekDocumentFrame> openDocuments = new ArrayList<ISeekDocumentFrame>();
    private static ISeekFrame mainFrame;

    public static void registerDocumentFrame(final ISeekDocumentFrame frame) {
        synchronized(openDocuments) {
            openDocuments.add(frame);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                synchronized(openDocuments) {
                    openDocuments.remove(frame);
                }
                // The close listener removes itself after taking the frame out of the list.
                frame.removeWindowListener(this);
                changeListeners.fire();
            }
        });
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only "title" changes fire, because the window actions are named after frame
                // titles.
                if(evt != null && "title".equals(evt.getPropertyName())){
                    changeListeners.fire();
                }
            }
        });
        changeListeners.fire();
    }

    /**
     * @return The number of documents that are open.
     */
    public static int getDocumentCount() {
        return openDocuments.size();
    }

    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();
    /**
     * A single placeholder action, with the same list returned each time no document is open.
     */
    private static final List<GeneiousAction> noDocumentActions = Arrays.<GeneiousAction>asList(new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("No document windows open"), 0.1)) {
        public void actionDone(ActionEvent e) {
        }
    });
    static {
        // The placeholder is disabled once at class load, so it shows in the menu but cannot be
        // chosen.
        for(GeneiousAction noDocumentAction : noDocumentActions) {
            noDocumentAction.setEnabled(false);
        }
    }

    private static final Runnable viewedDocumentsChecker = new Runnable() {
        public void run() {
            // Runs over a copy, so frames may close while each one checks its viewed documents.
            for (ISeekDocumentFrame doc : getOpenDocumentsCopy()) {
                doc.checkViewedDocumentsExist();
            }
        }
    };

    /**
     * Builds new actions on each call, capturing each title at that moment; the title-change
     * firing is what prompts a rebuild after a rename.
     */
    public static List<GeneiousAction> getDocumentWindowActions() {
        if(openDocuments.size() == 0) {
            return noDocumentActions;
        } else {
            List<GeneiousAction> result = new ArrayList<GeneiousAction>();
            for (final ISeekDocumentFrame documentFrame : getOpenDocumentsCopy()) {
                result.add(new GeneiousAction(documentFrame.getTitle()) {
                    public void actionPerformed(ActionEvent e) {
                        documentFrame.toFront();
                        documentFrame.requestFocus();
                    }
                });
            }
            return result;
        }
    }

    /**
     * If the main frame refuses, no document is touched. Otherwise closing stops at the first
     * frame that refuses, and frames already closed stay closed.
     */
    public static boolean tryCloseAllDocuments() {
        if(!mainFrame.canClose()) {
            return false;
        }

        List<ISeekDocumentFrame> copy = getOpenDocumentsCopy();

        for (ISeekDocumentFrame doc : copy) {
            if(!doc.tryClose()) {
                return false;
            }
        }
        return true;
    }

    private static List<ISeekDocumentFrame> getOpenDocumentsCopy() {
        List<ISeekDocumentFrame> copy;
        synchronized(openDocuments) {
            copy = new ArrayList<ISeekDocumentFrame>(openDocuments);
        }
        return copy;
    }

    public static void scheduleViewedDocumentsCheck() {
        // Check requests are handed to CallSoon with a delay of 100.
        CallSoon.schedule(viewedDocumentsChecker, 100, true);
    }

    /**
     * Must be set before tryCloseAllDocuments runs, because that method reads mainFrame first.
     */
    public static void setMainFrame(ISeekFrame mainFrame) {
        DocumentFrameRegistry.mainFrame = mainFrame;
    }
}
