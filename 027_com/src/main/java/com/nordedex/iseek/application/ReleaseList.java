/*
 * Builds a vertical panel of checkboxes, one per licensing system that can be released, and turns
 * the user's choice into one composite release. create() gathers entries from the current
 * licensing method, any old-style concurrent registration and current non-trial activations, and
 * each entry gets a checkbox labelled with its details. getWhatToRelease() wraps the chosen
 * entries in a CompositeRelease whose getSummary() releases them and sorts them into released and
 * failed lists. Entries marked required may switch the preferred licensing method and reload
 * licensing, so the composite releases the first required entry after all the others.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.ActivationLicenseInformation;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ServerLicenseInformation;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

/**
 * View to show the different licensing systems that can be released
 */
class ReleaseList extends JPanel {
    /**
     * Builds one entry per releasable licensing system. At most one of the Zalravio, FlexNet
     * server or cloud entries is added, followed by an optional old-style concurrent entry and any
     * activated single-user licenses.
     */
    static ReleaseList create() {
        List<ReleaseEntry> releasable = new ArrayList<ReleaseEntry>();
        // At most one of the three server-style entries is added: Zalravio and FlexNet server are
        // chosen by licensing method, and the cloud entry only when neither of those matches.
        LicensingMethod licensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();
        if(licensingMethod == LicensingMethod.Zalravio) {
            releasable.add(new ZalravioRelease());
        }
        else if(licensingMethod == LicensingMethod.Flexnet_server) {
            releasable.add(new FlexNetServerRelease());
        } else if (GeneiousLicenseImplementation.isCloudLicense()) {
            releasable.add(new CloudLogoutRelease());
        }
        // Checked separately from the method above, so an old-style concurrent entry can appear
        // alongside any of those entries.
        if(GeneiousLicenseImplementation.oldStyleConcurrentRegistered()) {
            releasable.add(new OldStyleConcurrentRelease());
        }

        Iterable<ActivationType.Entry> entries = Activation.queryLicenses(ApplicationActivationType.DEFAULT_TYPES);
        for (ActivationType.Entry entry : entries) {
            try {
                //trial licenses can't be released, so only non-trial current licenses are listed
                if(!ServerLicenseInformation.isTrial(entry.getKey()) && Activation.isCurrentLicense(entry.getKey())) {
                    ActivationLicenseInformation licenseInfo = new ActivationLicenseInformation(entry);
                    releasable.add(new FlexNetSingleUserRelease(entry, licenseInfo));
                }
            } catch (InvalidLicenseException e) {
                // A license that cannot be loaded is logged by feature id and left out, and the
                // loop goes on to the next activation.
                ApplicationLog.error("FID" + entry.getFeatureId() + " cannot be load from trust-store: " + e.getMessage());
            }
        }
        return new ReleaseList(releasable);
    }

    /**
     * Holds one checkbox per entry, in the order the constructor received them; the release list
     * is rebuilt from these on each call.
     */
    private final List<ReleasableCheckbox> checkboxes = new ArrayList<ReleasableCheckbox>();

