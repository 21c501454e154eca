/*
 * Lets an administrator choose which major version of the application documents in the shared
 * database are saved for. The current value is read inside a DelayDialog task, and the result or
 * the error is carried out through AtomicReferences. A stored error is shown by
 * AdministrationActions.reportError, and the method stops. Otherwise a combo box offers "User's
 * Version" plus every major version, preselecting the stored one. On OK, a second task saves the
 * choice, and any error is reported the same way.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ServerConnection;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.DocumentVersionSupport;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class SetCompatibilityVersionAction extends GeneiousAction {
    private final ServerConnection accessor;

    SetCompatibilityVersionAction(String actionName, final String description, final ServerConnection accessor) {
        super(actionName, description);
        this.accessor = accessor;
    }

    public void actionPerformed(ActionEvent e) {
        // LinkedHashMap keeps insertion order, so the combo lists "User's Version" first and then
        // the versions in enum order; its null key stands for no shared version being set.
        Map<Geneious.MajorVersion, Options.OptionValue> optionValues = new LinkedHashMap<Geneious.MajorVersion, Options.OptionValue>();
        Options.OptionValue defaultValue = new Options.OptionValue("default", "User's Version");
        optionValues.put(null, defaultValue);

        for(Geneious.MajorVersion version : Geneious.MajorVersion.values()) {
            // Each version's toString() serves as both the option name and its label; the chosen
            // string is later turned back into a version by forVersion.
            optionValues.put(version, new Options.OptionValue(version.toString(), version.toString()));
        }

        // The anonymous Runnables can only capture final locals, so these references are how the
        // fetched version and any exception get back to this method.
        final AtomicReference<Geneious.MajorVersion> currentVersionRef = new AtomicReference<Geneious.MajorVersion>();
        final AtomicReference<DatabaseServiceException> errorRef = new AtomicReference<DatabaseServiceException>();
        DelayDialog.executeTask(null, "Retrieving current setting...", new Runnable() {
            public void run() {
                try {
                    currentVersionRef.set(DocumentVersionSupport.getSharedVersion(accessor));
                } catch (DatabaseServiceException e1) {
                    errorRef.set(e1);
                }
            }
        });

        // A failed read stops here, before any dialog is shown.
        if (AdministrationActions.reportError(errorRef)) return;

        Options options = new Options(ServerDatabasePlugin.class);
        options.addLabel("<html>This setting determines the major version of Geneious to target for compatibility when saving " +
                "documents in the database.<br>This is useful for preserving compatibility between multiple users that use " +
                "different versions of Geneious.<br><br>This may cause undesired behaviour when users use newer or older versions:" +
                "<br><b>Newer</b>: May result in missing document properties, features and fixes that have been added since the " +
                "compatibility version.<br><b>Older</b>: The setting will have no effect.<br><br></html>");
        final Options.ComboBoxOption versionOption = options.addComboBoxOption("version", "Compatibility Version:", new ArrayList<Options.OptionValue>(optionValues.values()), defaultValue);
        Geneious.MajorVersion currentVersion = currentVersionRef.get();
        // A null result leaves "User's Version" selected.
        if (currentVersion != null) {
            versionOption.setValue(optionValues.get(currentVersion));
        }
        options.addLabel("<html><br><font size=\"3\"><b>Note</b>: This setting applies to <b>ALL</b> documents in the shared " +
                "database, not just this folder.</font></html>");

        if(!Dialogs.showOptionsDialog(options, "Set Compatibility Version", false)) {
            return;
        }

        DelayDialog.executeTask(null, "Setting compatibility version...", new Runnable() {
            public void run() {
                try {
                    // Passes the combo's value string, such as a version's toString() or
                    // "default", to forVersion.
                    DocumentVersionSupport.setSharedVersion(accessor, Geneious.MajorVersion.forVersion(versionOption.getValueAsString()));
                } catch (DatabaseServiceException e1) {
                    errorRef.set(e1);
                }
            }
        });

        // errorRef is reused, but an error from the read would already have ended the method, so
        // anything stored now comes from the save.
        AdministrationActions.reportError(errorRef);
    }
}
