/*
 * Keeps four store-wide settings as lazily created cached values, backed by meta-data properties
 * or, for read-only, by computeDatabaseLocked. Each getter builds its setting on first call and
 * registers it in a shared list, which refreshService walks to reload every registered setting,
 * calling onSettingsChanged once if any reported a change. Setters write the meta-data property
 * and then update the cached value. Two setters write on a background thread behind a progress
 * frame, while the store-in-root setter writes synchronously.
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
 * Meta-data backed settings shared by the database stores.
 */
public abstract class AbstractServerDatabaseStore implements ServerDatabaseStore {
    private final Logger logger = Logger.getLogger(AbstractServerDatabaseStore.class.getName());
    private CachedSetting<Boolean> addRemoveGroupsSetting = null;
    private CachedSetting<ServerDatabaseService.NewFolderGroupOption> newFolderGroupSetting = null;
    private CachedSetting<Boolean> storeInRootSetting = null;
    private CachedSetting<Boolean> readOnlySetting = null;
    /**
     * Holds only settings whose getters have already been called, so refreshService never reloads
     * a setting nobody has asked for. It is copy-on-write so iteration can run while a first
     * getter call adds a setting.
     */
    private CopyOnWriteArrayList<CachedSetting> settings = new CopyOnWriteArrayList<CachedSetting>(new ArrayList<CachedSetting>());

    /**
     * Supplies the read-only setting's value; once it yields true, that setting stops reloading.
     */
    protected abstract Boolean computeDatabaseLocked() throws DatabaseServiceException;

    /**
	 * Reloads the cached settings, notifying the given service if any of them changed.
	 */
    public void refreshService(ServerDatabaseService serviceData) throws DatabaseServiceException {
		boolean changesMade = false;
		for (CachedSetting setting : settings) {
			if (setting.reload()) {
				changesMade = true;
			}
		}
		// The service is notified at most once per refresh, however many settings changed; with a
		// null service the settings are still reloaded.
		if (changesMade && serviceData != null) {
			serviceData.onSettingsChanged();
		}
	}

	/**
	 * @return whether adding and removing groups is enabled
	 * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException thrown if anything goes wrong reading the setting
	 */
	public boolean isAddRemoveGroupsEnabled() throws DatabaseServiceException {
		return getAddRemoveGroupsSetting().getValue();
	}

	/**
	 * Sets whether adding and removing groups is enabled
	 *
	 * @param addRemoveGroupsEnabled whether the preference should be set on or off
	 * @throws DatabaseServiceException thrown if anything goes wrong setting the permission options
	 */

	public void setAddRemoveGroupsEnabled(boolean addRemoveGroupsEnabled) throws DatabaseServiceException {
		// The write runs on a separate thread, so the cached value below is updated before the
		// write finishes. The stored text is "true" or "false", matching what the loader compares
		// against.
		saveMetaDataInBackground("enableAddRemoveGroups", addRemoveGroupsEnabled + "");
		getAddRemoveGroupsSetting().setValue(addRemoveGroupsEnabled);
	}

	public NewFolderGroupOption getNewFolderGroupOption() {
		return getNewFolderGroupSetting().getValue();
	}

	public void setNewFolderGroupOption(NewFolderGroupOption value) throws DatabaseServiceException {
		// The option's name is stored; the loader maps that name back to USER, and any other name
		// reads as ONLYME.
		saveMetaDataInBackground("groupForNewFolders", value.getOptionValue().getName());

		getNewFolderGroupSetting().setValue(value);
	}

	/**
	 * @return whether storing in the root folder is enabled
	 */
	public boolean isStoreInRootEnabled() {
		return getStoreInRootSetting().getValue();
	}

	public void setStoreInRootEnabled(boolean storeInRootEnabled) throws DatabaseServiceException {
		// Written synchronously as "on" or "off"; if the write throws, the cached value below is
		// left unchanged.
		setMetaData("enableStoreInRoot", storeInRootEnabled ? "on" : "off");

		getStoreInRootSetting().setValue(storeInRootEnabled);
	}

