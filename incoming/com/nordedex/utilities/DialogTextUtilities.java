package com.nordedex.utilities;

/**
 * Texts for questions shown in dialogs.
 */
public class DialogTextUtilities {

    private DialogTextUtilities() {
    }

    /**
     * The question asked before documents that are not in a local folder are added to one, e.g.
     * "The referenced documents you have chosen are not in your local folders. Add them?"
     *
     * @param multiple              true if the question is about more than one document
     * @param referencesUnsupported true to add that links to the documents can't be kept
     * @param what                  what the documents are, e.g. "referenced documents"
     * @param how                   how the user picked them, e.g. "chosen"
     */
    public static String getNotInLocalFolderMessage(boolean multiple, boolean referencesUnsupported, String what, String how) {
        String message = "The " + what + " you have " + how + (multiple ? " are" : " is") + " not in your local folders.\n";
        if (referencesUnsupported) {
            message += "The folder of the viewed document can't store links to other documents, so "
                    + (multiple ? "they" : "it") + " will be added but not linked.\n";
        }
        return message + (multiple ? "Add them?" : "Add it?");
    }
}
