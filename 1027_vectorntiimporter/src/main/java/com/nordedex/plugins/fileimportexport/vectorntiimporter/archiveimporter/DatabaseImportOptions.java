/*
 * Builds and checks the options for importing a Vector NTI database. Unless it was created for
 * drag and drop, it shows a database location picker, pre-filled only when a standard install
 * folder exists on this OS. A checkbox turns primer-characteristic calculation on or off and
 * controls a button that opens nested Tm options. Before the import continues, validation checks
 * that the chosen location exists and can be read. If the location looks like an Express database,
 * the user must also accept a beta warning.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.utilities.Utils;

import java.io.File;

public class DatabaseImportOptions extends Options {
    /**
     * Null when built through the no-argument (drag-and-drop) constructor.
     */
    protected final WritableDatabaseService databaseService;
    /**
     * Stays null in drag-and-drop mode, so any caller of getLocationOption must allow for null.
     */
    protected final Options.FileSelectionOption locationOption;
    private final Options.BooleanOption primerCharacteristicsOption;
    private final TmOptions tmOptions;
    private final boolean dragAndDrop;

    public DatabaseImportOptions(WritableDatabaseService selectedService) {
        this(selectedService, false);
    }

    public DatabaseImportOptions() {
        this(null, true);
    }

    /**
     * Both public constructors funnel here. A service with no drag-and-drop gives the full dialog
     * with a location row; null with drag-and-drop omits the location row entirely.
     */
    private DatabaseImportOptions(WritableDatabaseService selectedService, boolean isDragAndDrop) {
        databaseService = selectedService;
        dragAndDrop = isDragAndDrop;

        if(!isDragAndDrop) {
            beginAlignHorizontally(null, false);
            addLabel("Vector NTI database location:");
            locationOption = addFileSelectionOption("location", "", defaultLocation());
            endAlignHorizontally();
        } else
            locationOption = null;

        primerCharacteristicsOption = addBooleanOption("primerCharacteristics", "Determine Primer Characteristics", false);
        // The same TmOptions instance is registered as child options and also returned by
        // getTmOptions, so the values the user edits are the values callers read.
        tmOptions = TmOptions.create();
        Options.ButtonOption option = addButtonOption("saltConcentrationOptions", "Tm Options", "Tm Options...");
        addChildOptions("saltConcentrationOptions", "Tm Options", "", tmOptions);
        option.addDependentChildOptions(tmOptions, "Tm Options");
        // Makes the Tm Options button depend on the primer-characteristics checkbox, so it follows
        // the checkbox's value.
        primerCharacteristicsOption.addDependent(option, true, true);

        beginAlignHorizontally(null, false);
        addLabel("<html><font color='gray'><i>Not recommended for more than 1000 primers. Use Primers -> Convert to Oligo to calculate later</i></font></html>");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        addLabel("<html><br><b>Vector NTI subsets</b> are added as subfolders containing aliases to documents in the main folders.<br> Subsets are also added to documents as a \"Subsets (VNTI)\" Meta-Data field.<br></html>");
        endAlignHorizontally();
    }

    public WritableDatabaseService getDatabaseService() {
        return databaseService;
    }

    public boolean isPrimerCharacteristics() {
        return primerCharacteristicsOption.getValue();
    }

    public TmOptions getTmOptions() {
        return tmOptions;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }
        // With no location option there is nothing to check on disk, so the base validation alone
        // decides.
        if(dragAndDrop) {
            return true;
        }

        // Safe to dereference here, because locationOption is only null in drag-and-drop mode,
        // which returned above.
        File file = new File(locationOption.getValue());

        if (!file.exists()) {
            Dialogs.showMessageDialog("<html><b>No Vector NTI database was found at the specified location.</b><br><br>" +
                    "Please select a valid location for a Vector NTI Advance or Express database.</html>",
                    "Database Not Found", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        // A directory also needs execute permission for its contents to be reached, so a readable
        // folder without it is rejected too.
        if (!file.canRead() || (file.isDirectory() && !file.canExecute())) {
            Dialogs.showMessageDialog("<html><b>Could not read from the Vector NTI database.</b><br><br>" +
                    "Please verify that you have permission to read "+ (file.isDirectory() ? "and execute the folder" : "the file")
                    +" at the specified location.</html>",
                    "Could Not Read VNTI Database", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        // Accepts with no prompt unless the location is Express-like: a directory whose contents
        // detectDocumentImporter accepts, or a file whose name isDatabaseFileName recognises. For
        // such locations, the answer to the beta warning decides whether to continue.
        if (!(file.isDirectory() && VNTIExpressDatabaseImporter.detectDocumentImporter(file)) && !VNTIExpressDatabaseImporter.isDatabaseFileName(file.getName())) {
            return true;
        }

        return VntiImportUtilities.showBetaWarning();
    }

    Options.FileSelectionOption getLocationOption() {
        return locationOption;
    }

    private static String defaultLocation() {
        String path = defaultDatabasePath();
        // Example: on Windows this gives "C:\VNTI Database" only when that folder exists, and ""
        // otherwise. On other systems the path is "", which does not exist, so the result is "".
        return new File(path).exists() ? path : "";
    }

    private static String defaultDatabasePath() {
        switch(Utils.getOperatingSystem()) {
            case Windows:
                return "C:\\VNTI Database";
            case MacOS:
                return "/Library/Application Support/VNTI Database";
            default:
                return "";
        }
    }
}
