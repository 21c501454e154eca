/*
 * Adds a "Map Primers..." entry to the align/assemble menu. It reuses the inherited primer-search
 * annotation behaviour unchanged and overrides only the label, unique id, popup order and
 * placement.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.primerDesign.testing.SearchPrimersAnnotationGenerator;

/**
 * Annotates where primers map to a sequence
 */
public class MapPrimersAnnotationGenerator extends SearchPrimersAnnotationGenerator {


    public MapPrimersAnnotationGenerator() {
        super(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS);
    }

    @Override
    public String getMenuLabel() {
        return "Map Primers...";
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.MapPrimersAnnotationGenerator";
    }

    @Override
    public double getPopupOrder() {
        return 0.75;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Both flags are false, so the action appears in neither the main toolbar nor the popup
        // menu, though order values are still passed with them.
        return super.getActionOptions().setInMainToolbar(false , 0.215).setInPopupMenu(false, getPopupOrder());
    }



}
