package com.nordedex.iseek.application;

import java.util.Set;

/**
 * How a Geneious archive is imported: whether documents already present are skipped, whether
 * imported documents are renamed away from existing names, what the progress shows, and whether
 * the import is the second half of a copy.
 */
public class ImportOptions {
    boolean ignoreDuplicates = false;
    /**
     * True when the archive holds references to data files instead of the data itself.
     */
    boolean keepFileDataReferences = false;
    /**
     * The progress message.
     */
    String message = "Importing documents";
    /**
     * Names already used where the documents go; an imported document with one of them is renamed.
     * Null for no renaming.
     */
    Set<String> existingNames;
    /**
     * True to give documents left out of the archive (only referenced by it) new ids too.
     */
    boolean remapExcludedDocuments = false;
    private boolean copyMode = false;
    private boolean showProgress = false;
    private String title = "Importing documents";

    public ImportOptions() {
    }

    /**
     * @param ignoreDuplicates true to skip documents already in the destination database
     * @return these options
     */
    public ImportOptions setIgnoreDuplicates(boolean ignoreDuplicates) {
        this.ignoreDuplicates = ignoreDuplicates;
        return this;
    }

    /**
     * @param copyMode true when the archive was just exported to copy its documents
     */
    public ImportOptions setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
        return this;
    }

    public boolean isCopyMode() {
        return copyMode;
    }

    /**
     * @param description the progress message
     */
    public ImportOptions setDescription(String description) {
        this.message = description;
        return this;
    }

    /**
     * @param names names already used where the documents go, or null
     */
    public ImportOptions setNames(Set<String> names) {
        this.existingNames = names;
        return this;
    }

    public ImportOptions setRemapExcludedDocuments(boolean remapExcludedDocuments) {
        this.remapExcludedDocuments = remapExcludedDocuments;
        return this;
    }

    /**
     * @param showProgress true to show the import in a progress window
     */
    public ImportOptions setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * @param title the title of the progress window
     */
    public ImportOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
