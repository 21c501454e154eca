package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.rosterEntry.ListenerPair;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * {@link SharedFolderManager} is the master class in charge of initializing the class responsible for storing
 * information about shared folders {@link SharedFolderManager2}, and creating the relevant {@link ShareFolderAction}
 * objects for its managed folders.
 * <p />
 * It also observes changes to the folder tree and takes necessary action to keep things up to date.
 *
 */
public class SharedFolderManager {
    /**
     * An instance of {@link SharedFolderManager}
     */
    private static final SharedFolderManager instance = new SharedFolderManager();
    /**
     * A boolean that is true if the manager has had its {@link #initialize()} method called.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * A boolean that is true when the manager has finished initializing
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * A {@link PluginUtilities.WritableDatabaseServicesListener} that listens to writable services being added
     */
    private PluginUtilities.WritableDatabaseServicesListener servicesListener = new ServicesListener(this);
    /**
     * The icon overlay image that marks the shared folders managed by this manager
     */
    private final Icons overlayIcons = StandardIcons.shareOverlay.getIcons();
    /**
     * A mapping of {@link WritableDatabaseService} objects to their corresponding {@link ShareFolderAction}s
     */
    private Map<WritableDatabaseService, ShareFolderAction> shareActions = new HashMap<WritableDatabaseService, ShareFolderAction>();
    /**
     * The {@link ListenerPair}s that are listening to changes to the set of shared folders
     */
    private final Set<ListenerPair> rosterListeners = Collections.synchronizedSet(new HashSet<ListenerPair>());

    /**
     * Singleton constructor
     */
    private SharedFolderManager() {
    }

    /**
     * Gets an instance of {@link SharedFolderManager}
     *
     * @return The singleton object for this class. You may need to call {@link #initialize()} before first use.
     */
    public static SharedFolderManager getInstance() {
        return instance;
    }

    /**
     * Initializes this manager. Will have no effect if this method has already been called once.
     */
    public synchronized void initialize() {
        // getAndSet makes the body run at most once, even across repeated calls. The listener is
        // registered before existing services are scanned, so a root added in between may get its
        // action twice.
        if(!initStarted.getAndSet(true)) {
            PluginUtilities.addWritableDatabaseServiceRootListener(servicesListener);
            for(WritableDatabaseService rootService : PrivateApiUtilities.getLocalDatabaseServices()) {
                addShareAction(rootService);
            }
            // Set only after every existing root has an action. Until then, toggling is refused in
            // actionToggled.
            initialized.set(true);
        }
    }

    /**
     * Check if this manager has finished initializing
     *
     * @return True if it has finished initializing otherwise false
     */
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Gets a {@link SharedFolderManager2} for the supplied service. Adds a {@link ShareFolderAction} for that service.
     * Then notifies the listeners of the folders already shared in the {@link SharedFolderManager2}.
     *
     * This method should be only be called once for each service.
     *
     * @param rootService The service to look up
     */
    synchronized void addExistingShares(WritableDatabaseService rootService) {
        // Assumes rootService has had no action added before, because a second call would register
        // duplicate listeners and actions.
        SharedFolderManager2 sharedFolderManager = SharedFolderManager2.getInstance(rootService);
        addShareAction(rootService);

        for(ServicePath sharedFolderPath : sharedFolderManager.getSharedFolders()) {
            notifyFolderShared(new SharedFolderPath(sharedFolderPath));
        }
    }

