/*
 * An admin action that lets the user choose whether document file data is kept in database tables
 * or on the server's file system. This only works when the accessor is a WebServiceClient. It
 * reads the current setting from a database option and builds a dialog whose radio choice starts
 * on that setting, with a skip-conversion checkbox. If the user confirms a different location, it
 * hands the change to a FileDataStorageChangeThread with a fresh progress frame, so the work runs
 * off the calling thread. A direct connection only gets a message saying the switch is
 * unavailable.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.q;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.Alignment;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceClient;

import java.awt.event.ActionEvent;

class FileDataStorageAction extends GeneiousAction {

    /**
     * FileDataStorageChangeThread reads this field and casts it to WebServiceClient. That cast
     * holds because the thread is only started inside the instanceof check below.
     */
    final DatabaseAccessor accessor;

    FileDataStorageAction(String name, String description, DatabaseAccessor databaseAccessor) {
        super(name, description);
        this.accessor = databaseAccessor;
    }

    public void actionPerformed(ActionEvent e) {
        if(accessor instanceof WebServiceClient) {
            try {
                // The stored option must equal "true" exactly. A missing value, or any other
                // value, counts as database storage.
                boolean currentlyOnServer = Boolean.TRUE.toString().equals(accessor.getDatabaseOption("store_document_file_data_on_server_file_system_rather_than_database"));
                Options options = new Options(AdminActions.class);

                options.addLabel("Geneious stores documents in data files in addition to XML. This document file data can be stored in two different ways:");
                OptionValue inDatabase = new OptionValue("inDatabase", "In database tables");
                OptionValue onServerFileSystem = new OptionValue("onServerFileSystem", "On the server's file system");
                // The radio choice starts on the current location, so confirming the dialog
                // unchanged makes newStorageOnServer equal to currentlyOnServer, and nothing is
                // started.
                RadioOption<OptionValue> locationChoice = options.addRadioOption("locally", "", new OptionValue[] {inDatabase, onServerFileSystem}, currentlyOnServer ? onServerFileSystem : inDatabase, Alignment.VERTICAL_ALIGN);
                // Each list of trade-offs is tied to its own radio value, so it goes with that
                // choice.
                locationChoice.addDependent(inDatabase, options.addLabel("<html><ul><li>All data is stored in the database, so it is easier to back up</li>"+
                                                                                  "<li>File size is limited to 2GB on MySQL and 4GB on other DBMS</li>"+
                                                                                  "<li>Memory intensive for large files if using default MySQL JDBC driver</li></ul></html>"), true);
                locationChoice.addDependent(onServerFileSystem, options.addLabel("<html><ul><li>Much faster</li>"+
                                                                                      "<li>File size limit is determined by file system on server</li>" +
                                                                                      "<li>Incompatible with direct connections</li>" +
                                                                                      "<li>Geneious data directory on server must also be backed up</li></ul></html>"), true);
                // The checkbox defaults to true, so a move to the file system skips converting
                // existing data unless the user unticks it.
                BooleanOption skipExisting = options.addBooleanOption("skipConversion", "Skip conversion of existing file data (Faster)", true);
                skipExisting.setDescription("Will skip the initial conversion of existing data. Data will be converted to the new system the next time it is saved");
                // The checkbox is only enabled for the file-system choice. When database storage
                // is chosen, it reports false, so the thread is told not to skip conversion.
                skipExisting.setDisabledValue(false);
                locationChoice.addDependent(onServerFileSystem, skipExisting, true);

                if(Dialogs.showOptionsDialog(options, "Change File Data Storage System", false)) {
                    boolean newStorageOnServer = locationChoice.getValue() == onServerFileSystem;
                    // Picking the location already in use is a no-op: no progress frame is made
                    // and no thread runs.
                    if(currentlyOnServer != newStorageOnServer) {
                        ProgressFrame pf = new ProgressFrame("Changing file data storage system", "Changing file data storage system...", 1000, true);

                        // The option object is passed rather than its value, and the thread reads
                        // the flag when it runs.
                        new FileDataStorageChangeThread(this, "Changing file data storage system", pf, newStorageOnServer, skipExisting).start();
                    }
                }

            } catch (DatabaseServiceException e1) {
                // Only a failure while reading the current setting lands here. Failures during the
                // change itself happen on the worker thread and are handled there.
                Dialogs.showMoreOptionsDialog(
                        new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Failed to change storage system"),
                        "Failed to change system: " + e1.getMessage(),
                        q.c(e1)
                );
            }
        }else {
            // Without a WebServiceClient, nothing is read or changed.
            Dialogs.showMessageDialog(
                    "Unable to change file data storage system with direct connection.  File data can only be stored in the " +
                    "database when using the direct connection method.", "Incompatible Option");
        }
    }
}
