/*
 * Manages the application's license activations in trusted storage by running the activation
 * utility through ApplicationActivationExecution, one run per action: view, activate, delete,
 * return or borrow. Queries pass an ActivationQuery that collects matching entries from a view
 * run, and getActivationsByKey groups them by entitlement ID so activate and
 * removeStaleActivations can find existing or expired activations. After an activation,
 * notifyReleasedLicenses may offer to release licenses it supersedes. The most recent key is kept
 * in the original preference store; the informed-key records are kept in the current store, copied
 * once from the original.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationQuery;
import com.nordedex.activation.ActivationQuery.ActivationEntry;
import com.nordedex.activation.NamedEntitlementQuery;
import com.nordedex.activation.TypeEntitlementQuery;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.nordedex.iseek.license.ChangeCounter;
import com.nordedex.iseek.license.ActivationLicense;
import com.nordedex.iseek.license.FlexnetLicenseApi;
import com.nordedex.iseek.license.VendorStringLicense;
import com.nordedex.utilities.FilePreferencesFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

public class Activation {
    /**
     * Stored in the original preference store only; an empty stored value is read back as no key.
     */
    private static final String PREF_MOST_RECENTLY_ACTIVATED = "mostRecentlyActivated";
    private static final String PREF_INFORMED_EXPIRED = "informedExpired";
    private static final String PREF_INFORMED_NOT_YET_VALID = "informedNotYetValid";

    private Activation() {
    }

    private static Preferences originalUserPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Activation.class);
    }

    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(Activation.class);
    }
    
    /**
     * Reads the key from the current store and falls back to the original store only when the
     * current value equals defaultValue. A value found there is copied forward, so the fallback
     * happens once. Example: the current store lacks informedExpired and the original holds k1,k2;
     * the call writes k1,k2 into the current store and returns it.
     */
    private static String getPreferenceWithFallback(String key, String defaultValue) {
        String current = userPreferences().get(key, defaultValue);
        if (!current.equals(defaultValue)) {
            return current;
        }
        String legacy = originalUserPreferences().get(key, defaultValue);
        if (!legacy.equals(defaultValue)) {
            userPreferences().put(key, legacy);
        }
        return legacy;
    }
    
    public static class ActivationResult {
        public final List<String> featureNames;
        public final InstallFlexnetAction.FlexNetInstalled flexNetStatus;

        public ActivationResult(List<String> featureNames, InstallFlexnetAction.FlexNetInstalled flexNetInstalled) {
            this.featureNames = featureNames;
            this.flexNetStatus = flexNetInstalled;
        }
    }

    /**
     * Activates the given license key
     * @param key  The key to activate
     * @param oldFeatureNames  The names of the licensed features before this activation
     *                         (used to decide which old licenses to offer for release)
     * @param owner  The owner of any dialog that pops up
     * @return  The licensed feature names after activation and the FLEXnet install status,
     *          or null if activation failed or was cancelled
     */
    public static ActivationResult activate(String key, List<String> oldFeatureNames, Window owner) {
        try {
            // Server-class keys are refused before the licensing service is touched; the catch
            // below shows the thrown message as an activation failure unless it is marked
            // canceled.
            if(key.contains("SVR") || key.contains("GSAL") || key.contains("GSCL")) {
                throw new DocumentOperationException("This license needs to be activated via the Geneious Server Admin Console");
            }
            final InstallFlexnetAction.FlexNetInstalled flexNetStatus = InstallFlexnetAction.checkAndInstallFlexNet(false, owner);
            if (flexNetStatus == InstallFlexnetAction.FlexNetInstalled.No) {
                showFailureDialog("Activation", "Installation of licensing service failed.");
                return null;
            }
            if(flexNetStatus == InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt) {  // user cancelled
                return null;
            }
            // Snapshot of activations before this run; it is also the pool of candidates offered
            // for release once the new features are known.
            Map<String, Collection<ActivationEntry>> oldKeys = getActivationsByKey();
            Collection<ActivationEntry> replaceKeys = oldKeys.get(key);
            // The key already has entries. Expired ones are deleted so the key can be activated
            // again; if none were expired, the key counts as already active and no activation run
            // follows.
            if ( replaceKeys != null ) {
                boolean removedExpiredKey = false;
                List<String> oldInformedFeatureNames = new ArrayList<String>();
                for(ActivationEntry entry : replaceKeys) {
                    if(entry.isExpired()) {
                        deleteActivation(entry.getEntryId());
                        removedExpiredKey = true;
                    } else {
                        oldInformedFeatureNames.add(entry.getFeatureName());
                    }
                }
                // With no expired entry, only the license source is reset so the stored features
                // are re-read. The key itself is dropped from the release candidates, so the user
                // is never asked to release the key just entered.
                if(!removedExpiredKey) {
                    ActivityLog.log("Clearing license source when 'activating' license already in Trusted Storage");
                    FlexnetLicenseApi.reset();
                    Map<String, Collection<ActivationEntry>> newKeys = new HashMap<String, Collection<ActivationEntry>>(oldKeys);
                    newKeys.remove(key);
                    notifyReleasedLicenses(oldFeatureNames, newKeys, oldInformedFeatureNames);
                    return new ActivationResult(oldInformedFeatureNames, flexNetStatus);
                }
            }

            // A trial key is refused once the change counter has reached its limit, before any
            // activation run.
            if(VendorStringLicense.isTrial(key)) {
                if(!ChangeCounter.isCounterBelowLimit()) {
                    Dialogs.showMessageDialog("You have already activated a trial on " + AppBuild.getVersionName() + ".  You cannot activate another one.");
                    return null;
                }
            }
            // Now activate
            ApplicationActivationExecution activation = new ApplicationActivationExecution(true);
            activation.execute(new String[]{"-served", "-entitlementID", key}, true);
            // The granted features are read back with a view query for this key alone, so a run
            // that leaves no entries gives an empty feature list.
            List<ActivationEntry> entries = queryEntries(new NamedEntitlementQuery(Collections.singletonList(key)));
            List<String> newFeatureNames = new ArrayList<String>();
            for (ActivationEntry entry : entries) {
                newFeatureNames.add(entry.getFeatureName());
            }
            notifyReleasedLicenses(oldFeatureNames, oldKeys, newFeatureNames);
            return new ActivationResult(newFeatureNames, flexNetStatus);
        } catch (DocumentOperationException e) {
            if (!e.isCanceled()) {
                showFailureDialog("Activation", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Deletes expired entries for each activated key and reactivates each key that lost one, using
     * runs that do not reset the license source. A failure on one key is swallowed so the
     * remaining keys are still processed; a failed delete also skips that key's reactivation.
     */
    public static void removeStaleActivations() {
        Map<String, Collection<ActivationEntry>> oldKeys = getActivationsByKey();
        ApplicationActivationExecution activation = new ApplicationActivationExecution(false);
        for(Map.Entry<String, Collection<ActivationEntry>> e : oldKeys.entrySet()) {
            String key = e.getKey();
            try {
                boolean removedExpiredKey = false;
                for(ActivationEntry entry : e.getValue()) {
                    if(entry.isExpired()) {
                        activation.execute(new String[] {"-delete", entry.getEntryId() }, false);
                        removedExpiredKey = true;
                    }
                }
                if(removedExpiredKey) {
                    activation.execute(new String[]{"-served", "-entitlementID", key}, true);
                }
            } catch(DocumentOperationException deosException) {
                // ignore
            }
        }
    }

    /**
     * Collects old non-trial entries to offer for release. If the new features include the
     * single-user feature, an entry qualifies when its key is the most recent or currently active
     * single-user key. Otherwise an entry qualifies when its feature is newly gained: old features
     * [A] and new features [A, B] offer only entries for B. One confirmation covers all
     * candidates, and release errors are shown together, one per line.
     */
    private static void notifyReleasedLicenses(List<String> oldFeatureNames, Map<String, Collection<ActivationEntry>> oldKeys, List<String> newFeatureNames) {
        List<ActivationEntry> keysToBeReleased = new ArrayList<ActivationEntry>();
        for(Collection<ActivationEntry> entryCollection : oldKeys.values()) {
            for(ActivationEntry e : entryCollection) {
                String oldKey = e.getEntitlementId();
                if(!VendorStringLicense.isTrial(oldKey)) {
                    if(newFeatureNames.contains(ApplicationActivationType.PUBLISHER_SINGLE_USER.featureName)) {
                        if(isActivatedKey(oldKey)) {
                            keysToBeReleased.add(e);
                        }
                    } else {
                        if(!oldFeatureNames.contains(e.getFeatureName()) && newFeatureNames.contains(e.getFeatureName())) {
                            keysToBeReleased.add(e);
                        }
                    }
                }
            }
        }
        if(!keysToBeReleased.isEmpty()) {
            if(confirmRelease()) {
                List<String> errors = releaseEntries(keysToBeReleased);
                if(!errors.isEmpty()) {
                    Dialogs.showMessageDialog(StringUtilities.join("\n", errors), "Release failed");
                }
            }
        }
    }

    /**
     * True when the key equals either the recorded most recent key or the key of the current
     * non-trial single-user license; a missing record just fails the first comparison.
     */
    public static boolean isActivatedKey(String oldKey) {
        return oldKey.equals(getMostRecentKey()) || oldKey.equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
    }

    /**
     * Deletes one entry by its entry ID with a run that resets the license source afterwards.
     */
    public static void deleteActivation(String entryId) throws DocumentOperationException {
        ApplicationActivationExecution activation = new ApplicationActivationExecution(true);
        activation.execute(new String[]{"-delete", entryId}, false);
    }

    /**
     * Borrows the entitlement from the configured server until borrowExpiryDate. Failure is
     * reported in a dialog here, so callers only see false.
     */
    static boolean borrowLicense(String borrowExpiryDate, String entitlementID) {
        try {
            ApplicationActivationExecution activation = new ApplicationActivationExecution(true);
            activation.execute(new String[]{"-borrow", "-commServer", ServerFlexnetLicenseLoader.getServerAddress(), "-entitlementID", entitlementID, "-expiration", borrowExpiryDate}, false);
            return true;
        } catch (DocumentOperationException de) {
            showFailureDialog("Borrow", de.getMessage());
            return false;
        }
    }

    /**
     * Queries each activation type in turn and groups the entries by entitlement ID, so a key with
     * entries under several types keeps all of them. Keys with no entries are absent, and get on
     * the returned map gives null for them, which activate tests for.
     */
    private static Map<String, Collection<ActivationEntry>> getActivationsByKey() {
        Multimap<String, ActivationEntry> entriesByKey = ArrayListMultimap.create();
        List<ActivationType> types = getActivationTypes();
        for (ActivationType type : types) {
            for (ActivationEntry entry : queryEntries(new TypeEntitlementQuery(type))) {
                entriesByKey.put(entry.getEntitlementId(), entry);
            }
        }
        return entriesByKey.asMap();
    }

    /**
     * The single-user type always comes first, followed by the activation types the plugin
     * licenses request.
     */
    public static List<ActivationType> getActivationTypes() {
        List<ActivationType> types = new ArrayList<ActivationType>();
        types.add(ApplicationActivationType.PUBLISHER_SINGLE_USER);
        types.addAll(PluginLicenses.getActivationRequests());
        return types;
    }

    /**
     * One entry per entitlement ID; when several entries share an ID, the last one queried wins.
     */
    private static Map<String, ActivationEntry> getEntriesByKey(ActivationType type) {
        Map<String, ActivationEntry> keys = new HashMap<String, ActivationEntry>();
        for (ActivationEntry entry : queryEntries(new TypeEntitlementQuery(type))) {
            keys.put(entry.getEntitlementId(), entry);
        }
        return keys;
    }

    /**
     * The record is a comma-joined list: k1,k2 yields [k1, k2], and an empty record yields an
     * empty list rather than a list holding one empty string.
     */
    private static List<String> getInformedFeatures(String prefKey) {
        String expiredPref = getPreferenceWithFallback(prefKey, "");
        return "".equals(expiredPref) ? Collections.<String>emptyList() : Arrays.asList(expiredPref.split(","));
    }

    /**
     * Records the single user activation keys the user has now been told about. The "expired" record
     * is used if either flag is set, otherwise the "not yet valid" record.
     *
     * @param alreadyInformedExpired selects the "expired" record when set
     * @param alreadyInformedNotYetValid selects the "expired" record when set
     * @return {@code true} if every key was already recorded, {@code false} if new keys were added.
     */
    public static boolean recordInformedFeatures(boolean alreadyInformedExpired, boolean alreadyInformedNotYetValid) {
        List<String> informed = new ArrayList<String>(getEntriesByKey(ApplicationActivationType.PUBLISHER_SINGLE_USER).keySet());
        String prefKey = alreadyInformedExpired || alreadyInformedNotYetValid ? PREF_INFORMED_EXPIRED : PREF_INFORMED_NOT_YET_VALID;
        Set<String> alreadyInformed = new HashSet<String>(getInformedFeatures(prefKey));
        // Leaves only keys not yet recorded. Example: the record holds k1 and the current keys are
        // k1 and k2, which leaves k2; the record becomes both keys and false is returned. The join
        // order follows the HashSet, not the query.
        informed.removeAll(alreadyInformed);
        if (informed.isEmpty()) {
            return true;
        }
        else {
            alreadyInformed.addAll(informed);
            userPreferences().put(prefKey, StringUtilities.join(",", alreadyInformed));
            return false;
        }
    }
    
    /**
     * Single-user entries are returned through a run with talksToOps set; other types are only
     * deleted locally. Each failure adds one message and the loop goes on, so the result lists
     * every entry that could not be released, and an empty list means all succeeded.
     */
    static public List<String> releaseEntries(Collection<ActivationQuery.ActivationEntry> entries) {
        List<String> errors = new ArrayList<String>();
        for(ActivationQuery.ActivationEntry entry : entries) {
            final String entryId = entry.getEntryId();
            try {
                if(ApplicationActivationType.PUBLISHER_SINGLE_USER.identifier.equals(entry.getTypeIdentifier())) {
                    returnEntitlement(entryId);
                } else {
                    Activation.deleteActivation(entryId);
                }
            } catch(DocumentOperationException e) {
                errors.add("Release of license " + entry.getEntitlementId() + " failed with message: " + e.getMessage());
            }
        }
        return errors;
    }

    /**
     * Returns true only when the Release button is chosen; choosing Keep or dismissing the dialog
     * gives false.
     */
    static public boolean confirmRelease() {
        String releaseAndReactivateLabel = "Release License";
        String dontReactivateLabel = "Keep License";
        return releaseAndReactivateLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{releaseAndReactivateLabel,  dontReactivateLabel}, "Release Old License?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION),
                "<html><b>Release your current license for use on another computer?</b><br>" +
                        "<br>Personal licenses can only be released twice every six months. Only keep the " +
                        "license if you intend to activate it on this computer again later. </html>"));
    }

    public static List<ActivationEntry> getEntries(ActivationType type) {
        return queryEntries(new TypeEntitlementQuery(type));
    }

    /**
     * Uses the recorded most recent key when present, otherwise any single-user activation, and
     * wraps the first matching entry. Gives null when nothing matches, which also happens when the
     * view run fails, because queryEntries hides that failure.
     */
    public static ActivationLicense getMostRecentLicense() throws InvalidLicenseException {
        String mostRecentKey = getMostRecentKey();
        ActivationQuery query;
        if (mostRecentKey == null) {
            query = new TypeEntitlementQuery(ApplicationActivationType.PUBLISHER_SINGLE_USER);
        }
        else {
            query = new NamedEntitlementQuery(Collections.singletonList(mostRecentKey));
        }
        List<ActivationEntry> entries = queryEntries(query);
        return entries.isEmpty() ? null : new ActivationLicense(entries.get(0));
    }

    public static String getMostRecentKey() {
        String key = originalUserPreferences().get(PREF_MOST_RECENTLY_ACTIVATED, null);
        return "".equals(key) ? null : key;
    }

    public static void setMostRecentKey(String key) {
        originalUserPreferences().put(PREF_MOST_RECENTLY_ACTIVATED, key);
    }


    /**
     * Runs a view with the query attached as listener, and the query collects its matches from
     * that output. The execution is built without permission to reset the license source. Any
     * failure gives an empty list, so callers cannot tell a failed run from having no activations.
     */
    public static List<ActivationEntry> queryEntries(ActivationQuery query) {
        try {
            ApplicationActivationExecution activation = new ApplicationActivationExecution(false);
            activation.execute(new String[]{"-view"}, false, query);
            return query.getMatchingEntries();
        } catch (DocumentOperationException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Footer text for dialogs, explaining what the user can do if the FLEXnet licensing service fails.
     */
    public static final String ACTIVATION_HELP_TEXT = (SystemUtilities.isMac() ? ("Try running 'Install FLEXnet' from the Help menu.") : ("Try reinstalling " + Geneious.getName() +".")) + "  If the problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;

    public static final String LAUNCH_FAILED_MESSAGE = "Failed to launch FLEXnet licensing service." + "  " + ACTIVATION_HELP_TEXT;

    public static final String TRUSTED_STORAGE_MESSAGE = "Trusted Storage libraries are absent or do not match your version of Java."
                                                             + " " + ACTIVATION_HELP_TEXT;
  
    /**
     * Returns the named entitlements and reports the outcome. Trial IDs are rejected with an
     * exception before anything runs; the assert only fires when assertions are enabled. Entry IDs
     * go into a set so an entry matched twice is returned once. The first failed return stops the
     * loop, shows a dialog and gives false, yet the finally block still refreshes plugin licenses
     * when restore is set.
     */
    public static boolean releaseLicenses(List<String> entitlementIDs, boolean restore, boolean uncheckPreferred) {

        for(String id : entitlementIDs) {
            assert(id != null);
            if(VendorStringLicense.isTrial(id)) {
                throw new IllegalStateException("Trying to return " + id + ". Return of trial not allowed.");
            }
        }

        final List<ActivationEntry> entries = queryEntries(new NamedEntitlementQuery(entitlementIDs));
        if (entries.isEmpty()) {
            Dialogs.showMessageDialog("You have no licenses that can be released.", "No Licenses", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        Set<String> filesToDelete = new HashSet<String>();
        for(ActivationEntry entry : entries) {
            filesToDelete.add(entry.getEntryId());
        }

        try {
            for(String entry : filesToDelete) {
                returnEntitlement(entry);
                // With uncheckPreferred, the most recent key record is blanked, which reads back
                // as no key. The preferred licensing method is then switched and licenses are
                // reloaded, so later lookups no longer start from the returned key.
                if(uncheckPreferred) {
                    originalUserPreferences().put(PREF_MOST_RECENTLY_ACTIVATED, "");
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
            }
        } catch (DocumentOperationException e) {
            showFailureDialog("Release", e.getMessage());
            return false;
        } finally {
            if(restore) {
                PluginLicenses.refreshLicenses(true);
            }
        }
        return true;
    }

    /**
     * Returns the first floating activation to the configured server. A missing entry, or one
     * without an entry ID, gives false with no dialog; a failed run shows a dialog and gives
     * false. Licenses reload before the success dialog is shown.
     */
    public static boolean returnBorrowedToServer() {
        final List<ActivationEntry> entries = getEntries(ApplicationActivationType.SERVED_FLOATING);
        if(entries == null || entries.isEmpty()) {
            return false;
        }
        final ActivationEntry entry = entries.get(0);
        if(entry == null) {
            return false;
        }
        final String file = entry.getEntryId();
        if(file == null) {
            return false;
        }
        try {
            final String serverAddress = ServerFlexnetLicenseLoader.getServerAddress();
            final ApplicationActivationExecution activation = new ApplicationActivationExecution(true);
            activation.execute(new String[]{"-rborrow", file, "-commServer", serverAddress}, false);
            GeneiousLicenseImplementation.reload(false);
            Dialogs.showMessageDialog("The license has been returned to the server.", "License Returned", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        } catch (DocumentOperationException e) {
            showFailureDialog("Borrow Return", e.getMessage());
            return false;
        }
    }
    
    /**
     * Receives entry IDs from releaseEntries and releaseLicenses and runs a return with talksToOps
     * set; the license source is reset afterwards.
     */
    private static void returnEntitlement(String entitlementId) throws DocumentOperationException {
        ApplicationActivationExecution execution = new ApplicationActivationExecution(true);
        execution.execute(new String[]{"-return", entitlementId}, true);
    }

    private static void showFailureDialog(String attempted, String details) {
        Dialogs.showMessageDialog(details, attempted + " Failed", null, Dialogs.DialogIcon.ERROR);
    }
}
