/*
 * Holds a single database-name option. getText returns that name with each space changed to an
 * underscore, and verifyOptionsAreValid passes that converted text to FileUtils.b.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

public class NameOptions extends Options {
    private StringOption nameOption;

    public NameOptions() {
        super(NameOptions.class);
        nameOption = addStringOption("name", "Database Name:", "");
    }

    public String getText() {
        // For example, "my db" gives "my_db". The option value is cast to String.
        return ((String)nameOption.getValue()).replace(" ", "_");
    }

    public String verifyOptionsAreValid() {
        return FileUtils.b(getText());
    }

    public void setText(String name) {
        nameOption.setValue(name);
    }
}
