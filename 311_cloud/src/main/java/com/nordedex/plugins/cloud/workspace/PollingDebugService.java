/*
 * Shows polling activity as a tree of services: a root made by the public constructor, and named
 * children created on demand through getOrCreateChild. A child's icon reflects its PollState, and
 * each switch into SYNCING increments a counter shown in its tree label. Children are registered
 * through an EarlyServiceAdder, so they can be created before this service is available and still
 * appear once it is.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.List;
import java.util.stream.Collectors;

public class PollingDebugService extends GeneiousService {
    private static final String DEBUG_ID = "PollingDebug";

    /**
     * Built in the field initializer, before the constructor body registers it as a listener on
     * this service.
     */
    private final EarlyServiceAdder serviceAdder = new EarlyServiceAdder(this, getGeneiousServiceListener());
    private final String partName;
    private final String id;
    private int updateCount = 0;
    private PollState pollState = PollState.INIT;


    public enum PollState {
        INIT,
        SLEEPING,
        SYNCING,
        STOPPED
        ;
    }

    public PollingDebugService() {
        this("Poll Debug (dev)", DEBUG_ID);
    }

    private PollingDebugService(String partName, String id) {
        this.partName = partName;
        this.id = id;
        addGeneiousServiceListener(serviceAdder);
    }

    @Override
    public String getUniqueID() {
        // A service with no parent reports an ID under the "Deleted/" prefix; otherwise the ID is
        // the parent's ID, a slash, and this id.
        GeneiousService parentService = getParentService();
        if(parentService == null) {
            return "Deleted/" + id;
        }
        return parentService.getUniqueID() + "/" + id;
    }

    @Override
    public String getName() {
        return partName;
    }

    public String getNameForSorting() {
        // Only the root, whose id is DEBUG_ID, uses the fixed sort key; children sort by their
        // name.
        if(DEBUG_ID.equals(id)) {
            return "  4-Polling";
        } else {
            return partName;
        }
    }

    public String getServiceTreeLabel(boolean plural, boolean showCounts) {
        return getName() + " - " + updateCount;
    }

    @Override
    public String getDescription() {
        return "Lists details of current polling state in the folder tree";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        // The root always shows the agent icon, and a child in INIT has no icon.
        if(DEBUG_ID.equals(id)) {
            return StandardIcons.agent.getIcons();
        } else {
            switch (pollState) {
                case STOPPED: return StandardIcons.noEntry.getIcons();
                case SLEEPING: return StandardIcons.dots.getIcons();
                case SYNCING: return StandardIcons.circular.getIcons();
                case INIT:
                default:
                    return null;
            }
        }
    }

    /**
     * Each call with SYNCING adds one to updateCount and refreshes the label: SLEEPING, SYNCING,
     * SLEEPING, SYNCING leaves it at 2. Icons are refreshed for every state.
     */
    public void setPollState(PollState state) {
        this.pollState = state;
        if(this.pollState == PollState.SYNCING) {
            ++updateCount;
            getGeneiousServiceListener().serviceTreeLabelChanged();
        }
        getGeneiousServiceListener().iconsChanged();
    }

    public void removeFromParent() {
        // The cast expects the parent to be another PollingDebugService, which holds for children
        // made by getOrCreateChild.
        PollingDebugService parentService = (PollingDebugService)this.getParentService();
        if(parentService != null) {
            parentService.serviceAdder.removeChildService(this);
        }
    }

    /**
     * Synchronized so two threads asking for the same name cannot both create a child. The name
     * also serves as the child's id, and the lookup goes through the adder, so pending children
     * are found too.
     */
    public synchronized PollingDebugService getOrCreateChild(String name) {
        List<GeneiousService> others = serviceAdder.getChildServices().stream().filter(n -> n.getName().equals(name)).collect(Collectors.toList());
        if(others.isEmpty()) {
            PollingDebugService service = new PollingDebugService(name, name);
            serviceAdder.addChildService(service);
            return service;
        } else {
            return (PollingDebugService)others.get(0);
        }
    }

}
