/*
 * Registers the same cloning validation operation under the align and assemble menu rather than
 * the cloning menu, keeping its name, description, icon, pro-only flag and workflow exclusion,
 * with popup-menu ordering 0.3.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class AlignMenuCloningValidationOperation extends CloningValidationOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS,
                new GeneiousActionOptions(getOperationName(), getOperationDescription(), StandardIcons.taskComplete.getIcons())
            .setInPopupMenu(false, 0.3d)
            .setProOnly(true))
            .setAvailableToWorkflows(false);
    }
}
