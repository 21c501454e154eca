/*
 * Builds an options panel that warns that some sequences share names and asks whether to rename
 * them, with the wording chosen for an alignment or a set of sequences.
 */
package com.nordedex.fileimportexport.sequenceduplicatetracking;

import com.nordedex.geneious.publicapi.plugin.Options;

public class DuplicateOptions extends Options {

    private final BooleanOption renameOption;

    DuplicateOptions(boolean isAlignment, String duplicateThing) {
        addLabel("The " + (isAlignment ? "alignment" : "sequences") + " within " + duplicateThing + " contain" + (isAlignment ? "s" : "") + " some sequences with identical names.");
        renameOption = addBooleanOption("rename", "Rename sequences with identical names (appends a number)", true);
    }

    boolean shouldRename() {
        // The option defaults to true, so sequences are renamed unless the user unchecks it.
        return (Boolean)renameOption.getValue();
    }
}
