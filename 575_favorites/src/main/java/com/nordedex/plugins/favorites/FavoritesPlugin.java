/*
 * Registers the Favorites plugin with the host, supplying its display text, star icon, version and
 * API bounds, and contributing FavoritesService as its only service.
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
        return "Right-click on a folder to Add to Favorites for quick access." +
                "<br/>This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    /**
     * The minimum is a full version string, while the maximum below is just the major number 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new FavoritesService, so two calls return distinct service instances.
     */
    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new FavoritesService()};
    }
}
