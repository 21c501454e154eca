/*
 * Builds the two Collaboration-menu actions for one contact, one to rename it and one to remove it
 * from the account, and hands them out through getActions. Both actions start enabled or disabled
 * according to isEnabled, unless no roster entry service is given.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class RosterEntryActions {

    private final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

    public RosterEntryActions(final JabberAccountService jabberAccountService,
                              final RosterEntryService rosterEntryService,
                              boolean isEnabled) {
        actions.add(new NordedexAction(new NordedexActionOptions("Rename Contact...",
                "Change the displayed name of this contact", null, null,
                GeneiousActionOptions.MainMenu.Collaboration, isEnabled, false, null, true, 0.34)) {
            {
                // Runs after the superclass constructor, so with no roster entry service the
                // action is disabled even when isEnabled is true.
                if(rosterEntryService == null) {
                    setEnabled(false);
                }
            }

            @Override
            public void actionDone(ActionEvent event) {
                // Reached only while enabled, so rosterEntryService is not null here unless the
                // action was re-enabled elsewhere.
                rosterEntryService.renameContact();
            }
        });

        actions.add(new NordedexAction(new NordedexActionOptions("Remove Contact...", "Remove this contact permanently", null, null,
                GeneiousActionOptions.MainMenu.Collaboration, isEnabled, false, null, true, 0.36)) {
            {
                if(rosterEntryService == null) {
                    setEnabled(false);
                }
            }

            @Override
            public void actionDone(ActionEvent event) {
                // Removes, from the account's contacts, the RosterEntry that
                // rosterEntryService.sendChildrenRequest() returns.
                jabberAccountService.getAccount().removeContact(rosterEntryService.sendChildrenRequest());
            }
        });
    }

    /**
     * Returns the internal list itself, so changes made by the caller also change this object's
     * actions.
     */
    public List<GeneiousAction> getActions() {
        return actions;
    }
}
