/*
 * Builds the list of annotation type names offered in the editable drop-down of the annotation
 * editing dialog, and stores the user's recent types and last used type in the viewer statistics
 * preferences. The choices merge four sources: built-in defaults suited to the current alphabet
 * and document type, non-read-only types present in the viewer, available recent types, and the
 * current value. They are deduplicated case-insensitively, with the earlier source winning, and
 * then sorted. The recent list is held in memory and written back as one string after each change.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecentAnnotationTypes {

    private SequenceViewerManager context;
    private static final String recentTypesKey = "RECENT_ANNOTATION_TYPES";
    private List<String> recentTypes;
    private static final String lastTypeKey = "lastAnnotationType";

    public RecentAnnotationTypes(SequenceViewerManager context) {
        this.context = context;

        // With nothing saved, the recent list starts as just "CDS".
        this.recentTypes = StringUtilities.stringToList(
                context.viewerStatistics.getPreferences().get(recentTypesKey, "CDS")
        );
    }

    /**
     * Generates a list of valid annotation types to be shown in a drop down menu.  The user can also enter their own
     * annotation type which does not appear in the list
     */
    public String[] getTypeChoices(String currentValue) {
        List<String> possibleTypes = new ArrayList<String>();
        // Holds lowercased raw names and nice names, so a later source skips a type already
        // offered in either form.
        Set<String> seenSoFarLowerCase = new LinkedHashSet<String>();

        // Defaults go first, so their bracketed nice names take precedence over same-named types
        // from the other sources.
        for(AnnotationTypeDefault type : AnnotationTypeDefault.values()) {
            if(!seenSoFarLowerCase.contains(type.type) && type.showInEditingDialog(context.getAlphabet(), context.getSelectionDocumentType())) {
                seenSoFarLowerCase.add(type.type.toLowerCase());
                seenSoFarLowerCase.add(type.getNiceNameWithBracketType().toLowerCase());
                possibleTypes.add(type.getNiceNameWithBracketType());
            }
        }

        for(AnnotationType type : context.annotations.getAnnotationTypes()) {
            String typeName = type.name;
            // Read-only types from the viewer's annotations are never offered for editing.
            if(!SequenceAnnotation.isReadOnlyAnnotationType(typeName) && !seenSoFarLowerCase.contains(typeName.toLowerCase())) {
                seenSoFarLowerCase.add(typeName.toLowerCase());
                seenSoFarLowerCase.add(type.getNiceName().toLowerCase());
                possibleTypes.add(type.getNiceName());
            }
        }

        for (String recentType : recentTypes) {
            if (isAvailable(recentType) && !seenSoFarLowerCase.contains(recentType.toLowerCase())) {
                seenSoFarLowerCase.add(recentType.toLowerCase());
                possibleTypes.add(recentType);
            }
        }
        // The current value is always offered, even if no source knows it, so the combo box can
        // select it.
        if(currentValue != null && !seenSoFarLowerCase.contains(currentValue.toLowerCase())) {
            seenSoFarLowerCase.add(currentValue.toLowerCase());
            possibleTypes.add(currentValue);
        }
        // Sort types case-insensitively
        GeneralUtilities.sort(possibleTypes, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });

        // Reached only when no source contributed; a non-null currentValue always contributes, so
        // this requires currentValue to be null.
        if(possibleTypes.isEmpty()) {
            throw new IllegalStateException("No known annotation types");
        }

        return possibleTypes.toArray(new String[possibleTypes.size()]);
    }

    private boolean isAvailable(String annotationType) {
        AnnotationTypeDefault type = AnnotationTypeDefault.forTypeString(annotationType);
        // A name with no built-in default counts as available; only a known default that is not
        // available on the current alphabet and document type is rejected.
        return !(type != null && !type.isAvailableOnAlphabetAndDocumentType(context.getAlphabet(), context.getSelectionDocumentType()));
    }

    /**
     * Get the annotation type that was last entered into an annotation editing dialog.  This is so that if you just
     * added a bunch of "sig_peptide" annotations, and then created an annotation for a different region, you would not
     * have to search through the menu to find this type.
     */
    public String getLastType() {
        // "misc_feature" is used when nothing is stored or the stored type is not available here.
        String defaultAnnotationType = "misc_feature";
        String lastType = context.viewerStatistics.getPreferences().get(lastTypeKey, defaultAnnotationType);
        if(!isAvailable(lastType)) {
            lastType = defaultAnnotationType;
        }
        // Prefers the nice name of a type present in the viewer, then the default's bracketed nice
        // name, and otherwise returns the stored string as is.
        AnnotationType annotationType = context.annotations.getAnnotationType(lastType, false);
        if(annotationType != null) {
            return annotationType.getNiceName();
        }
        AnnotationTypeDefault type = AnnotationTypeDefault.forTypeString(lastType);
        if(type != null) {
            return type.getNiceNameWithBracketType();
        }
        return lastType;
    }

    public void addRecentType(String annotationType) {
        List<String> newRecentTypes = new ArrayList<String>();
        // Moves the type to the front and drops older entries equal to it ignoring case: with
        // [CDS, gene], adding "cds" gives [cds, gene].
        newRecentTypes.add(annotationType);
        for (String s : recentTypes) {
            if (!newRecentTypes.contains(s) && !s.equalsIgnoreCase(annotationType)) {
                newRecentTypes.add(s);
            }
        }
        recentTypes = newRecentTypes;
        context.viewerStatistics.getPreferences().put(recentTypesKey, StringUtilities.listToString(recentTypes));
    }

    public void setLastType(String type) {
        // Stored verbatim; availability is only checked when getLastType reads it back.
        context.viewerStatistics.getPreferences().put(lastTypeKey, type);
    }

    /** @return A drop down box that will load the types and set the default etc */
    public GComboBox createComboBox(String currentValue) {
        String[] types = getTypeChoices(currentValue);
        GComboBox comb = new GComboBox(types);
        // Editable, so the user can type a type that is not in the list.
        comb.setMaximumRowCount(35);
        comb.setEditable(true);
        // Preselects the current value if one is given, otherwise the last used type.
        if(currentValue != null) {
            comb.setSelectedItem(currentValue);
        }
        else {
            comb.setSelectedItem(getLastType());
        }
        return comb;
    }

    /**
     * Gets the list of Strings for recently used annotation types.  This does not include any "Default" types
     * built into the app
     */
    public List<String> getRecentTypes() {
        // Works on a copy, so the stored list is unchanged. remove drops only the first exact-case
        // match of each default's three spellings.
        List<String> recentTypesCopy = new ArrayList<String>(recentTypes);

        for (AnnotationTypeDefault type : AnnotationTypeDefault.values()) {
            recentTypesCopy.remove(type.getNiceNameWithBracketType());
            recentTypesCopy.remove(type.niceName);
            recentTypesCopy.remove(type.type);
        }

        return recentTypesCopy;
    }

    public void removeRecentTypes(List<String> recentTypes) {
        // Removes entries from the in-memory list and persists the result at once.
        this.recentTypes.removeAll(recentTypes);
        context.viewerStatistics.getPreferences().put(recentTypesKey, StringUtilities.listToString(this.recentTypes));
    }

}
