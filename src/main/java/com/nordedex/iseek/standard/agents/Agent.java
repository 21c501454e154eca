/*
 * Declares the operations the agent control panel drives on each agent: turning it on or off,
 * shutting it down, running or cancelling its search, and reading or setting its service, query,
 * frequency and destination. Every agent is also a service listener and XML-serializable.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

public interface Agent extends ServiceListener, XMLSerializable {
    void enable();
    void disable();
    void shutdown();
    /**
     * The panel's Run Now action passes true here.
     */
    void runAction(boolean manualRun);
    void cancelSearch();
    boolean isEnabled();

    boolean isSearching();

    String getServiceID();

    int getFrequency();

    String getStatus();

    void setFrequency(int frequency);

    void setService(String serviceId);

    void setQuery(Query query);

    void setDestination(WritableDatabaseService serviceContainer, boolean isSmart);
    WritableDatabaseService getDestination();

    void stopBeingSmart();

    boolean isSmart();

    void setHiddenFolderThatAgentIsStoredIn(WritableDatabaseService folderThatAgentIsStoredIn);

    WritableDatabaseService getHiddenFolderThatAgentIsStoredIn();

    /**
     *
     * @return a description of the agent
     */
    public String getDescription();
}