    /**
     * Add a {@link ShareFolderAction} for a service (and its child services) and attaches the relevant listeners to
     * these services and maintains the correct state of these services state as a shared folder
     *
     * @param service The service to add a {@link ShareFolderAction} for.
     */
    synchronized void addShareAction(final WritableDatabaseService service) {
        // The constructor registers the action in shareActions, which the child loop below relies
        // on.
        final ShareFolderAction shareFolderAction = new ShareFolderAction(service);

        // Work out if the service or one of its parents is shared
        final SharedFolderManager2 sharedFolderManager = SharedFolderManager2.getInstance(service);
        boolean serviceOrParentShared = sharedFolderManager.isShared(new ServicePath(service));
        // The action is disabled when an ancestor is shared, unless this exact service is a share
        // root. The root's own toggle stays usable so it can be unshared.
        shareFolderAction.setEnabled(!serviceOrParentShared || sharedFolderManager.getSharedFolders().contains(new ServicePath(service)));

        // Menu and selection changes are posted to the Swing event thread, because this method
        // runs on background threads.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                service.addAdditionalAction(shareFolderAction);
            }
        });
        if(serviceOrParentShared) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    shareFolderAction.setSelected(true);
                }
            });
            service.addOverlayIcons(overlayIcons);
        }

        ServiceTreeListener treeListener = new ServiceTreeListener(this, service, sharedFolderManager);
        service.addGeneiousServiceListener(treeListener);

        for(GeneiousService child : service.getChildServices()) {
            if(child instanceof WritableDatabaseService) {
                WritableDatabaseService dbService = (WritableDatabaseService)child;
                // The recursion sets each child's enabled state, then it is overridden here, so
                // the child is disabled whenever this service or an ancestor is shared.
                addShareAction(dbService);
                shareActions.get(dbService).setEnabled(!serviceOrParentShared);
            }
        }
    }

    /**
     * If the supplied service is shared, this method will unshare it and share the nested folders returned by the
     * {@link SharedFolderManager2} in its place.
     *
     * Assumes Geneious is the Pro version.
     *
     * @param service The service to unshare
     */
    private void unshareFolder(WritableDatabaseService service) {
        assert License.isProVersion();

        // A null result means nothing changed, so no overlays or notifications are updated.
        List<ServicePath> newlyUnshared = SharedFolderManager2.getInstance(service).unshareFolder(new ServicePath(service));

        if (newlyUnshared != null) {
            // The whole subtree is cleared first. The nested shares returned are then re-marked
            // and announced before the parent's removal is announced.
            updateShareState(service, false);
            for (ServicePath path : newlyUnshared) {
                updateShareState(path.getService(), true);
                notifyFolderShared(new SharedFolderPath(path));
            }
            notifyFolderUnshared(new SharedFolderPath(new ServicePath(service)));
        }
    }

    /**
     * Shares the supplied service (and the relevant nested services). In the process override any child services that
     * have been individually shared
     *
     * @param service The service to share
     */
    private void shareFolder(WritableDatabaseService service) {
        assert License.isProVersion();

        // A null result means the share did not happen. The returned paths are nested shares
        // absorbed into this one, and each is announced as unshared.
        List<ServicePath> notUnshared = SharedFolderManager2.getInstance(service).absorbNestedShares(new ServicePath(service));
        if (notUnshared != null) {
            for (ServicePath path : notUnshared) {
                notifyFolderUnshared(new SharedFolderPath(path));
                // This resets the new parent's subtree on every iteration. The
                // updateShareState(true) call that follows then re-marks it.
                updateShareState(service, false);
            }
            updateShareState(service, true);
            notifyFolderShared(new SharedFolderPath(new ServicePath(service)));
        }
    }

    /**
     * Updates the enabled state of the {@link ShareFolderAction} corresponding to the relevant service. Also changes
     * the service's overlay image.
     *
     * @param service The service whose {@link ShareFolderAction} is to be actioned
     * @param shared Whether the relevant service and its descendant hierarchy should be 'shared' or 'not shared'
     */
    private void updateShareState(WritableDatabaseService service, final boolean shared) {
        // Recurses over the whole writable subtree, so each descendant's overlay follows the given
        // flag.
        if (shared) {
            service.addOverlayIcons(overlayIcons);
        } else {
            service.removeOverlayIcons(overlayIcons);
        }
        for(GeneiousService dbService : service.getChildServices()) {
            if(dbService instanceof WritableDatabaseService) {
                final WritableDatabaseService childService = (WritableDatabaseService)dbService;
                // The shared state is read now, on this thread. Only the Swing update is deferred.
                final boolean childShared = SharedFolderManager2.getInstance(service).isShared(new ServicePath(childService));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Assumes every writable child already has an action from addShareAction;
                        // otherwise this lookup returns null.
                        ShareFolderAction action = shareActions.get(childService);
                        action.setEnabled(!shared);
                        action.setSelected(childShared);
                    }
                });
                updateShareState((WritableDatabaseService)dbService, shared);
            }
        }
    }

    /**
     * If you register a listener with this manager, it will be notified about folder changes relating to shared folders
     *
     * @param listener The listener to add
     *
     * @see #removeRosterListener(com.nordedex.plugins.p2p.rosterEntry.ListenerPair)
     */
    public void addRosterListener(ListenerPair listener) {
        rosterListeners.add(listener);
    }

    /**
     * Removes a listener from the shared folder roster listener pool.
     *
     * @param listener The listener to remove
     * @see #addRosterListener(ListenerPair) 
     */
    public void removeRosterListener(ListenerPair listener) {
        rosterListeners.remove(listener);
    }

    /**
     * Gets a copy of the roster listeners list.
     * @return A {@link Set} containing the listeners that were in the roster listener pool at the time the method was called
     */
    private Set<ListenerPair> copyRosterListeners() {
        // Copying under the set's own lock lets listeners be notified without holding it, so
        // callbacks can add or remove listeners safely.
        synchronized (rosterListeners) {
            return new HashSet<ListenerPair>(rosterListeners);
        }
    }

    /**
     * Notifies all current {@link #rosterListeners} that a new folder has been shared
     *
     * @param path The {@link SharedFolderPath} to the folder that has been newly shared
     */
    void notifyFolderShared(SharedFolderPath path) {
        for(ListenerPair listener : copyRosterListeners()) {
            listener.notifyAdded(path.getComponents());
        }
    }

    /**
     * Notifies all current {@link #rosterListeners} that a shared folder has been unshared
     *
     * @param path The path to the folder that has been unshared
     */
    void notifyFolderUnshared(SharedFolderPath path) {
        for(ListenerPair listener : copyRosterListeners()) {
            listener.notifyRemoved(path.getComponents());
        }
    }


    //-------------------------------------- Static Methods --------------------------------------

    /**
     * Finds the closest shared folder to the folder corresponding to the supplied {@link WritableDatabaseService}
     *
     * @param service The {@link WritableDatabaseService} for which the path to the 'closest' shared folder is sought
     *
     * @return A {@link SharedFolderPath} representing the path to the folder that is shared and is the closest to the folder represented by the supplied {@link WritableDatabaseService}
     *
     * @see SharedFolderManager2#findShare(ServicePath)
     */
    public static SharedFolderPath getSharedFolderPath(WritableDatabaseService service) {
        return SharedFolderManager2.getInstance(service).findShare(new ServicePath(service));
    }

    /**
     * Checks if the supplied {@link WritableDatabaseService} is a shared folder or a descendent of a shared folder.
     *
     * @param service The service to check for share status
     *
     * @return true if it is shared otherwise false
     *
     * @see SharedFolderManager2#isShared(ServicePath)
     */
    public static boolean isShared(WritableDatabaseService service) {
        return SharedFolderManager2.getInstance(service).isShared(new ServicePath(service));
    }

    /**
     * Gets a list of the shared folders listed in the {@link SharedFolderManager2} store for the give
     * {@link WritableDatabaseService}
     *
     * @param service The {@link WritableDatabaseService} for which a list of shared services is required
     *
     * @return A list of {@link ServicePath}s describing shared folders
     */
    public static List<ServicePath> getSharedFolderPaths(WritableDatabaseService service) {
        return SharedFolderManager2.getInstance(service).getSharedFolders();
    }

    /**
     * A {@link ToggleAction} that causes the corresponding folder to 'share' or 'not share' when actioned
     */
    private class ShareFolderAction extends GeneiousAction.ToggleAction {
        private final WritableDatabaseService service;

        public WritableDatabaseService getService() {
            return service;
        }

        ShareFolderAction(WritableDatabaseService service) {
            // The final two arguments are passed to the Nordedex options as they stand.
            super(new NordedexActionOptions("Share Folder", "Share this folder with your contacts", IconUtilities.getIcons("person32.png"), null, GeneiousActionOptions.MainMenu.File, true, false, null, true, 0.42));
            this.service = service;
            shareActions.put(service, this);
        }

        public void actionToggled(ActionEvent event, boolean isSelected) {
            // Before initialization finishes, the toggle is reverted and nothing else happens.
            if(!isInitialized()) {
                Dialogs.showMessageDialog("You cannot share and unshare folders until the collaboration plugin has finished initializing.", "Collaboration Plugin Still Initializing");
                setSelected(!isSelected);
                return;
            }
            // Share work runs off the event thread. It locks the per-service store so share and
            // unshare operations on one store run one at a time. The flag read in the thread is
            // isSelected(), taken when the thread runs rather than the value from the event.
            new Thread("Share or unshare folder") {
                public void run() {
                    synchronized (SharedFolderManager2.getInstance(service)) {
                        if(isSelected()) {
                            shareFolder(service);
                        }
                        else {
                            unshareFolder(service);
                        }
                    }

                }
            }.start();
        }
    }
}
