package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import unnamed.t;

/**
 * Options class used to specify details for adding a new local blast database.
 */
class AddDatabaseOptions extends Options {
    private StringOption nameOption;

    /**
     * Constructs these options.
     * @param numberExcluded the number of sequences excluded due to zero length.  Only used for a warning message.
     */
    public AddDatabaseOptions(int numberExcluded) {
        super(AddDatabaseOptions.class);
        nameOption = addStringOption("name", "Database Name:", "");
        // The warning label is added only when something is excluded; zero or a negative count
        // adds nothing.
        if(numberExcluded > 0) {
            addLabel("" + numberExcluded + " sequences will be excluded since they have zero length.");
        }
    }


    /**
     *
     * @return the name of the database
     */
    public String getText() {
        return t.b(nameOption.getValue());
    }

    /**
     * Validates the processed text from getText, not the raw option value, so the name is checked
     * as it will be used.
     */
    public String verifyOptionsAreValid() {
         return FileUtilities.isFileNameAllowed(getText());
    }

    public void setText(String newText) {
        nameOption.setValue(newText);
    }
}
