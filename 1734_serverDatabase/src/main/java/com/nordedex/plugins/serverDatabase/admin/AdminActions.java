/*
 * Builds the database Administration submenu and the settings actions inside it. Each settings
 * action reads the current server value and builds its form in getAdminOptions, the base class
 * shows that form, and doAdminAction then writes the chosen value back through the
 * ServerDatabaseStore. getAdminOptions must run before doAdminAction, because it fills the fields
 * (choice, current and similar) that doAdminAction reads. The base class loads options under a
 * delay dialog and reports any DatabaseServiceException. It then runs doAdminAction either
 * blocking or on a background thread with a progress frame. Which actions appear depends on
 * super-admin rights and on whether the store is a RemoteDatabaseClient.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.CompatibilityVersions;
import com.nordedex.plugins.serverDatabase.DatabaseContext;
import com.nordedex.plugins.serverDatabase.DirectAccessor;
import com.nordedex.plugins.serverDatabase.FolderCache;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;
import com.nordedex.plugins.serverDatabase.ServerDatabaseStore;
import com.nordedex.plugins.serverDatabase.AdminDatabaseService;
import com.nordedex.plugins.serverDatabase.webservice.client.RemoteDatabaseClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds only static factories, and keeps no state of its own; each created action keeps its own
 * per-action fields.
 */
public class AdminActions {

    /**
     * Works only against a RemoteDatabaseClient. For any other store, getAdminOptions returns
     * null, so no dialog is shown, and doAdminAction then shows the incompatibility message
     * instead of changing anything.
     */
    private static GeneiousAction createFileDataStorageAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Change File Data Storage System", "Changes the way the database server stores  file data", true) {

            Options.OptionValue inDatabase = new Options.OptionValue("inDatabase", "In database tables");
            Options.OptionValue onServerFileSystem = new Options.OptionValue("onServerFileSystem", "On the server's file system");
            Options.RadioOption<Options.OptionValue> choice;
            Options.BooleanOption skipConversion;
            // Server state read in getAdminOptions, kept so doAdminAction can tell whether the
            // storage mode actually changed.
            AtomicBoolean storingOnFileSystem = new AtomicBoolean(false);

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                if(!(accessor instanceof RemoteDatabaseClient)) return null;                
                // True only when the metadata value is exactly the string "true"; a null or any
                // other value is read as storing in the database.
                storingOnFileSystem.set(Boolean.TRUE.toString().equals(accessor.getMetaData2("store_document_file_data_on_server_file_system_rather_than_database")));
                Options options = new Options(AdminActions.class);
                options.addLabel("Geneious stores documents in data files in addition to XML. This document file data can be stored in two different ways:");

                // Preselects the mode currently in effect on the server, so pressing OK without
                // changes leaves the setting as it was.
                choice = options.addRadioOption("locally", "", new Options.OptionValue[]{inDatabase, onServerFileSystem}, storingOnFileSystem.get() ? onServerFileSystem : inDatabase, Options.Alignment.VERTICAL_ALIGN);
                Options.Option inDatabaseLabel = options.addLabel("<html><ul><li>All data is stored in the database, so it is easier to back up</li>" +
                        "<li>File size is limited to 2GB on MySQL and 4GB on other DBMS</li>" +
                        "<li>Memory intensive for large files if using default MySQL JDBC driver</li></ul></html>");
                // Ties each explanatory bullet list to its radio value, so the text follows the
                // selected storage mode.
                choice.addDependent(inDatabase, inDatabaseLabel, true);
                Options.Option fileSystemLabel = options.addLabel("<html><ul><li>Much faster</li>" +
                        "<li>File size limit is determined by file system on server</li>" +
                        "<li>Incompatible with direct connections</li>" +
                        "<li>Geneious data directory on server must also be backed up</li></ul></html>");
                choice.addDependent(onServerFileSystem, fileSystemLabel, true);

