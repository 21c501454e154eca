package com.nordedex.utilities;

/**
 * Texts of common messages to the user.
 */
public class MessageUtilities {

    private MessageUtilities() {
    }

    /**
     * The question asked when documents are not in the user's local folders, e.g. "The documents you
     * have selected are not in your local folders.\nAdd them?"
     *
     * @param plural whether there are several documents
     * @param html   whether to give HTML (line break as &lt;br&gt;) rather than plain text
     * @param noun   what the documents are called, matching plural (e.g. "documents")
     * @param verb   how the user chose them (e.g. "selected")
     */
    public static String notInLocalFolderMessage(boolean plural, boolean html, String noun, String verb) {
        String message = "The " + noun + " you have " + verb + (plural ? " are" : " is") + " not in your local folders."
                + (html ? "<br>" : "\n") + "Add " + (plural ? "them" : "it") + "?";
        return html ? "<html>" + message + "</html>" : message;
    }
}
