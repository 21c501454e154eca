/*
 * Narrows Glazed Lists text filtering to one behaviour: a row passes when any of its filter
 * strings equals one of the given filter texts exactly. Each call to setFilterText builds a fresh
 * matcher from the editor's filterator and hands it to fireChanged, which notifies the editor's
 * listeners. Mode switching is refused at runtime.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.TextMatcherEditor;

import java.util.ArrayList;

public class AnnotationTextMatcherEditor<E> extends TextMatcherEditor<E> {
    public AnnotationTextMatcherEditor(TextFilterator<E> textFilterator) {
        super(textFilterator);
    }

    /*
    * can't do filtering in any mode except our own exact matching mode
    * */
    public void setMode(int mode) {
        throw new RuntimeException("Mode is not supported by this very specific implementation");
    }


    /*
    * this is really not supported.
    * */
    public int getMode() {
        throw new RuntimeException("Mode is not supported by this very specific implementation");
    }

    @Override
    public void setFilterText(String[] filters) {
        // Each filter text gets its own ExactTextMatcher that shares the editor's filterator, and
        // the matchers are then combined into an AnyOfMatcher.
        ArrayList<Matcher<E>> textMatchers = new ArrayList<Matcher<E>>();
        for (String filterText : filters) {
            TextFilterator<E> textFilterator = getFilterator();
            ExactTextMatcher<E> exactTextMatcher = new ExactTextMatcher<E>(filterText, textFilterator);
            textMatchers.add(exactTextMatcher);
        }
        fireChanged(new AnyOfMatcher<E>(textMatchers.toArray(new Matcher[textMatchers.size()])));
    }
}
