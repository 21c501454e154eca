package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionsManager {
    public interface ActionsManagerListener {
        public void actionAdded(GeneiousAction action);
        public void actionRemoved(GeneiousAction action);
        public void viewerOpened(DocumentViewerFactory viewerFactory);
        public void viewerClosed(DocumentViewerFactory viewerFactory);
    }

    /**
     * A static, process-wide list. Listeners are never removed, and duplicates are notified twice.
     */
    private static List listeners = new ArrayList();

    public static void notifyActionAdded(GeneiousAction action) {
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            ActionsManagerListener next = (ActionsManagerListener)i.next();
            next.actionAdded(action);
        }
    }

    public static void notifyActionRemoved(GeneiousAction action) {
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            ActionsManagerListener next = (ActionsManagerListener)i.next();
            next.actionRemoved(action);
        }
    }
    
    /**
     * The opened notification calls viewerClosed on listeners, and notifyViewerClosed calls
     * viewerOpened.
     */
    public static void notifyViewerOpened(DocumentViewerFactory viewerFactory) {
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            ActionsManagerListener next = (ActionsManagerListener)i.next();
            next.viewerClosed(viewerFactory);
        }
    }

    public static void notifyViewerClosed(DocumentViewerFactory viewerFactory) {
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            ActionsManagerListener next = (ActionsManagerListener)i.next();
            next.viewerOpened(viewerFactory);
        }
    }    
    
    public static void addListener(ActionsManagerListener listener) {
        listeners.add(listener);
    }
}