    private ReleaseList(List<ReleaseEntry> releasable) {
        // Stacks the checkboxes vertically, in the order create() added the entries.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        for (ReleaseEntry entry : releasable) {
            ReleasableCheckbox releasableCheckbox = new ReleasableCheckbox(entry);
            checkboxes.add(releasableCheckbox);
            add(releasableCheckbox);
        }
    }

    ReleaseEntry getWhatToRelease() {
        // Wraps the current selection; with several checkboxes and none selected, the composite
        // holds no entries and its summary has two empty lists.
        return new CompositeRelease(getLicensesToRelease());
    }

    int getReleaseCount() {
        // Recomputed from the checkboxes on each call, so it follows the selection at that moment;
        // with a single checkbox it is always 1.
        return getLicensesToRelease().size();
    }

    private List<ReleaseEntry> getLicensesToRelease() {
        List<ReleaseEntry> toRelease = new ArrayList<ReleaseEntry>();
        if (checkboxes.size() == 1) {
            //a single license is released whether or not its checkbox is selected
            toRelease.add(checkboxes.get(0).releasable);
        } else {
            for (ReleasableCheckbox checkbox : checkboxes) {
                if (checkbox.isSelected()) {
                    toRelease.add(checkbox.releasable);
                }
            }
        }
        return toRelease;
    }

    /**
     * Checkbox that keeps the entry it stands for, so each selected box maps straight back to an
     * entry.
     */
    private static class ReleasableCheckbox extends GCheckBox {
        private final ReleaseEntry releasable;

        ReleasableCheckbox(ReleaseEntry releasable) {
            this.releasable = releasable;

            // The label is the entry's getDetails() text, read once when the box is built.
            setText(releasable.getDetails());
        }
    }

    private static String getLicenseDescription() {
        // Used by the Zalravio and FlexNet server entries, which each read it once in their
        // constructors.
        return stripHtmlTags(GeneiousLicenseImplementation.getLicenseDescription());
    }

    private static String stripHtmlTags(String s) {
        // Turns line breaks into sentence breaks and drops only bold tags; other markup is left as
        // is. Example: "Pro<br><b>Expires soon</b>" becomes "Pro. Expires soon".
        return s.replace("<br>", ". ").replace("<b>", "").replace("</b>", "");
    }

    int checkboxCount() {
        // Counts every listed entry whatever is selected, unlike getReleaseCount, which counts
        // only what would be released.
        return checkboxes.size();
    }

    /**
     * Entry for the Zalravio method; it is always required, so a composite releases it after the
     * other selected entries.
     */
    private static class ZalravioRelease implements ReleaseEntry {
        private final String description;

        public ZalravioRelease() {
            // Read at construction, so the label shows licensing as it was when the list was
            // built.
            description = getLicenseDescription();
        }

        /**
         * Nothing is released on a server here. Switching the preferred method to local FlexNet
         * and reloading moves away from Zalravio, and the result always reports success.
         */
        @Override
        public ReleaseSummary getSummary() {
            LicensingMethod.setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseSummary(Collections.singletonList((ReleaseEntry) this), Collections.<ReleaseEntry>emptyList());
        }

        @Override
        public boolean isRequired() {
            return true;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getDetails() {
            return description;
        }
    }

    /**
     * Entry for an old-style concurrent registration, listed whenever one is registered, even if
     * it is not the license in use.
     */
    private static class OldStyleConcurrentRelease implements ReleaseEntry {
        private final LicenseInformation licenseInfo;

        OldStyleConcurrentRelease() {
            this.licenseInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();
        }

        @Override
        public ReleaseSummary getSummary() {
            // A null result counts as failure, like false; only true marks the entry as released.
            Boolean cleared = GeneiousLicenseImplementation.clearOldStyleConcurrent();
            if(cleared != null && cleared) {
                // Only while old-style concurrent is the active license does clearing it switch
                // the preferred method to Geneious and reload licensing.
                if(isRequired()) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
                return new ReleaseSummary(Collections.singletonList((ReleaseEntry) this), Collections.<ReleaseEntry>emptyList());
            } else {
                return new ReleaseSummary(Collections.<ReleaseEntry>emptyList(), Collections.singletonList((ReleaseEntry) this));
            }
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public boolean isRequired() {
            return GeneiousLicenseImplementation.isOldStyleConcurrent();
        }

        @Override
        public String getDetails() {
            // The description ends with the system-wide notice, which is cut off here before the
            // tags are stripped.
            String details = LicenseDialogs.describeLicense(licenseInfo, licenseInfo.isExpiredAt(new Date()), true);
            assert details.endsWith(LicenseDialogs.systemWideNotice);
            details = details.substring(0, details.length() - LicenseDialogs.systemWideNotice.length());
            String key = licenseInfo.getKey();
            // Shows only the last six characters of the key; for example, a key "1234-567890"
            // gives "Key ends with 567890".
            return stripHtmlTags(details) + ". Key ends with " + key.substring(key.length() - 6);
        }

    }

    /**
     * Entry for a FlexNet server license; it is always required, so a composite releases it after
     * any non-required entries.
     */
    private static class FlexNetServerRelease implements ReleaseEntry {
        private final String description;

        public FlexNetServerRelease() {
            description = getLicenseDescription();
        }

        @Override
        public ReleaseSummary getSummary() {
            // On success the preferred method falls back to local FlexNet and licensing reloads;
            // on failure nothing changes and the entry is reported as failed.
            if (GeneiousLicenseImplementation.releaseFlexNetServerLicense()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                GeneiousLicenseImplementation.reload(false);
                return new ReleaseSummary(Collections.singletonList((ReleaseEntry) this), Collections.<ReleaseEntry>emptyList());
            } else {
                return new ReleaseSummary(Collections.<ReleaseEntry>emptyList(), Collections.singletonList((ReleaseEntry) this));
            }
        }

        @Override
        public boolean isRequired() {
            return true;
        }

        @Override
        public String getTitle() {
            return null;
        }
       
        @Override
        public String getDetails() {
            return description;
        }
    }

    /**
     * Base for entries backed by a single activation; subclasses supply isRequired and getTitle.
     */
    private static abstract class ActivatedLicenseRelease implements ReleaseEntry {
        private final ActivationType.Entry activation;
        private final String description;
        private final String key;

        public ActivatedLicenseRelease(ActivationType.Entry activation, String description, String key) {
            this.activation = activation;
            this.description = description;
            this.key = key;
        }

        @Override
        public ReleaseSummary getSummary() {
            // releaseLicenses returns error messages, which are joined with no separator; an empty
            // result means the release succeeded.
            String releaseErrors = StringUtilities.join("", Activation.releaseLicenses(Collections.singletonList(activation)));
            if(!releaseErrors.isEmpty()) {
                // The errors are shown to the user and the entry is reported as failed, and the
                // preferred method is left untouched.
                Dialogs.showMessageDialog(releaseErrors, "Release Failed");
                return new ReleaseSummary(Collections.<ReleaseEntry>emptyList(), Collections.singletonList((ReleaseEntry) this));
            }

            // Only releasing the license currently in use moves the preferred method to Geneious
            // and reloads licensing.
            if (isRequired()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                GeneiousLicenseImplementation.reload(false);
            }

            return new ReleaseSummary(Collections.singletonList((ReleaseEntry) this), Collections.<ReleaseEntry>emptyList());
        }

        @Override
        public String getDetails() {
            String details = description;
            // A key with dashes shows only its last group, dash included: "AAAA-BBBB-CCCC" gives
            // "Key ends with -CCCC". A key without a dash is shown whole after a colon.
            if(key.contains("-")) {
                details += ". Key ends with " + key.substring(key.lastIndexOf("-"));
            } else {
                details += ": " + key;
            }
            return details;
        }
    }

    /**
     * Entry for an activated single-user license; it is required only when it is the license
     * currently activated.
     */
    private static class FlexNetSingleUserRelease extends ActivatedLicenseRelease {
        final boolean currentlyActivated;

        public FlexNetSingleUserRelease(ActivationType.Entry entry, ActivationLicenseInformation licenseInfo) {
            // The description is built once here, with expiry judged at the time of construction.
            super(entry, stripHtmlTags(LicenseDialogs.describeLicense(licenseInfo, licenseInfo.isExpiredAt(new Date()), true)), licenseInfo.getKey());
            // Compares with the key of the currently activated non-trial single-user license; a
            // different or null key leaves this false.
            this.currentlyActivated = entry.getKey().equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
        }

        @Override
        public String getTitle() {
            // This is the only entry type here that supplies a title, a confirmation message that
            // CompositeRelease.getTitle gathers.
            return LicenseDialogs.buildReleaseConfirmMessage();
        }

        @Override
        public boolean isRequired() {
            return currentlyActivated;
        }
    }

    /**
     * Releases a group of entries as one and reports the released and failed entries together;
     * isRequired must not be called on it.
     */
    private static class CompositeRelease implements ReleaseEntry {
        private final List<ReleaseEntry> licenses;

        public CompositeRelease(List<ReleaseEntry> licenses) {
            this.licenses = licenses;
        }

        @Override
        public ReleaseSummary getSummary() {
            // Finds the first entry marked required; it is held back and released after every
            // entry that is not required.
            ReleaseEntry required = null;
            for (ReleaseEntry licence : licenses) {
                if(licence.isRequired()) {
                    required = licence;
                    break;
                }
            }

            List<ReleaseEntry> norm = new ArrayList<ReleaseEntry>();
            List<ReleaseEntry> error = new ArrayList<ReleaseEntry>();
            // Each non-required entry's getSummary() is called once here; an empty second list
            // means it succeeded, so it goes to norm, and otherwise to error.
            for (ReleaseEntry license : licenses) {
                if(license.isRequired()) {
                    continue;
                }
                if(license.getSummary().isSecondaryEmpty()) {
                    norm.add(license);
                } else {
                    error.add(license);
                }
            }
            // Released last, because releasing a required entry may switch the preferred licensing
            // method and reload licensing.
            if(required != null) {
                if(required.getSummary().isSecondaryEmpty()) {
                    norm.add(required);
                } else {
                    error.add(required);
                }
            }

            return new ReleaseSummary(norm, error);
        }

        @Override
        public String getTitle() {
            // The set drops duplicate titles, so two single-user entries with the same
            // confirmation message show it once; the join order follows the set's iteration order.
            Set<String> titles = new HashSet<String>();
            for (ReleaseEntry releasable : licenses) {
                String title = releasable.getTitle();
                if(title != null) {
                    titles.add(title);
                }
            }
            // Returns null when no entry has a title.
            if(titles.isEmpty()) {
                return null;
            }
            return StringUtilities.join("\n", titles);
        }

        @Override
        public boolean isRequired() {
            // Required status belongs only to single entries; the composite sorts its entries
            // itself in getSummary.
            throw new UnsupportedOperationException("Do not call this on composite!");
        }

        @Override
        public String getDetails() {
            return getDescriptionList("\n", licenses);
        }
    }

    /**
     * Joins each entry's getDetails() text, in list order, with the given separator.
     */
    protected static String getDescriptionList(String separator, List<ReleaseEntry> licensesToRelease) {
        return StringUtilities.join(separator, licensesToRelease.stream()
                .map(input -> input.getDetails())
                .collect(Collectors.toList()));
    }

    /**
     * Entry that logs out of the Geneious Account by running the cloud plugin's logout operation.
     */
    private static class CloudLogoutRelease implements ReleaseEntry {
        @Override
        public ReleaseSummary getSummary() {
            // Looked up by class name, so the result is null when the plugin is absent or does not
            // provide that operation.
            DocumentOperation operation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLogoutDocumentOperation");

            if (operation == null) {
                Dialogs.showMessageDialog("Geneious Cloud Plugin is missing or out of date. For assistance " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".", "Cloud Functionality Missing");
                return new ReleaseSummary(Collections.<ReleaseEntry>emptyList(), Collections.singletonList((ReleaseEntry) this));
            }

            try {
                // Runs with no documents, a no-op progress listener and options built for an empty
                // selection.
                operation.performOperation(Collections.<AnnotatedPluginDocument>emptyList(), ProgressListener.EMPTY, operation.getOptions(Collections.<AnnotatedPluginDocument>emptyList()));
                return new ReleaseSummary(Collections.singletonList((ReleaseEntry) this), Collections.<ReleaseEntry>emptyList());
            } catch (DocumentOperationException e) {
                // A cancellation by the user shows no dialog, but the entry is still reported as
                // failed.
                if (!(e instanceof DocumentOperationException.Canceled)) {
                    ErrorUtilities.showErrorDialog(e, "Geneious Account Logout Failed", Dialogs.DialogIcon.INFORMATION);
                }
                return new ReleaseSummary(Collections.<ReleaseEntry>emptyList(), Collections.singletonList((ReleaseEntry) this));
            }
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public boolean isRequired() {
            // Required whenever the current license is a cloud license.
            return GeneiousLicenseImplementation.isCloudLicense();
        }

        @Override
        public String getDetails() {
            return "Geneious Account.";
        }
    }
}
