/*
 * Places the primer-test annotation generator in the align/assemble menu as "Map Primers..." at
 * weight 0.215, kept out of the main toolbar and popup menu.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

public class MapPrimersAnnotationGenerator extends PrimerTestAnnotationGenerator{
    public MapPrimersAnnotationGenerator() {
        super(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS);
    }

    @Override
    String getDisplayName() {
        return "Map Primers...";
    }

    @Override
    double getMenuWeight() {
        return 0.215;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Passes the same weight for the toolbar and popup slots even though both are disabled.
        return super.getActionOptions().setInMainToolbar(false, 0.215).setInPopupMenu(false, 0.215);

    }
}
