package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationInfo;
import com.nordedex.activation.ActivationQuery;
import com.nordedex.activation.ActivationType;
import com.nordedex.activation.EntitlementQuery;
import com.nordedex.activation.LicenseQuery;
import com.nordedex.activation.LicenseTypeQuery;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.ActivatedLicense;
import com.nordedex.iseek.license.ActivatedLicenses;
import com.nordedex.iseek.license.ActivationLicense;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.nordedex.iseek.license.ServerLicenseInformation;
import com.nordedex.iseek.license.TrialHistory;
import com.nordedex.utilities.FilePreferencesFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Activates, releases and queries FlexNet licenses held in trusted storage.
 */
public class Activation {

    private static final Logger LOG = Logger.getLogger(Activation.class.getName());
    private static final String MOST_RECENTLY_ACTIVATED_KEY = "mostRecentlyActivated";
    private static final String INFORMED_EXPIRED_KEY = "informedExpired";
    private static final String INFORMED_NOT_YET_VALID_KEY = "informedNotYetValid";

    private Activation() {
    }

    private static Preferences getFilePreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Activation.class);
    }

    private static Preferences getUserPreferences() {
        return Preferences.userNodeForPackage(Activation.class);
    }

    /*
    Reads the value from the user preferences, falling back to the file based preferences.
    A value found only in the file based preferences is copied into the user preferences.
    */
    private static String getStoredPreference(String key, String defaultValue) {
        String userPreference = getUserPreferences().get(key, defaultValue);
        if (!userPreference.equals(defaultValue)) {
            return userPreference;
        } else {
            String filePreference = getFilePreferences().get(key, defaultValue);
            if (!filePreference.equals(defaultValue)) {
                getUserPreferences().put(key, filePreference);
            }
            return filePreference;
        }
    }

    public static class ActivationResult {
        public final List<String> featureNames;
        public final InstallFlexnetAction.FlexNetInstalled flexNetInstalled;
        public ActivationResult(List<String> featureNames, InstallFlexnetAction.FlexNetInstalled flexNetInstalled) {
            this.featureNames = featureNames;
            this.flexNetInstalled = flexNetInstalled;
        }
    }

    /*
    Activate by serving a license via FLEXlm; returns the features names of licenses of the product that were activated,
    or null if the activation failed or was cancelled
     */
    public static ActivationResult activate(String mainKey, List<String> expectedFeature, Window parent) {
        try {
            // Keys containing any of these markers are rejected before FlexNet is checked or
            // installed, so the user gets the admin console message without an install prompt.
            if (mainKey.contains("SVR") || mainKey.contains("GSAL") || mainKey.contains("GSCL")) {
                throw new DocumentOperationException("This license needs to be activated via the Geneious Server Admin Console");
            }
            InstallFlexnetAction.FlexNetInstalled flexNetInstalled = InstallFlexnetAction.checkAndInstallFlexNet(false, parent);
            if(flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.No) {
                showError("Activation", "Installation of licensing service failed.");
                return null;
            }
            if(flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt) {
                return null;
            }

            // This map is captured before the new activation, so after the activated key is
            // removed from it, it only holds licenses that may need releasing.
            Map<String, Collection<LicenseQuery.Entry>> keyMap = getLicensesByKey();
            Collection<LicenseQuery.Entry> currentLicenses = keyMap.get(mainKey);
            // Trial entries are kept so that a trial key cannot be wiped and served again to
            // restart it; the trial history check below still applies.
            if (currentLicenses != null && !ServerLicenseInformation.isTrial(mainKey)) {
                //if this key was activated before, delete the old entries (trials are left alone)
                for (LicenseQuery.Entry entry : currentLicenses) {
                    deleteLicense(entry.getFulfillmentId());
                }
            }
            // This check runs after old non-trial entries are deleted, but a trial key never
            // reaches that deletion, so rejecting it here leaves storage unchanged.
            if (ServerLicenseInformation.isTrial(mainKey) && !TrialHistory.canActivateTrial()) {
                Dialogs.showMessageDialog("You have already activated a trial on " + ApplicationInfo.getComputerName() + ".  You cannot activate another one.");
                return null;
            }
            ApplicationActivationExecution executor = new ApplicationActivationExecution(true);

            // The served call needs the network; a failure throws DocumentOperationException and
            // is reported by the catch below unless it was cancelled.
            executor.execute(new String[]{"-served", "-entitlementID", mainKey}, true);
            // An empty result gives an empty feature list but still counts as success and still
            // records the key as activated.
            List<LicenseQuery.Entry> result = queryLicenses(new EntitlementQuery(Collections.singletonList(mainKey)));

            List<String> offeredFeatures = new ArrayList<String>();
            for (LicenseQuery.Entry license : result) {
                offeredFeatures.add(license.getFeatureName());
            }

            // Removing the just activated key stops releaseReplacedLicenses from offering to
            // release the license that was just served.
            if(keyMap.containsKey(mainKey)) {
                //Release all prior licenses but for the one that was just activated.
                 keyMap.remove(mainKey);
            }
            releaseReplacedLicenses(expectedFeature, keyMap, offeredFeatures);
            ActivatedLicenses.handleActivated(mainKey);
            return new ActivationResult(offeredFeatures, flexNetInstalled);
        } catch (DocumentOperationException e) {
            if (!e.isCanceled()) {
                showError("Activation", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Returns false without prompting when FlexNet is not already installed, because
     * checkAndInstallFlexNet is called with its first argument true and a null parent.
     */
    public static boolean activateLicense(String newKey){
        //check if the license is valid
        if((newKey == null || newKey.trim().isEmpty() || newKey.contains("SVR") || newKey.contains("GSAL") || newKey.contains("GSCL") || ServerLicenseInformation.isTrial(newKey))
                || InstallFlexnetAction.checkAndInstallFlexNet(true, null) != InstallFlexnetAction.FlexNetInstalled.ItWasAlready){
            return false;
        }
        String key = newKey.trim();
        Map<String, Collection<LicenseQuery.Entry>> keyMap = getLicensesByKey();

        try {
            // An existing valid entry for the key counts as success without contacting the server;
            // only an invalid entry is deleted and served again.
            if (Objects.nonNull(keyMap) && Objects.nonNull(keyMap.get(key))) {
                LicenseQuery.Entry currentLicence = keyMap.get(key).stream().findFirst().get();
                if (!currentLicence.isInvalid()) {
                    return true;
                }
                //delete current license
                deleteLicense(currentLicence.getFulfillmentId());
            }

            //activate new license
            new ApplicationActivationExecution(true)
                    .execute(new String[]{"-served", "-entitlementID", key}, true);
            List<String> activatedLicenses = queryLicenses(new EntitlementQuery(Collections.singletonList(key))).stream().map(LicenseQuery.Entry::getFeatureName).collect(Collectors.toList());

            // Only the single user and group features count; a key that serves only other features
            // returns false, but its licenses stay activated.
            if (!activatedLicenses.stream().anyMatch(s -> s.equals(ApplicationActivationType.SINGLE_USER_FEATURE) || s.equals(ApplicationActivationType.GROUP_FEATURE))) {
                return false;
            }
            // compare with the currently activated license
            String mostRecentlyActivated = Activation.getMostRecentlyActivated();
            // Activating the key that is already most recent returns false, so callers can tell a
            // change of license from a repeat of the same one.
            if (mostRecentlyActivated != null && key.equalsIgnoreCase(mostRecentlyActivated)) {
                return false;
            }
            Activation.setMostRecentlyActivated(key);
            ActivatedLicenses.handleActivated(key);
            return true;
        } catch (DocumentOperationException ef) {
            LOG.log(Level.WARNING, "failed to activate  license " + ef.getMessage());
        }
        return false;
    }
    /**
     * Failures per entitlement are ignored so that one bad entitlement does not stop the clean up
     * of the others.
     */
    public static void removeInvalidLicenses() {
        Map<String, Collection<LicenseQuery.Entry>> keyMap = getLicensesByKey();
        ApplicationActivationExecution executor = new ApplicationActivationExecution(false);
        for (Map.Entry<String, Collection<LicenseQuery.Entry>> entry : keyMap.entrySet()) {
            String entitlement = entry.getKey();
            try {
                Collection<LicenseQuery.Entry> entitlementEntries = entry.getValue();
                boolean rebuildEntitlements = false;
                for (LicenseQuery.Entry licEntry : entitlementEntries) {
                    if (licEntry.isInvalid()) {
                        executor.execute(new String[]{"-delete", licEntry.getFulfillmentId()}, false);
                        rebuildEntitlements = true;
                    }
                }
                // The entitlement is served again only once, and only if at least one of its
                // fulfillments was deleted.
                if (rebuildEntitlements) {
                    executor.execute(new String[]{"-served", "-entitlementID", entitlement}, true);
                }
            } catch (DocumentOperationException e) {
            }
        }
    }

    /**
     * Goes through <code>licenseInfoMap</code> and collects the non-trial licenses replaced by the activation, then
     * releases them if the user confirms.
     *
     * @param featureNames      The feature names that the user says they are activating
     * @param licenseInfoMap    Information about all activated licenses on the machine
     * @param offeredFeatures   The features that have actually been activated
     */
    private static void releaseReplacedLicenses(List<String> featureNames, Map<String, Collection<LicenseQuery.Entry>> licenseInfoMap, List<String> offeredFeatures) {
        List<LicenseQuery.Entry> toRelease = new ArrayList<LicenseQuery.Entry>();
        for (Collection<LicenseQuery.Entry> typeLicenses : licenseInfoMap.values()) {
            for (LicenseQuery.Entry license : typeLicenses) {
                String entitlement = license.getEntitlementId();
                if (!ServerLicenseInformation.isTrial(entitlement)) {
                    // When a single user feature was activated, every non-trial license that is
                    // current is offered for release, whatever the requested features were;
                    // otherwise only features that were served but not asked for are.
                    if (offeredFeatures.contains(ApplicationActivationType.SINGLE_USER_FEATURE)) {
                        if(isCurrentLicense(entitlement)) {
                            toRelease.add(license);
                        }
                    } else if (!featureNames.contains(license.getFeatureName()) && offeredFeatures.contains(license.getFeatureName())) {
                        toRelease.add(license);
                    }
                }
            }
        }
        // Nothing is released without the user's confirmation, and failures are shown together in
        // one dialog rather than stopping the loop.
        if (!toRelease.isEmpty() && LicenseDialogs.confirmReleaseLicense()) {
            List<String> errors = releaseLicenses(toRelease);
            if(!errors.isEmpty()) {
                Dialogs.showMessageDialog(StringUtilities.join("\n", errors), "Release failed");
            }
        }
    }

    public static boolean isCurrentLicense(String key) {
        return key.equals(Activation.getMostRecentlyActivated()) || key.equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
    }

    public static void deleteLicense(String id) throws DocumentOperationException {
        ApplicationActivationExecution executor = new ApplicationActivationExecution(true);
        executor.execute(new String[]{"-delete", id}, false);
    }

    /**
     * Deletes the given fulfillments from trusted storage without returning them to a server, e.g.
     * the records of a borrowed licence that has already gone back. Trial entries are left alone,
     * as elsewhere, and a failed delete does not stop the others.
     */
    public static void removeActivations(List<ActivationQuery.ActivationEntry> entries) {
        for (ActivationQuery.ActivationEntry entry : entries) {
            if (ServerLicenseInformation.isTrial(entry.getEntitlementId())) {
                continue;
            }
            try {
                deleteLicense(entry.getFulfillmentId());
            } catch (DocumentOperationException e) {
                LOG.log(Level.WARNING, "Failed to remove activation " + entry.getFulfillmentId(), e);
            }
        }
    }

    /**
     * @return the application features in trusted storage that the query finds
     */
    public static List<ActivationInfo.ActivatedApplication> getActivatedApplications(LicenseQuery query) {
        List<ActivationInfo.ActivatedApplication> applications = new ArrayList<>();
        for (LicenseQuery.Entry entry : queryLicenses(query)) {
            applications.add(new ActivationInfo.ActivatedApplication(entry));
        }
        return applications;
    }

    static boolean borrowLicense(String end, String key) {
        try {
            ApplicationActivationExecution executor = new ApplicationActivationExecution(true);
            executor.execute(new String[]{"-borrow", "-commServer", ServerFlexnetLicenseLoader.getServerAddress(), "-entitlementID", key, "-expiration", end}, false);
            return true;
        } catch (DocumentOperationException ex) {
            showError("Borrow", ex.getMessage());
        }
        return false;
    }

    /*
    Query the local TrustedStorage store and return licenses grouped by entitlement
    */
    private static Map<String, Collection<LicenseQuery.Entry>> getLicensesByKey() {
        final Multimap<String, LicenseQuery.Entry> availableEntries = ArrayListMultimap.create();
        List<LicenseQuery.Entry> newAvailable = queryLicenses(new LicenseTypeQuery(getAllLicenseTypes().toArray(new ActivationType[]{})));
        newAvailable.forEach(av -> availableEntries.put(av.getEntitlementId(), av));
        return availableEntries.asMap();
    }

    public static List<ActivationType> getAllLicenseTypes() {
        List<ActivationType> types = new ArrayList<ActivationType>();
        types.addAll(Arrays.asList(ApplicationActivationType.DEFAULT_TYPES));
        types.addAll(PluginLicenses.getActivationRequests());
        return types;
    }

    private static List<String> getInformedKeys(String key) {
        String prefValue = getStoredPreference(key, "");
        return "".equals(prefValue) ? Collections.<String>emptyList() :  Arrays.asList(prefValue.split(","));
    }

    /**
     * Returns whether all TrustedStorage licenses have already been interrogated with respect to the requested warning.  If this is
     * the first time that the warning has been requested then stores all the received licence set into user preferences.
     *
     * @param reportExpired     Whether the user should be warned about expired licenses.
     * @param reportNotValid    Whether the user should be warned about licenses that start in the future.
     * @return                  {@code true} if the user should not be presented with the warning.
     */
    public static boolean checkUninformedLicenses(boolean reportExpired, boolean reportNotValid) {
        List<String> licenseKeys = new ArrayList<String>();
        List<LicenseQuery.Entry> newAvailable = queryLicenses(new LicenseTypeQuery(ApplicationActivationType.DEFAULT_TYPES));
        newAvailable.forEach(entry -> licenseKeys.add(entry.getEntitlementId()));
        // Any warning request uses the expired key; the not yet valid key is used only when both
        // flags are false.
        String prefKey = (reportExpired || reportNotValid) ? INFORMED_EXPIRED_KEY : INFORMED_NOT_YET_VALID_KEY;
        final Set<String> informed = new HashSet<String>(getInformedKeys(prefKey));
        // Keys already recorded are removed, so true means every current entitlement has been seen
        // before. New keys are stored at once, so the next call returns true for them.
        licenseKeys.removeAll(informed);
        if (licenseKeys.isEmpty()) {
            return true;
        }
        informed.addAll(licenseKeys);
        // Stored in the user preferences only; getStoredPreference also reads the file preferences
        // when the user preferences hold nothing.
        getUserPreferences().put(prefKey, StringUtilities.join(",", informed));
        return false;
    }

    /**
     * Release the provided licenses
     *
     * @param licenses - the license to release
     * @return the error messages of releases that failed
     */
    public static List<String> releaseLicenses(Collection<LicenseQuery.Entry> licenses) {
        List<String> errorList = new LinkedList<String>();
        List<String> ability = new LinkedList<String>();
        for (LicenseQuery.Entry entry : licenses) {
            String entitlementID = entry.getFulfillmentId();
            try {
                // Publisher activations are returned over the network; all other types are only
                // deleted locally. Only successful entitlements reach handleReleased.
                if(!ApplicationActivationType.PUBLISHER_IDENTIFIER.equals(entry.getActivationType())) {
                    deleteLicense(entitlementID);
                } else {
                    new ApplicationActivationExecution(true).execute(new String[]{"-return", entitlementID}, true);

                }
                ability.add(entry.getEntitlementId());
            } catch (DocumentOperationException en) {
                errorList.add("Release of license " + entry.getEntitlementId() + " failed with message: " + en.getMessage());
            }
        }
        ActivatedLicenses.handleReleased(ability);
        return errorList;
    }

    /*
     * Returns activation entries on this machine that correspond to the given types
     */
    public static List<LicenseQuery.Entry> findLicenses(ActivationType... searchTypes) {
        return queryLicenses(new LicenseTypeQuery(searchTypes));
    }

    /*
    Returns the activated license if it exists in TrustedStorage otherwise null.
     */
    public static ActivatedLicense getActivatedLicense() throws InvalidLicenseException {

        String mostRecentlyActivated = Activation.getMostRecentlyActivated();
        LicenseQuery query;

        // With no recorded key, the first entry of any default type is used, so the choice depends
        // on the order of the view output.
        if (mostRecentlyActivated == null) {
            query = new LicenseTypeQuery(ApplicationActivationType.DEFAULT_TYPES);
        } else {
            query = new EntitlementQuery(Collections.singletonList(mostRecentlyActivated));
        }

        List<LicenseQuery.Entry> result = queryLicenses(query);

        return result.isEmpty() ? null : new ActivatedLicense(result.get(0));
    }

    /**
     * Like {@link #getActivatedLicense()}, but read as a licence: the entry of the most recently
     * activated key, or with no recorded key the first single user entry.
     *
     * @return the licence, or null if trusted storage holds no such entry
     */
    public static ActivationLicense getMostRecentLicense() throws InvalidLicenseException {
        final String key = getMostRecentlyActivated();
        List<ActivationQuery.ActivationEntry> entries = queryEntries(new ActivationQuery(false) {
            @Override
            protected boolean inRelevantFulfillment(ActivationEntry currentEntry) {
                return key == null ? ApplicationActivationType.PUBLISHER_SINGLE_USER.matches(currentEntry)
                        : key.equals(currentEntry.getEntitlementId());
            }
        });
        return entries.isEmpty() ? null : new ActivationLicense(entries.get(0));
    }

    /*
    This is the preference containing the last entitlement the user activated,
    stored as 'mostRecentlyActivated' in the file preferences.
     */
    public static String getMostRecentlyActivated() {
        // An empty string means the key was cleared by returnLicenses with deactivate, and is
        // reported as null.
        String preference = getFilePreferences().get(MOST_RECENTLY_ACTIVATED_KEY, null);
        return "".equals(preference) ? null : preference;
    }

    /**
     * Sets the given licence key to be the most recently activated one.
     *
     * @param newKey The key to set to most recently activated.
     */
    public static void setMostRecentlyActivated(String newKey) {
        getFilePreferences().put(MOST_RECENTLY_ACTIVATED_KEY, newKey);
    }

    /**
     * Runs a view of trusted storage and returns the entries matching the query,
     * or an empty list if the view failed.
     */
    /**
     * @return the fulfillments the query finds, each seen as an activation entry
     */
    public static List<ActivationQuery.ActivationEntry> queryEntries(ActivationQuery query) {
        List<ActivationQuery.ActivationEntry> entries = new ArrayList<>();
        for (LicenseQuery.Entry entry : queryLicenses(query)) {
            entries.add((ActivationQuery.ActivationEntry) entry);
        }
        return entries;
    }

    /**
     * @return the valid fulfillments of the given activation type
     */
    public static List<ActivationQuery.ActivationEntry> getEntries(final ApplicationActivationType type) {
        return queryEntries(new ActivationQuery(false) {
            @Override
            protected boolean inRelevantFulfillment(ActivationEntry currentEntry) {
                return type.matches(currentEntry);
            }
        });
    }

    /**
     * @return whether trusted storage holds a fulfillment activated with this key
     */
    public static boolean isActivatedKey(String key) {
        return !queryLicenses(new EntitlementQuery(Collections.singletonList(key))).isEmpty();
    }

    /**
     * @see #releaseLicenses(Collection)
     */
    public static List<String> releaseEntries(Collection<ActivationQuery.ActivationEntry> entries) {
        return releaseLicenses(new ArrayList<LicenseQuery.Entry>(entries));
    }

    public static List<LicenseQuery.Entry> queryLicenses(LicenseQuery x) {
        try {
            // Uses a non-activation executor, so a view never clears the license source.
            new ApplicationActivationExecution(false).execute(new String[]{"-view"}, false, x);
            return x.getMatchingEntries();
        } catch (DocumentOperationException ex) {
            return Collections.emptyList();
        }
    }

    private final static String INSTALL_HELP = (SystemUtilities.isMac() ? "Try running 'Install FLEXnet' from the Help menu." : "Try reinstalling " + Geneious.getName() + ".") + "  If the problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
    public final static String LAUNCH_FAILED_MESSAGE = "Failed to launch FLEXnet licensing service.  " + INSTALL_HELP;
    public final static String TRUSTED_STORAGE_MESSAGE = "Trusted Storage libraries are absent or do not match your version of Java. " + INSTALL_HELP;

    /**
     * This releases all the licences corresponding to the provided set of entitlement IDs.
     * Trial licences may not be returned.
     *
     * @param entitlementsToReturn The entitlement IDs for the specified licences.
     * @param needReloadingPlugins boolean value indicating if we need to reload all the plugins after removing all the Geneious plugin licenses.
     * @param deactivate boolean value indicating if the most recently activated key should be cleared and the Geneious licensing method used again.
     * @return boolean value indicating whether returning these licences was successful.
     */
    public static boolean returnLicenses(List<String> entitlementsToReturn, boolean needReloadingPlugins,
            boolean deactivate) {
        // Every key is checked before any return runs, so one trial key aborts the whole batch
        // with nothing released.
        for (String toReturn : entitlementsToReturn) {
            assert toReturn != null;
            if (ServerLicenseInformation.isTrial(toReturn)) {
                throw new IllegalStateException("Trying to return " + toReturn + ". Return of trial not allowed.");
            }
        }
        List<LicenseQuery.Entry> foundLicenses = queryLicenses(new EntitlementQuery(entitlementsToReturn));
        if (foundLicenses.isEmpty()) {
            Dialogs.showMessageDialog("You have no licenses that can be released.", "No Licenses", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        // Several entries can share a fulfillment, so returns are done once per distinct
        // fulfillment ID.
        Set<String> fileIds = new HashSet<String>();
        for (LicenseQuery.Entry foundLicence : foundLicenses) {
            fileIds.add(foundLicence.getFulfillmentId());
        }
        try {
            for (String fileId : fileIds) {
                ApplicationActivationExecution executor = new ApplicationActivationExecution(true);
                executor.execute(new String[]{"-return", fileId}, true);
                // Deactivation is repeated after every returned fulfillment; an exception part way
                // leaves earlier returns done and deactivation possibly applied.
                if (deactivate) {
                    Preferences fp = getFilePreferences();
                    fp.put("mostRecentlyActivated", "");
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
            }
        } catch (DocumentOperationException e) {
            showError("Release", e.getMessage());
            return false;
        } finally {
            // Plugins are reloaded even after a failed return, because some licenses may already
            // have gone.
            if (needReloadingPlugins) {
                PluginLicenses.refreshLicenses(true);
            }
        }
        return true;
    }

    /**
     * Returns a borrowed floating license to the server.
     *
     * @return whether the license was successfully returned.
     */
    public static boolean returnBorrowedLicense() {
        List<LicenseQuery.Entry> foundLicences = findLicenses(ApplicationActivationType.PRO_FLOATING);
        if (foundLicences == null || foundLicences.isEmpty()) {
            return false;
        }
        LicenseQuery.Entry foundLicense = foundLicences.get(0);
        if (foundLicense == null) {
            return false;
        }
        String fileId = foundLicense.getFulfillmentId();
        if (fileId != null) {
            try {
                String commServer = ServerFlexnetLicenseLoader.getServerAddress();
                ApplicationActivationExecution executor = new ApplicationActivationExecution(true);
                executor.execute(new String[] {"-rborrow", fileId, "-commServer", commServer}, false);
                GeneiousLicenseImplementation.reload(false);
                Dialogs.showMessageDialog("The license has been returned to the server.", "License Returned", null, Dialogs.DialogIcon.INFORMATION);
                return true;
            } catch (DocumentOperationException e) {
                showError("Borrow Return", e.getMessage());
                return false;
            }
        }
        return false;
    }

    private static void showError(String title, String message) {
        Dialogs.showMessageDialog(message, title + " Failed", null, Dialogs.DialogIcon.ERROR);
    }

    /**
     * Deletion failure is only logged, so the key is still served again. The method always returns
     * true; failures only show up in the log or the expiry dialog.
     */
    public static synchronized boolean reactivateLicense(String key, String uniqueID ) {
        try {
            new ApplicationActivationExecution(true).execute(new String[]{"-delete", uniqueID}, false);
            LOG.log(Level.FINE,uniqueID +"is deleted successfully");
        } catch (DocumentOperationException ex2) {
            LOG.log(Level.INFO, "Error deleting fid:"+ uniqueID + " exception:"+ex2.getMessage());
        }
        try {
            new ApplicationActivationExecution(true)
                    .execute(new String[]{"-served", "-entitlementID", key}, true);
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            LOG.log(Level.FINE,key + "is reactivated successfully");
        } catch (DocumentOperationException e) {
            LOG.log(Level.INFO,"Error reactivating license :" + key, e);
            LicenseDialogs.showSubscriptionExpired();
        }
        GeneiousLicenseImplementation.reload(true);
        return true;
    }

    public static String getEntitlementId(String newKey) {
        Map<String, Collection<LicenseQuery.Entry>> licensesByKey = Activation.getLicensesByKey();
        Collection<LicenseQuery.Entry> licenseInfos = licensesByKey.get(newKey);
        if (licenseInfos == null) {
            return null;
        }
        // Returns the fulfillment ID of an arbitrary entry for the key, or null if the key has no
        // entries.
        return licenseInfos.stream().findAny().map(LicenseQuery.Entry::getFulfillmentId).orElse(null);
    }

    public static ActivatedLicense getLicenseInfo(String entitlementId) {
        ActivatedLicense license = null;
        List<LicenseQuery.Entry> foundLicenses = queryLicenses(new EntitlementQuery(Collections.singletonList(entitlementId)));
        try {
            if (!foundLicenses.isEmpty())
            license = new ActivatedLicense(foundLicenses.get(0));
        }catch (InvalidLicenseException exception) {
            ApplicationLog.log("Exception in retrieving information for licenseKey from truststore" + exception.getMessage());
        }
       return license;
    }


}
