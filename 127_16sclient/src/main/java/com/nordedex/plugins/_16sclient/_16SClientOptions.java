/*
 * Builds the submission dialog for the 16S service. It offers an editable job description, a
 * required email field, and a webapp location chooser that appears only when
 * BuildEnvironment.isRelease() is false. The constructor keeps the selected documents, and
 * verifyOptionsAreValid later uses them to check the longest sequence and the nucleotide sequence
 * count against limits from _16SClientDocumentOperation. It also checks the email address.
 * getWebappUrl turns the location choice into a URL; without the chooser it uses a preference
 * override or the production URL. The Location enum supplies both the combo box entries and their
 * URLs.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.common.BuildEnvironment;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.ResourceLookup;

public class _16SClientOptions extends Options {
    static final String EMAIL_OPTION = "email";
    static final String DESCRIPTION_OPTION = "description";
    /**
     * Used as the link in the invalid-email message.
     */
    static final String PRIVACY_POLICY_URL = ResourceLookup.getInstance().getUrl("WEBAPPS_PRIVACY_POLICY");
    static final String TERMS_OF_SERVICE_URL = ResourceLookup.getInstance().getUrl("WEBAPPS_TERMS_OF_SERVICE");
    public static final String CONTACT_SUPPORT_MESSAGE = "Please contact us using the 'Support' button if you would like to see this limit raised.";

    /**
     * Kept only for validation; the options themselves never read their contents.
     */
    private final AnnotatedPluginDocument[] documents;
    /**
     * Null exactly when isRelease() is true. getWebappUrl branches on this to choose between the
     * combo value and the preference lookup.
     */
    @Nullable private final ComboBoxOption<OptionValue> locationOption;

    public _16SClientOptions(AnnotatedPluginDocument[] selectedAnnotatedDocuments) {
        this.documents = selectedAnnotatedDocuments;
        Options information = new Options(_16SClientOptions.class);
        information.addCustomComponent(GTextPane.createHtmlPane(ResourceLookup.getInstance().getText("16S_WEBSERVICE_HELPTEXT"))).setSpanningComponent(true);
        addChildOptions("information", "Important Information", null, information);
        addLabel(" ");
        addStringOption(DESCRIPTION_OPTION, "Job Description:", "").setValue(createDefaultDescription(selectedAnnotatedDocuments));
        addStringOption(EMAIL_OPTION, "Email:", "", "Required");

        // The webapp location can only be chosen when the build check returns false
        if(!BuildEnvironment.isRelease()) {
            addLabel(" ");
            locationOption = addComboBoxOption(
                    "webappLocationOption",
                    "Webapp Location:",
                    Location.getValuesAsOptionValues(),
                    Location.getValuesAsOptionValues().get(0)
            );
            // Both flags let the chosen location be reset to its default and remembered between
            // uses of the dialog.
            locationOption.setRestoreDefaultApplies(true);
            locationOption.setRestorePreferenceApplies(true);
        } else {
            locationOption = null;
        }
    }

    /**
     * With several documents, the result is "16S analysis of " followed by the joined document
     * names. One document named X gives "X - 16S analysis". An empty selection gives "16S
     * analysis".
     */
    private String createDefaultDescription(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> docs = Arrays.asList(documents);
        String description = "16S analysis";
        if(docs.size() > 1) {
            // Lists.transform returns a lazy view, so each name is read when humanJoin walks the
            // list.
            return description + " of " + StringUtilities.humanJoin(Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {

                @Override
                public String apply(@Nullable AnnotatedPluginDocument input) {
                    return getDocumentName(input);
                }

                private String getDocumentName(AnnotatedPluginDocument document) {
                    return document.getName();
                }
            }));
        } else if(docs.size() == 1) {
            return docs.get(0).getName() +  " - " + description;
        }
        return description;
    }

    public String getJobDescription() {
        return getValueAsString(DESCRIPTION_OPTION);
    }

    public String getEmail() {
        return getValueAsString(EMAIL_OPTION);
    }

    /**
     * Each combo value's name is a Location constant's name(), as built in
     * getValuesAsOptionValues. The loop therefore maps it back to the same constant, and the
     * exception is reached only for a value outside that list.
     */
    public String getWebappUrl() {
        if(locationOption != null) {
            String optionName = locationOption.getValue().getName();
            for(Location location : Location.values()) {
                if(location.name().equals(optionName)) {
                    return location.getUrl();
                }
            }
            throw new IllegalArgumentException("Option value for location had unexpected name of " + optionName);
        } else {
            // In this branch the override preference still takes effect, using the same key that
            // the OVERRIDE constant reads.
            String url = UserEditablePreferences.getUserEditablePreferences().get(OVERRIDE_URL_PREF_KEY, null);
            if(url != null) {
                return url;
            } else {
                return Location.PRODUCTION.getUrl();
            }
        }
    }

    public Dialogs.DialogOptions getDialogOptions() {
        return new Dialogs.DialogOptions(new String[] {"Submit", "Cancel"}, "16S Biodiversity Tool");
    }

    /**
     * Returns null when everything passes, otherwise the message for the first failed check. The
     * checks run in order: longest sequence, then sequence count, then email. For example, a
     * sequence longer than the limit is reported even if the email is also invalid.
     */
    public String verifyOptionsAreValid() {
        long maxSequenceLength = _16SClientDocumentOperation.getMaxSequenceLength();
        int longestSequence = getMaxSequenceLength();
        if(longestSequence > maxSequenceLength) {
            return "This operation is intended for running on 16S sequencing data sets where each sequence is no longer than " + StringUtilities.commaFormat(maxSequenceLength) + " bp " +
                    "but the selected sequences have a maximum length of " + StringUtilities.commaFormat(longestSequence) + " bp. " + CONTACT_SUPPORT_MESSAGE;
        }

        long maxSequences = _16SClientDocumentOperation.getMaxSequenceCount();
        // Counts only nucleotide sequences across all selected documents.
        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        if(sequenceCount > maxSequences) {
            return "This operation may only be run on a maximum of " + StringUtilities.commaFormat(maxSequences) + " sequences but " +
                    StringUtilities.commaFormat(sequenceCount) + " sequences are selected. " + CONTACT_SUPPORT_MESSAGE;
        }

        try {
            // The AddressException is caught both from parsing in the constructor and from the
            // stricter validate() call, so malformed and invalid addresses give the same message.
            new InternetAddress(getValueAsString(EMAIL_OPTION)).validate();
        } catch (AddressException e) {
            // Returned as HTML so the dialog can show bold text and a clickable privacy policy
            // link.
            return "<html><b>Invalid email address</b><br><br>You must provide a valid email address to use this service.<br><br>" +
                    "<a href=\"" + PRIVACY_POLICY_URL + "\">Privacy Policy</a></html>";
        }

        return null;
    }

    /**
     * Starts at 0, so an empty selection, or documents with no readable length, pass the length
     * check.
     */
    private int getMaxSequenceLength() {
        int max = 0;
        for (AnnotatedPluginDocument document : this.documents) {
            max = Math.max(max, getDocumentSequenceLength(document));
        }
        return max;
    }

    /**
     * Sequence documents report their own length. Any other document class is asked for its
     * maximum sequence length. A missing or non-Integer value counts as 0.
     */
    private static int getDocumentSequenceLength(AnnotatedPluginDocument document) {
        Object val;
        if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            val = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
        } else {
            val = document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        }
        if(val instanceof Integer) {
            return (Integer)val;
        } else {
            return 0;
        }
    }

    /**
     * Shared by the OVERRIDE constant's label and URL, and by the release branch of getWebappUrl.
     */
    private static final String OVERRIDE_URL_PREF_KEY = "16s.overrideUrl";

    /**
     * Each constant overrides getUrl. Declaration order sets the combo box order, so LOCAL, being
     * first, is the default the constructor picks.
     */
    public static enum Location {
        LOCAL("Local") {
            @Override
            protected String getUrl() {
                return "http://localhost:8080";
            }
        },
        STAGING("Staging") {
            @Override
            protected String getUrl() {
                return "https://16s-staging.example";
            }
        },
        OVERRIDE("Preference ("+OVERRIDE_URL_PREF_KEY+")") {
            @Override
            protected String getUrl() {
                // Falls back to the production URL when the preference is unset.
                return UserEditablePreferences.getUserEditablePreferences().get(OVERRIDE_URL_PREF_KEY, PRODUCTION.getUrl());
            }
        },
        PRODUCTION("Production") {
            @Override
            protected String getUrl() {
                return ResourceLookup.getInstance().getUrl("16S_WEBSERVICE_LOCATION");
            }
        };

        private String niceName;

        private Location(String niceName) {
            this.niceName = niceName;
        }

        protected abstract String getUrl();

        /**
         * Calls getUrl on each constant every time it runs. The constructor calls it twice, once
         * for the values and once for the default.
         */
        static List<OptionValue> getValuesAsOptionValues() {
            List<OptionValue> values = new ArrayList<OptionValue>();
            for (Location location : values()) {
                // The stored name is the enum name that getWebappUrl matches. The HTML label only
                // adds the readable name and the URL shown in gray.
                values.add(new OptionValue(location.name(), "<html>" + location.niceName + ": <font color=\"gray\">" + location.getUrl() + "</font></html>"));
            }
            return Collections.unmodifiableList(values);
        }
    }
}
