/*
 * Button listener that opens the genetic code editor and, after a positive result, reloads the
 * codes and rebuilds the choices in the translation options' genetic code combo box. It reselects
 * the previously chosen code by name. The suppressGeneticCodeEvents flag is raised around the
 * rebuild so these value changes made by the code itself do not become edits.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.translation.GeneticCodes;
import com.nordedex.utilities.GeneticCodeEditor;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

class GeneticCodeRefreshListener implements ActionListener {
    final SequenceViewerTranslationOptions translationOptions;

    GeneticCodeRefreshListener(SequenceViewerTranslationOptions translationOptions) {
        this.translationOptions = translationOptions;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When showEditor returns false, nothing is reloaded or changed.
        if(!GeneticCodeEditor.showEditor())
        {
            return;
        }
        GeneticCodes.reload();
        String safeName = ((GeneticCodeOption)translationOptions.geneticCodeOption.getValue()).getName();

        translationOptions.suppressGeneticCodeEvents = true;

        translationOptions.geneticCodeOption.setPossibleValues(GeneticCodeOption.getAllOptions());
        // Falls back to the first code, so if no option still has the saved name, that first code
        // stays selected; if several share the name, the last one wins.
        translationOptions.geneticCodeOption.setValue((GeneticCodeOption)GeneticCodeOption.getAllOptions().get(0));
        for (GeneticCodeOption safeOption : (List<GeneticCodeOption>) (List) GeneticCodeOption.getAllOptions()) {
            if (safeOption.getName().equals(safeName)) {
                translationOptions.geneticCodeOption.setValue(safeOption);
            }
        }


        translationOptions.suppressGeneticCodeEvents = false;
    }
}
