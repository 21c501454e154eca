/*
 * Declares what an agent offers beyond being a ServiceListener and XMLSerializable: lifecycle
 * control (reset, start2, stop, cancel, enabling), status checks, a title, description and
 * priority, a Query and its text, a writable database service to search, and results through a
 * count, a clear call and a separate result database service. No call order is fixed here.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

public interface Agent extends ServiceListener, XMLSerializable
{
	public void reset();

    public void start2();

    public void stop();

    public void setEnabled(boolean e);

    public void cancel();

    public boolean isRunning();

    public boolean isValid();

    public String getTitle();

    public int getResultCount();

    public String getDescription();

    public WritableDatabaseService getDatabaseService();

    public String getQueryText();

    public void setPriority(int priority);

    public void setTitle(String s);

    public void setQuery(Query query);

    public void searchDatabase(WritableDatabaseService service, boolean shouldStartNow);

    public void clearResults();

    public boolean isComplete();

    public void setDatabaseService(WritableDatabaseService s);

    public WritableDatabaseService getResultDatabaseService();
}
