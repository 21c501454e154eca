package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named group of annotation types that are shown and handled together (for example the types an
 * annotation generator produces).
 */
public class SequenceAnnotationGroup {

    /**
     * The types that record edits made to a sequence.
     */
    public static final SequenceAnnotationGroup EDITING_HISTORY = new SequenceAnnotationGroup("Editing History", new String[]{
            SequenceAnnotation.TYPE_EDITING_HISTORY_DELETION, SequenceAnnotation.TYPE_EDITING_HISTORY_INSERTION, SequenceAnnotation.TYPE_EDITING_HISTORY_REPLACEMENT});

    private static final List<SequenceAnnotationGroup> ANNOTATION_GROUPS = Collections.singletonList(EDITING_HISTORY);

    /**
     * @return the groups of annotation types that the program itself defines.
     */
    public static List<SequenceAnnotationGroup> getAnnotationGroups() {
        return ANNOTATION_GROUPS;
    }

    private final String groupName;
    private final List<String> annotationTypes;

    /**
     * @param groupName       the name of the group
     * @param annotationTypes the annotation types in the group
     */
    public SequenceAnnotationGroup(String groupName, String[] annotationTypes) {
        this.groupName = groupName;
        this.annotationTypes = Collections.unmodifiableList(Arrays.asList(annotationTypes.clone()));
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the annotation types in this group.
     */
    public List<String> getAnnotationTypes() {
        return annotationTypes;
    }
}
