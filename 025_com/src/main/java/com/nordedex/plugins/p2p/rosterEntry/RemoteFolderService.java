/*
 * An abstract database service for a folder shared by a contact over the network; subclasses
 * supply the roster entry, the account, the child names and the sharing flag. Child folders are
 * RemoteSubfolderService instances, discovered by sending a get-remote-folders RPC to the
 * contact's available resource. Each name in the reply goes through updateChild, which adds a
 * child, refreshes an existing one or schedules its removal. A fire-once listener manager marks
 * the first call to loadChildren: child lookups wait for it, and removals are deferred until it
 * fires. Document retrieval is handed to RemoteDocumentRetriever after the contact's version label
 * is checked.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.RosterResultListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetRemoteFoldersMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetSearchFieldsMethod;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Represents a remote service sharing folders.
 */
public abstract class RemoteFolderService extends DatabaseService {
    protected String uniqueID;
    /**
     * Guarded by synchronizing on the list itself, both when children are added or removed and
     * when they are looked up.
     */
    protected final List<RemoteSubfolderService> childServices = new ArrayList<RemoteSubfolderService>();
    /**
     * Set by initialize. addChildService and removeChildService poll for up to 2 seconds for it to
     * become non-null.
     */
    protected GeneiousServiceListener serviceListener;
    protected final Set<DatabaseServiceListener> databaseServiceListeners = new HashSet<DatabaseServiceListener>();

    /**
     * Stays null until setSearchFields is called while sharing is enabled.
     */
    private QueryField[] searchFields = null;

    protected static final Logger logger = Logger.getLogger(RosterEntryService.class.getName());
    /**
     * Fires once, when loadChildren runs. Listeners added after that are called straight away.
     */
    private SimpleListenerManager listenerManager = new FireOnceListenerManager();

    public RemoteFolderService(){}

