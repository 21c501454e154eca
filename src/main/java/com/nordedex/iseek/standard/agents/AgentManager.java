/*
 * Keeps a process-wide registry of agents, each stored as serialized XML in a hidden "agents"
 * folder of a writable database service, and mirrors it in a static list and a map from agent to
 * element id. The registry is filled lazily on first use by initialise, which also starts
 * forwarding database service events to every agent. The save, update and delete methods are
 * synchronized on the class and change the in-memory collections only after their database call
 * succeeds. AgentListeners hear only about agents passed to registerAgent, which loading does for
 * each agent it reads; saveNewAgent does not notify them.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import jebl.util.ProgressListener;

import org.jdom.Element;

@SuppressWarnings({"SynchronizeOnNonFinalField", "ResultOfObjectAllocationIgnored"})
public class AgentManager {
    public static final String AGENTS_FOLDER_NAME = "agents";
    // Maps each known agent to the name of its hidden element; loadAgentsFrom checks its values to
    // skip names already loaded, so a repeated load does not duplicate agents.
    private static Map<Agent, String> agentIds = new HashMap<Agent, String>();
    // Holds the same agents as agentIds' keys, in the order they were loaded or saved; getAgents
    // hands out copies of it.
    private static List<Agent> agents = new ArrayList<Agent>();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AgentManager.class);
    }

    private static boolean initialised = false;
    // Each loop walks a copy of agents, so an agent's handler can add or remove agents without
    // disturbing the iteration.
    private static ServiceHandle.Listener serviceListener = new ServiceHandle.Listener() {
        @Override
        public void serviceStatusChanged(ServiceHandle handle, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            // Only DatabaseService handles are forwarded, and events where old and new status are
            // equal are dropped.
            if (handle.getService() instanceof DatabaseService && oldStatus != newStatus) {
                for (Agent agent : new ArrayList<Agent>(agents)) {
                    agent.serviceStatusChanged(handle, oldStatus, newStatus);
                }
            }
        }

        @Override
        public void serviceAdded(ServiceHandle parent, ServiceHandle child) {
            if (child.getService() instanceof DatabaseService) {
                for (Agent agent : new ArrayList<Agent>(agents)) {
                    agent.serviceAdded(parent, child);
                }
            }
        }

        @Override
        public void serviceRemoved(ServiceHandle parent, ServiceHandle child) {
            if (child.getService() instanceof DatabaseService) {
                for (Agent agent : new ArrayList<Agent>(agents)) {
                    agent.serviceRemoved(parent, child);
                }
            }
        }
    };

    // The first call registers the service listener, loads agents from every writable service and
    // handles the one-time notice; later calls return at once until reset clears the flag.
    private static synchronized void initialise() {
        if (initialised) {
            return;
        }
        ServiceHandle.registry.addListener(serviceListener);
        // The flag is set before loadAgents because loading calls registerAgent, then updateAgent,
        // which calls initialise again on the same thread; with the flag already true that nested
        // call returns instead of loading a second time.
        initialised = true;
        loadAgents();
        Preferences preferences = Preferences.userNodeForPackage(AgentManager.class);
        String SHOWN_AGENTS_MOVED_MESSAGE = "shownAgentsMovedMessage";
        // The notice appears only outside tests, only if it was not shown before, and only if some
        // agent was loaded.
        if(!TestGeneious.isRunningTest() && !preferences.getBoolean(SHOWN_AGENTS_MOVED_MESSAGE, false) && !agents.isEmpty()) {
            Dialogs.showMessageDialog("<html><b>Agents are now accessible from the <i>View</i> menu.</b><br><br>The <i>Agents</i> button is no longer in the main toolbar. To add it back, right-click on the toolbar and select <i>Customize</i>.",
                    "Agents Moved", null, Dialogs.DialogIcon.INFORMATION);
        }
        // The flag is stored even when no dialog was shown, so a user with no agents at first
        // start never sees it later.
        preferences.putBoolean(SHOWN_AGENTS_MOVED_MESSAGE, true);
    }

    // shutdown runs before the class lock is taken; the collections are then cleared and
    // initialise reloads everything from the database services.
    public static void reset() {
        shutdown();
        synchronized (AgentManager.class) {
            agents.clear();
            agentIds.clear();
            initialised = false;
            initialise();
        }
    }

    public static boolean enabled = true;

    private static WritableDatabaseService getAgentsFolder(WritableDatabaseService ds) throws DatabaseServiceException {
        return ds.getHiddenFolder(AGENTS_FOLDER_NAME, true);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void loadAgents() {
        for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) ClipboardAccess.getWritableDatabaseServices()) {
            loadAgentsFrom(service);
        }
    }

    // Services that are shut down or shutting down are skipped, and load errors are reported only
    // while the service is still up.
    private static synchronized void loadAgentsFrom(WritableDatabaseService service) {
        try {
            final List<String> failedNames = new ArrayList<String>();

            if (service.hasShutdownOrStartedShuttingDown()) {
                return;
            }

            WritableDatabaseService agentsFolder = getAgentsFolder(service);

            final Preferences preferences = getPreferences();
            for(String agentName : agentsFolder.getHiddenElementNames()) {
                // A name is skipped when it is already in agentIds, or when the user ticked "Dont
                // show this again" after it failed to load, since that stores the name as a true
                // preference in the same node.
                if(!agentIds.values().contains(agentName) && !preferences.getBoolean(agentName, false)) {
                    Agent a;
                    try {
                        // Either failure, bad XML or a database read error, records the name and
                        // moves on, so one broken agent does not stop the rest loading.
                        a = (Agent)XMLSerializer.classFromXML(agentsFolder.getHiddenElement(agentName, ProgressListener.EMPTY), Agent.class);
                    } catch(XMLSerializationException ex) {
                        failedNames.add(agentName);
                        continue;
                    } catch (DatabaseServiceException e) {
                        failedNames.add(agentName);
                        continue;
                    }
                    // The folder is remembered so updateAgent can later tell whether the agent's
                    // destination moved to another service.
                    a.setHiddenFolderThatAgentIsStoredIn(agentsFolder);
                    agentIds.put(a, agentName);
                    agents.add(a);
                    // The put above must come first: registerAgent calls updateAgent, which writes
                    // nothing for an agent missing from agentIds.
                    registerAgent(a);
                }
            }
            if(failedNames.size() > 0 && !service.hasShutdownOrStartedShuttingDown()) {
                Runnable showFailedAgents = new Runnable() {
                    public void run() {
                        // Example: with 3 failed names the message starts "3 agents could not be
                        // loaded"; with 1 it starts "An agent could not be loaded".
                        String message = failedNames.size() > 1 ? (failedNames.size() + " agents") : "An agent";
                        message += " could not be loaded.\nThis may be because " + AppBuild.getProductName() + " was incorrectly shut down";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Could Not Load Agent", null, Dialogs.DialogIcon.ERROR);

                        JCheckBox dontShowAgain = new JCheckBox("Dont show this again", false);

                        Dialogs.showDialog(options, message, dontShowAgain);

                        if(dontShowAgain.isSelected()) {
                            for(String name : failedNames) {
                                preferences.putBoolean(name, true);
                            }
                        }
                    }
                };
                ThreadUtilities.invokeNowOrLater(showFailedAgents);
            }
            ActivityLog.log("done initialising");
        } catch(DatabaseServiceException e) {
            if (!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.displayExceptionMessage("Failed to load agents\n\n", e);
            }
        }
    }

    // Writes the agent's current XML back to storage; an agent that fails to serialize or is not
    // in agentIds is ignored without any message.
    public static synchronized void updateAgent(Agent agent) {
        initialise();
        ActivityLog.log("after initialised");

        Element element = XMLSerializer.classToXML("agent", agent);
        if(element == null) {
            return;
        }

        if(!agentIds.keySet().contains(agent)) {
            return;
        }

        try {
            WritableDatabaseService service = getAgentsFolder(agent.getDestination());
            String id = agentIds.get(agent);
            // Reference comparison: when the folder for the current destination is not the same
            // object as the stored one, the agent is treated as moved. It is removed from the old
            // folder and added to the new one under a fresh id, which replaces its map entry.
            if(service != agent.getHiddenFolderThatAgentIsStoredIn()) {
                agent.getHiddenFolderThatAgentIsStoredIn().removeHiddenElement(id);
                agent.setHiddenFolderThatAgentIsStoredIn(service);
                id = service.addHiddenElement(element, ProgressListener.EMPTY);
                agentIds.put(agent, id);
            } else {
                service.updateHiddenElement(id, element, ProgressListener.EMPTY);
            }
        } catch(DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to update agent: " + e.getUserMessage(), e);
        }
    }

    // Unlike updateAgent, a null XML result is an error here, and the agent joins agents and
    // agentIds only if adding its element succeeds.
    public static synchronized void saveNewAgent(Agent agent) {
        initialise();
        Element element = XMLSerializer.classToXML("agent", agent);
        if(element == null) {
            throw new IllegalArgumentException("agent.toXml failed (returned null)");
        }

        try {
            WritableDatabaseService service = getAgentsFolder(agent.getDestination());
            agent.setHiddenFolderThatAgentIsStoredIn(service);
            String id = service.addHiddenElement(element, ProgressListener.EMPTY);
            agentIds.put(agent, id);
            agents.add(agent);
        } catch(DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new agent.\n\n", e);
        }
    }

    // The agent is disabled before the existence check, so an unknown agent is still disabled
    // before the exception. If the database removal fails, the agent stays in both collections.
    public static synchronized void deleteAgent(Agent agent) {
        initialise();
        agent.disable();
        String id = agentIds.get(agent);
        if(id == null) {
            throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
        }

        try {
            agent.getHiddenFolderThatAgentIsStoredIn().removeHiddenElement(id);
            agentIds.remove(agent);
            agents.remove(agent);
        } catch(DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to delete agent.\n\n", e);
        }
    }

    // Returns a copy, so callers can iterate or change it without touching the registry; the first
    // call triggers loading.
    public static synchronized List<Agent> getAgents() {
        if (!initialised) {
            initialise();
        }
        return new ArrayList<Agent>(agents);
    }

    public static synchronized int getAgentCount() {
        if (!initialised) {
            initialise();
        }
        return agents.size();
    }

    // Not synchronized: the service listener is removed first, then each agent is shut down from a
    // copy of the list.
    public static void shutdown() {
        ServiceHandle.registry.removeListener(serviceListener);
        for(Agent a : getAgents()) {
            a.shutdown();
        }
    }

    public static void addListener(AgentListener a) {
        listeners.add(a);
    }

    public static void removeListener(AgentListener a) {
        listeners.remove(a);
    }

    // Listeners are told first, then the agent's state is written back through updateAgent.
    public static void registerAgent(Agent agent) {
        for(AgentListener l : listeners) {
            l.agentAdded(agent);
        }
        updateAgent(agent); // saves the agent's current state
    }

    // A Vector, whose add and remove lock on the vector itself rather than on the class.
    private static Vector<AgentListener> listeners = new Vector<AgentListener>();

    // Derives agent names from file names in agentsPath, e.g. "agent_Blast.agt": cutting at the
    // last ".agt" gives "agent_Blast", and removing the prefix gives "Blast". A directory that
    // does not exist gives an empty list.
    private static ArrayList<String> getAgentNames() {
        ArrayList<String> agentNames = new ArrayList<String>();
        File dir = getAgentsDirectory();

        if (dir == null) {
            return agentNames; // Return empty list
        }

        AgentFileFilter eff = new AgentFileFilter();
        File[] files = dir.listFiles(eff);

        for (File f : files) {
            String name = f.getName();
            int index = name.lastIndexOf(AGENT_FILE_EXTENSION);
            name = name.substring(0, index);
            // replaceFirst treats the prefix as a regular expression; "agent_" has no special
            // characters, so it matches literally.
            name = name.replaceFirst(AGENT_FILE_PREFIX, "");
            agentNames.add(name);
        }

        return agentNames;
    }

    // A relative path, which File resolves against the process's working directory.
    public static String agentsPath = "agents";
    private static final String AGENT_FILE_PREFIX = "agent_";
    private static final String AGENT_FILE_EXTENSION = ".agt";

    private static File getAgentsDirectory() {
        File dir = new File(agentsPath);
        if (!dir.exists()) {
            return null; // Directory doesn't exist
        }
        return dir;
    }

    public static interface AgentListener {
        void agentAdded(Agent agent);
    }

    // Accepts only names that both start with AGENT_FILE_PREFIX and end with AGENT_FILE_EXTENSION;
    // the match is case-sensitive.
    static class AgentFileFilter implements FileFilter {
        public AgentFileFilter() {

        }

        public boolean accept(File pathname) {
            String name = pathname.getName();
            return name.startsWith(AGENT_FILE_PREFIX) && name.endsWith(AGENT_FILE_EXTENSION);

        }
    }
}
