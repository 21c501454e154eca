/*
 * Declares a plugin named Favorites to the host application, supplying its name, description, help
 * text, star icon, version bounds and one service, all through overridden getters that the host
 * reads.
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The maximum API version is an int while the minimum is a string, so the two bounds are given
     * in different forms.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a new FavoritesService, so repeated calls never
        // return the same service instance.
        return new GeneiousService[]{new FavoritesService()};
    }
}
