/*
 * Describes a plugin to the host application with a fixed name, description, help text,
 * filled-star icon and API version bounds, and hands over one favorites service that does the
 * actual work.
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
        // The two help sentences are joined with a <br/> tag, not a newline.
        return "Right-click on a folder to Add to Favorites for quick access.<br/>" +
                "This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        // The minimum is a full version string, while the maximum is just the major number 4,
        // matching the leading 4 of the minimum.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a fresh one-element array holding a new FavoritesService.
        return new GeneiousService[] { new FavoritesService() };
    }
}
