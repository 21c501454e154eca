/*
 * Describes the plugin to the host through fixed name, description, version and API-bound values,
 * and supplies a single top-level EMBL service whose own initialization adds one child service for
 * each configured database.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

public class BMEMBLPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "EMBL database";
    }

    public String getDescription() {
        return "Provides access to EMBL's database at http://www.ebi.ac.uk/embl/";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;  
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public GeneiousService[] getServices() {
        // A fresh service object is built on every call.
        return new GeneiousService[] { new BMEMBLServices()};
    }

    @Override
    public Icons getIcons() {
        return GuiUtils.getIcons("embl.png");
    }
}
