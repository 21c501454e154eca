/*
 * Blocks the calling thread until the editing panel's primer intervals panel finishes calculating
 * characteristics, and returns at once when that panel is absent.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

class CharacteristicsTask implements Runnable {
    final AnnotationValidationAction owner;

    CharacteristicsTask(AnnotationValidationAction owner) { 
        this.owner = owner;
    }

    public void run() {
        if(owner.editingPanel.primerIntervalsPanel != null) {
            owner.editingPanel.primerIntervalsPanel.blockUntilCharacteristicsCalculated();
        }
    }
}
