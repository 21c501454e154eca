package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Component;
import java.util.List;

/**
 * Dialogs for adding and editing annotation fields (qualifiers) of tracks.
 */
public final class QualifierEditDialogs {
    private QualifierEditDialogs() {
    }

    /**
     * Asks for a field name and value.
     *
     * @param suggestedNames names to offer, or null
     * @return the field entered, or null if cancelled or left blank
     */
    public static SequenceAnnotationQualifier showQualifierDialog(SequenceViewerManager manager, String name, String value, String title,
                                                                  Component parent, boolean nameFixed, List<String> suggestedNames, boolean valueOptional) {
        return SequenceAnnotationEditor.promptForQualifier(name, value, title, parent);
    }
}
