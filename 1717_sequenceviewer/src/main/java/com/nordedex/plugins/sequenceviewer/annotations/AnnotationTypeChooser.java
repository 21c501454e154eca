/*
 * Builds the list of annotation type names offered in an editable combo box and stores the user's
 * choices in the viewer preferences. Recently used types, an optional preferred type, the
 * registry's type specs and the built-in types that suit the sequence alphabet are merged without
 * duplicates, with region types from the registry and built-in set left out, and the result is
 * sorted ignoring case. addRecentType keeps the recent list under "RECENT_ANNOTATION_TYPES", while
 * the last chosen type is stored separately under "lastAnnotationType".
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnnotationTypeChooser {
    private SequenceViewerContext sequenceViewer;
    /**
     * Most recent first; read once at construction, with "CDS" as the default when the preference
     * is absent, and replaced by addRecentType.
     */
    private List<String> recentTypes;

    public AnnotationTypeChooser(SequenceViewerContext sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        recentTypes = AnnotationEditor.parseEscapedList(sequenceViewer.preferences.getValues().get("RECENT_ANNOTATION_TYPES", "CDS"));
    }

    /**
     * Recent and preferred types are added first only to guarantee they are included, because the
     * final sort discards that order. Throws IllegalStateException when no type is left.
     */
    public String[] getAnnotationTypes(String preferredType) {
        List<String> types = new ArrayList<String>();
        for (String recent : recentTypes) {
            if (types.contains(recent)) continue;
            types.add(recent);
        }
        // The preferred type is kept even if it is a region type or unknown to the registry.
        if (preferredType != null && !types.contains(preferredType)) {
            types.add(preferredType);
        }
        List<String> typesForSequence = new ArrayList<String>();
        for (AnnotationType.AnnotationTypeSpec spec : sequenceViewer.annotationTypeRegistry.getAnnotationTypeSpecs()) {
            if (EditableSequenceAnnotation.isRegionType(spec.typeName) || types.contains(spec.typeName) || typesForSequence.contains(spec.typeName)) continue;
            typesForSequence.add(spec.typeName);
        }
        for (SequenceViewerAnnotationType t : SequenceViewerAnnotationType.values()) {
            // && binds tighter than ||, so a built-in type is skipped only when it has an alphabet
            // that differs from the viewer's; a null alphabet suits every sequence.
            if (EditableSequenceAnnotation.isRegionType(t.type) || types.contains(t.type) || typesForSequence.contains(t.type) || !t.shownInAnnotationDialog || t.alphabet != null && t.alphabet != sequenceViewer.getAlphabet()) continue;
            typesForSequence.add(t.type);
        }
        for (String t : typesForSequence) {
            if (types.contains(t)) continue;
            types.add(t);
        }
        GeneralUtilities.sort(types, new Comparator<String>(){

            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        if (types.isEmpty()) throw new IllegalStateException("No known annotation types");
        return types.toArray(new String[types.size()]);
    }

    public String getLastAnnotationType() {
        return sequenceViewer.preferences.getValues().get("lastAnnotationType", "misc_feature");
    }

    /**
     * Moves type to the front and drops its older entry, e.g. [CDS, gene] plus gene gives [gene,
     * CDS]; the list is written to preferences at once and has no length cap.
     */
    public void addRecentType(String type) {
        List<String> result = new ArrayList<String>();
        result.add(type);
        for (String old : recentTypes) {
            if (result.contains(old)) continue;
            result.add(old);
        }
        recentTypes = result;
        sequenceViewer.preferences.getValues().put("RECENT_ANNOTATION_TYPES", AnnotationEditor.escapeList(recentTypes));
    }

    public void setLastAnnotationType(String type) {
        sequenceViewer.preferences.getValues().put("lastAnnotationType", type);
    }

    /**
     * When selectedType is null the stored last type is selected instead, with "misc_feature" as
     * its default.
     */
    public GComboBox createTypeComboBox(String selectedType) {
        GComboBox result = new GComboBox(getAnnotationTypes(selectedType));
        if (selectedType != null) {
            result.setSelectedItem(selectedType);
        } else {
            result.setSelectedItem(getLastAnnotationType());
        }
        result.setMaximumRowCount(25);
        result.setEditable(true);

        return result;
    }
}
