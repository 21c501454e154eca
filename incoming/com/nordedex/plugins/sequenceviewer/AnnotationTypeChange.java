package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.editing.EditOperation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows or hides an annotation type, as a step in the editing history. It carries whether every
 * type was shown, so undoing and redoing restores them all.
 */
public class AnnotationTypeChange extends EditOperation {
    private final String typeName;
    private final boolean enabled;
    private final Map<String, Boolean> typeStates;

    /**
     * @param typeStates whether each type is shown, by type name, as the change is made
     */
    public AnnotationTypeChange(String typeName, boolean enabled, Map<String, Boolean> typeStates) {
        this.typeName = typeName;
        this.enabled = enabled;
        this.typeStates = new LinkedHashMap<String, Boolean>(typeStates);
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean allowRedo, boolean isReload) {
        for (Map.Entry<String, Boolean> entry : typeStates.entrySet()) {
            AnnotationOptionsProvider type = manager.annotationsManager.findAnnotationType(entry.getKey(), false);
            if (type != null) {
                type.visible = entry.getValue();
            }
        }
        AnnotationOptionsProvider type = manager.annotationsManager.findAnnotationType(typeName, false);
        if (type != null) {
            type.visible = enabled;
        }
        manager.annotationsManager.evaluateVisibility();
        manager.annotationsManager.refreshAnnotations();
        return null;
    }

    @Override
    public boolean modifiesSequences(SequenceViewerManager manager) {
        return false;
    }

    @Override
    public boolean modifiesAnnotations(SequenceViewerManager manager) {
        return false;
    }

    @Override
    public boolean requiresEditingEnabled() {
        return false;
    }

    @Override
    public String toString() {
        return (enabled ? "Show " : "Hide ") + typeName + " annotations";
    }
}
