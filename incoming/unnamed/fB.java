/*
 * Passes the filterator to AnnotationTextMatcherEditor and offers the inherited refresh() under
 * the name a().
 */
package unnamed;

import ca.odell.glazedlists.TextFilterator;

import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationTextMatcherEditor;

public class fB<E> extends AnnotationTextMatcherEditor<E> {

    public fB(TextFilterator<E> filterator) {
        super(filterator);
    }

    /**
     * @see #refresh()
     */
    public void a() {
        refresh();
    }
}
