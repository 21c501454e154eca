/*
 * Offers a dialog that lists every alternative BLAST server with a checkbox, and removes the
 * checked ones from the same set the parent service owns. Checkbox listeners collect the choices
 * into selectedServices. Applying the dialog withdraws each chosen child from the parent listener,
 * deletes it from the shared set and saves the remainder through the parent. When no servers
 * remain, it withdraws itself and clears addedToParent so the parent can add it again later.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.alternativeblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class RemoveAlternativeBlastService extends AlternativeBlastServices {

    /**
     * This is the live shared set passed by the parent, not a copy, so removals here change what
     * the parent lists and saves.
     */
    private Set<SingleAlternativeBlastService> allServices;
    private final GeneiousServiceListener listener2;
    /**
     * Filled by the checkbox listeners and cleared after each apply, so choices never carry over
     * into a later dialog.
     */
    private Set<SingleAlternativeBlastService> selectedServices = new HashSet<>();
    boolean addedToParent;

    public RemoveAlternativeBlastService(File pluginUserDirectory, Set<SingleAlternativeBlastService> services, GeneiousServiceListener parentServiceListener) {
        super(pluginUserDirectory);
        this.allServices = services;
        this.listener2 = parentServiceListener;
    }

    @Override
    public Options getSetupOptions() {
        return new RemoveBlastServiceOption();
    }

    @Override
    public void applySetupOptions(Options _setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        if (!(_setupOptions instanceof RemoveBlastServiceOption)) {
            throw new IllegalStateException("setupOptions must be an instance of RemoveBlastServiceOption");
        }
        AlternativeBlastServices parent = null;
        if(selectedServices.size() > 0) {
            // The parent is found through the first selected child before that child is removed;
            // with nothing selected there is no parent to save through.
            parent = (AlternativeBlastServices)selectedServices.iterator().next().getParentService();
        }
        for (SingleAlternativeBlastService service : selectedServices) {
            listener2.childServiceRemoved(service);
            // Removing a server from the shared set drops it from the next save and from
            // getAuthorizationHeader lookups.
            allServices.remove(service);
        }
        selectedServices.clear();
        if(allServices.isEmpty()) {
            listener2.childServiceRemoved(this);
            addedToParent = false;
        }
        if(parent != null) {
            // The parent's save writes every server still in the set, so the removed ones
            // disappear from the file.
            parent.saveDatabases();
        } else {
            assert false : "Couldn't store updates to alternative BLAST service on the file. This shouldn't have happened.";
        }
    }

    @Override
    String getTypeCode() {
        // Gives the unique ID "sort9_Remove alternative BLAST server".
        return "9";
    }

    @Override
    public String getName() {
        return "Remove alternative BLAST server";
    }

    @Override
    public String getDescription() {
        return "Remove previously created alternative BLAST services";
    }

    @Override
    protected void parseDatabases(Element preferencesRoot) {
        //This service only exists to remove alternative BLAST services.
        //It does not load databases itself.
    }

    @Override
    public void saveDatabases() {
        // Do nothing as this service does not store databases.
    }

    private class RemoveBlastServiceOption extends Options {
        @Override
        protected JPanel createPanel() {
            JPanel p = super.createPanel();
            p.setPreferredSize(new Dimension(p.getPreferredSize().width + 150, p.getPreferredSize().height));
            return p;
        }

        private RemoveBlastServiceOption() {
            Options removeServicesOptions = addChildOptions("servicesToRemove", "Remove Services", "");
            // The checkboxes are made once from the set as it stands when the dialog opens. Each
            // uses the server name as its option name, and the parent's applySetupOptions keeps
            // those names unique.
            for(final SingleAlternativeBlastService service : RemoveAlternativeBlastService.this.allServices) {
                final BooleanOption remove = removeServicesOptions.addBooleanOption(service.getName(), "<html>Remove " + service.getName() + " <font color=\"gray\">(" + service.getUrl() + ")</font></html>", false);
                remove.addChangeListener(() -> {
                    if(remove.getValue()) {
                        selectedServices.add(service);
                    } else {
                        selectedServices.remove(service);
                    }
                });
            }
        }

    }
}
