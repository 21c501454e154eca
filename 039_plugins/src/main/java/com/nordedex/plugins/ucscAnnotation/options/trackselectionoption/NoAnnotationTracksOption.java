package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Simple {@link AnnotationOption} that does not contain any tracks.
 */
public class NoAnnotationTracksOption extends AnnotationOption {
    /**
     * May be null, in which case a default message is shown.
     */
    private final String placeholderText;

    /** Creates an {@link AnnotationOption} with no tracks and empty placeholder text */
    public NoAnnotationTracksOption() {
        // Empty text is not null, so this shows an empty placeholder rather than the default
        // message.
        this("");
    }

    /**
     * Creates an {@link AnnotationOption} with no tracks and given placeholder text
     *
     * @param placeholderText Text to display in the option panel when no tracks are available.
     *                        If this is <code>null</code> then the message "No annotation tracks available" is used
     */
    public NoAnnotationTracksOption(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    @Override
    public List<String> getSubtrackNames(List<String> trackNames) {
        return Collections.emptyList();
    }

    @Override
    public List<TrackItem> getSubtracks(List<String> trackNames) {
        return Collections.emptyList();
    }

    @Override
    public Map<SelectableTreeNode, String> addPlaceholderNode(MutableTreeNode node) {
        // Appended after any existing children; no selectable nodes are added, so the returned map
        // is always empty.
        node.insert(new DefaultMutableTreeNode(placeholderText == null
                ? "No annotation tracks available" : placeholderText), node.getChildCount());
        return Collections.emptyMap();
    }
}
