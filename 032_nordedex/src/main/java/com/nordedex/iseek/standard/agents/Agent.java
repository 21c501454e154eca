/*
 * Declares an agent: a serializable service item that can be enabled, disabled, started, run and
 * stopped, reports whether it is searching along with its name, title, status and interval, and
 * holds a query, a database service to search and a service to deliver results to.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceItem;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

public interface Agent extends ServiceItem, XMLSerializable {
    void enable();

    void disable();

    void start();

    /**
     * The control panel's Run Now action always passes true here.
     */
    void run(boolean retrieveExistingUnfiled);

    void stop();

    boolean isEnabled();

    boolean isSearching();

    String getTitle();

    int getInterval();

    String getName();

    WritableDatabaseService getService();

    String getStatus();

    void setInterval(int minutes);

    void setName(String name);

    void setQuery(Query query);

    void setDatabaseService(WritableDatabaseService service);

    void setDeliveryService(WritableDatabaseService service);

    WritableDatabaseService getDeliveryService();
}
