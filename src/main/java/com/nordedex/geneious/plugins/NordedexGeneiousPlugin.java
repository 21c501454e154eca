package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Base plugin that supplies a fixed author string and no help text.
 */
public abstract class NordedexGeneiousPlugin extends GeneiousPlugin {
    public String getAuthors() {
        return "Sample Vendor";
    }

    public String getHelp() {
        return null;
    }

    /**
     * Tells the user that a feature is only available in the Pro version.
     */
    public static void tellUserTheyNeedPro(String featureName) {
        Dialogs.showMessageDialog(featureName + " requires the Pro version.", "Pro Version Required");
    }
}
