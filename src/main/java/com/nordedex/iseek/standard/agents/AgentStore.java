/*
 * Keeps a static in-memory list of agents, each saved as an XML element in a hidden "agents"
 * folder of a local database. The first call to any of the getters or to save, add or delete
 * initialises the store: it registers a service listener and loads agents from every local
 * database. agents holds the order, and agentKeys maps each agent to its element key; load, add
 * and delete change both together. The listener forwards database service events to a copy of the
 * list. Each loaded agent is announced to the registered listeners and then written back to
 * storage. Most methods synchronise on the class.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class AgentStore {
    /**
     * An agent's presence here is how saveAgent decides it is stored and how deleteAgent finds its
     * element key.
     */
    private static Map<Agent, String> agentKeys = new HashMap<Agent, String>();
    /**
     * The order here is the display order, since AgentRenderer indexes this list by table row.
     */
    private static List<Agent> agents = new ArrayList<Agent>();

    /**
     * A key set to true means the user asked not to be warned about that element again, and
     * loadAgentsFrom then skips it.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AgentStore.class);

    private static boolean initialised = false;

    private static ServiceListener serviceListener = new ServiceListener() {

    public void serviceChanged(Service service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        // Only events from database services are forwarded, and status events whose old and new
        // status match are dropped.
        if (service.getInternalService() instanceof DatabaseService) {
            if (oldStatus == newStatus) {
                return;
            }
            // Iterates over a copy, so the list can change during agent callbacks without
            // disturbing the loop.
            List<Agent> agentCopy = new ArrayList<Agent>(agents);
            for (Agent agent : agentCopy) {
                agent.serviceChanged(service, oldStatus, newStatus);
            }
        }
    }

    public void serviceAdded(Service parent, Service serviceAdded) {
        if (serviceAdded.getInternalService() instanceof DatabaseService) {
            List<Agent> agentCopy = new ArrayList<Agent>(agents);
            for (Agent agent : agentCopy) {
                agent.serviceAdded(parent, serviceAdded);
            }
        }
    }

    public void serviceRemoved(Service parent, Service serviceRemoved) {
        if (serviceRemoved.getInternalService() instanceof DatabaseService) {
            List<Agent> agentCopy = new ArrayList<Agent>(agents);
            for (Agent agent : agentCopy) {
                agent.serviceRemoved(parent, serviceRemoved);
            }
        }
    }

    public void serviceRenamed(Service parent, Service service) {
    }
};

    private static synchronized void initialise() {
        if (initialised) {
            return;
        }
        // The flag is set before loading because loading calls saveAgent through
        // notifyAgentLoaded; saveAgent calls initialise, which then returns at once instead of
        // loading again.
        Service.ServiceRegistry.addServiceListener(serviceListener);
        initialised = true;
        loadAgents();
    }

    /**
     * Shuts down the current agents, forgets them, and then registers the listener again and
     * reloads from the databases.
     */
    public static synchronized void reset() {
        shutdown();
        agents.clear();
        agentKeys.clear();
        initialised = false;
        initialise();
    }

    public static boolean enabled = true;

    private static WritableDatabaseService getAgentsFolder(WritableDatabaseService db) throws DatabaseServiceException {
        WritableDatabaseService agentsFolder = db.getHiddenFolder("agents", true);
        return agentsFolder;
    }

    public static synchronized void loadAgents() {
        // The local database services are cast to writable services through a raw List.
        List<WritableDatabaseService> dbs = (List<WritableDatabaseService>) (List) PrivateApiUtilities.getLocalDatabaseServices();
        for (WritableDatabaseService db : dbs) {
            loadAgentsFrom(db);
        }
    }

    private static synchronized void loadAgentsFrom(WritableDatabaseService db) {
        try {
            List<String> failedAgentNames = new ArrayList<String>();
            WritableDatabaseService agentsFolder = getAgentsFolder(db);
            List<String> keys = java.util.Arrays.asList(agentsFolder.getHiddenElementNames());
            for (String key : keys) {
                // Skips keys that are already loaded (a linear search over the map's values) and
                // keys the user chose to suppress.
                if(agentKeys.values().contains(key) || preferences.getBoolean(key, false)) {
                    continue;
                }
                Agent agent;
                try {
                    // A read or deserialisation failure records the key and moves on, so one bad
                    // element does not stop the others from loading.
                    agent = (Agent) XMLSerializer.classFromXML(agentsFolder.getHiddenElement(key, ProgressListener.EMPTY), Agent.class);
                } catch (XMLSerializationException e) {
                    failedAgentNames.add(key);
                    continue;
                } catch (DatabaseServiceException e) {
                    failedAgentNames.add(key);
                    continue;
                }
                // Records the folder so saveAgent can later tell whether the agent's destination
                // has changed.
                agent.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
                agentKeys.put(agent, key);
                agents.add(agent);
                // notifyAgentLoaded also calls saveAgent, so each loaded agent is written back to
                // its folder right away.
                notifyAgentLoaded(agent);
            }
            if(failedAgentNames.size() > 0) {
                // Waits while the dialog is shown; for example, 3 failed keys produce "3 agents
                // could not be loaded", and one produces "An agent could not be loaded".
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        String message = failedAgentNames.size() > 1 ? failedAgentNames.size() + " agents" : "An agent";
                        message += " could not be loaded.\nThis may be because "+ Program.name() + " was incorrectly shut down";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Could Not Load Agent", null, Dialogs.DialogIcon.ERROR);
                        JCheckBox checkBox = new JCheckBox("Dont show this again", false);
                        Dialogs.showDialog(options, message, checkBox);
                        // Ticking the box stores true for every failed key, so later loads skip
                        // them without a warning.
                        if(checkBox.isSelected()) {
                            for(String key : failedAgentNames) {
                                preferences.putBoolean(key, true);
                            }
                        }
                    }
                });
            }
            Logs.fine("done initialising"); 
        } catch (DatabaseServiceException e) {
            if(!db.hasShutdownOrStartedShuttingDown()) { // Failures while the database is shutting down are ignored
                ErrorUtilities.displayExceptionMessage("Failed to load agents\n\n", e);
            }
        }
    }

    /**
     * Does nothing if serialisation returns null or the agent is not in agentKeys, for example
     * after it has been deleted.
     */
    public static synchronized void saveAgent(Agent agent) {
        initialise();
        Logs.fine("after initialised");
        Element agentXml = XMLSerializer.classToXML("agent", agent);
        if (agentXml == null) {
            return;
        }
        if (!agentKeys.keySet().contains(agent)){
            return;
        }

        WritableDatabaseService db;
        try {
            db = getAgentsFolder(agent.getDestination());
            String key = agentKeys.get(agent);
            // Compares folder objects by identity; if they differ, the element moves to the new
            // folder and the agent's key is replaced, otherwise it is updated in place under the
            // same key.
            if(db != agent.getHiddenFolderThatAgentIsStoredIn()) {
                // The agent's destination folder has changed, so move it there
                agent.getHiddenFolderThatAgentIsStoredIn().removeHiddenElement(key);
                agent.setHiddenFolderThatAgentIsStoredIn(db);
                key = db.addHiddenElement(agentXml, ProgressListener.EMPTY);
                agentKeys.put(agent, key);
            } else {
                db.updateHiddenElement(key, agentXml, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to update agent\n\n", e);
        }
    }

    /**
     * A null XML result throws IllegalArgumentException; if storage fails, the error is shown and
     * the agent is not added to the list, though its folder has already been set.
     */
    public static synchronized void addAgent(Agent agent) {
        initialise();
        Element agentXml = XMLSerializer.classToXML("agent", agent);
        if (agentXml == null) {
            throw new IllegalArgumentException("agent.toXml failed (returned null)");
        }
        try {
            WritableDatabaseService agentsFolder = getAgentsFolder(agent.getDestination());
            agent.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
            String key = agentsFolder.addHiddenElement(agentXml, ProgressListener.EMPTY);

            agentKeys.put(agent, key);
            agents.add(agent);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new agent.\n\n", e);
        }
    }

    public static synchronized void deleteAgent(Agent agent) {
        initialise();
        // The agent is disabled and stopped before the key check, so an unknown agent is disabled
        // and then still raises IllegalArgumentException.
        agent.disable();
        agent.stopBeingSmart();
        String key = agentKeys.get(agent);
        if (key == null) {
            throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
        }
        try {
            // The agent leaves memory only after its element has been removed from storage; if
            // removal fails, it stays in the list.
            agent.getHiddenFolderThatAgentIsStoredIn().removeHiddenElement(key);
            agentKeys.remove(agent);
            agents.remove(agent);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to delete agent.\n\n", e);
        }
    }

    public static synchronized List<Agent> getAgents() {
        if (!initialised) {
            initialise();
        }
        // Returns a copy, so callers can iterate over it or change it without affecting the store.
        return new ArrayList<Agent>(agents);
    }

    public static synchronized int getAgentCount() {
        if(!initialised) {
            initialise();
        }
        return agents.size();
    }

    /**
     * Removes the listener first, so that no further service events reach agents while they shut
     * down.
     */
    public static void shutdown() {
        Service.ServiceRegistry.removeServiceListener(serviceListener);
        List<Agent> agentsCopy = getAgents();
        for(Agent queryAgent : agentsCopy) {
            queryAgent.shutdown();
        }
    }

    public interface AllAgentsStatusListener {
        public void agentLoaded(Agent agent);
    }

    public static void addListener(AllAgentsStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs on the caller's thread and calls every listener before saving the agent.
     */
    public static void notifyAgentLoaded(Agent agent) {
        for (AllAgentsStatusListener listener : listeners) {
            listener.agentLoaded(agent);
        }
        saveAgent(agent);
    }

    private static Vector<AllAgentsStatusListener> listeners = new Vector<AllAgentsStatusListener>();

    public static String folderName = "agents";
}
