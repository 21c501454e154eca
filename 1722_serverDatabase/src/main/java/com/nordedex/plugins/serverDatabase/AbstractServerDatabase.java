/*
 * Supplies the option handling shared by database backends. Four settings (add/remove groups,
 * group for new folders, store in root, and migration required) each live in a DatabaseCache that
 * is created lazily and loads its value through getMetaDataProperty or queryMigrationRequired.
 * Each cache adds itself to options when it is first requested. notifyServiceChanged refreshes
 * every registered cache and notifies the service once if any refresh reported a change. Setters
 * write the property and then overwrite the cached value, so readers can see a new value before an
 * asynchronous write has finished.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService.NewFolderGroupOption;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * A base class for database implementations of the {@link ServerDatabaseBackend} interface
 * Handles common behaviour
 *
 */
public abstract class AbstractServerDatabase implements ServerDatabaseBackend {
    private final Logger LOG = Logger.getLogger(AbstractServerDatabase.class.getName());

    /*
     * Option values loaded from the database, refreshed by notifyServiceChanged.
     */
    private DatabaseCache<Boolean> addRemoveGroupsOption = null;
    private DatabaseCache<ServerDatabaseService.NewFolderGroupOption> newFolderGroupOptionSetting = null;
    private DatabaseCache<Boolean> storeInRootOption = null;
    private DatabaseCache<Boolean> migrationOption = null;

    /**
     * Holds every cache created by the getters below. It is copy-on-write, so notifyServiceChanged
     * can iterate while a getter on another thread adds a cache.
     */
    private CopyOnWriteArrayList<DatabaseCache> options = new CopyOnWriteArrayList<DatabaseCache>(new ArrayList<DatabaseCache>());


    @Override
    public void notifyServiceChanged(ServerDatabaseService service) throws DatabaseServiceException {
        boolean changed = false;
        // Only caches whose getter has already run are refreshed. The loop does not stop at the
        // first change, so every cache is refreshed. With a null service the caches are still
        // refreshed but nobody is notified.
        for (DatabaseCache option : options) {
            if(option.refresh()) {
                changed = true;
            }
        }
        if(changed && service != null) {
            service.notifyOptionsChanged();
        }
    }

    @Override
    public boolean isAddRemoveGroupsEnabled() throws DatabaseServiceException {
        // Unboxing cannot fail because the overridden getValue maps an unloaded null to false.
        return getAddRemoveGroupsOption().getValue();
    }

    @Override
    public void setAddRemoveGroupsEnabled(boolean enabled) throws DatabaseServiceException {
        // Stored as "true" or "false", which matches the exact "true" comparison in the loader.
        // The write runs on a background thread while the cache is updated at once, so a failed
        // write is only reported and the cache keeps the new value.
        saveMetaDataPropertyAsync("enableAddRemoveGroups", "" + enabled);
        getAddRemoveGroupsOption().setValue(enabled);
    }

    @Override
    public NewFolderGroupOption getNewFolderGroupOption() {
        return getNewFolderGroupOptionSetting().getValue();
    }

    @Override
    public void setNewFolderGroupOption(ServerDatabaseService.NewFolderGroupOption newFolderGroupsOption) throws DatabaseServiceException {
        // Stores the option value's name. The loader maps only USER's name back to USER, so any
        // other stored text reads back as ONLYME.
        saveMetaDataPropertyAsync("groupForNewFolders", newFolderGroupsOption.getOptionValue().getName());
        getNewFolderGroupOptionSetting().setValue(newFolderGroupsOption);
    }

    @Override
    public boolean isStoreInRootEnabled() {
        return getStoreInRootOption().getValue();
    }

    @Override
    public void setStoreInRootEnabled(boolean enabled) throws DatabaseServiceException {
        // Written synchronously, unlike the other two setters, so a failure reaches the caller
        // before the cache changes. The loader treats anything except "off", including null, as
        // enabled.
        setMetaDataProperty("enableStoreInRoot", enabled ? "on" : "off");
        getStoreInRootOption().setValue(enabled);
    }

    @Override
    public boolean isMigrationRequired() {
        return getMigrationOption().getValue();
    }

