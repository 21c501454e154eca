/*
 * Keeps one sequence's annotation wrappers in two forms: a positional lookup list and a layout.
 * The layout is rebuilt on every setAnnotations call, but the lookup list is built only when
 * random access is available.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

public class AnnotationWrapperHolder {

    private AnnotationWrapperList wrappers;
    private AnnotationLayout layout;

    public void setAnnotations(List<SequenceAnnotationWrapper> wrappers, int length, boolean isCircular,  boolean hasRandomAccess) {
        if(hasRandomAccess) {
           this.wrappers = new AnnotationWrapperList(wrappers, length, isCircular);
        }
        else {
           // Without random access getWrapperList returns null, so callers must check for null
           // before a lookup.
           this.wrappers = null;
        }
        layout = new AnnotationLayout(length, isCircular);
        layout.setWrappers(wrappers);
    }

    public AnnotationWrapperList getWrapperList() {
        return wrappers;
    }

    public AnnotationLayout getLayout() {
        return layout;
    }

    public void resetLayout() {
        if(layout!=null) {
            layout.reset();
        }
    }
}
