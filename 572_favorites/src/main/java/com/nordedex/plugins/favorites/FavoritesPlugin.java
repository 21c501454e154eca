/*
 * Describes the favorites plugin to the host: its name, description, help text, star icon,
 * version, supported API range and the one service it contributes.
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
        return "Right-click on a folder to Add to Favorites for quick access.<br/>This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        // Uses the standard filled-star icon set rather than bundling an image.
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, 4, matching the leading part of the minimum version
        // string.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding one new FavoritesService instance.
        return new GeneiousService[] { new FavoritesService() };
    }
}
