/*
 * Represents one folder on a contact's computer as a browsable child node in the service tree.
 * Contact-level details such as the account, the sharing state and the actions come from up the
 * parent chain. The document count starts unknown (-1) and is filled in on a background thread.
 * That thread sends a document-count call for this folder's path chain to the contact and polls
 * for the answer; an empty answer removes the folder from its parent. The tree label shows the
 * count, summed over child folders, or a counting message until every count is known.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.RosterResultListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetDocumentCountMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RemoteSubfolderService extends RemoteFolderService{
    private RemoteFolderService parentService;
    private final String folderName;
    private final String folderPath;

    /**
     * How many documents are in this folder.  -1 means not yet loaded.  Anything 0 or above, yay
     */
    private int documentCount = -1;

    /**
     * Set once a browse query passes through retrieve; nothing in this class clears it.
     */
    private boolean browseRequested = false;

    /**
     * Actions of the contact, offered when this folder is selected.
     */
    final RosterEntryActions childActions;

    /**
     * The parent class does the retrieval; the browse flag is set only if that call returns
     * without throwing.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        super.retrieve(query, callback, urns);
        if(query.isBrowse()){
            browseRequested = true;
        }
    }

    /**
     * Each call creates a new chat action, which also registers another availability listener on
     * the roster entry service. The list holds the account actions without their chat entry, then
     * this folder's child actions, then that chat action.
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>(getRosterEntryService().getChatActions());

        result.addAll(childActions.getActions());
        result.add(getRosterEntryService().createChatAction(false));
        return result;
    }

    public RemoteSubfolderService(RemoteFolderService parentService, String folderPath) {
        this.parentService = parentService;
        this.folderPath = folderPath;
        // The display name is the text after the last slash, so "a/b/c" gives "c". A path with no
        // slash is used whole, because lastIndexOf returns -1.
        this.folderName = folderPath.substring(folderPath.lastIndexOf('/') +1);

        // The id chains the parent's id with this folder name, so a parent id P and folder c give
        // P_c.
        this.uniqueID = parentService.getUniqueID() + "_" + folderName;

        // Must come after parentService is assigned, because getRosterEntryService walks up
        // through it.
        childActions = getRosterEntryService().createChildActions(false);
    }

    public String getHelp(){
        StringBuilder help = new StringBuilder();
        help.append("This is the ").append(getName()).append(" folder on ").
                append(getRosterEntryService().getName()).append("'s computer.  ");
        help.append("You can browse and search this folder just as you can those in your local database.<br> <br>");
        help.append("You will need to copy files or folders inside this folder into your ");
        help.append("local database if you want your own editable copy of them.");
        return help.toString();
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        return WritableDatabaseService._getExtendedSearchOptions(advanced);
    }

    public boolean isBrowsable() {
        return true;
    }

    @Override
    public RosterEntryService getRosterEntryService() {
        return parentService.getRosterEntryService();
    }

    /**
     * Builds the folder paths from the root down. The roster entry returns a new empty list and
     * each subfolder appends its own path, so a folder two levels deep yields [outer path, inner
     * path].
     */
    protected List<String> getChildNames() {
        List<String> childNames = parentService.getChildNames();
        childNames.add(folderPath);
        return childNames;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * We also notify the contact that their query fields have changed.
     *
     * @param queryFields the new query field list
     */
    @Override
    public void setSearchFields(QueryField[] queryFields) {
        super.setSearchFields(queryFields);
        getRosterEntryService().refreshSearchFields();
    }


    /**
     * Returns the full folder path, which is also the key the parent uses to remove this child.
     */
    public String sendChildrenRequest() {
        return folderPath;
    }

    public String getName() {
        return folderName;
    }

    public boolean isSharingEnabled() {
        return getRosterEntryService().isSharingEnabled();
    }

    public JabberAccount getJabberAccount() {
        return getRosterEntryService().getJabberAccount();
    }

    /**
     * When getByPredicate is false, the plain name is returned and no count is started. Otherwise,
     * noBrackets false includes child folders in the total; a folder "c" holding 3 documents shows
     * "c (3)".
     */
    public String getServiceTreeLabel(boolean noBrackets, boolean getByPredicate) {
        String toReturn = folderName;
        if (!getByPredicate) {
            return toReturn;
        }
        int total = countDocuments(!noBrackets);
        if(total == -1){
            return toReturn +" (counting documents...)";
        }else {
            return toReturn +" (" + total + ")";
        }
    }

    /**
     * A -1 for this folder starts a background recount and returns -1. Any child still at -1 makes
     * the whole total -1, so partial sums are not shown. Own count 2 with children 3 and 4 gives
     * 9.
     */
    public int countDocuments(boolean withChildren) {
        if(documentCount == -1){
            notifyContentChanged();
            return -1;
        }
        int toReturn = 0;
        toReturn+=documentCount;
        if(!withChildren){
            return toReturn;
        }
        // The child list is locked while recursing. Every child is cast to RemoteSubfolderService,
        // so any other child type would throw here.
        synchronized (childServices){
            for (GeneiousService childService : childServices) {
                int childCount = ((RemoteSubfolderService)childService).countDocuments(true);
                if (childCount == -1){
                    return -1;
                }
                toReturn += childCount;
            }
        }
        return toReturn;
    }

    /**
     * Stores a count set from outside and refreshes the label. Unlike the reaction task, this does
     * not check serviceListener for null.
     */
    public void setChildCount(int childCount) {
        documentCount = childCount;
        serviceListener.serviceTreeLabelChanged();
    }

    /**
     * Does nothing while the contact is offline or has no program resource. Otherwise it sends the
     * path chain with the count method to that resource. It then polls every 100 ms until an
     * answer arrives, sharing turns off, or 2*60*1000 = 120000 ms pass.
     */
    private void checkVersionCompatible(){
        if(!isSharingEnabled()){
            return;
        }
        long methodTimeout = System.currentTimeMillis() + 2*60*1000;
        final AtomicReference<RpcParams> countParams = new AtomicReference<RpcParams>();
        final RpcParams folderNameParams = new RpcParams();
        for (String folder : getChildNames()) {
            folderNameParams.add(folder);
        }
        RpcMethodCall methodCall = new RpcMethodCall(GetDocumentCountMethod.method,folderNameParams);
        String resource = getRosterEntryService().getAvailableResource();
        if(resource == null){
            return;
        }
        // The response arrives on another thread, so it is handed over through an atomic reference
        // that the loop below polls.
        RosterResultListener<RpcMethodResponse> rosterResultListener = new RosterResultListener<RpcMethodResponse>(this) {
            public void handleResponse(RpcMethodResponse methodCall) {
                logger.fine(methodCall.toString());
                countParams.set(methodCall.getArguments());
            }
        };
        // If sending fails, the count keeps its old value.
        if(!methodCall.send(getJabberAccount(), resource, rosterResultListener, RpcMethodCall.WhetherToSend.REGARDLESS)){
            return;
        }
        while (countParams.get() == null && isSharingEnabled() && System.currentTimeMillis() < methodTimeout){
            ThreadUtilities.sleep(100);
        }
        if(countParams.get()!= null){
            int expectedParams = countParams.get().getValues().size();
            if (expectedParams == 0) {
                //no count came back, so this folder is dropped
                parentService.scheduleChildRemoval(folderPath);
            } else {
                // Only the first returned value is used, and it must be an Integer or the cast
                // throws.
                documentCount = (Integer) countParams.get().iterator().next();
            }
        }else{
            // On timeout documentCount is unchanged. A -1 therefore keeps the label in its
            // counting state, and the next countDocuments call tries again.
            logger.warning("timeout! ");
        }


    }

    /**
     * These flags merge overlapping change notifications. While a reaction runs, further calls
     * only set countPending, and a follow-up reaction starts after the current one ends.
     */
    boolean countPending=false;
    boolean reacting=false;
    public void notifyContentChanged() {
        if(!reacting){
            new Thread(reactionTask,"react to remote folder content change").start();
        } else {
            countPending = true;
        }
    }

    /**
     * Order matters: reacting is cleared before countPending is checked, so a notification that
     * arrived during the run still starts a follow-up thread.
     */
    Runnable reactionTask = new Runnable() {
        public void run() {
            reacting=true;
            checkVersionCompatible();
            if(serviceListener!=null){
                serviceListener.serviceTreeLabelChanged();
            }
            reacting=false;
            if(countPending){
                new Thread(reactionTask,"react to repeated remote folder content change").start();
                countPending =false;
            }
        }
    };

    @Override
    public String toString() {
        return "RemoteFolderService[name="+folderName+"]";
    }
}
