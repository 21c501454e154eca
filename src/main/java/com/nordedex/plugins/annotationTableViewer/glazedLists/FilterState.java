/*
 * Holds one pending filter change, a matcher editor plus a matcher and an integer limit, handed
 * from setState to the filtering thread. A state counts as empty only when its editor is null. The
 * no-argument constructor and reset clear both references and set the limit to Integer.MAX_VALUE.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.MatcherEditor;

public class FilterState<E> {

    private MatcherEditor<? super E> editor;
    private Matcher<? super E> matcher;
    
    private int limit;

    public FilterState(MatcherEditor<? super E> editor, Matcher<? super E> matcher, int limit) {
        this.editor = editor;
        this.matcher = matcher;
        this.limit = limit;
    }

    public boolean isEmpty() {
        return editor == null;
    }

    public FilterState() {
        reset();
    }

    public void reset() {
        matcher = null;
        editor = null;
        limit = Integer.MAX_VALUE;
    }

    public MatcherEditor<? super E> getEditor() {
        return editor;
    }

    public Matcher<? super E> getMatcher() {
        return matcher;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Copies the references, so both states then share the same editor and matcher objects.
     */
    public void copyFrom(FilterState filterState) {
        this.editor = filterState.editor;
        this.matcher = filterState.matcher;
        this.limit = filterState.limit;
    }
}
