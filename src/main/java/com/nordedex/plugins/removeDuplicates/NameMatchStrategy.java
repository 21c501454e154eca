/*
 * Treats two documents as duplicates when their names are equal ignoring case.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class NameMatchStrategy extends DuplicateMatcher {
    final /* synthetic */ DuplicateMatchOptionValue$3 owner;

    NameMatchStrategy(DuplicateMatchOptionValue$3 owner) {
        this.owner = owner;
    }

    @Override
    boolean isDuplicate(AnnotatedPluginDocument annotatedPluginDocument, PluginDocument pluginDocument, AnnotatedPluginDocument annotatedPluginDocument2, PluginDocument pluginDocument2) {
        String firstName;
        String secondName = null;
        if (annotatedPluginDocument != null) {
            firstName = annotatedPluginDocument.getName();
        } else if (pluginDocument != null) {
            firstName = pluginDocument.getName();
        } else {
            firstName = null;
        }
        if (annotatedPluginDocument2 != null) {
            secondName = annotatedPluginDocument2.getName();
        } else if (pluginDocument2 != null) {
            secondName = pluginDocument2.getName();
        }
        // Each name comes from the annotated document when present, else from the plain one. A
        // missing first name never matches, and equalsIgnoreCase returns false for a null second
        // name.
        if (firstName != null && firstName.equalsIgnoreCase(secondName)) {
            return true;
        }
        return false;
    }

    @Override
    String getSequenceKey(SequenceDocument sequenceDocument) {
        // The grouping key is the exact name, so in DuplicateGrouper names that differ only in
        // case hash differently and never reach isDuplicate.
        return sequenceDocument.getName();
    }
}
