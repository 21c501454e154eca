/*
 * Produces a short one-line summary of only those option values that differ from their defaults.
 * It walks the top-level options, then any multiple-option groups, then child options recursively.
 * describeOptions starts the walk, appendOptions decides what has changed, appendOption formats
 * one label=value entry, and abbreviate keeps labels and values short. All of them write into one
 * shared StringBuilder, and an entry adds its separator only when text is already present, so the
 * output never begins with a separator.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collection;
import java.util.List;

/**
 * Used to provide a concise human readable description of options values selected.
 */
public class OptionsDescriber {

    /**
     * Generates a concise human readable description of the options values.  If the values match the default values
     * then an empty string is returned
     * @param options The options to describe
     * @return Differences in the values of options compared to their defaults
     */
    public static String describeOptions(Options options) {
        if (options == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        appendOptions(options, result);

        return result.toString();
    }

    private static void appendOptions(Options options, StringBuilder result) {
        if (options == null) {
            return;
        }
        for (Options.Option option : options.getOptions()) {
            // equals is called on the current value, so a null value here would throw. Changed
            // entries at this level are separated by "; ".
            boolean changed = !option.getValue().equals(option.getDefaultValue());

            if (changed) {
                appendOption(result, option, "; ");
            }
        }
        for(Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            boolean added = false;
            for(Options options2 : multipleOptions.getValues()) {
                // A group value is shown only if at least one of its options differs from its
                // default. Once shown, all of its options are written, changed or not, joined by
                // spaces, and consecutive shown values are joined by " + ".
                boolean allDefault = true;
                for(Options.Option option : options2.getOptions()) {
                    boolean changed = !option.getValue().equals(option.getDefaultValue());
                    if (changed) {
                        allDefault = false;
                    }
                }
                if(allDefault) {
                    continue;
                }
                if(added) {
                    result.append(" + ");
                }
                for(Options.Option option : options2.getOptions()) {
                    appendOption(result, option, " ");
                }
                added = true;
            }
        }
        // Child options come after this level's own options and groups, and are handled by the
        // same recursion.
        for (Options childOptions : options.getChildOptions().values()) {
            appendOptions(childOptions, result);
        }
    }

    private static void appendOption(StringBuilder result, Options.Option option, String separator) {
        // A disabled option contributes nothing, even if its value has changed.
        if (!option.isEnabled()) {
            return;
        }


        String displayedLabel = option.getDisplayedLabel();
        if (displayedLabel == null) {
            displayedLabel = "";
        }
        // A trailing ": " or ":" is dropped, so a label such as "Annotation type to truncate:"
        // ends up followed directly by "=".
        if (displayedLabel.endsWith(": ")) {
            displayedLabel = displayedLabel.substring(0, displayedLabel.length() - 2);
        }
        else if (displayedLabel.endsWith(":")) {
            displayedLabel = displayedLabel.substring(0, displayedLabel.length() - 1);
        }
        if (displayedLabel.equals(" ")) {
            displayedLabel = "";
        }
        // A boolean with no label would show only its value, with nothing to say what it refers
        // to, so it is left out.
        if (option instanceof Options.BooleanOption && displayedLabel.isEmpty()) {
            return;
        }
        String value = option.getHumanReadableString();
        // For choice-style values, the value's own label replaces the human-readable string.
        if (option.getValue() instanceof Options.OptionValue) {
            value = ((Options.OptionValue)option.getValue()).getLabel();
        }
        // Values starting with <html>, in any case, are first reduced to their text. The value is
        // then trimmed, stripped of any remaining tags and cut to about 20 characters.
        if (value.toLowerCase().startsWith("<html>")) {
            // convert the html to its text
            value = HtmlTextExtractor.extractText(value);
        }
        value = abbreviate(StringUtilities.stripHtmlTags(value.trim(), false), 20);


        if (result.length() > 0) {
            result.append(separator);
        }
        if (!displayedLabel.isEmpty()) {
            result.append(abbreviate(displayedLabel, 20)).append("=");
        }

        // String values are wrapped in single quotes. For example, a type option set to gene is
        // written as Annotation...='gene' once its label has been abbreviated.
        if (option instanceof Options.StringOption) {
            result.append("'");
        }

        result.append(value);

        if (option instanceof Options.StringOption) {
            result.append("'");
        }
    }

    private static String abbreviate(String s, int maxLength) {
        String breaks = " \t\r\n;,./!@#$%^&*()-=_+[]{}'\":<>?";
        if (s.length() <= maxLength) {
            return s;
        }
        // Strings within the limit are returned unchanged. Otherwise the cut falls at the first
        // break character between maxLength/2 and maxLength-2, or at maxLength-1 if there is none,
        // and "..." is added. With a limit of 20, "Annotation type to truncate" has a space at
        // index 10 and becomes "Annotation...". A 25-letter word with no break characters becomes
        // its first 19 letters plus "...", 22 characters in all.
        int result = maxLength - 1;
        for (int i = maxLength/2; i < maxLength-1; i++) {
            if (breaks.indexOf(s.charAt(i)) >= 0) {
                result = i;
                break;
            }
        }
        return s.substring(0, result) + "...";
    }
}
