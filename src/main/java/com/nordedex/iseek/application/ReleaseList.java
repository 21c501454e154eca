/*
 * Builds a panel of checkboxes listing the licenses the user may release, and turns the user's
 * choice into one combined release. create reads the current licensing state to gather candidates:
 * at most one site-wide method, an old-style concurrent license, activated personal licenses and
 * plugin licenses. Expired personal licenses are set aside and are released without being offered.
 * getWhatToRelease wraps the chosen items in a CompositeRelease, whose getChanges performs each
 * release and reports which items were released and which failed. Each ReleaseItem supplies a
 * checkbox label, an optional notice title, and whether it is major; major items are released
 * last.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.ActivationQuery;
import com.nordedex.activation.ActivationQuery.ActivationEntry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.ActivationLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.VendorStringLicense;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

class ReleaseList extends JPanel {
    /**
     * Collects at most one site-wide method (Zalravio, FlexNet server or cloud), an optional
     * old-style concurrent license, activated non-trial personal licenses and plugin licenses.
     */
    static ReleaseList create() {
        // Items in releasable become checkboxes. Items in autoRelease are never shown and are
        // always included by getLicensesToRelease.
        List<ReleaseItem> releasable = new ArrayList<ReleaseItem>();
        List<ReleaseItem> autoRelease = new ArrayList<ReleaseItem>();
        // The site-wide branches are exclusive: the cloud logout item is only offered when the
        // method is neither Zalravio nor Flexnet_server.
        LicensingMethod licensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();
        if(licensingMethod == LicensingMethod.Zalravio) {
            releasable.add(new ZalravioRelease());
        } else if(licensingMethod == LicensingMethod.Flexnet_server) {
            releasable.add(new FlexNetServerRelease());
        } else if(GeneiousLicenseImplementation.isCloudLicense()) {
            releasable.add(new CloudLogoutRelease());
        }

        if (GeneiousLicenseImplementation.oldStyleConcurrentRegistered()) {
            releasable.add(new OldConcurrentRelease());
        }

        for(ActivationEntry entry : Activation.getEntries(ApplicationActivationType.PUBLISHER_SINGLE_USER)) {
            // Trial keys and keys that are not activated are skipped, as is any entry whose
            // ActivationLicense constructor throws InvalidLicenseException.
            if(VendorStringLicense.isTrial(entry.getKey()) || !Activation.isActivatedKey(entry.getKey())) {
                continue;
            }
            ActivationLicense license;
            try {
                license = new ActivationLicense(entry);
            } catch (InvalidLicenseException e) {
                continue;
            }
            PersonalLicenseRelease item = new PersonalLicenseRelease(entry, license);
            // A license whose expiry date is before now is released without a checkbox. A license
            // with no expiry date, or a future one, is offered to the user.
            if(license.getExpiryDate() != null && license.getExpiryDate().before(new Date())) {
                autoRelease.add(item);
            } else {
                releasable.add(item);
            }
        }
        // Plugin items are appended last, so they follow the site-wide and personal items in the
        // panel.
        releasable.addAll(getPluginReleasables());
        return new ReleaseList(releasable, autoRelease);
    }

    private static List<PluginRelease> getPluginReleasables() {
        List<PluginRelease> releases = new ArrayList<PluginRelease>();
        // Keeps only entries that lack the single-user feature; these are handled as plugin
        // licenses.
        List<ActivationEntry> pluginLicenses = Activation.queryEntries(new ActivationQuery() {
            protected boolean inRelevantFulfillment(ActivationEntry entry) {
                return !entry.getFeatures().contains(ApplicationActivationType.PUBLISHER_SINGLE_USER.feature);
            }
        });
        for (ActivationEntry plugin : pluginLicenses) {
            License.PluginLicense license = PluginLicenses.findLicenseByFeature(plugin.getKey());
            boolean hasPluginLicense = license != null;
            // Without a matching plugin license, the name comes from the description, which must
            // start with NAME= and contain a semicolon. For example, "NAME=Foo;X" gives "Foo".
            String id = hasPluginLicense ? license.getName() : plugin.getDescription().substring("NAME=".length(), plugin.getDescription().indexOf(";"));
            if("Geneious Pro Floating".equals(id)){//the floating license is not offered here
                continue;
            }
            releases.add(new PluginRelease(plugin, hasPluginLicense ? license.getName() : id, hasPluginLicense));
        }
        return releases;
    }

    private final List<ReleasableCheckbox> checkboxes = new ArrayList<ReleasableCheckbox>();
    /**
     * Holds the expired personal licenses from create; it is fixed at construction.
     */
    private final List<ReleaseItem> licensesToReleaseWithoutEvenAsking;

    private ReleaseList(List<ReleaseItem> ReleaseItemList, List<ReleaseItem> autoRelease) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // One checkbox per offered item, stacked vertically in the order create built them.
        for(ReleaseItem releaseItem : ReleaseItemList) {
            ReleasableCheckbox checkBox = new ReleasableCheckbox(releaseItem);
            checkboxes.add(checkBox);
            add(checkBox);
        }
        licensesToReleaseWithoutEvenAsking = autoRelease;
    }


    /**
     * The composite gets a freshly built list, so later checkbox changes do not affect it.
     */
    ReleaseItem getWhatToRelease() {
        return new CompositeRelease(getLicensesToRelease());
    }

    int getReleaseCount() {
        return getLicensesToRelease().size();
    }

    /**
     * Auto-release items come first, followed by the checked items. When exactly one checkbox
     * exists, its item is included whether or not it is checked. For example, one expired license
     * plus a single unchecked server checkbox gives two items.
     */
    private List<ReleaseItem> getLicensesToRelease() {
        List<ReleaseItem> licensesToRelease = new ArrayList<ReleaseItem>(licensesToReleaseWithoutEvenAsking);
        if(checkboxes.size() == 1) {
            licensesToRelease.add(checkboxes.get(0).releasable);
        } else {
            for (ReleasableCheckbox checkBox : checkboxes) {
                if(checkBox.isSelected()) {
                    licensesToRelease.add(checkBox.releasable);
                }
            }
        }
        return licensesToRelease;
    }

    private static class ReleasableCheckbox extends GCheckBox {
        private final ReleaseItem releasable;

        ReleasableCheckbox(ReleaseItem releasable) {
            super();
            this.releasable = releasable;
            setText(releasable.getDetails());
        }
    }
    private static String getLicenseDescription() {
        String licenseDescription = GeneiousLicenseImplementation.getLicenseDescription();
        licenseDescription = stripHtmlTags(licenseDescription);
        return licenseDescription;
    }

    /**
     * Only these three tags are handled. For example, "Name<br>Key <b>A</b>" becomes "Name. Key
     * A".
     */
    private static String stripHtmlTags(String licenseDescription) {
        licenseDescription = licenseDescription.replace("<br>", ". ");
        licenseDescription = licenseDescription.replace("<b>", "");
        licenseDescription = licenseDescription.replace("</b>", "");
        return licenseDescription;
    }

    int checkboxCount() {
        return checkboxes.size();
    }

    private static class ZalravioRelease implements ReleaseItem {
        private final String description;

        private ZalravioRelease(){
            description = getLicenseDescription();
        }

        /**
         * Always reports success: the preferred method becomes Flexnet_local and the license
         * implementation reloads.
         */
        public ReleaseChanges getChanges() {
            // Nothing on the Zalravio server is released. Only the local preference changes.
            LicensingMethod.setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseChanges(Collections.<ReleaseItem>singletonList(this), Collections.<ReleaseItem>emptyList());
        }

        public boolean isMajor() {
            return true;
        }

        public String getTitle() {
            return null;
        }

        public String getDetails() {
            return description;
        }
    }


    private static class PluginRelease extends ActivationRelease {
        private final String licenseName;
        private final boolean hasPluginLicense;
        PluginRelease(ActivationEntry plugin, String displayName, boolean hasPluginLicense) {
            // The base description gains a " license" suffix, and the activation key is the part
            // that getDetails abbreviates.
            super(plugin, displayName + " license", plugin.getKey());
            this.licenseName = displayName;
            this.hasPluginLicense = hasPluginLicense;
        }

        public String getTitle() {
            return null;
        }

        public ReleaseChanges getChanges() {
            ReleaseChanges changes = super.getChanges();
            // The local plugin license is removed by name only when it exists and the activation
            // release result reports hasNoRemovals(). That is the same outcome CompositeRelease
            // counts as released.
            if (hasPluginLicense && changes.hasNoRemovals()) {
                PluginLicenses.removeLicenseByName(licenseName);
            }
            return changes;
        }

        public boolean isMajor() {
            return false;
        }
    }


    private static class OldConcurrentRelease implements ReleaseItem {
        private final LicenseInformation oldStyleInfo;

        OldConcurrentRelease() {
            // Read once at construction, even when the old-style concurrent license is not in use.
            oldStyleInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();
        }

        public ReleaseChanges getChanges() {
            // A null or false result counts as failure and leaves preferences alone. On success,
            // the preferred method switches to Geneious only if isMajor, which reads live state,
            // says the license is currently in use.
            Boolean released = GeneiousLicenseImplementation.clearOldStyleConcurrent();
            if(released != null && released) {
                if(isMajor()) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
                return new ReleaseChanges(Collections.<ReleaseItem>singletonList(this), Collections.<ReleaseItem>emptyList());
            } else {
                return new ReleaseChanges(Collections.<ReleaseItem>emptyList(), Collections.<ReleaseItem>singletonList(this));
            }
        }

        public String getTitle() {
            return null;
        }

        public boolean isMajor() {
            return GeneiousLicenseImplementation.isOldStyleConcurrent();
        }

        public String getDetails() {
            // The shared description ends with the computer-license note, which is cut off before
            // tags are stripped. The key is shown by its last six characters: a key ending
            // "ABC123" adds ". Key ends with ABC123".
            String description = LicenseDialogs.getLicenseDescription(oldStyleInfo, oldStyleInfo.isExpiredAt(new Date()), true);
            assert description.endsWith(LicenseDialogs.computerLicenseNote);
            description = description.substring(0, description.length() - LicenseDialogs.computerLicenseNote.length());
            String licenseKey = oldStyleInfo.getKey();
            description = stripHtmlTags(description);
            description += ". Key ends with " + licenseKey.substring(licenseKey.length() - 6);
            return description;
        }
    }

    private static class FlexNetServerRelease implements ReleaseItem {
        private final String description;

        private FlexNetServerRelease() {
            description = getLicenseDescription();
        }

        public ReleaseChanges getChanges() {
            // On failure preferences are untouched. On success the preferred method falls back to
            // Flexnet_local and the license implementation reloads.
            if(!GeneiousLicenseImplementation.releaseFlexNetServerLicense()) {
                return new ReleaseChanges(Collections.<ReleaseItem>emptyList(), Collections.<ReleaseItem>singletonList(this));
            } else {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                GeneiousLicenseImplementation.reload(false);
                return new ReleaseChanges(Collections.<ReleaseItem>singletonList(this), Collections.<ReleaseItem>emptyList());
            }
        }

        public boolean isMajor() {
            return true;
        }

        public String getTitle() {
            return null;
        }

        public String getDetails() {
            return description;
        }
    }

    private static abstract class ActivationRelease implements ReleaseItem {
        private final ActivationEntry activation;
        private final String baseDescription;
        private final String licenseKey;

        public ActivationRelease(ActivationEntry activation, String baseDescription, String licenseKey) {
            this.activation = activation;
            this.baseDescription = baseDescription;
            this.licenseKey = licenseKey;
        }

        public ReleaseChanges getChanges() {
            // The messages from releaseEntries are joined with no separator. Any non-empty text is
            // shown in a dialog and the item is reported as failed.
            String errors = StringUtilities.join("", Activation.releaseEntries(Collections.<ActivationEntry>singletonList(activation)));
            if(!errors.isEmpty()) {
                Dialogs.showMessageDialog(errors, "Release Failed");
                return new ReleaseChanges(Collections.<ReleaseItem>emptyList(), Collections.<ReleaseItem>singletonList(this));
            }
            // Only a major activation, such as the currently activated personal license, switches
            // the preferred method to Geneious and reloads.
            if(isMajor()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                GeneiousLicenseImplementation.reload(false);
            }
            return new ReleaseChanges(Collections.<ReleaseItem>singletonList(this), Collections.<ReleaseItem>emptyList());
        }

        public String getDetails() {
            String description = baseDescription;
            // For a key with dashes, only the part from the last dash on is shown:
            // "ABCD-1234-WXYZ" gives ". Key ends with -WXYZ". A key without dashes is shown whole
            // after a colon.
            if(licenseKey.contains("-")) {
                description += ". Key ends with " + licenseKey.substring(licenseKey.lastIndexOf("-"));
            } else {
                description += ": " + licenseKey;
            }
            return description;
        }
    }
    private static class PersonalLicenseRelease extends ActivationRelease {
        final boolean currentlyActivated;

        public PersonalLicenseRelease(ActivationEntry licenseActivation, ActivationLicense license) {
            super(licenseActivation, stripHtmlTags(LicenseDialogs.getLicenseDescription(license, license.isExpiredAt(new Date()), true)), license.getKey());
            // Major exactly when this entry's key equals the key of the currently activated
            // non-trial single-user license.
            currentlyActivated = licenseActivation.getKey().equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
        }

        public String getTitle() {
            return "Personal licenses can only be released twice every six months.";
        }

        public boolean isMajor() {
            return currentlyActivated;
        }
    }

    private static class CompositeRelease implements ReleaseItem {
        private final List<ReleaseItem> releases;

        public CompositeRelease(List<ReleaseItem> releases) {
            this.releases = releases;
        }

        public ReleaseChanges getChanges() {
            // The first major item found is held back and released after all non-major items, so
            // its preference switch and reload happen last.
            ReleaseItem major = null;
            for (ReleaseItem release : releases) {
                if(release.isMajor()) {
                    major = release;
                    break;
                }
            }

            List<ReleaseItem> removed = new ArrayList<ReleaseItem>();
            List<ReleaseItem> failed = new ArrayList<ReleaseItem>();
            for (ReleaseItem release : releases) {
                if(release.isMajor()) {
                    continue;
                }
                // Each non-major item's getChanges runs once. If its result reports
                // hasNoRemovals() the item goes to removed; otherwise it goes to failed.
                if(release.getChanges().hasNoRemovals()) {
                    removed.add(release);
                } else {
                    failed.add(release);
                }
            }

            if(major != null) {
                if(major.getChanges().hasNoRemovals()) {
                    removed.add(major);
                } else {
                    failed.add(major);
                }
            }
            return new ReleaseChanges(removed, failed);
        }

        public String getTitle() {
            // The set drops duplicate titles, so several personal licenses produce their shared
            // notice only once. Set order is not fixed, so joined titles may appear in any order.
            Set<String> descriptions = new HashSet<String>();
            for (ReleaseItem release : releases) {
                String title = release.getTitle();
                if(title != null) {
                    descriptions.add(title);
                }
            }
            if(descriptions.isEmpty()) {
                return null;
            } else {
                return StringUtilities.join("\n", descriptions);
            }
        }

        public boolean isMajor() {
            // Major status is decided per member inside getChanges, so asking the composite itself
            // throws.
            throw new UnsupportedOperationException("Do not call this on composite!");
        }
        public String getDetails() {
            // Shows each member's details on its own line, in the order the members were selected.
            return getDescriptionList("\n", releases);
        }
    }

    protected static String getDescriptionList(String separator, List<ReleaseItem> licensesToRelease) {
        // Lists.transform returns a lazy view, so getDetails is called on each item while the join
        // runs.
        return StringUtilities.join(separator, Lists.transform(licensesToRelease, new Function<ReleaseItem, String>() {
            @Override
            public String apply(ReleaseItem releaseItem) {
                return releaseItem.getDetails();
            }
        }));
    }

    private static class CloudLogoutRelease implements ReleaseItem {

        public ReleaseChanges getChanges() {
            // The logout operation is looked up by its ID at release time. If it is absent, a
            // dialog explains and the item is reported as failed.
            DocumentOperation OPERATION = PluginUtilities.getDocumentOperation("com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLogoutDocumentOperation");
            if(OPERATION == null) {
                Dialogs.showMessageDialog("Geneious Cloud Plugin is missing or out of date. For assistance " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".",
                        "Cloud Functionality Missing");
                return new ReleaseChanges(Collections.<ReleaseItem>emptyList(), Collections.<ReleaseItem>singletonList(this));
            }
            try {
                // Runs with no documents, using the options the operation builds for an empty
                // document list.
                OPERATION.performOperation(Collections.<AnnotatedPluginDocument>emptyList(), ProgressListener.EMPTY, OPERATION.getOptions(Collections.<AnnotatedPluginDocument>emptyList()));
            } catch (DocumentOperationException e) {
                // A canceled logout shows no error dialog but still counts as failed.
                if(!(e instanceof DocumentOperationException.Canceled)) {
                    ErrorUtilities.showError(e, "Genious Account Logout Failed", Dialogs.DialogIcon.INFORMATION);
                }
                return new ReleaseChanges(Collections.<ReleaseItem>emptyList(), Collections.<ReleaseItem>singletonList(this));
            }
            return new ReleaseChanges(Collections.<ReleaseItem>singletonList(this), Collections.<ReleaseItem>emptyList());
        }

        public String getTitle() {
            return null;
        }

        public boolean isMajor() {
            // Major only while a cloud license is in effect, checked each time it is asked.
            return GeneiousLicenseImplementation.isCloudLicense();
        }

        @Override
        public String getDetails() {
            return "Geneious Account.";
        }
    }

}
