/*
 * Keeps an in-memory list of agents in step with their XML copies, each a hidden element in an
 * agents hidden folder of a local database. A static map from agent to element name lets later
 * saves update, move or remove the right element. Initialisation is lazy: the first save, add,
 * delete or listing call registers the service listener and loads agents from every local
 * database, and reset shuts them down and reloads. Loading, saving, adding, deleting and listing
 * are synchronized on the class.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.a;
import com.nordedex.core.services.e;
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

/**
 * A singleton class for dealing with loading, saving and deleting a list of agents.
 * Each agent is represented a hidden XML element in an hidden folder in the local database.
 * This class maintains a link between an agent and its hidden element so that it is
 * easy to update and delete elements.
 */
public class AgentStore {
    /**
     * Its values are also checked while loading, so an element already in memory is not loaded
     * twice.
     */
    private static Map<Agent, String> agentHiddenElementNames = new HashMap<Agent, String>();
    private static List<Agent> agents = new ArrayList<Agent>();
    /**
     * Keyed by hidden element name; true makes loading skip that element, set when the user ticks
     * the don't-show box after a load failure.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AgentStore.class);

    private static boolean initialised = false;

    // Forwards database service events to every loaded agent.
    private static a serviceListener = new a() {
        public void serviceChanged(e service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if (service.getInternalService() instanceof DatabaseService && oldStatus != newStatus) {
                // Iterates a copy so agents may be added or removed during notification without
                // disturbing the loop.
                List<Agent> copy = new ArrayList<Agent>(agents);
                for (Agent agent : copy) {
                    agent.serviceChanged(service, oldStatus, newStatus);
                }
            }
        }

        public void serviceAdded(e owningService, e service) {
            if (service.getInternalService() instanceof DatabaseService) {
                for (Agent agent : new ArrayList<Agent>(agents)) {
                    agent.serviceAdded(owningService, service);
                }
            }
        }

        public void serviceRemoved(e owningService, e service) {
            if (service.getInternalService() instanceof DatabaseService) {
                for (Agent agent : new ArrayList<Agent>(agents)) {
                    agent.serviceRemoved(owningService, service);
                }
            }
        }

        public void serviceRenamed(e owningService, e service) {}
    };

    private static synchronized void ensureInitialised() {
        if (initialised) {
            return;
        }
        e.a.a(serviceListener);
        // The flag is set before loading because loading reaches saveAgent through
        // registerLoadedAgent, which calls back in here; the monitor is reentrant, so without it
        // the load would recurse.
        initialised = true;

        loadAgents();
    }

    /**
     * shutdownAgents runs while initialised is still true, so its getAgents call does not trigger
     * a load before the clear.
     */
    public static synchronized void reset() {
        shutdownAgents();
        agents.clear();
        agentHiddenElementNames.clear();
        initialised = false;
        ensureInitialised();
    }

    public static boolean enabled = true;

    private static WritableDatabaseService getAgentsFolder(WritableDatabaseService service) throws DatabaseServiceException {
        return service.getHiddenFolder("agents", true);
    }

    public static synchronized void loadAgents() {
        List<WritableDatabaseService> dbs = (List<WritableDatabaseService>) (List) PrivateApiUtilities.getLocalDatabaseServices();
        for(WritableDatabaseService db : dbs) {
            loadAgentsFrom(db);
        }
    }

