/*
 * Registers a primer-mapping action that reuses the primer search generator's behaviour but files
 * it under the align/assemble menu options and keeps it out of the main toolbar and popup menu.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.primerDesign.testing.SearchPrimersAnnotationGenerator;

public class MapPrimersAnnotationGenerator extends SearchPrimersAnnotationGenerator {

    public MapPrimersAnnotationGenerator() {
        // The align/assemble menu options chosen here are what places the action in that menu.
        super(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS);
    }

    @Override
    public String getName() {
        return "Map Primers...";
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.MapPrimersAnnotationGenerator";
    }

    @Override
    public double getPriority() {
        return 0.215;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Kept equal to the value getPriority returns, so the toolbar and popup settings use the
        // same ordering.
        double priority = 0.215;
        return super.getActionOptions().setInMainToolbar(false, priority).setInPopupMenu(false, priority);
    }
}
