package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.GIconButton;
import com.nordedex.plugins.sequenceviewer.translation.GeneticCodeDialogs;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.MessageHandlerProvider;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

class GeneticCodeMenuListener extends MouseAdapter {
    final GIconButton button;

    GeneticCodeMenuListener(GeneticCodeButtonCreator creator, GIconButton button) {
        this.creator = creator;
        this.button = button;
    }

    final GeneticCodeButtonCreator creator;

    /**
     * Opens the editor, then reloads the combo because codes may have been added, renamed or
     * removed.
     */
    public void mouseReleased(MouseEvent e) {
        if(!button.contains(e.getPoint()) || !MessageHandlerProvider.isAvailable()) {
            return;
        }
            GeneticCodeDialogs.showEditDialog();

            // Store the previous value (by the name with which it is displayed in the GUI) since we will have to manually set it again after updating the items in the combo box.
            String previousValue = (creator.options.geneticCodeOption.getValue()).getName();

            // Suppresses edit creation while the list is rebuilt and the selection restored.
            creator.options.updatingGeneticCode = true;
            creator.options.geneticCodeOption.setPossibleValues(GeneticCodeOption.getAllOptions());

            // Select the first genetic code, then the one with the previous name if it is still available.
            creator.options.geneticCodeOption.setValue(GeneticCodeOption.getAllOptions().get(0));

            // Matching is by display name, since the rebuilt list holds new option objects.
            for (GeneticCodeOption option : (List<GeneticCodeOption>) (List) GeneticCodeOption.getAllOptions()) {
                if (option.getName().equals(previousValue)) {
                    creator.options.geneticCodeOption.setValue(option);
                }
            }
        creator.options.updatingGeneticCode = false;
    }
}