    private static synchronized void loadAgentsFrom(WritableDatabaseService db) {
        try {
            final List<String> failedNames = new ArrayList<String>();
            final WritableDatabaseService agentsFolder = getAgentsFolder(db);

            // Skips names already mapped, so repeated loads add no duplicates, and names whose
            // failure the user chose to hide.
            for (String name : agentsFolder.getHiddenElementNames()) {
                if (agentHiddenElementNames.values().contains(name)) {
                    continue;
                }
                if(preferences.getBoolean(name, false)) {
                    continue;
                }
                Agent agent;
                try {
                    // Read or deserialisation failures don't stop the loop; the names are gathered
                    // for one dialog afterwards.
                    agent = XMLSerializer.classFromXML(agentsFolder.getHiddenElement(name, ProgressListener.EMPTY), Agent.class);
                } catch (XMLSerializationException e) {
                    failedNames.add(name);
                    continue;
                } catch (DatabaseServiceException e) {
                    failedNames.add(name);
                    continue;
                }
                // The folder and name are recorded before registerLoadedAgent, because saveAgent
                // ignores agents missing from the map.
                agent.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
                agentHiddenElementNames.put(agent, name);
                agents.add(agent);
                registerLoadedAgent(agent);
            }
            if (failedNames.size() > 0) {
                // Runs on the UI thread. Three failures read "3 agents could not be loaded", one
                // reads "An agent could not be loaded".
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        String title =  "Could Not Load Agent";
                        String message = (failedNames.size() > 1 ? failedNames.size() + " agents" : "An agent") +
                                " could not be loaded.\nThis may be because " + Program.name() + " was incorrectly shut down";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.ERROR);
                        JCheckBox noShowCheckBox = new JCheckBox("Dont show this again", false);
                        Dialogs.showDialog(dialogOptions, message, noShowCheckBox);
                        // Ticking the box stores every failed name in preferences, so those
                        // elements are skipped on later loads.
                        if(noShowCheckBox.isSelected()) {
                            for(String name : failedNames) {
                                preferences.putBoolean(name, true);
                            }
                        }
                    }
                });
            }
            Logs.fine("done initialising");
        } catch (DatabaseServiceException e) {
            // Errors from a database that is shutting down are not shown.
            if(!db.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.displayExceptionMessage("Failed to load agents\n\n", e);
            }
        }
    }

    /**
     * Rewrites the agent's stored element. Agents not in the map, or whose serialisation yields
     * null, are ignored.
     */
    public static synchronized void saveAgent(Agent agent) {
        ensureInitialised();
        Logs.fine("after initialised");
        Element element = XMLSerializer.classToXML("agent", agent);
        if (element == null) { // Nothing could be serialised, so nothing to save.
            return;
        }
        if (!agentHiddenElementNames.keySet().contains(agent)) {
            //do nothing if the agent isn't stored yet.
            return;
        }
        try {
            WritableDatabaseService agentsFolder = getAgentsFolder(agent.getDestination());
            String elementName = agentHiddenElementNames.get(agent);
            // When the destination now resolves to a different agents folder, the element is
            // moved: removed from the old folder, added to the new one, and its new name stored.
            // Otherwise it is updated in place.
            if(agentsFolder != agent.getHiddenFolderThatAgentIsStoredIn()) {
                agent.getHiddenFolderThatAgentIsStoredIn().removeHiddenElement(elementName);
                agent.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
                elementName = agentsFolder.addHiddenElement(element, ProgressListener.EMPTY);
                agentHiddenElementNames.put(agent, elementName);
            } else {
                agentsFolder.updateHiddenElement(elementName, element, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to update agent\n\n", e);
        }
    }

    /**
     * Unlike saveAgent, a null serialisation is an error here. On a database failure the agent is
     * left out of both map and list.
     */
    public static synchronized void addAgent(Agent agent) {
        ensureInitialised();
        Element element = XMLSerializer.classToXML("agent", agent);
        if (element == null) {
            throw new IllegalArgumentException("agent.toXml failed (returned null)");
        }
        try {
            WritableDatabaseService agentsFolder = getAgentsFolder(agent.getDestination());
            agent.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
            String elementName = agentsFolder.addHiddenElement(element, ProgressListener.EMPTY);
            agentHiddenElementNames.put(agent, elementName);
            agents.add(agent);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new agent.\n\n", e);
        }
    }

    public static synchronized void deleteAgent(Agent agent) {
        ensureInitialised();

        // The agent is disabled and stopped before its existence is checked, so even an unknown
        // agent is stopped before the exception.
        agent.disable();
        agent.stopBeingSmart();

        String name = agentHiddenElementNames.get(agent);
        if (name == null) {
            throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
        }
        try {
            WritableDatabaseService destination = agent.getHiddenFolderThatAgentIsStoredIn();
            destination.removeHiddenElement(name);
            // In-memory entries go only after the stored element is removed; on failure the agent
            // stays listed.
            agentHiddenElementNames.remove(agent);
            agents.remove(agent);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to delete agent.\n\n", e);
        }
    }

    /**
     * Get all the agents currently in the database.
     *
     * @return A copy of the internal list of the agents
     */
    public static synchronized List<Agent> getAgents() {
        if (!initialised) {
            ensureInitialised();
        }
        return new ArrayList<Agent>(agents);
    }

    public static synchronized int getAgentCount() {
        if(!initialised) {
            ensureInitialised();
        }
        return agents.size();
    }

    /**
     * Not synchronized itself; unregisters the listener, then shuts down each agent from a
     * snapshot through getAgents, which loads agents first if not yet initialised.
     */
    public static void shutdownAgents() {
        e.a.b(serviceListener);
        List<Agent> agentsToShutdown = getAgents();
        for (Agent agent : agentsToShutdown) {
            agent.shutdown();
        }
    }

    public static String hiddenFolderName = "agents";

    public interface AllAgentsStatusListener {
        public void onAgentLoaded(Agent agent);
    }
    private static Vector<AllAgentsStatusListener> statusListeners = new Vector<AllAgentsStatusListener>();
    public static void addAllAgentsStatusListener(AllAgentsStatusListener listener) {
        statusListeners.add(listener);
    }
    /**
     * Notifies every status listener, then saves the agent, which rewrites its stored element or
     * moves it if its destination folder has changed.
     */
    public static void registerLoadedAgent(Agent agent) {
        for (AllAgentsStatusListener listener : statusListeners) {
            listener.onAgentLoaded(agent);
        }
        saveAgent(agent);
    }
}
