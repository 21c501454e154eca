/*
 * Wraps one writable database service so that it can appear as a separate node under Favorites.
 * Almost every query, including name, label, help, icons, sort name and colour, is passed straight
 * to the wrapped service. The ID gets a prefix so that it differs from the wrapped service's own
 * ID. The constructor relays the wrapped service's icon, name and label events to this node's
 * listener so that the node stays in step. followAlias hands back the wrapped service, and
 * FavoritesService matches on it to find the alias for a given folder.
 */
package com.nordedex.plugins.favorites;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Alias object wrapping a writable database service which has been favorited
 */
class Alias extends GeneiousService implements ColorableService {

    /**
     * Fixed for the life of the alias. FavoritesService compares it by identity through
     * followAlias.
     */
    private final WritableDatabaseService aliasedService;

    Alias(WritableDatabaseService service) {
        this.aliasedService = service;
        // Each Alias instance registers its own relay listener on the wrapped service.
        service.addGeneiousServiceListener(new GeneiousServiceListener() {
            @Override
            public void iconsChanged() {
                // The alias's listener is looked up when the event fires rather than at
                // construction, so events reach whichever listener the alias holds at that moment.
                Alias.this.getGeneiousServiceListener().iconsChanged();
            }

            @Override
            public void nameChanged() {
                Alias.this.getGeneiousServiceListener().nameChanged();
            }

            @Override
            public void serviceTreeLabelChanged() {
                Alias.this.getGeneiousServiceListener().serviceTreeLabelChanged();
            }
        });
    }

    @Override
    public String getUniqueID() {
        // A wrapped ID of "X" gives "Alias_X", so the alias never shares an ID with the folder it
        // points to.
        return "Alias_" + aliasedService.getUniqueID();
    }

    @Override
    public String getServiceTreeLabel(boolean sorted, boolean withModifierKey) {
        return aliasedService.getServiceTreeLabel(sorted, withModifierKey);
    }

    @Override
    public String getName() {
        return aliasedService.getName();
    }

    @Override
    public String getDescription() {
        return aliasedService.getDescription();
    }

    @Override
    public String getHelp() {
        return aliasedService.getHelp();
    }

    @Override
    public Icons getIcons() {
        return aliasedService.getIcons();
    }

    @Override
    public GeneiousService followAlias() {
        return aliasedService;
    }

    @Override
    public String getNameForSorting() {
        return aliasedService.getNameForSorting();
    }

    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<>();
        actions.add(new GeneiousAction("Jump to Folder") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The document selection is cleared before the two p.a calls. The first call gets
                // the favorites service's class name and the second gets the wrapped service's ID.
                DocumentUtilities.unselectDocuments();
                p.a(FavoritesService.class.getName());
                p.a(aliasedService.getUniqueID());
            }
        }.setInPopupMenu(true));
        GeneiousAction removeFavoriteAction = new GeneiousAction("Remove from Favorites", null, StandardIcons.star.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This unfavorites the real folder. The favorite-state listener that
                // FavoritesService registered on it then removes this alias.
                aliasedService.setFavorited(false);
            }
        }.setInPopupMenu(true, 0.6).setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.459);
        // The enabled state and description are fixed when the action list is built. When
        // favoriting is unavailable, the action stays visible but disabled and explains why.
        removeFavoriteAction.setEnabled(aliasedService.isFolderFavoritingEnabled());
        if(!aliasedService.isFolderFavoritingEnabled()) {
            removeFavoriteAction.setDescription("Please reconnect to Geneious Cloud to remove this favourite");
        }
        actions.add(removeFavoriteAction);
        return actions;
    }

    @Override
    public Color getColor(boolean includingSubfolders) {
        // Delegated so that the alias shows the same colour as the folder it points to.
        return aliasedService.getColor(includingSubfolders);
    }

    @Override
    public void setColor(Color color) {
        aliasedService.setColor(color);
    }

    @Override
    public boolean hasUnreadDocs(boolean thisAndSubFolders) {
        return aliasedService.hasUnreadDocs(true);
    }
}
