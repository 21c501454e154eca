/*
 * Describes a Geneious plugin for favorites: it supplies its name, description, help text, a
 * filled-star icon and version bounds, and exposes a FavoritesService as its one service.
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
        return "Right-click on a folder to Add to Favorites for quick access.<br/>" +
               "This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    /**
     * The minimum API version is returned as a string, while the maximum is returned as a bare int
     * of 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a fresh FavoritesService in a new one-element array.
        return new GeneiousService[] { new FavoritesService() };
    }

}