                skipConversion = options.addBooleanOption("skipConversion", "Skip conversion of existing file data (Faster)", true);
                skipConversion.setDescription("Will skip the initial conversion of existing data. Data will be converted to the new system the next time it is saved");
                // With in-database storage selected, the skip box is disabled and reads false, so
                // the condition in doAdminAction sees skip as false for that choice.
                skipConversion.setDisabledValue(false);
                choice.addDependent(onServerFileSystem, skipConversion, true);
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                if(!(accessor instanceof RemoteDatabaseClient)) {
                    Dialogs.showMessageDialog("Unable to change file data storage system.  File data is limited to being " +
                            "stored in the database when using the direct connection method.", "Incompatible Option");
                    return;
                }
                boolean onFileSystem = choice.getValue() == onServerFileSystem;
                boolean skip = skipConversion.getValue();
                // && binds tighter than ||. Example: the server already stores on the file system
                // and the user keeps that with skip unticked, so the first part is true and a
                // conversion of leftover database data runs. Going from database to file system
                // with skip ticked triggers the change through the second part. Keeping the file
                // system with skip ticked, or keeping the database, makes no call.
                if(onFileSystem && !skip || storingOnFileSystem.get() != onFileSystem) {
                    //if we are storing on file system, and some values are already stored in the db we need to ensure they get converted, otherwise this is a no-op
                    ((RemoteDatabaseClient)accessor).setStoreFileDataLocally2(onFileSystem, skip);
                }
            }
        };
    }

    /**
     * Lets an admin pick whether new top-level folders get only the creator or the user's group.
     * The choice is only written when it differs from the value read when the form was built.
     */
    private static GeneiousAction createNewFolderGroupAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Change Group for New Folders", "Change what group gets assigned to new folders", true) {
            // Value read from the store in getAdminOptions and compared by identity with the new
            // choice in doAdminAction.
            ServerDatabaseService.NewFolderGroupOption current;
            Options.RadioOption<Options.OptionValue> choice;

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                current = accessor.getNewFolderGroupOption();
                Options options = new Options(AdminActions.class);
                options.addLabel("Assign folders created under the root to:");
                Options.OptionValue currentOption = current.getOptionValue();
                ServerDatabaseService.NewFolderGroupOption onlyMeOption = ServerDatabaseService.NewFolderGroupOption.ONLYME;
                ServerDatabaseService.NewFolderGroupOption groupOption = ServerDatabaseService.NewFolderGroupOption.USER;
                choice = options.addRadioOption("groupFrom", "",
                        new Options.OptionValue[]{onlyMeOption.getOptionValue(), groupOption.getOptionValue()},
                        ServerDatabaseService.NewFolderGroupOption.ONLYME.getOptionValue(), Options.Alignment.VERTICAL_ALIGN
                );
                // The radio is created with ONLYME as its default and then set to the stored
                // option, so the form shows the server's current setting.
                choice.setValue(currentOption);
                options.addLabel("<html><br>Folders not directly under the root folder will inherit the group of their parent folder.<html>");
                options.addLabel("Once created, folders can be manually assigned to different groups.");
                if(accessor instanceof DirectAccessor) {
                    choice.setDisabledValue(onlyMeOption.getOptionValue());
                }
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                // Converts the selected value's name back into the enum, so the comparison below
                // works on enum constants rather than on option values.
                ServerDatabaseService.NewFolderGroupOption option = ServerDatabaseService.NewFolderGroupOption.getFromName(choice.getValue().getName());
                if(current != option) {
                    accessor.setNewFolderGroupOption(option);
                }
            }
        };
    }

    /**
     * Toggles whether regular users may add and remove groups. The stored flag is read when the
     * form is built and is written only if the selection differs.
     */
    private static GeneiousAction createManageGroupsAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Set Who Can Manage Groups", "Allow regular user to add or remove groups", true) {
            boolean enableAddRemoveGroup;
            Options.RadioOption<Options.OptionValue> choice;
            // Shared by the option value built in getAdminOptions and the label test in
            // doAdminAction, so both sides compare against the same text.
            String adminOnlyLable = "Admins only";

            @Override
            public String getOptionsDialogTitle() {
                return "Group Management Settings";
            }

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                enableAddRemoveGroup = accessor.isAddRemoveGroupsEnabled();
                Options options = new Options(AdminActions.class);
                String allUsersLabel = "All users";
                options.addLabel("Set who can manage groups:", false, true);
                Options.OptionValue adminOnlyOption = new Options.OptionValue("ADD_GROUP_OFF", adminOnlyLable);
                Options.OptionValue allUserOption = new Options.OptionValue("ADD_GROUP_ON", allUsersLabel);
                choice = options.addRadioOption("groupFrom", "",
                        new Options.OptionValue[]{adminOnlyOption, allUserOption},
                        allUserOption, Options.Alignment.VERTICAL_ALIGN
                );
                Options.Option adminOnlyLabel = options.addLabel("<html><ul>" +
                        "<li>Only Database admins can add or remove groups</li>" +
                        "<li>Group admins can manage users and folders for groups they have admin rights for</li>" +
                        "</ul></html>");
                choice.addDependent(adminOnlyOption, adminOnlyLabel, true);
                Options.Option allUsersOnlyLabel = options.addLabel("<html><ul>" +
                        "<li>All users can add new groups and will automatically be made admins of them</li>" +
                        "<li>Group admins can manage users for and remove groups they have admin rights for</li>" +
                        "<li>Users with edit access or higher to a folder can change the group of that folder</li>" +
                        "</ul></html>");
                choice.addDependent(allUserOption, allUsersOnlyLabel, true);
                // Applied after the dependents are attached, so the matching bullet list is shown
                // for the stored setting rather than for the "All users" default.
                choice.setValue(enableAddRemoveGroup ? allUserOption : adminOnlyOption );
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                String label = choice.getValue().getLabel();
                // The choice is decided by comparing labels: selecting "All users" gives enable =
                // true, and "Admins only" gives false.
                boolean enable = !adminOnlyLable.equals(label);
                if(enableAddRemoveGroup != enable) {
                    accessor.setAddRemoveGroupsEnabled(enable);
                }
            }
        };
    }

    /**
     * Toggles whether documents may be saved directly in the root folder. The current state is
     * held as the string "on" or "off" between building the form and applying it.
     */
    private static GeneiousAction createRootFolderAccessAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Set Root Folder Access", "Set if user can store documents in the root service", true) {
            Options.RadioOption<Options.OptionValue> choice;
            String allowLable = "Allow saving documents in root folder";
            String currentOption;

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                currentOption = accessor.isStoreInRootEnabled() ? "on" : "off";
                Options options = new Options(AdminActions.class);
                options.addLabel("Set global access level for root folder:");
                String denyLable = "Do not allow saving documents in root folder";
                Options.OptionValue allowRootAcess = new Options.OptionValue("STORE_IN_ROOT_ON", allowLable);
                Options.OptionValue denyRootAcess = new Options.OptionValue("STORE_IN_ROOT_OFF", denyLable);
                choice = options.addRadioOption("groupFrom", "",
                        new Options.OptionValue[]{allowRootAcess, denyRootAcess},
                        denyRootAcess, Options.Alignment.VERTICAL_ALIGN
                );
                // Any value other than "off" selects the allow option; currentOption is only ever
                // "on" or "off" here.
                choice.setValue("off".equals(currentOption) ? denyRootAcess : allowRootAcess);
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                String value = choice.getValue().getLabel();
                String newOption;
                // Maps the selected label back to "on" or "off" by comparing it with the
                // allowLable field, the same string used to build the allow option.
                if(allowLable.equals(value)) {
                    newOption = "on";
                }else {
                    newOption = "off";
                }
                if(!newOption.equals(currentOption)) {
                    accessor.setStoreInRootEnabled("on".equals(newOption));
                }
            }
        };
    }

    /**
     * Has no form, so the menu name gets no "..." suffix and the base class goes straight to
     * doAdminAction after the options step returns null.
     */
    private static GeneiousAction createRebuildIndexAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Rebuild Index", "Reindex all documents in the database", false) {
            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                return null;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                try {
                    accessor.upgradeSchema();
                } catch (SQLException e) {
                    // Wraps the SQL failure in a DatabaseServiceException so the base class
                    // reports it through its normal error path.
                    throw new DatabaseServiceException(e, "Unable to rebuild index", false);
                }
            }
        };
    }

    /**
     * Offers "User's Version" plus every Geneious major version, and writes the selection back
     * through CompatibilityVersions each time, even when it is unchanged.
     */
    private static GeneiousAction createCompatibilityVersionAction(final ServerDatabaseStore accessor) {
        return new GeneiousAdminAction("Set Document Compatibility Version", "", true) {
            Options.ComboBoxOption<Options.OptionValue> versionOption;

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // LinkedHashMap keeps insertion order, so the combo box lists "User's Version"
                // first, under the null key, followed by the versions in enum order.
                Map<Geneious.MajorVersion, Options.OptionValue> options = new LinkedHashMap<Geneious.MajorVersion, Options.OptionValue>();
                Options.OptionValue userVersion = new Options.OptionValue("default", "User's Version");
                options.put(null, userVersion);
                for (Geneious.MajorVersion majorVersion : Geneious.MajorVersion.values()) {
                    options.put(majorVersion, new Options.OptionValue(majorVersion.toString(), majorVersion.toString()));
                }
                Geneious.MajorVersion compatibility = CompatibilityVersions.getCompatibilityVersion(accessor);
                Options optionsPanel = new Options(ServerDatabasePlugin.class);
                optionsPanel.addLabel("<html>This setting determines the major version of Geneious to target for " +
                        "compatibility when saving documents in the database.<br>" +
                        "This is useful for preserving compatibility between multiple users that use different versions of Geneious.<br><br>" +
                        "This may cause undesired behaviour when users use newer or older versions:<br>" +
                        "<b>Newer</b>: May result in missing document properties, features and fixes that have been added since the compatibility version.<br>" +
                        "<b>Older</b>: The setting will have no effect.<br><br>" +
                        "</html>");
                versionOption = optionsPanel.addComboBoxOption("version", "Compatibility Version:", new ArrayList<Options.OptionValue>(options.values()), userVersion);
                // A null stored version leaves the combo box on "User's Version"; otherwise the
                // matching entry from the map is selected.
                if(compatibility != null){
                    versionOption.setValue(options.get(compatibility));
                }
                optionsPanel.addLabel("<html><br><span style=\"font-size:90%\"><b>Note</b>: This setting applies to <b>ALL</b> " +
                        "documents in the shared database, not just this folder.</span></html>");
                return optionsPanel;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                Geneious.MajorVersion version = Geneious.MajorVersion.forVersion(versionOption.getValueAsString());
                CompatibilityVersions.setCompatibilityVersion(accessor, version);
            }
        };
    }

    /**
     * Shows the stored exception, if any, and returns whether there was one so callers can stop
     * early.
     */
    private static boolean reportError(AtomicReference<DatabaseServiceException> errorRef) {
        DatabaseServiceException e = errorRef.get();
        if(e != null) {
            ErrorUtilities.b(e);
            return true;
        }
        return false;
    }

    /**
     * Shared driver for the settings actions. hasOptions only adds the "..." suffix to the menu
     * name; whether a dialog appears depends on getAdminOptions returning non-null.
     */
    private static abstract class GeneiousAdminAction extends GeneiousAction {
        boolean hasOptions;

        public GeneiousAdminAction(String name, String description, boolean hasOptions) {
            super(name + (hasOptions ? "..." : ""), description);
            this.hasOptions = hasOptions;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // The lambdas cannot assign local variables, and the work may run on another thread,
            // so results and errors travel through atomic references.
            final AtomicReference<DatabaseServiceException> errorRef = new AtomicReference<DatabaseServiceException>();
            final AtomicReference<Options> optionsRef = new AtomicReference<Options>();

            // Loads the form while a delay dialog is shown; optionsRef and errorRef are read as
            // soon as this call returns.
            DelayDialog.executeTask(null, getName() + "...", () -> {
                try {
                    optionsRef.set(getAdminOptions());
                } catch (DatabaseServiceException e1) {
                    errorRef.set(e1);
                }
            });

            if (reportError(errorRef)) {
                return;
            }

            Options options = optionsRef.get();
            // Null options skip the dialog and go straight to the action; cancelling a shown
            // dialog ends the action without calling doAdminAction.
            if (options != null && !Dialogs.showOptionsDialog(options, getOptionsDialogTitle(), false)) {
                return;
            }
            // The runnable reports its own error so the same code works on both the blocking and
            // the background path. errorRef is still empty here because the earlier check returned
            // false.
            Runnable runnable = () -> {
                try {
                    doAdminAction(options);
                } catch (DatabaseServiceException e1) {
                    errorRef.set(e1);
                }
                reportError(errorRef);
            };
            // Returns true by default and nothing in this class overrides it, so these settings
            // actions run under the delay dialog; the thread-and-progress-frame path is for
            // overrides.
            if(blockUntilComplete()) {
                DelayDialog.executeTask(null, getName() + "...", runnable);
            }else {
                ProgressFrame progressFrame = new ProgressFrame(getName(), getName() + "...");
                progressFrame.setIndeterminateProgress();
                new Thread(() -> {
                    runnable.run();
                    progressFrame.setComplete();
                }).start();
            }
        }

        public String getOptionsDialogTitle() {
            return getName();
        }

        /**
         * Override to return false to run doAdminAction on a new thread with an indeterminate
         * progress frame instead of blocking.
         */
        public boolean blockUntilComplete() {
            return true;
        }



        /**
         * Returns the form to show, or null for none. It must also set any fields that
         * doAdminAction reads.
         */
        public abstract Options getAdminOptions() throws DatabaseServiceException;

        public abstract void doAdminAction(Options options) throws DatabaseServiceException;
    }

    /**
     * Super admins get the settings actions above a divider. The folder-group, group-management
     * and root-access settings are added only for a RemoteDatabaseClient store. The group and user
     * actions are always added and receive the permission flags. The doubles are popup sort
     * positions.
     */
    public static GeneiousAction createAdministrationMenu(final ServerDatabaseStore accessor, int userId, boolean canAlterAllUsers, boolean isSuperAdmin, boolean canAlterGroup) {
        // Group management is allowed for super admins or for users who may alter groups; this
        // flag goes to all three group actions.
        boolean canManageGroups = (isSuperAdmin || canAlterGroup);
        AdminDatabaseService utilities = accessor.getAdminDatabaseService();
        GeneiousActionOptions options = new GeneiousActionOptions("Administration",
                "Perform administration tasks, such as adding, editing or removing users or groups");
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        if(isSuperAdmin) {
            actions.add(createFileDataStorageAction(accessor).setInPopupMenu(true, .700));
            actions.add(createCompatibilityVersionAction(accessor).setInPopupMenu(true, .7011));
            if(accessor instanceof RemoteDatabaseClient) {
                actions.add(createNewFolderGroupAction(accessor).setInPopupMenu(true, .7010));
                actions.add(createManageGroupsAction(accessor).setInPopupMenu(true, .7011));
                actions.add(createRootFolderAccessAction(accessor).setInPopupMenu(true, .7011));
            }
            actions.add(createRebuildIndexAction(accessor).setInPopupMenu(true, .7012));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, .702));
        }

        actions.add(new AddGroupAction(utilities, userId, canManageGroups, .710));
        actions.add(new EditGroupAction(utilities, userId, canAlterAllUsers, canManageGroups, .720));
        actions.add(new RemoveGroupAction(utilities, userId, canManageGroups, .730));
        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, .735));
        // Adding and removing users receive the super-admin flag, while editing users receives
        // canAlterAllUsers.
        actions.add(new AddUserAction(utilities, userId, isSuperAdmin, .740));
        actions.add(new EditUserAction(utilities, userId, canAlterAllUsers, .750));
        actions.add(new RemoveUserAction(utilities, userId, isSuperAdmin, .760));
        return new GeneiousAction.SubMenu(options, actions);
    }


    /**
     * Thin factory that fixes the popup sort position at .7 for the per-folder group change
     * action.
     */
    public static GeneiousAction createChangeFolderGroupAction(DatabaseContext context, ServerDatabaseStore accessor, FolderCache cache, int folderId, int groupId, String groupName, int currentUserId) {
        return new ChangeFolderGroupAction(context, accessor, cache, folderId, groupId, groupName, currentUserId, .7);
    }
}
