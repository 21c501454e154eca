/*
 * Registers a favorites feature with the host plugin framework: it supplies the display name,
 * description, help text, star icon and supported API range, and hands over one service object
 * that does the real work.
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
        // The help text has an HTML line break, so it is shown as markup.
        return "Right-click on a folder to Add to Favorites for quick access.<br/>" +
                "This feature is available for your Local folders and folders in your Cloud Workspace.";
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.starFilled.getIcons();
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a whole major version, while the minimum is a dotted string.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new one-element array with a new service object.
        return new GeneiousService[]{new FavoritesService()};
    }

}
