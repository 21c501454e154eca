/*
 * Builds the Administration submenu for a shared database and defines the admin actions in it.
 * getAdminActions collects the actions in popup-menu order: it adds the server-wide settings only
 * for local use, adds three of them only when the backend is a ServerClient, then adds the group
 * and user actions. Each settings action is an anonymous GeneiousAdminAction. Its getAdminOptions
 * reads the current server value into fields and builds a form, and its doAdminAction reads those
 * same fields back to apply the choice. actionPerformed reaches doAdminAction only after
 * getAdminOptions has run, which these shared fields depend on, and most actions skip the server
 * write when the choice matches what was read.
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
import com.nordedex.plugins.serverDatabase.ConnectionPool;
import com.nordedex.plugins.serverDatabase.DirectAccessor;
import com.nordedex.plugins.serverDatabase.DatabaseTree;
import com.nordedex.plugins.serverDatabase.DocumentVersionCompatibility;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.ServerDatabaseBackend;
import com.nordedex.plugins.serverDatabase.ServerDatabaseService.NewFolderGroupOption;
import com.nordedex.plugins.serverDatabase.ServerFolderNode;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerClient;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdminActions {

    /**
     * The second argument of setInPopupMenu is a sort key. Local settings use keys around 0.70,
     * then come a divider at 0.702, group actions at 0.71–0.73, a divider at 0.735 and user
     * actions at 0.74–0.76, so the settings block sorts first. The local flag is also passed on to
     * the add-user and remove-user actions.
     */
    public static GeneiousAction getAdminActions(ServerDatabaseBackend accessor, int userId, boolean serverAdministration, boolean local, boolean showGroupAdminActions) {
        ConnectionPool utilities = accessor.getConnectionPool();
        GeneiousActionOptions options = new GeneiousActionOptions("Administration", "Perform administration tasks, such as adding, editing or removing users or groups");

        List<GeneiousAction> adminActions = new ArrayList<GeneiousAction>();
        // Only local callers get the server-wide settings, and the three settings that exist only
        // on a ServerClient sit behind a further instanceof check.
        if(local) {
            adminActions.add(getChangeFileDataStorageAction(accessor).setInPopupMenu(true, 0.7));
            adminActions.add(getSetDocumentCompatibilityAction(accessor).setInPopupMenu(true, 0.7011));
            if (accessor instanceof ServerClient) {
                adminActions.add(getChangeNewFolderGroupAction(accessor).setInPopupMenu(true, 0.701));
                adminActions.add(getSetGroupManagementAction(accessor).setInPopupMenu(true, 0.7011));
                adminActions.add(getSetRootFolderAccessAction(accessor).setInPopupMenu(true, 0.7011));
            }


            // This divider belongs to the settings block, so when local is false no leading
            // divider is added.
            GeneiousAction.Divider divider = new GeneiousAction.Divider();
            divider.setInPopupMenu(true, 0.702);
            adminActions.add(divider);

        }


        // Group actions may manage groups either for local use or when the caller asks for group
        // admin actions; for example, local=false with showGroupAdminActions=true gives true.
        boolean canManageGroups = local || showGroupAdminActions;
        adminActions.add(new AddGroupAction(utilities, userId, canManageGroups, 0.71));
        adminActions.add(new EditGroupAction(utilities, userId, serverAdministration, canManageGroups, 0.72));
        adminActions.add(new RemoveGroupAction(utilities, userId, canManageGroups, 0.73));

        GeneiousAction.Divider divider = new GeneiousAction.Divider();
        divider.setInPopupMenu(true, 0.735);
        adminActions.add(divider);

        adminActions.add(new AddUserAction(utilities, userId, local, 0.74));
        adminActions.add(new EditUserAction(utilities, userId, serverAdministration, 0.75));
        adminActions.add(new RemoveUserAction(utilities, userId, local, 0.76));


        return new GeneiousAction.SubMenu(options, adminActions);
    }

    /**
     * Template for a two-step admin action: getAdminOptions builds an optional form and
     * doAdminAction applies it. hasOptions only adds a trailing "..." to the name, so "Change
     * Group for New Folders" becomes "Change Group for New Folders...".
     */
    private static abstract class GeneiousAdminAction extends GeneiousAction {
        boolean hasOptions;

        public GeneiousAdminAction(String actionName, String description, boolean hasOptions) {
            super(actionName + ((hasOptions) ? "..." : ""), description);
            this.hasOptions = hasOptions;
        }

        @Override
        public final void actionPerformed(ActionEvent e){
            // Errors and the built form travel from the task runnables back to this method through
            // these references.
            final AtomicReference<DatabaseServiceException> errorRef = new AtomicReference<DatabaseServiceException>();
            final AtomicReference<Options> optionsRef = new AtomicReference<Options>();
            // getAdminOptions may query the server, so it runs inside a DelayDialog task. The
            // lines below read the references straight after, so they rely on executeTask having
            // run the task by then.
            DelayDialog.executeTask(null, getName()+"...", new Runnable() {
                @Override
                public void run() {
                    try {
                        optionsRef.set(getAdminOptions());
                    } catch (DatabaseServiceException e1) {
                        errorRef.set(e1);
                    }
                }
            });

            // A failure while loading options is shown and ends the action before any dialog
            // appears.
            if(reportAdminError(errorRef))
                return;

            Options options = optionsRef.get();
            // A null form skips the dialog and goes straight to doAdminAction(null). Cancelling a
            // shown dialog ends the action with nothing changed.
            if(options != null) {
                if(!Dialogs.showOptionsDialog(options, getOptionsDialogTitle(), false))
                    return;
            }
            final Options finalOptions = options;
            // errorRef is still empty here, because a stored error already returned above. So the
            // reportAdminError call inside reports only a failure of doAdminAction.
            Runnable adminAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        doAdminAction(finalOptions);
                    } catch (DatabaseServiceException e1) {
                        errorRef.set(e1);
                    }
                    reportAdminError(errorRef);
                }
            };

            // Blocking actions run under a DelayDialog. Others run on a new thread with an
            // indeterminate ProgressFrame, which is marked complete after the action and its error
            // report finish, whether or not a DatabaseServiceException was thrown.
            if(blockUntilComplete()) {
                DelayDialog.executeTask(null, getName()+"...", adminAction);
            } else {
                final ProgressFrame progressFrame = new ProgressFrame(getName(), getName()+"...");
                progressFrame.setIndeterminateProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        adminAction.run();
                        progressFrame.setComplete();
                    }
                }).start();

            }
        }
        
        public String getOptionsDialogTitle() {
            return getName();
        }

        /**
         * Subclasses return false to run doAdminAction on a background thread instead.
         */
        public boolean blockUntilComplete() {
            return true;
        }

        /**
         * May return null when there is nothing to ask. The implementations here keep their option
         * objects in fields that doAdminAction reads later, so they ignore the options argument.
         */
        public abstract Options getAdminOptions() throws DatabaseServiceException;
        public abstract void doAdminAction(Options options) throws DatabaseServiceException;
    }

    private static GeneiousAction getSetDocumentCompatibilityAction(final ServerDatabaseBackend accessor) {
        return new GeneiousAdminAction("Set Document Compatibility Version", "", true) {

            // Set by getAdminOptions and read back by doAdminAction.
            Options.ComboBoxOption<Options.OptionValue> versionOption;
            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // LinkedHashMap keeps the null key first, so "User's Version" heads the combo box,
                // followed by each MajorVersion in enum order. Looking up a saved version of null
                // would match this first entry.
                Map<Geneious.MajorVersion, Options.OptionValue> versionMap = new LinkedHashMap<Geneious.MajorVersion, Options.OptionValue>();
                Options.OptionValue defaultValue = new Options.OptionValue("default", "User's Version");
                versionMap.put(null, defaultValue);
                for(Geneious.MajorVersion version : Geneious.MajorVersion.values()) {
                    versionMap.put(version, new Options.OptionValue(version.toString(), version.toString()));
                }
                Geneious.MajorVersion currentSelectedVersion = DocumentVersionCompatibility.getSavedVersion(accessor);

                Options options = new Options(ServerDatabasePlugin.class);
                options.addLabel("<html>This setting determines the major version of Geneious to target for compatibility when saving documents in the database.<br>This is useful for preserving compatibility between multiple users that use different " +
                        "versions of Geneious.<br><br>This may cause undesired behaviour when users use newer or older versions:<br><b>Newer</b>: May result in missing document properties, features and fixes that have been added since the compatibility version.<br><b>Older</b>: The setting will have no effect.<br><br></html>");
                versionOption = options.addComboBoxOption("version", "Compatibility Version:", new ArrayList<Options.OptionValue>(versionMap.values()), defaultValue);

                // With no saved version, the combo stays on the "User's Version" entry.
                if(currentSelectedVersion != null) {
                    versionOption.setValue(versionMap.get(currentSelectedVersion));
                }
                options.addLabel("<html><br><span style=\"font-size:90%\"><b>Note</b>: This setting applies to <b>ALL</b> documents in the shared database, not just this folder.</span></html>");
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                // The combo value string is the version's toString, or "default" for the first
                // entry. forVersion turns that string back into a MajorVersion before it is saved.
                Geneious.MajorVersion version = Geneious.MajorVersion.forVersion(versionOption.getValueAsString());
                DocumentVersionCompatibility.setSavedVersion(accessor, version);
            }
        };
    }

    /**
     * Shows a stored DatabaseServiceException through ErrorUtilities and returns true so the
     * caller can stop; returns false when nothing was stored. The reference is not cleared
     * afterwards.
     */
    private static boolean reportAdminError(AtomicReference<DatabaseServiceException> errorRef) {
        DatabaseServiceException exception = errorRef.get();
        if(exception != null) {
            ErrorUtilities.a(exception, false);
            return true;
        }
        return false;
    }

    private static GeneiousAction getChangeFileDataStorageAction(final ServerDatabaseBackend accessor) {
        return new GeneiousAdminAction("Change File Data Storage System", "Changes the way the database server stores  file data", true) {

            // doAdminAction compares the radio choice against these two instances by identity.
            Options.OptionValue inDatabase = new Options.OptionValue("inDatabase", "In database tables");
            Options.OptionValue onServerFileSystem = new Options.OptionValue("onServerFileSystem", "On the server's file system");
            Options.RadioOption<Options.OptionValue> choice;
            Options.BooleanOption skipConversion;
            // Holds whether the server stores file data on its file system; read in
            // getAdminOptions and compared in doAdminAction.
            AtomicBoolean currentValue = new AtomicBoolean(false);

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // Only a ServerClient has this setting. Returning null skips the dialog, so
                // doAdminAction(null) then shows the incompatibility message.
                if(!(accessor instanceof ServerClient)) {
                    return null;
                }
                // Only the exact string "true" counts as file-system storage; a missing or any
                // other value reads as false, meaning in the database.
                currentValue.set(Boolean.TRUE.toString().equals(
                    accessor.getMetaDataProperty("store_document_file_data_on_server_file_system_rather_than_database")));
                Options options = new Options(AdminActions.class);

                options.addLabel("Geneious stores documents in data files in addition to XML. This document file data can be stored in two different ways:");
                choice = options.addRadioOption("locally", "",
                        new Options.OptionValue[] {inDatabase, onServerFileSystem}, currentValue.get() ? onServerFileSystem : inDatabase, Options.Alignment.VERTICAL_ALIGN);
                Options.Option inDatabaseOption = options.addLabel(
                        "<html><ul><li>All data is stored in the database, so it is easier to back up</li><li>File size is limited to 2GB " +
                                "on MySQL and 4GB on other DBMS</li><li>Memory intensive for large files if using default MySQL JDBC driver</li></ul></html>");
                // Each explanatory list is shown only for its matching radio choice.
                choice.addDependent(inDatabase, inDatabaseOption, true);

                Options.Option fileSystemOption = options.addLabel(
                        "<html><ul><li>Much faster</li><li>File size limit is determined by file system on server</li>" +
                                "<li>Incompatible with direct connections</li><li>Geneious data directory on server must also be backed up</li></ul></html>");
                choice.addDependent(onServerFileSystem, fileSystemOption, true);

                skipConversion = options.addBooleanOption("skipConversion", "Skip conversion of existing file data (Faster)", true);
                skipConversion.setDescription("Will skip the initial conversion of existing data. Data will be converted to the new system the next time it is saved");
                // While the box is disabled (database chosen) it reads false, so doAdminAction
                // gets skipConverting=false for that choice.
                skipConversion.setDisabledValue(false);
                choice.addDependent(onServerFileSystem, skipConversion, true);
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                if(!(accessor instanceof ServerClient)) {
                    Dialogs.showMessageDialog("Unable to change file data storage system.  File data is limited to being stored in the database when using the direct connection method.", "Incompatible Option");
                }
                else {
                    final boolean selectOnFileSystem = choice.getValue() == onServerFileSystem;
                    final boolean skipConverting = (Boolean)skipConversion.getValue();

                    // Skips the server call when nothing would change, for example current
                    // database with database chosen, or current file system with file system
                    // chosen and conversion skipped. Choosing file system again with conversion
                    // not skipped still calls the server so existing data gets converted.
                    if ((!selectOnFileSystem || skipConverting) && currentValue.get() == selectOnFileSystem) {
                        return;
                    }

                    ((ServerClient)accessor).setStoreFileDataOnServerFileSystem(selectOnFileSystem, skipConverting);
                }
            }
        };
    }

    private static GeneiousAction getChangeNewFolderGroupAction(final ServerDatabaseBackend accessor) {
        return new GeneiousAdminAction("Change Group for New Folders", "Change what group gets assigned to new folders", true) {
            NewFolderGroupOption current;
            Options.RadioOption<Options.OptionValue> choice;

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // current is kept so doAdminAction can skip an unchanged choice.
                current = accessor.getNewFolderGroupOption();
                Options options = new Options(AdminActions.class);
                options.addLabel("Assign folders created under the root to:");
                Options.OptionValue curVal = current.getOptionValue();
                // The radio is built with ONLYME as its default and then moved to the saved
                // option's value.
                choice = options.addRadioOption("groupFrom", "", new Options.OptionValue[] {NewFolderGroupOption.ONLYME.getOptionValue(), NewFolderGroupOption.USER.getOptionValue()}, NewFolderGroupOption.ONLYME.getOptionValue(), Options.Alignment.VERTICAL_ALIGN);
                choice.setValue(curVal);
                options.addLabel("<html><br>Folders not directly under the root folder will inherit the group of their parent folder.<html>");
                options.addLabel("Once created, folders can be manually assigned to different groups.");
                if(accessor instanceof DirectAccessor) {
                    choice.setDisabledValue(NewFolderGroupOption.ONLYME.getOptionValue());
                }
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                // Maps the chosen value back to the enum by its name; if it matches the value read
                // earlier, no server call is made.
                NewFolderGroupOption selected = NewFolderGroupOption.getFromName(choice.getValue().getName());
                if(current == selected)
                    return;
                accessor.setNewFolderGroupOption(selected);
            }
        };
    }

    private static GeneiousAction getSetGroupManagementAction(final ServerDatabaseBackend accessor) {
        return new GeneiousAdminAction("Set Who Can Manage Groups", "Allow regular user to add or remove groups", true) {
            boolean enableAddRemoveGroup;
            Options.RadioOption<Options.OptionValue> choice;
            // Serves as the admins-only label and, in doAdminAction, to tell which radio value is
            // selected.
            String adminOnlyLable = "Admins only";


            @Override
            public String getOptionsDialogTitle() {
                return "Group Management Settings";
            }

            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // Snapshot of the current setting, compared later to skip an unchanged write.
                enableAddRemoveGroup = accessor.isAddRemoveGroupsEnabled();
                Options options = new Options(AdminActions.class);
                String allUsersLable = "All users";
                options.addLabel("Set who can manage groups:", false, true);
                Options.OptionValue adminsOption = new Options.OptionValue("ADD_GROUP_OFF", adminOnlyLable);
                Options.OptionValue allOption = new Options.OptionValue("ADD_GROUP_ON", allUsersLable);
                choice = options.addRadioOption("groupFrom", "", new Options.OptionValue[] {adminsOption, allOption}, allOption, Options.Alignment.VERTICAL_ALIGN);
                Options.Option adminsOnlyOption = options.addLabel("<html><ul><li>Only Database admins can add or remove groups</li>" +
                        "<li>Group admins can manage users and folders for groups they have admin rights for</li></ul></html>");
                choice.addDependent(adminsOption, adminsOnlyOption, true);

                Options.Option allUsersOption = options.addLabel("<html><ul><li>All users can add new groups and will automatically be made admins of them</li>" +
                        "<li>Group admins can manage users for and remove groups they have admin rights for</li>" +
                        "<li>Users with edit access or higher to a folder can change the group of that folder</li></ul></html>");
                choice.addDependent(allOption, allUsersOption, true);
                // Selects the radio to match the server, overriding the all-users default passed
                // above.
                choice.setValue(enableAddRemoveGroup ? allOption : adminsOption);
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                // Any label other than the admins-only one enables group management; for example,
                // "All users" gives true.
                boolean useGroups = !adminOnlyLable.equals(choice.getValue().getLabel());

                if(enableAddRemoveGroup == useGroups)
                    return;

                accessor.setAddRemoveGroupsEnabled(useGroups);
            }
        };
    }

    private static GeneiousAction getSetRootFolderAccessAction(final ServerDatabaseBackend accessor) {
        return new GeneiousAdminAction("Set Root Folder Access", "Set if user can store documents in the root service", true) {
            Options.RadioOption<Options.OptionValue> choice;
            // Holds the label of the allow option; doAdminAction matches this label to decide on
            // "on".
            String adminOnlyLable = "Allow saving documents in root folder";
            String current;


            @Override
            public Options getAdminOptions() throws DatabaseServiceException {
                // The current flag is kept as "on" or "off" so it can be compared with the string
                // built in doAdminAction.
                current =  accessor.isStoreInRootEnabled() ? "on" : "off";
                Options options = new Options(AdminActions.class);
                options.addLabel("Set global access level for root folder:");
                String allUsersLable = "Do not allow saving documents in root folder";
                Options.OptionValue adminsOption = new Options.OptionValue("STORE_IN_ROOT_ON", adminOnlyLable);
                Options.OptionValue allOption = new Options.OptionValue("STORE_IN_ROOT_OFF", allUsersLable);
                choice = options.addRadioOption("groupFrom", "", new Options.OptionValue[] {adminsOption, allOption}, allOption, Options.Alignment.VERTICAL_ALIGN);
                choice.setValue("off".equals(current) ? allOption : adminsOption);
                return options;
            }

            @Override
            public void doAdminAction(Options options) throws DatabaseServiceException {
                String useLabel = choice.getValue().getLabel();
                String newVal;
                // The allow label gives "on" and any other label gives "off". An unchanged value
                // skips the server call, for example current "off" with the disallow option
                // chosen.
                if(adminOnlyLable.equals(useLabel)) {
                    newVal = "on";
                }
                else {
                    newVal = "off";
                }
                if(newVal.equals(current))
                    return;

                accessor.setStoreInRootEnabled("on".equals(newVal));
            }
        };
    }

    /**
     * Factory for the folder group action, placed at popup sort key 0.7.
     */
    public static GeneiousAction getChangeFolderGroupAction(ServerFolderNode node, ServerDatabaseBackend accessor, DatabaseTree monitor, int userId, int folderId, String folderName, int currentGroup) {
        return new ChangeFolderGroupAction(node, accessor, monitor, userId, folderId, folderName, currentGroup, 0.7);
    }
}
