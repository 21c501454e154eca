/*
 * Lets an administrator choose whether the server keeps document file data in database tables or
 * on its own file system. The choice is refused unless the accessor is a WebServiceAccessor.
 * Otherwise the action reads the current setting and shows an options dialog. The dialog has a
 * radio choice, a details label tied to each value, and a skip-conversion checkbox tied to the
 * file-system value. The slow change itself runs in a FileDataStorageChangeThread, with a progress
 * frame, and only when the dialog result requires work.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.plugins.serverDatabase.ServerConnection;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceAccessor;

import java.awt.event.ActionEvent;

final class ChangeFileDataStorageAction extends GeneiousAction {
    /**
     * Read by FileDataStorageChangeThread, which casts it to WebServiceAccessor, so it is
     * package-visible and fixed at construction.
     */
    final ServerConnection accessor;

    ChangeFileDataStorageAction(String actionName, final String description, final ServerConnection accessor) {
        super(actionName, description);
        this.accessor = accessor;
    }

    public void actionPerformed(ActionEvent e) {
        // This check must come before the thread starts, since the thread casts the accessor to
        // WebServiceAccessor without testing it.
        if(!(accessor instanceof WebServiceAccessor)) {
            Dialogs.showMessageDialog("Unable to change file data storage system.  File data is limited to being stored in " +
                    "the database when using the direct connection method.", "Incompatible Option");
            return;
        }
        try {
            // The setting is a string; only an exact "true" counts as file-system storage, so a
            // null or any other value is treated as database storage.
            boolean onFileSystem = Boolean.TRUE.toString().equals(accessor.getSetting("store_document_file_data_on_server_file_system_rather_than_database"));

            Options options = new Options(AdministrationActions.class);
            options.addLabel("Geneious stores documents in data files in addition to XML. This document file data can be stored in two different ways:");
            final OptionValue inDatabase = new OptionValue("inDatabase", "In database tables");
            final OptionValue onServerFileSystem = new OptionValue("onServerFileSystem","On the server's file system");
            // The initially selected radio value reflects the stored setting, so opening the
            // dialog and pressing OK without changes keeps the current system.
            Options.RadioOption locallyOption = options.addRadioOption("locally", "", new OptionValue[]{inDatabase, onServerFileSystem}, onFileSystem ? onServerFileSystem : inDatabase, Options.Alignment.VERTICAL_ALIGN);

            Options.Option inDatabaseDetails = options.addLabel("<html><ul><li>All data is stored in the database, so it is easier to back up</li><li>File size is limited to 2GB on MySQL and 4GB on other DBMS</li><li>Memory intensive for large files if using default MySQL JDBC driver</li></ul></html>");
            locallyOption.addDependent(inDatabase, inDatabaseDetails, true);

            Options.Option onServerFileSystemDetails = options.addLabel("<html><ul><li>Much faster</li><li>File size limit is determined by file system on server</li><li>Incompatible with direct connections</li><li>Geneious data directory on server must also be backed up</li></ul></html>");
            locallyOption.addDependent(onServerFileSystem, onServerFileSystemDetails, true);

            final Options.BooleanOption skipOption = options.addBooleanOption("skipConversion", "Skip conversion of existing file data (Faster)", true);
            skipOption.setDescription("Will skip the initial conversion of existing data. Data will be converted to the new system the next time it is saved");
            // Sets the value the checkbox takes while it is disabled, which is the state tied to
            // the database-tables choice below.
            skipOption.setDisabledValue(false);
            locallyOption.addDependent(onServerFileSystem, skipOption, true);

            // Returns false when the dialog is cancelled, in which case nothing is written.
            boolean okPressed = Dialogs.showOptionsDialog(options, "Change File Data Storage System", false);
            if(!okPressed) {
                return;
            }

            boolean onFileSystemAfter = locallyOption.getValue() == onServerFileSystem;
            boolean skipConversion = skipOption.getValue();
            // Work starts when storage moves, or when file-system storage is kept but conversion
            // is not skipped. Current database, choose file system, skip on: the second test is
            // true, so it runs. Current file system, keep it, skip off: the first test is true, so
            // it converts existing data. Current file system, keep it, skip on: both tests are
            // false, so it does nothing.
            if ((onFileSystemAfter && !skipConversion) || onFileSystem != onFileSystemAfter) {
                ProgressFrame progressFrame = new ProgressFrame("Changing file data storage system", "Changing file data storage system...");
                FileDataStorageChangeThread changeThread = new FileDataStorageChangeThread(this, "Changing file data storage system", progressFrame, onFileSystemAfter, skipConversion);
                changeThread.start();
            }
        } catch (DatabaseServiceException e1) {
            // Only failures from reading the setting reach here; failures during the change are
            // reported by the thread itself.
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,"Failed to change storage system"),
                    "Failed to change system: "+e1.getMessage(), ExceptionReporter.getStackTraceText(e1));
        }

    }
}
