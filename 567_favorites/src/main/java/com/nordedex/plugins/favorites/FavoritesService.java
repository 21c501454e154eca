/*
 * Shows one Alias child for every favorited folder found in the root writable databases.
 * initialize registers a root listener, which is also called for roots that already exist.
 * watchService then attaches a favorite-state listener and a child listener to each supporting
 * service, adds an alias if the service is already favorited, and goes through its children via
 * processService, so the whole folder tree ends up watched. When a root is removed, its subtree is
 * walked and the aliases are dropped. The listener maps remember what to detach in _shutdown.
 */
package com.nordedex.plugins.favorites;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import org.virion.jam.util.SimpleListener;

/**
 * Service which shows an alias for every favorited folder of the writable databases
 */
public class FavoritesService extends GeneiousService {
    /**
     * Holds the child services already handled by a child-added notification. Access is guarded by
     * synchronizing on the list itself.
     */
    private final WeakReferenceList<GeneiousService> childServices = new WeakReferenceList<>();
    /**
     * Volatile so that a flag set by _shutdown is seen by watchService on any thread, which stops
     * new services from being watched.
     */
    private volatile boolean isShuttingDown = false;
    /**
     * Weak keys let an unreferenced service be collected along with its map entry. The
     * synchronized wrapper makes each put and forEach atomic.
     */
    private final Map<WritableDatabaseService, GeneiousServiceListener> serviceListeners = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<WritableDatabaseService, SimpleListener> favoriteListeners = Collections.synchronizedMap(new WeakHashMap<>());

    private final PluginUtilities.WritableDatabaseServicesListener writableServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
        @Override
        public void serviceAdded(WritableDatabaseService newService) {
            // A root without favoriting support is skipped entirely, and its children are never
            // scanned.
            if (!newService.supportsFolderFavoriting()) {
                return;
            }
            watchService(newService);
        }

        @Override
        public void serviceRemoved(WritableDatabaseService removedService) {
            // Breadth-first walk of the removed subtree. Each polled service enqueues its
            // children, so a root holding folder A, which holds B, is polled as root, A, B, and
            // every alias in that subtree is removed.
            Queue<GeneiousService> servicesToRemoveFrom = new LinkedList<>();
            servicesToRemoveFrom.add(removedService);
            while (!servicesToRemoveFrom.isEmpty()) {
                final GeneiousService service = servicesToRemoveFrom.poll();
                servicesToRemoveFrom.addAll(service.getChildServices());
                if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService wdbs = (WritableDatabaseService)service;
                    removeAlias(wdbs);
                    synchronized (childServices) {
                        childServices.remove(service);
                    }
                }
            }
        }
    };

    protected FavoritesService() {
    }

    @Override
    public String getNameForSorting() {
        // Leading spaces sort before letters in plain string comparison, which places this service
        // ahead of names that start with a letter.
        return "      AAAAA";
    }

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        // The call also fires serviceAdded for roots that already exist, so no separate initial
        // scan is needed.
        PluginUtilities.addRootWritableDatabaseServiceListenerAndCallAddedOnExistingRootServices(writableServicesListener);
    }

    @Override
    protected void _shutdown() {
        // Set before any detaching, so a watchService call arriving afterwards returns early
        // instead of attaching new listeners.
        isShuttingDown = true;
        PluginUtilities.removeWritableDatabaseServiceRootListener(writableServicesListener);
        // Each map entry is passed as (service, listener), so every service has its own listener
        // removed.
        serviceListeners.forEach(WritableDatabaseService::removeGeneiousServiceListener);
        favoriteListeners.forEach(WritableDatabaseService::removeIsFavoritedChangedListener);
    }

    private void watchService(WritableDatabaseService service) {
        // Checked again here because children reach this method through processService, which
        // bypasses the check in serviceAdded.
        if (!service.supportsFolderFavoriting() || isShuttingDown) {
            return;
        }

        // The listener is registered before the isFavorited check, so a later change of favorite
        // state is still caught.
        SimpleListener favoriteListener = createFavoriteListener(service);
        favoriteListeners.put(service, favoriteListener);
        service.addIsFavoritedChangedListener(favoriteListener);

        // Add an alias if the service is already favorited
        if (service.isFavorited()) {
            addAlias(service);
        }

        /* Watch for child folders being added or removed */
        GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
            @Override
            public void childServiceAdded(GeneiousService newChildService) {
                // The check and the add share one lock, so duplicate notifications for the same
                // child are processed only once. processService runs outside the lock.
                synchronized (childServices) {
                    if (childServices.contains(newChildService)) {
                        return;
                    }
                    childServices.add(newChildService);
                }
                processService(newChildService);
            }


            @Override
            public void childServiceRemoved(GeneiousService childService) {
                if (childService instanceof WritableDatabaseService) {
                    WritableDatabaseService wdbs = (WritableDatabaseService) childService;
                    removeAlias(wdbs);
                }
                synchronized (childServices) {
                    childServices.remove(childService);
                }
            }
        };
        serviceListeners.put(service, serviceListener);
        service.addGeneiousServiceListener(serviceListener);

        /* Scan for existing children on the new service */
        for (GeneiousService childService : service.getChildServices()) {
            // Children present at registration time are watched recursively, which covers the
            // whole existing tree.
            processService(childService);
        }
    }

    /**
     * Creates a listener which adds or removes the alias when the favorited state changes.
     * The service is only weakly referenced.
     */
    private SimpleListener createFavoriteListener(WritableDatabaseService service) {
        // The listener gives up silently once the service has been collected.
        WeakReference<WritableDatabaseService> serviceRef = new WeakReference<>(service);
        return () -> {
            WritableDatabaseService weakService = serviceRef.get();
            if (weakService == null) {
                return;
            }
            if (weakService.isFavorited()) {
                // No alias is added when one already wraps this service, which prevents a
                // duplicate, for example when addAlias already ran in watchService.
                if (getChildServices().stream().filter(s -> s.followAlias() == weakService).findAny().isEmpty()) {
                    addAlias(weakService);
                }
            } else {
                removeAlias(weakService);
            }
        };
    }

    private void processService(GeneiousService maybeWritableService) {
        if (!(maybeWritableService instanceof WritableDatabaseService)) {
            return;
        }

        final WritableDatabaseService childService = (WritableDatabaseService)maybeWritableService;
        // Folders in deleted items are unfavorited before watchService reads their favorite state.
        if (childService.isDeletedItemsRootOrChildFolder()) {
            childService.setFavorited(false);
        }
        watchService(childService);
    }

    @Override
    public String getUniqueID() {
        // The class name is also the string the Alias jump action passes to p.a.
        return getClass().getName();
    }

    @Override
    public String getName() {
        return "Favorites";
    }

    @Override
    public String getDescription() {
        return "Right-click on a folder to Add to Favorites for quick access";
    }

    @Override
    public String getHelp() {
        return "Right-click on a folder to Add to Favorites for quick access.<br>This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    private void addAlias(WritableDatabaseService service) {
        // A new Alias is created for each call and announced as a child of this service.
        Alias favoriteAlias = new Alias(service);
        getGeneiousServiceListener().childServiceAdded(favoriteAlias);
    }

    private void removeAlias(WritableDatabaseService service) {
        // Matches by identity on followAlias. If no alias matches, nothing happens, so removing a
        // folder that was never favorited is harmless.
        getChildServices().stream()
                .filter(s -> s.followAlias() == service)
                .findAny().ifPresent(s -> {
            getGeneiousServiceListener().childServiceRemoved(s);
        });
    }
}
