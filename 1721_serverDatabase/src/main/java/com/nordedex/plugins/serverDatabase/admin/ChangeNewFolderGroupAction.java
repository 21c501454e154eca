/*
 * Lets an administrator choose where newly created folders take their group from, stored as the
 * server setting "groupForNewFolders". The stored string is mapped to a NewFolderGroupOption, and
 * every constant of that enum becomes a radio choice, with the current one preselected. On OK, a
 * different choice is written by a FolderGroupChangeThread while a progress frame is shown. A
 * failure to read the setting is shown in a dialog.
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
import com.nordedex.plugins.serverDatabase.ServerDatabaseService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

final class ChangeNewFolderGroupAction extends GeneiousAction {
    final ServerConnection accessor;

    ChangeNewFolderGroupAction(String actionName, final String description, final ServerConnection accessor) {
        super(actionName, description);
        this.accessor = accessor;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            final ServerDatabaseService.NewFolderGroupOption oldOption = ServerDatabaseService.NewFolderGroupOption.getFromName(accessor.getSetting("groupForNewFolders"));

            Options options = new Options(AdministrationActions.class);

            // This exact instance is reused both as a list entry and as the radio default, so the
            // default is identical to one of the choices rather than a separate object.
            OptionValue oldOptionValue = oldOption.getOptionValue();

            List<OptionValue> optionValues = new ArrayList<OptionValue>();
            // Choices appear in the enum's declaration order.
            for(ServerDatabaseService.NewFolderGroupOption option : ServerDatabaseService.NewFolderGroupOption.values()) {
                if(option == oldOption) {
                    optionValues.add(oldOptionValue);
                }
                else {
                    optionValues.add(option.getOptionValue());
                }
            }

            Options.RadioOption groupFromOption = options.addRadioOption("groupFrom", "New folders inherit group from:", optionValues.toArray(new OptionValue[optionValues.size()]), oldOptionValue, Options.Alignment.VERTICAL_ALIGN);

            boolean okPressed = Dialogs.showOptionsDialog(options, "Change Group for New Folders", false);
            if(!okPressed) {
                return;
            }

            // Converts the chosen value back through the same getFromName lookup used for the
            // stored setting, giving an enum constant that can be compared by identity.
            ServerDatabaseService.NewFolderGroupOption newGroup = ServerDatabaseService.NewFolderGroupOption.getFromName(((OptionValue) groupFromOption.getValue()).getName());
            // Picking the already-stored option starts no thread and writes nothing.
            if (oldOption != newGroup) {
                ProgressFrame progressFrame = new ProgressFrame("Changing new folder group behavior", "Changing new folder group behavior...");
                FolderGroupChangeThread changeThread = new FolderGroupChangeThread(this, "Changing new folder group behavior", progressFrame, newGroup);
                changeThread.start();
            }
        } catch (DatabaseServiceException e1) {
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,"Failed to change new folder group behavior"),
                    "Failed to change behavior: "+e1.getMessage(), ExceptionReporter.getStackTraceText(e1));
        }

    }
}
