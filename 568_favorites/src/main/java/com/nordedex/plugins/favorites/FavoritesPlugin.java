/*
 * Registers the favorites feature with the host application by supplying its name, description,
 * help text, star icon and accepted host API range, and by handing over one FavoritesService that
 * does the actual work.
 */
package com.nordedex.plugins.favorites;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class FavoritesPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Favorites";
    }

    @Override
    public String getDescription() {
        return "Favorites Plugin. This enables adding Favorites from your Local and Cloud databases.";
    }

    @Override
    public String getHelp() {
        // The help text uses an HTML line break between its two sentences.
        return "Right-click on a folder to Add to Favorites for quick access.<br/>This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare integer, while the lower bound is a dotted string.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a new service instance.
        return new GeneiousService[]{new FavoritesService()};
    }
}
