/*
 * Builds the dialog that asks where to get sequences that are still missing. It creates the four
 * source options and keeps only those whose isAvailable returns true, in the order none, selected
 * documents, folder, file. These are shown as a vertical radio group whose default is the first
 * available option. The none option never overrides isAvailable, so it is always present. Labels
 * above and below the group adapt to whether one or several sequences and files are involved.
 * confirmSelection shows the dialog, and getSelectedOption then gives the chosen source.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class SourceOptions extends Options {
    public final SourceOptionValue noneOption;
    public final SourceOptionValue selectedDocumentsOption;
    public final SourceOptionValue folderOption;
    public final SourceOptionValue fileOption;

    private final List<SourceOptionValue> availableOptions;
    private final RadioOption<SourceOptionValue> searchRadio;

    public SourceOptions(List<File> files, List<String> missingNames, boolean isSelection) {
        super(SourceOptions.class);
        //as long as all the files in the same directory this is OK
        boolean multipleSequences = missingNames.size() > 1;
        addLabel(describeSequenceRequest(isSelection, files.size() > 1, multipleSequences));
        noneOption = new NoSourceOptionValue(multipleSequences);
        folderOption = new SelectedFolderSourceOptionValue(multipleSequences);
        selectedDocumentsOption = new SelectedDocumentsSourceOptionValue();
        // Requires files and missingNames to be non-empty: the chooser opens in the first file's
        // directory, and when only one name is missing that name appears in the file option's
        // text.
        fileOption = new FileSourceOptionValue(files.get(0).getParentFile(), multipleSequences ? null : missingNames.get(0));

        SourceOptionValue[] allOptions = { noneOption, selectedDocumentsOption, folderOption, fileOption };
        availableOptions = new ArrayList<SourceOptionValue>();
        for (SourceOptionValue sourceOption : allOptions) {
            // Unavailable options are left out of the radio, but all four remain public fields, so
            // callers compare against those fields rather than against radio positions.
            if(sourceOption.isAvailable()) {
                availableOptions.add(sourceOption);
            }
        }
        // Because the none option is always available and comes first, the blank-sequence option
        // is the default.
        searchRadio = addRadioOption("searchOption", "", availableOptions, availableOptions.get(0), Alignment.VERTICAL_ALIGN);
        addLabel(describeBlankFallback(multipleSequences));
    }

    private String describeBlankFallback(boolean multipleSequences) {
        if(multipleSequences) {
            return "Any sequences that Geneious still can't find will be imported as blank sequences.";
        } else {
            return "If Geneious still can't find the sequence, it will imported as a blank sequence";
        }
    }

    private static String describeSequenceRequest(boolean isSelection, boolean multipleFiles, boolean multipleSequences) {
        if(isSelection) {
            return "What sequence" + (multipleSequences ? "s" : "") + " do you want to use?";
        } else {
            return "Geneious can't find " + (multipleSequences ? "all the sequences" : "the sequence") +
                    " it needs in the selected file" + (multipleFiles ? "s" : "")+".";
        }
    }

    SourceOptionValue getSelectedOption() {
        return searchRadio.getValue();
    }

    /**
     * Blocks until the dialog finishes; a false result ends the import as cancelled, and the
     * chosen option is read afterwards through getSelectedOption.
     */
    protected void confirmSelection(ProgressListener progress) throws DocumentImportException.Canceled {
        OptionsDialog optionsDialog = new OptionsDialog() {
            @Override
            protected boolean showDialog(JComponent optionsPanel) {
                return Dialogs.showOptionsDialog(SourceOptions.this, "Find sequence(s)", true, optionsPanel);
            }
        };

        if(!optionsDialog.run(progress)) {
            throw new DocumentImportException.Canceled();
        }
    }
}
