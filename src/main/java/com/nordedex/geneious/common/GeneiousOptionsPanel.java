package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

/**
 * A titled panel of options that the user edits and that is then applied.
 */
public interface GeneiousOptionsPanel {

    /**
     * @return the title shown above (or for) the panel
     */
    String getTitle();

    /**
     * @return the component holding the options
     */
    OptionsPanel getPanel();

    /**
     * Applies the values entered in the panel.
     *
     * @return false if they could not be applied
     */
    boolean setOptionsFromPanel();
}