    /**
     * @return true if the database requires migrating
     */
    protected abstract Boolean queryMigrationRequired() throws DatabaseServiceException;

    /**
     * Returns at once and runs setMetaDataProperty on a new named thread behind an indeterminate
     * progress frame, so the caller never sees the outcome. A DatabaseServiceException is reported
     * through ErrorUtilities, and the frame is then marked complete.
     */
    private void saveMetaDataPropertyAsync(final String name, final String value) {
        String progressText = "Saving meta data property " + name;
        final ProgressFrame frame = new ProgressFrame(progressText, progressText + "...");
        new Thread(progressText) {
            @Override
            public void run() {
                frame.setIndeterminateProgress();
                try {
                    setMetaDataProperty(name, value);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.reportError("An error has occurred: " + e.getMessage(), e);
                }
                frame.setComplete();
            }
        }.start();
    }

    /**
     * Synchronized, so two threads cannot each create and register their own cache; the cache is
     * added to options only on the call that creates it.
     */
    public synchronized DatabaseCache<Boolean> getAddRemoveGroupsOption() {
        if(addRemoveGroupsOption == null) {
            addRemoveGroupsOption = new DatabaseCache<Boolean>() {
                @Override
                protected Boolean loadValue() throws DatabaseServiceException {
                    // Only the exact text "true" enables the option; null or any other text gives
                    // false.
                    return "true".equals(getMetaDataProperty("enableAddRemoveGroups"));
                }

                @Override
                public synchronized Boolean getValue() {
                    // Returns false while nothing is loaded, so callers can unbox without a null
                    // check.
                    return Boolean.TRUE.equals(value);
                }
            };
            options.add(addRemoveGroupsOption);
        }
        return addRemoveGroupsOption;
    }

    public synchronized DatabaseCache<NewFolderGroupOption> getNewFolderGroupOptionSetting() {
        if(newFolderGroupOptionSetting == null) {
            newFolderGroupOptionSetting = new DatabaseCache<NewFolderGroupOption>() {
                @Override
                protected NewFolderGroupOption loadValue() throws DatabaseServiceException {
                    String newFolderGroups = getMetaDataProperty("groupForNewFolders");
                    // Example: when the stored text equals USER's option name the result is USER;
                    // null, empty or any other text falls through to ONLYME.
                    if (NewFolderGroupOption.USER.getOptionValue().getName().equals(newFolderGroups)) {
                        return NewFolderGroupOption.USER;
                    }

                    return NewFolderGroupOption.ONLYME;
                }
            };
            options.add(newFolderGroupOptionSetting);
        }
        return newFolderGroupOptionSetting;
    }

    public synchronized DatabaseCache<Boolean> getStoreInRootOption() {
        if(storeInRootOption == null) {
            storeInRootOption = new DatabaseCache<Boolean>() {
                @Override
                protected Boolean loadValue() throws DatabaseServiceException {
                    // A missing property (null) gives true, so storing in root is on until "off"
                    // is written.
                    return !"off".equals(getMetaDataProperty("enableStoreInRoot"));
                }

                @Override
                public synchronized Boolean getValue() {
                    return Boolean.TRUE.equals(value);
                }
            };
            options.add(storeInRootOption);
        }
        return storeInRootOption;
    }

    public synchronized DatabaseCache<Boolean> getMigrationOption(){
        if(migrationOption == null) {
            migrationOption = new DatabaseCache<Boolean>() {
                @Override
                protected Boolean loadValue() throws DatabaseServiceException {
                    return queryMigrationRequired();
                }

                @Override
                public synchronized Boolean getValue() {
                    return Boolean.TRUE.equals(value);
                }

                // While the cached value is true, this returns false without querying. Once
                // migration has been seen as required, it stays required and never triggers
                // another change notification. Only a null or false value is queried again.
                @Override
                public boolean refresh() {
                    Boolean currentValue = getValue();
                    if(!Boolean.TRUE.equals(currentValue)) {
                        return super.refresh();
                    }
                    return false;
                }
            };
            options.add(migrationOption);
        }
        return migrationOption;
    }
}