    public synchronized void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public String getDescription() {
        return "Remote folder on "+getRosterEntryService().getName();
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    @Override
    public QueryField[] getSearchFields() {
        return searchFields;
    }

    @Override
    public int hashCode() {
        // The hash depends only on uniqueID, which a subclass must set before the service is
        // hashed.
        return uniqueID.hashCode();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public abstract RosterEntryService getRosterEntryService();

    /**
     * A request is sent only when sharing is enabled and the roster entry reports that it is in
     * the client. The request lists the current child names. If the contact has no available
     * resource, nothing is sent.
     */
    private void sendChildrenRequest() {
        if(isSharingEnabled() && getRosterEntryService().isInGeneiusClient()) {
            RpcParams params = new RpcParams();
            for (String childName : getChildNames()) {
                params.add(childName);
            }
            RpcMethodCall methodCall = new RpcMethodCall(GetRemoteFoldersMethod.NAME, params);
            String fqn = getRosterEntryService().getAvailableResource();
            if(fqn != null) {
                RosterResultListener listener = new RosterResultListener() {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                        for(Object uri : response.getArguments()) {
                            updateChild((String)uri, true);
                        }
                    }
                };
                methodCall.send(getJabberAccount(), fqn, listener, RpcMethodCall.WhetherToSend.REGARDLESS);
            }
        }
    }

    /**
     *
     * @param childName the name of the child
     * @param available whether or not the child is available on this system
     * @return whether an existing child was notified of the change
     */
    public boolean updateChild(String childName, Boolean available) {
        // getChildService may block until the first load has fired. An existing child that is
        // still available is refreshed and true is returned. A missing child that is available is
        // added. An unavailable name is scheduled for removal whether or not a child with that
        // name exists.
        RemoteSubfolderService existingChild = getChildService(childName);
        if(existingChild != null && available) {
            existingChild.notifyContentChanged();
            return true;
        } else {
            if(available) {
                addChildService(childName);
            } else {
                scheduleChildRemoval(childName);
            }
            return false;
        }
    }

    public void loadChildren() {
        if(!childServices.isEmpty()) {  //only try to load the children the first time
            return;
        }
        // The manager fires right after the request is sent, not when the reply arrives, so
        // lookups that are waiting can resume before the replies have added any children.
        if(isSharingEnabled()) {
            sendChildrenRequest();
        }        
        listenerManager.fire();
    }

    /**
     *
     * @param timeoutMillis the number of milliseconds to wait before giving up
     * @return whether a change occurred before the timeout
     */
    boolean waitForChange(long timeoutMillis) {
        // Polls once a second, so it can return up to about a second after the manager fires. If
        // the manager has already fired, the listener is called on add and the method returns true
        // without sleeping. With a timeout of 2500 ms, it sleeps at most three times.
        final long startTime = System.currentTimeMillis();
        final AtomicBoolean hasWaited = new AtomicBoolean(false);
        listenerManager.add(new SimpleListener() {
            public void objectChanged() {
                hasWaited.set(true);
            }
        });
        while(!hasWaited.get() && System.currentTimeMillis() < startTime + timeoutMillis) {
            ThreadUtilities.sleep(1000);
        }
        return hasWaited.get();
    }

    public RemoteSubfolderService getChildService(String name) {
        return findChildService(name, true);
    }

    /**
     * Until the manager fires, this scans by child name every 100 ms and returns as soon as one
     * matches, so it returns only after a match or after loadChildren has run. After that, a final
     * scan matches the child name when sendRequest is true and the service name otherwise. The
     * scan before the fire always uses the child name.
     */
    public RemoteSubfolderService findChildService(String name, boolean sendRequest) {
        //potentially wait for the children to load first
        final AtomicBoolean hasWaited = new AtomicBoolean(false);
        listenerManager.add(new SimpleListener() {
            public void objectChanged() {
                hasWaited.set(true);
            }
        });
        while(!hasWaited.get()) {
            synchronized (childServices) {
                for(RemoteSubfolderService child : childServices) {
                    if((child.getChildName()).equals(name)) {
                        return child;
                    }
                }
            }
            //wait for a change if one has not yet occurred
            ThreadUtilities.sleep(100);
        }
        synchronized (childServices) {
            for(RemoteSubfolderService child : childServices) {
                if((sendRequest ? child.getChildName() : child.getName()).equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Resolves one name per level. For ["a","b"], it finds child a and then asks a for ["b"]. It
     * returns null as soon as any name has no child, and returns this service for an empty list.
     */
    public RemoteFolderService findServiceAtPath(List<String> names, boolean sendRequest) {
        if(names.isEmpty()) {
            return this;
        } else if(names.size() == 1) {
            return findChildService(names.get(0), sendRequest);
        } else {
            String nextName = names.get(0);
            if(findChildService(nextName, sendRequest) == null) {
                return null;
            }

            return findChildService(nextName, sendRequest).findServiceAtPath(names.subList(1, names.size()), sendRequest);
        }
    }

    public RemoteFolderService getServiceAtPath(List<String> names) {
        return findServiceAtPath(names, true);
    }

    protected abstract List<String> getChildNames();

    public void addChildService(String name) {
        // The child is created before the wait. Sharing is checked again afterwards because it may
        // have been disabled during the wait.
        final RemoteSubfolderService child = new RemoteSubfolderService(this, name);
        int count = 0;
        while(serviceListener == null && count++ < 20) { //wait for at most 2 seconds
            ThreadUtilities.sleep(100);
        }

        if(!isSharingEnabled()) {    //make sure sharing was not disabled while we were waiting
            return;
        }
        // The listener is told about the child inside the same lock that adds it to the list.
        synchronized (childServices) {
            serviceListener.childServiceAdded(child);
            childServices.add(child);
        }
        // The child's own children are loaded on a new thread so that the caller does not wait for
        // it.
        new Thread("initialize RemoteFolderService's children") {
            public void run() {
                child.loadChildren();
            }
        }.start();
        child.sendFolderUpdate();
    }

    /**
     * The removal is registered on the fire-once manager. If the first load has already fired, it
     * is passed to Utils.invokeLater at once; otherwise it waits for the fire.
     */
    public void scheduleChildRemoval(final String name) {
        listenerManager.add(new SimpleListener() {
            public void objectChanged() {
                Utils.invokeLater(new Runnable() {
                   public void run() {
                       RemoteFolderService.this.removeChildService(name);
                   }
                });
            }
        });

    }
    
    /**
     * Returns silently if there is no child with that name. The listener is told only after the
     * child has left the list, and outside the lock.
     */
    protected void removeChildService(String name) {
        RemoteSubfolderService child = findChildService(name, true);
        if(child == null) {
            return;
        }
        int count = 0;
        while(serviceListener == null && count++ < 20) { //wait for at most 2 seconds
            ThreadUtilities.sleep(100);
        }
        synchronized(childServices) {
            childServices.remove(child);
        }
        serviceListener.childServiceRemoved(child);
    }

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (databaseServiceListeners) {
            databaseServiceListeners.add(listener);
        }
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (databaseServiceListeners) {
            databaseServiceListeners.remove(listener);
        }
    }

    public void setSearchFields(QueryField[] searchFields) {
        // Ignored while sharing is disabled. Otherwise every registered listener gets
        // fieldsChanged while the listener lock is held.
        if(!isSharingEnabled()) {
            return;
        }
        this.searchFields = searchFields;
        synchronized (databaseServiceListeners) {
            for(DatabaseServiceListener listener : databaseServiceListeners) {
                listener.fieldsChanged();
            }
        }
    }

    public void sendFolderUpdate() {
        // Sent under the same conditions as the children request, listing the child names; nothing
        // is sent if the contact has no available resource.
        if(!isSharingEnabled() || !getRosterEntryService().isInGeneiusClient()) {
            return;
        }
        RpcParams params = new RpcParams();
        for(String childName : getChildNames()) {
            params.add(childName);
        }
        RpcMethodCall methodCall = new RpcMethodCall(GetSearchFieldsMethod.method, params);
        String fqn = getRosterEntryService().getAvailableResource();
        if(fqn != null) {
            methodCall.send(getJabberAccount(), fqn, RpcMethodCall.WhetherToSend.REGARDLESS);
        }
    }

    /**
     * Rejects a contact whose version label is below 2.1; a null label counts as compatible, as
     * isVersionAtLeast shows. It also rejects a contact whose label compares as newer than the
     * local program version while minor version numbers are ignored. Neither exception is marked
     * as a network error.
     */
    private void checkVersionCompatible() throws DatabaseServiceException {
        if(!isVersionAtLeast("2.1")) {
            throw new DatabaseServiceException("Your contact " + getRosterEntryService().getName() +
                    " is using an outdated version of "+Program.name()+", namely version " +getRosterEntryService().getCustomLabel()+
                    ". Document sharing is not possible with that particular " +
                    "older version of Geneious.  To collaborate with you, " +
                    " this contact will thus have to upgrade to the same version as you.", false);
        } else if(getRosterEntryService().getCustomLabel() != null && VersionNumberUtilities.compareIgnoringMinorVersionNumbers(getRosterEntryService().getCustomLabel(), Program.version()) > 0) {
                throw new DatabaseServiceException("Your contact " + getRosterEntryService().getName() +
                        " is using a newer version of "+Program.name()+" than you, namely version " +getRosterEntryService().getCustomLabel()+".  " +
                        "If you want to view the documents " +
                        " of this contact, you will have to upgrade to version "+getRosterEntryService().getCustomLabel() +".", false);
        }
    }

    @Override
    public void retrieve(Query query, RetrieveCallback getDocumentCallback, URN[] specialURNs) throws DatabaseServiceException {
        retrieveDocuments(query, getDocumentCallback, specialURNs, false);
    }

    /**
     * The skip flag is also passed to the retriever.
     */
    public void retrieveDocuments(Query query, RetrieveCallback getDocumentCallback, URN[] spacialURNs, boolean skipVersionCheck) throws DatabaseServiceException {
        if(!skipVersionCheck) {
            checkVersionCompatible();
        }
        RemoteDocumentRetriever remoteDocumentRetriever = new RemoteDocumentRetriever(this, skipVersionCheck);
        remoteDocumentRetriever.retrieveFromQuery(query, getDocumentCallback, spacialURNs);
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback getDocumentCallback, URN[] spacialURNs) throws DatabaseServiceException {
        new RemoteDocumentRetriever(this).retrieveDocuments(documents, getDocumentCallback, spacialURNs);
    }

    /**
     * Returns the index of the first hit whose URN string starts with the full document's URN
     * string. It returns -1 if no hit matches or if the full URN is null. For example, a full URN
     * "abc" matches a hit "abcd".
     */
    public int locateSummaryDocument(AnnotatedPluginDocument fullDocument, AnnotatedPluginDocument[] hits) {
        URN fullURN = fullDocument.getURN();
        logger.fine(fullURN == null ? "null" : fullURN.toString());
        for (int i = 0; i < hits.length; i++) {
            URN hitURN = hits[i].getURN();
            if(fullURN != null && hitURN != null
                    && hitURN.toString().startsWith(fullURN.toString())){
                logger.fine(i+"!!"+fullURN.toString());
                return i;
            }
        }
        return -1;
    }

    public abstract boolean isSharingEnabled();
    public abstract JabberAccount getJabberAccount();

    /**
     * A listener manager that notifies its listeners once when fired, and after that notifies any listener
     * immediately when it is added
     */
    private static class FireOnceListenerManager extends SimpleListenerManager {

        private boolean fired = false;
        private Collection<SimpleListener> pendingListeners = new ArrayList<SimpleListener>();

        /**
         * Listeners registered before the fire are called once and then removed, so a later fire
         * does not call them again.
         */
        public synchronized void fire() {
            super.fire();
            fired = true;

            SimpleListener[] listenerArray = pendingListeners.toArray(new SimpleListener[0]);
            for (SimpleListener listener : listenerArray) {
                remove(listener);
            }
        }

        /**
         * After the fire, the listener runs at once on the caller's thread while the manager's
         * lock is held.
         */
        public synchronized void add(SimpleListener listener) {
            if(fired) {
                listener.objectChanged();
            } else {
                pendingListeners.add(listener);
                super.add(listener);
            }
        }

        public synchronized void remove(SimpleListener listener) {
            pendingListeners.remove(listener);
            super.remove(listener);
        }
    }

    /**
     * Compares the contact's version label with the given version. A missing label logs a warning
     * and counts as compatible.
     */
    protected boolean isVersionAtLeast(String version) {
         String minVersion = getRosterEntryService().getCustomLabel();
         if(minVersion == null) {
             Logs.warning("version was null; should have been set by now");
             return true;
         }
         return VersionNumberUtilities.compare(minVersion, version) >= 0;
    }

    @Override
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        List<URN> urnList = new ArrayList<URN>();
        for(URN urn : urns) {
            urnList.add(urn);
        }
        // The URN array is copied into a list, and an empty special-URN array is passed along.
        new RemoteDocumentRetriever(this).retrieveUrns(urnList, callback, new URN[0]);
    }

    @Override
    public String toString() {
        return "RemoteFolderService[name="+getName()+"]";
    }

    public abstract void setChildCount(int length);
}
