package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.TextFilterator;

import java.util.List;

/**
 * Provides the annotation type of a row as its filter string
 */
public class AnnotationTypeFilterator implements TextFilterator<AnnotationRow> {

    @Override
    public void getFilterStrings(List<String> result, AnnotationRow annotationRow) {
        // Only the Type attribute is matched against the filter text; name and other columns are
        // ignored.
        result.add(annotationRow.getAttribute("Type"));
    }
}
