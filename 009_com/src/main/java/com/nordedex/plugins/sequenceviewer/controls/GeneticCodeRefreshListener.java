/*
 * Handles the genetic code button's refresh action. Once the genetic code editor reports changes,
 * it reloads the registry and rebuilds the owner's combo box list. It then reselects the code by
 * name, while the owner's updatingGeneticCode flag is raised so the rebuild does not record a
 * GeneticCodeEdit.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.translation.GeneticCodeRegistry;
import com.nordedex.utilities.GeneticCodeChecks;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GeneticCodeRefreshListener implements ActionListener {
    final GeneticCodeButtonFactory source;

    GeneticCodeRefreshListener(GeneticCodeButtonFactory factory) {
        source = factory;
    }

    public void actionPerformed(ActionEvent e) {
        if(GeneticCodeChecks.editCodes()) {
            GeneticCodeRegistry.reload();
            // The name is captured before the list is replaced, because the old option objects are
            // discarded.
            GeneticCodeOption selectedCode = source.owner.geneticCodeOption.getValue();
            String name = selectedCode.getName();
            source.owner.updatingGeneticCode = true;
            source.owner.geneticCodeOption.setPossibleValues(GeneticCodeOption.getAll());
            // Starts on the first code so a value from the new list is always set. If the previous
            // name no longer exists, the selection stays there.
            source.owner.geneticCodeOption.setValue(GeneticCodeOption.getAll().get(0));
            // Matching is by name. If several codes share a name, the last match wins.
            for(GeneticCodeOption code : GeneticCodeOption.getAll()) {
                if(code.getName().equals(name)) {
                    source.owner.geneticCodeOption.setValue(code);
                }
            }
            source.owner.updatingGeneticCode = false;
        }
    }
}
