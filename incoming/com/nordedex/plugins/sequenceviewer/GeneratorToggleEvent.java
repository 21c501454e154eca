package com.nordedex.plugins.sequenceviewer;

/**
 * Records that an annotation generator was turned on or off; applying it sets the generator's
 * option the same way.
 */
public class GeneratorToggleEvent extends ViewerAction {
    private final String generatorId;
    private final boolean enabled;

    public GeneratorToggleEvent(String generatorId, boolean enabled) {
        this.generatorId = generatorId;
        this.enabled = enabled;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        if (!state.controls.annotatePredictOptions.setGeneratorSelected(generatorId, enabled)) {
            state.controls.restrictionOptions.setGeneratorSelected(generatorId, enabled);
        }
    }

    @Override
    public String toString() {
        return "generatorToggle " + generatorId + " " + enabled;
    }
}
