/*
 * Holds one requested matcher change (editor, matcher and MatcherEditor.Event type) as a mutable
 * value that the filtering thread copies and clears under its lock.
 */
package unnamed;

import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.MatcherEditor;

public class MatcherChange<E> {
    private MatcherEditor<? super E> editor;
    private Matcher<? super E> matcher;
    private int changeType;

    public MatcherChange(final MatcherEditor<? super E> editor, final Matcher<? super E> matcher, int changeType) {
        this.editor = editor;
        this.matcher = matcher;
        this.changeType = changeType;
    }

    public MatcherChange() {
        clear();
    }

    /**
     * Emptiness depends only on the editor, so a change counts as pending only while its editor is
     * non-null.
     */
    public boolean isCleared() {
        return editor == null;
    }
    public void clear() {
        matcher = null;
        editor = null;
        // Integer.MAX_VALUE matches no MatcherEditor.Event constant, so a cleared type selects no
        // branch in a switch over event types.
        changeType = Integer.MAX_VALUE;
    }
    public MatcherEditor<? super E> getEditor() {
        return editor;
    }

    public Matcher<? super E> getMatcher() {
        return matcher;
    }

    public int getType() {
        return changeType;
    }

    /**
     * Copies the three references rather than the objects they point to.
     */
    public void copyFrom(MatcherChange pendingChange) {
        editor = pendingChange.editor;
        matcher = pendingChange.matcher;
        changeType = pendingChange.changeType;
    }
}
