/*
 * Represents one contact from the account's roster as the top-level node for that contact's shared
 * folders, with subfolder services below it. Presence updates drive its state. setPresence sets an
 * availability flag under presenceLock, updates the tree status and tells search and availability
 * listeners on the Swing thread. It then either loads child folders on a new thread or schedules
 * every child for removal. Chat actions it creates register availability listeners so their
 * enabled state follows the contact's availability. It also supplies the display name, icon, sort
 * order and resource lookup that its subfolders use.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.jabberAccount.AccountActions;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Provides client-side access to a contact's database(s) through the local database service
 *
 */
public class RosterEntryService extends RemoteFolderService implements Comparable<RosterEntryService> {

    private static final Icons offlineIcon = IconUtilities.getIcons("personOffline32.png");
    /**
     * Guards changes to the availability flag and reads of it; setPresence holds it while updating
     * status and listeners.
     */
    public final Object presenceLock = new Object();
    private final AtomicBoolean available = new AtomicBoolean(false);

    final JabberAccountService account;

    private RosterEntry rosterEntry;

    public RosterEntry getRosterEntry(){
        return rosterEntry;
    }

    /**
     * Contains actions for when the account is selected
     */
    final AccountActions accountActions;

    /**
     * Subfolders call this whenever their own fields change. It rebuilds this service's search
     * fields as the union of every child's fields, with duplicates dropped by QueryField equality,
     * and then tells the account. Each child is cast to DatabaseService.
     */
    public void refreshSearchFields() {
        Set<QueryField> allFields = new HashSet<QueryField>();
        for (GeneiousService service : getChildServices()) {
            QueryField[] fields = ((DatabaseService) service).getSearchFields();
            if(fields != null) {
                allFields.addAll(Arrays.asList(fields));
            }
        }
        setSearchFields(allFields.toArray(new QueryField[0]));
        account.notifyFieldsChanged();
    }

    private interface AvailabilityListener {
        void onAvailabilityChanged(boolean isOnline);
    }


    /**
     * Mirrors the last availability delivered to listeners. It is written on the Swing thread
     * under the listener-list lock and gives new chat actions their initial enabled state.
     */
    private boolean isSearchable = false;
    private final List<AvailabilityListener> availabilityListeners = new ArrayList<AvailabilityListener>();

    public boolean isSharingEnabled() {
        synchronized(presenceLock){
            return available.get();
        }
    }

    /**
     * Mode of the last presence passed to setPresence, or null when that presence was null.
     */
    private Presence.Mode presenceMode = null;

    public Presence.Mode getPresenceMode() {
        return presenceMode;
    }

    /**
     * A service id S and user u give the id S_u. Every contact starts offline: the unavailable
     * presence clears the flag before the action sets are built.
     */
    public RosterEntryService(JabberAccountService jabberAccount, RosterEntry rosterEntry, String serviceId) {
        this.account = jabberAccount;
        this.rosterEntry = rosterEntry;
        this.uniqueID = serviceId + "_" + rosterEntry.getUser();
        setPresence(new Presence(Presence.Type.UNAVAILABLE));
        notifyAvailabilityListeners(false);

        accountActions = jabberAccount.createActions(false);
        contactActions = createChildActions(true);
    }

    /**
     * The constructor passes true for the contact's own actions, and subfolders pass false for
     * theirs.
     */
    RosterEntryActions createChildActions(boolean forContact){
        return new RosterEntryActions(account, this,forContact);
    }

    /**
     * Takes the presence of the program resource first and otherwise that of the highest-priority
     * other resource, then re-applies it. If neither exists, the null presence marks the contact
     * offline.
     */
    public void checkVersionCompatible() {
        Presence presenceResource = getJabberAccount().getRoster().getPresenceResource(getAvailableResource());
        String presenceResource2 = getPriorityResource();
        Presence presence=null;
        if(presenceResource!=null){
            presence = presenceResource;
        }else if(presenceResource2!=null){
            presence = getJabberAccount().getRoster().getPresenceResource(presenceResource2);
        }
        setPresence(presence);
    }

