/*
 * Builds the submission dialog for a 16S web service job on the selected documents. The dialog has
 * a help pane, a job description filled in from the document names, an email field, and a location
 * combo box that exists only when H.k() returns false. The getters give the chosen description,
 * email and service URL. verifyOptionsAreValid checks the sequence limits set by
 * _16SClientDocumentOperation, the description length and the email syntax, and returns the first
 * error message or null. The Location enum maps each combo choice to its service URL.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.common.e.c;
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

public class _16SClientOptions extends Options {
    static final String EMAIL_OPTION = "email";
    static final String DESCRIPTION_OPTION = "description";

    static final String PRIVACY_POLICY_URL = c.i().d("WEBAPPS_PRIVACY_POLICY");
    static final String TERMS_OF_SERVICE_URL = c.i().d("WEBAPPS_TERMS_OF_SERVICE");

    public static final String LIMIT_SUPPORT_MESSAGE = "Please contact us using the 'Support' button if you would like to see this limit raised.";
    /**
     * This preference key is read in two places: by the OVERRIDE location, and by getServiceUrl
     * when there is no location combo.
     */
    private static final String OVERRIDE_URL_PREFERENCE = "16s.overrideUrl";

    private final AnnotatedPluginDocument[] documents;

    /**
     * Null exactly when H.k() returns true; getServiceUrl uses this to choose between the combo
     * value and the preference or production URL.
     */
    @Nullable
    private final ComboBoxOption<OptionValue> locationOption;

    public _16SClientOptions(AnnotatedPluginDocument[] documents) {
        this.documents = documents;

        Options informationOptions = new Options(_16SClientOptions.class);
        // A lambda is passed rather than a built pane, so the HTML pane is created only when the
        // component is asked for.
        informationOptions.addCustomComponent(() -> GTextPane.createHtmlPane(c.i().a("16S_WEBSERVICE_HELPTEXT"))).setSpanningComponent(true);

        addChildOptions("information", "Important Information", null, informationOptions);
        addLabel(" ");

        addStringOption(DESCRIPTION_OPTION, "Job Description:", "").setValue(defaultDescription(documents));
        addStringOption(EMAIL_OPTION, "Email:", "", "Required");

        if(!H.k()) {
            addLabel(" ");
            // The default choice is the first enum constant in declaration order, LOCAL. Both
            // restore flags are set so that restoring defaults or saved preferences also applies
            // to this combo.
            locationOption = addComboBoxOption("webappLocationOption",
                    "Webapp Location:",
                    Location.getValuesAsOptionValues(),
                    Location.getValuesAsOptionValues().get(0));
            locationOption.setRestoreDefaultApplies(true);
            locationOption.setRestorePreferenceApplies(true);
        }
        else {
            locationOption = null;
        }
    }

    /**
     * Derives the description from the document names. No documents gives "16S analysis". One
     * document named "Gut" gives "Gut - 16S analysis". Two or three give "16S analysis of " plus
     * the names joined by humanJoin. Five give "16S analysis of 5 documents". Any result over 500
     * characters falls back to "16S analysis", so the default always passes the 500-character
     * check in verifyOptionsAreValid.
     */
    private String defaultDescription(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> docs = Arrays.asList(documents);
        String ret = "16S analysis";
        if(docs.size() > 1) {
            String docsString;

            if(docs.size() > 3) {
                docsString = docs.size() + " documents";
            } else {
                docsString = StringUtilities.humanJoin(Lists.transform(docs, new Function<AnnotatedPluginDocument, String>() {
                    @Override
                    public String apply(AnnotatedPluginDocument annotatedPluginDocument) {
                        return annotatedPluginDocument.getName();
                    }
                }));
            }
            ret = "16S analysis of " + docsString;
        } else if(docs.size() == 1) {
            ret = docs.get(0).getName() + " - " + ret;
        }
        if(ret.length() > 500) {
            ret = "16S analysis";
        }
        return ret;
    }

    public String getJobDescription() {
        return getValueAsString(DESCRIPTION_OPTION);
    }

    public String getEmail() {
        return getValueAsString(EMAIL_OPTION);
    }

    /**
     * The combo stores the enum constant's name() as the option name, so the loop finds the
     * matching Location. A name that matches no constant throws IllegalArgumentException. Without
     * the combo, the override preference is used if set, and the production URL otherwise.
     */
    public String getServiceUrl() {
        if(locationOption != null) {
            String option = locationOption.getValue().getName();
            for (Location location : Location.values()) {
                if (location.name().equals(option)) {
                    return location.getUrl();
                }
            }
            throw new IllegalArgumentException("Option value for location had unexpected name of " + option);
        }
        else {
            String override = UserEditablePreferences.getUserEditablePreferences().get(OVERRIDE_URL_PREFERENCE, null);
            if(override != null) {
                return override;
            }
            return Location.PRODUCTION.getUrl();
        }
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        return new Dialogs.DialogOptions(new String[] {"Submit", "Cancel"}, "16S Biodiversity Tool");
    }

    /**
     * Checks run in a fixed order, and the first failure returns its message: maximum sequence
     * length, then nucleotide sequence count, then description length, then email. Null means all
     * checks passed.
     */
    public String verifyOptionsAreValid() {
        long maxAllowedLength = _16SClientDocumentOperation.getMaxSequenceLength();
        int maxLength = getMaxSequenceLength();
        if(maxLength > maxAllowedLength) {
            return "This operation is intended for running on 16S sequencing data sets where each sequence is no longer than " +
                    StringUtilities.commaFormat(maxAllowedLength) +
                    " bp but the selected sequences have a maximum length of " +
                    StringUtilities.commaFormat(maxLength) +
                    " bp. " + LIMIT_SUPPORT_MESSAGE;
        }
        long maxSequenceCount = _16SClientDocumentOperation.getMaxSequenceCount();
        // Only nucleotide sequences are counted, across all selected documents together.
        long numberOfSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        if(numberOfSequences > maxSequenceCount) {
            return "This operation may only be run on a maximum of " +
                    StringUtilities.commaFormat(maxSequenceCount) +
                    " sequences but " + StringUtilities.commaFormat(numberOfSequences) + " sequences are selected. " + LIMIT_SUPPORT_MESSAGE;
        }
        String description = getValueAsString(DESCRIPTION_OPTION);
        if(description.length() > 500) {
            return "The Job Description cannot be longer than 500 characters. Please enter a shorter description to proceed.";
        }
        try {
            // The InternetAddress constructor and validate() both throw AddressException for an
            // address that does not parse, so either failure gives the same HTML error.
            new InternetAddress(getValueAsString(EMAIL_OPTION)).validate();
            return null;
        } catch (AddressException ex) {
            return "<html><b>Invalid email address</b><br><br>You must provide a valid email address to use this service.<br><br>" +
                    "<a href=\"" + PRIVACY_POLICY_URL + "\">Privacy Policy</a></html>";
        }
    }

    /**
     * Returns the longest length across the documents; an empty array gives 0.
     */
    private int getMaxSequenceLength() {
        int max = 0;
        for(AnnotatedPluginDocument doc : documents) {
            max = Math.max(max, getSequenceLength(doc));
        }
        return max;
    }

    /**
     * Sequence documents report their own length, while other documents report the maximum length
     * of the sequences they hold. A missing or non-Integer field value counts as 0, so such a
     * document never fails the length check.
     */
    private static int getSequenceLength(AnnotatedPluginDocument doc) {
        Object o;
        if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            o = doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
        }
        else {
            o = doc.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        }
        if(o instanceof Integer) {
            return (Integer)o;
        }
        return 0;
    }

    /**
     * Declaration order sets the combo order. Each constant's name() is the stored option value,
     * and niceName is only used in the displayed label.
     */
    public enum Location {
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
        OVERRIDE("Preference (" + OVERRIDE_URL_PREFERENCE + ")") {
            @Override
            protected String getUrl() {
                // If the preference is unset, this falls back to the production URL.
                return UserEditablePreferences.getUserEditablePreferences().get(OVERRIDE_URL_PREFERENCE, PRODUCTION.getUrl());
            }
        },
        PRODUCTION("Production") {
            @Override
            protected String getUrl() {
                return c.i().d("16S_WEBSERVICE_LOCATION");
            }
        };

        private String niceName;

        Location(String niceName) {
            this.niceName = niceName;
        }

        protected abstract String getUrl();

        /**
         * Each label is HTML that shows the nice name with the URL in gray. The URL is resolved at
         * the moment the list is built, so the OVERRIDE label reflects the preference at that
         * time. The returned list cannot be modified.
         */
        static List<OptionValue> getValuesAsOptionValues() {
            List<OptionValue> values = new ArrayList<OptionValue>();
            for(Location location : Location.values()) {
                values.add(new OptionValue(location.name(), "<html>" + location.niceName + ": <font color=\"gray\">" + location.getUrl() + "</font></html>"));
            }
            return Collections.unmodifiableList(values);
        }
    }
}