    public boolean isReadOnly() {
        return getReadOnlySetting().getValue();
    }

	/**
	 * Shows an indeterminate progress frame while a new thread writes the property. A
	 * DatabaseServiceException is shown in an error dialog instead of reaching the caller, and the
	 * frame is then still marked complete.
	 */
	private void saveMetaDataInBackground(final String key, final String value) {
		String tableName = "Saving meta data property " + key;
		final ProgressFrame pf = new ProgressFrame(tableName, tableName + "...");
		new Thread(tableName) {
			public void run() {
				pf.setIndeterminateProgress();
				try {
					AbstractServerDatabaseStore.this.setMetaData(key, value);
				} catch (DatabaseServiceException ex) {
					ErrorUtilities.showError("An error has occurred: " + ex.getMessage(), ex);
				}
				pf.setComplete();
			}
		}.start();
	}

    /**
     * Synchronized so that concurrent first calls create and register a single instance; later
     * calls return that same object.
     */
    public synchronized CachedSetting<Boolean> getAddRemoveGroupsSetting() {
        if (addRemoveGroupsSetting == null) {
            addRemoveGroupsSetting = new CachedSetting<Boolean>() {
                @Override
                protected Boolean loadSetting() throws DatabaseServiceException {
                    // Only the exact text "true" enables the option; null or any other text reads
                    // as false.
                    return "true".equals(getMetaData2("enableAddRemoveGroups"));
                }

                @Override
                public synchronized Boolean getValue() {
                    // A null cached value reads as false, so unboxing in isAddRemoveGroupsEnabled
                    // cannot fail.
                    return Boolean.TRUE.equals(value);
                }
            };
            settings.add(addRemoveGroupsSetting);
        }
        return addRemoveGroupsSetting;
    }

    public synchronized CachedSetting<NewFolderGroupOption> getNewFolderGroupSetting() {
        if (newFolderGroupSetting == null) {
            newFolderGroupSetting = new CachedSetting<NewFolderGroupOption>() {
                @Override
                protected NewFolderGroupOption loadSetting() throws DatabaseServiceException {
                    String groupOption = getMetaData2("groupForNewFolders");
                    // Example: a stored value equal to USER's option name gives USER, while null,
                    // empty or any other text gives ONLYME.
                    if (NewFolderGroupOption.USER.getOptionValue().getName().equals(groupOption)) {
                        return NewFolderGroupOption.USER;
                    } else {
                        return NewFolderGroupOption.ONLYME;
                    }
                }
            };
            settings.add(newFolderGroupSetting);
        }
        return newFolderGroupSetting;
    }

    public synchronized CachedSetting<Boolean> getStoreInRootSetting() {
        if (storeInRootSetting == null) {
            storeInRootSetting = new CachedSetting<Boolean>() {
                @Override
                protected Boolean loadSetting() throws DatabaseServiceException {
                    // Defaults to enabled: only the exact text "off" disables it, so a null result
                    // reads as true.
                    return !"off".equals(getMetaData2("enableStoreInRoot"));
                }

                @Override
                public synchronized Boolean getValue() {
                    return Boolean.TRUE.equals(value);
                }
            };
            settings.add(storeInRootSetting);
        }
        return storeInRootSetting;
    }

    public synchronized CachedSetting<Boolean> getReadOnlySetting() {
        if (readOnlySetting == null) {
            readOnlySetting = new CachedSetting<Boolean>() {
                @Override
                protected Boolean loadSetting() throws DatabaseServiceException {
                    // Reads from the subclass's lock check instead of from meta-data.
                    return computeDatabaseLocked();
                }

                @Override
                public synchronized Boolean getValue() {
                    return Boolean.TRUE.equals(value);
                }

                // once read-only, the setting is no longer reloaded
                @Override
                public boolean reload() {
                    Boolean isReadOnly = getValue();
                    // When the value is already true, super.reload is skipped and false is
                    // returned, so refreshService sees no change from this setting.
                    return !Boolean.TRUE.equals(isReadOnly) && super.reload();
                }
            };
            settings.add(readOnlySetting);
        }
        return readOnlySetting;
    }

}