    public void setPresence(Presence presence) {
        synchronized (presenceLock) {
            // Only AVAILABLE, UNAVAILABLE or null change the flag and the listeners. Any other
            // type skips both branches but still updates the mode and runs the child load or
            // removal below.
            if (presence != null && Presence.Type.AVAILABLE.equals(presence.getType())) {
                if (serviceListener != null) {
                    logger.fine(GeneiousService.ServiceStatus.AVAILABLE.toString());
                    synchronized (serviceListener) {
                        serviceListener.setMessage("Online");
                        serviceListener.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
                        serviceListener.iconsChanged();
                    }
                }
                notifyAvailabilityListeners(true);

                available.set(true);
                // Search listeners hear that the contact is searchable only when it runs the
                // program resource; a contact online in another client triggers no such call.
                if(isInGeneiusClient()){
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            synchronized (databaseServiceListeners) {
                                for (DatabaseServiceListener listener : databaseServiceListeners) {
                                    listener.searchableStatusChanged(true, null);
                                }
                            }
                        }
                    });
                }
                sendFolderUpdate();
            } else if (presence == null || presence.getType() == Presence.Type.UNAVAILABLE) {

                available.set(false);

                if (serviceListener != null) {
                    logger.fine(GeneiousService.ServiceStatus.UNAVAILABLE.toString());
                    synchronized (serviceListener) {
                        serviceListener.setMessage("Offline");
                        serviceListener.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
                        serviceListener.iconsChanged();
                    }
                }
                notifyAvailabilityListeners(false);
       
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        synchronized (databaseServiceListeners) {
                            for (DatabaseServiceListener listener : databaseServiceListeners) {
                                listener.searchableStatusChanged(false, "Contacts not online in Geneious cannot be searched");
                            }
                        }
                    }
                });
            }
        }
        presenceMode = presence == null ? null : presence.getMode();
        // Loading children runs on a new thread. When offline, every current child is scheduled
        // for removal by its folder path. The loop walks a copy so the removal calls cannot change
        // the list being iterated.
        if (isSharingEnabled()) {
            new Thread("initialize roster entry's child services (contacts) after presence changed to available") {
                public void run() {
                    loadChildren();
                }
            }.start();
        } else {
            synchronized (childServices) {
                List<GeneiousService> childServicesCopy = new ArrayList<GeneiousService>(childServices);
                for (GeneiousService childService : childServicesCopy) {
                    scheduleChildRemoval(((RemoteSubfolderService) childService).sendChildrenRequest());
                }
            }
        }
    }

    public void updateRosterEntry(RosterEntry rosterEntry) {
        this.rosterEntry = rosterEntry;
    }

    /**
     * Equality uses the unique id only, which matches hashCode. Two services for the same id
     * compare equal even if their roster entries differ.
     */
    public boolean equals(Object that) {
        if (!(that instanceof RosterEntryService)) {
            return false;
        }
        RosterEntryService thatService = (RosterEntryService)that;
        return getUniqueID().equals(thatService.getUniqueID());
    }

    public int hashCode() {
        return uniqueID.hashCode();
    }

    public void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        logger.fine(rosterEntry + "'s entry service is being initialised in " +(available.get()?"available":"unavailable") + " state.");
        // Reflects whatever setPresence last stored, so a service initialised after the contact
        // came online starts as Online.
        if(available.get()){
            listener.setMessage("Online");
            listener.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
        }else {
            listener.setMessage("Offline");
            listener.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
        }
        listener.iconsChanged();
    }

    public String getDescription() {
        if (!isSharingEnabled()) {
            return rosterEntry.getUser() + " is offline.";
        }
        return rosterEntry.getUser() + (isInGeneiusClient() ? " is online in Geneious" : " is online in another program");

    }

    public String getHelp(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("You can rename or delete this contact by right-");
        stringBuilder.append("clicking on this contact or choosing the option from the Collaboration ");
        stringBuilder.append("menu.<br><br>");
        stringBuilder.append("You can search this contact for documents from here.");
        return stringBuilder.toString();
    }


    /**
     * The icon file name is built from prefixes. Busy and not in the program gives
     * "busy_not_geneious_person32.png"; online in the program and not busy gives
     * "geneious_person32.png".
     */
    public Icons getIcons(){
        synchronized(presenceLock){
            if(!available.get()){
                return offlineIcon;
            }
        }
        String prefix="";
        if(presenceMode==Presence.Mode.DO_NOT_DISTURB){
            prefix +="busy_";
        }
        if(!isInGeneiusClient()){
            prefix += "not_";
        }
        return IconUtilities.getIcons(prefix+"geneious_person32.png");
    }


    /**
     * A roster item of type NONE with any status shows approval pending; otherwise an
     * unsubscription-pending status shows removal pending. With no roster name, the user id is
     * shown, so name Ann with removal pending reads "Ann (removal pending)".
     */
    public String getName() {
        RosterPacket.ItemStatus status = rosterEntry.getStatus();
        String statusString = "";
        if(status!=null){
            if (rosterEntry.getType() == RosterPacket.ItemType.NONE) {
                statusString = " (approval pending)";
            } else if (status.equals(RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING)) {
                statusString = " (removal pending)";
            }
        }
        String note = rosterEntry.getName();
        if(note == null){
            note = rosterEntry.getUser();
        }
        return note + statusString;

    }

    /**
     * Returns the sender of the first presence, in the roster's order, whose address is a program
     * resource. Returns null when there is no such presence or no presences at all.
     */
    public String getAvailableResource(){
        Iterator<Presence> presencesI = getJabberAccount().getRoster().getPresences(rosterEntry.getUser());
        if(presencesI != null){
            while(presencesI.hasNext()){
                Presence presence = presencesI.next();
                if(!JabberId.isProgramResource(presence.getFrom())){continue;}
                return presence.getFrom();
            }
        }
        return null;
    }


    /**
     * Among resources that are not program resources, picks the one with the highest priority. The
     * start value -129 is below the lowest XMPP priority of -128, so any resource qualifies, and
     * ties keep the first one seen.
     */
    public String getPriorityResource(){
        String availableResource = null;
        int highestPriority = -129;
        Iterator<Presence> presencesI = getJabberAccount().getRoster().getPresences(rosterEntry.getUser());
        if(presencesI != null){
            while(presencesI.hasNext()){
                Presence presence = presencesI.next();
                if(JabberId.isProgramResource(presence.getFrom())){continue;}
                if (presence.getPriority() > highestPriority) {
                    availableResource = presence.getFrom();
                    highestPriority = presence.getPriority();
                }
            }
        }
        return availableResource;
    }

    /**
     * Prefers the program resource, so requests go to the program whenever the contact runs it.
     */
    public String getContactAddress(){
        String resource = getAvailableResource();
        if(resource==null){
            resource = getPriorityResource();
        }
        return resource;
    }

    /**
     * Contacts with sharing enabled sort before the rest; within each group, contacts sort by user
     * id.
     */
    public int compareTo(RosterEntryService that) {
        if (isSharingEnabled() && !that.isSharingEnabled()) {
            return -1;
        } else if (!isSharingEnabled() && that.isSharingEnabled()) {
            return 1;
        }
        return rosterEntry.getUser().compareTo(that.rosterEntry.getUser());
    }

    public boolean isInGeneiusClient(){
        return getJabberAccount().getRoster().getPresenceResource(getAvailableResource()) != null;
    }

    /**
     * Runs on the Swing thread and stores the value in isSearchable under the lock that
     * createChatAction also takes. A new action therefore gets either the listener call or the
     * stored value.
     */
    private void notifyAvailabilityListeners(final boolean available) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                synchronized (availabilityListeners) {
                    for (Iterator<AvailabilityListener> iterator = availabilityListeners.iterator(); iterator.hasNext(); ) {
                        AvailabilityListener listener = iterator.next();
                        listener.onAvailabilityChanged(available);
                    }
                    isSearchable = available;
                }
            }
        });
    }

   /**
    * Each call creates a new action and registers its own availability listener. The initial
    * enabled state is copied from isSearchable inside the same lock.
    */
   GeneiousAction createChatAction(boolean placing){
       final GeneiousAction action;
       action = new NordedexAction(
           new NordedexActionOptions("New Chat Session...",
               "Start a new chat session with this contact",
               IconUtilities.getIcons("chat16.png","chat32.png"),
               null,
               GeneiousActionOptions.MainMenu.Collaboration,
               placing,
               false,
               null,
               true,0.13)
       ){
           @Override
           public void actionDone(ActionEvent e) {
               // The chat starts on a new thread so the action handler returns at once.
               new ChatSessionThread(RosterEntryService.this, "User requested a new 1on1 chat session").start();
           }
       };
       synchronized (availabilityListeners) {
           availabilityListeners.add(new AvailabilityListener() {
               public void onAvailabilityChanged(boolean isOnline) {
                   action.setEnabled(isOnline);
               }
           });
           action.setEnabled(isSearchable);
       }
       return action;
   }


    /**
     * Contact actions come first, then a new chat action built with placing true, then the account
     * actions without their chat entry.
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>(contactActions.getActions());
        result.add(createChatAction(true));
        result.addAll(getChatActions());
        return result;
    }

    /**
     * Prompts with the current name. Names containing <, >, &, ' or " are rejected with a dialog,
     * and nothing is notified. An empty or cancelled input leaves the name as it was, but
     * listeners are still told, with null as the new name on cancel.
     */
    void renameContact(){
        final String contactName = rosterEntry.getUser();
        String oldName = rosterEntry.getName();
        String newName = (String)JOptionPane.showInputDialog
                (
                        null,
                        "Name for " + contactName,
                        "Rename Contact",
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        null,
                        rosterEntry.getName()
                );
        if(newName!=null && !"".equals(newName)){
            if(Pattern.matches("^.*[<>&'\"].*$",newName)){
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,"Bad Character",null, Dialogs.DialogIcon.INFORMATION),
                                "The characters &lt;, >, &, ' and \" can't be used in a name");
                return;
            }
            rosterEntry.setName(newName);
        }
        serviceListener.nameChanged();
        for (RenameListener listener : renameListeners) {
            listener.onRename(oldName, newName);
        }
    }

    /**
     * A set, so adding the same listener twice registers it once.
     */
    private Set<RenameListener> renameListeners = new HashSet<RenameListener>();
    public static interface RenameListener {
        public void onRename(String oldName, String newName);
    }

    public void addRenameListener(RenameListener listener) {
        renameListeners.add(listener);
    }

    public void removeRenameListener(RenameListener listener) {
        renameListeners.remove(listener);
    }

    /**
     * This is the set of actions available to the user in the context of this contact
     */
    private RosterEntryActions contactActions;

    /**
     * Returns a copy of the account actions with the first action named "New Chat Session..."
     * removed. Returning right after the removal keeps the for-each loop from stepping on past the
     * changed list. With no such action and assertions off, null is returned.
     */
    List<GeneiousAction> getChatActions(){
        List<GeneiousAction> withChatAction = new ArrayList<GeneiousAction>(accountActions.getActions());
        for (GeneiousAction action : withChatAction) {
            if(action.getName().equals("New Chat Session...")){
                withChatAction.remove(action);
                return withChatAction;
            }
        }
        assert false : "There was no chat action";
        return null;
    }

    public JabberAccount getJabberAccount() {
        return account.getAccount();
    }

    @Override
    public RosterEntryService getRosterEntryService() {
        return this;
    }

    /**
     * The root of the path chain: a new mutable list each call, which subfolders append their
     * paths to.
     */
    protected List<String> getChildNames() {
        return new ArrayList<String>();
    }

    /**
     * The child name is the subfolder's full path, as sendChildrenRequest returns it.
     */
    public void scheduleChildRemoval(String childName) {
        removeChildService(childName);
    }

    public String toString() {
        return getName();
    }

    private String customLabel;

    public void setCustomLabel(String customLabel) {
        this.customLabel = customLabel;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    /**
     * Only subfolders hold document counts, so this always throws.
     */
    public void setChildCount(int childCount) {
        throw new UnsupportedOperationException("RosterEntryServices have no document count");
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Advanced searches get no extra options; basic ones get a text-or-similarity option under the
     * code searchType.
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        if(advanced){
            return new ExtendedSearchOption[0];
        }
        return new ExtendedSearchOption[]{new TextOrSimilaritySearchOption("searchType")};
    }
}
