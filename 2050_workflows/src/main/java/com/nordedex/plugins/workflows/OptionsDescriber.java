/*
 * Turns an Options tree into a short one-line text that lists only options whose values differ
 * from their defaults. describeOptions starts the recursion. appendOptions visits this level's
 * plain options, then each multiple-options group, then child options depth-first. appendOption
 * formats one name=value pair, shortening labels and values with abbreviate.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collection;
import java.util.List;

/**
* Generates a text description of an Options object.
*/
public class OptionsDescriber {
    public static String describeOptions(Options options) {
        if(options == null) {
            // A null Options yields an empty string rather than an exception.
            return "";
        }
        StringBuilder result = new StringBuilder();
        appendOptions(options, result);
        return result.toString();
    }

    /**
     * Appends the option values that differ from their defaults as text to the output string builder,
     * then does the same for all child options.
     *
     * Uses the option label (displayed label) if available.
     */
    private static void appendOptions(Options opts, StringBuilder result) {
        if(opts == null) {
            return;
        }
        for(Options.Option o : opts.getOptions()) {
            // Only changed values are written, each separated from earlier text by "; ".
            if(!o.getValue().equals(o.getDefaultValue())) {
                appendOption(result, o, "; ");
            }
        }
        List <Options.MultipleOptions> multipleOptions = opts.getMultipleOptions();
        for(Options.MultipleOptions mo : multipleOptions) {
            // Entries of one group are joined with " + ". An entry is written only if at least one
            // of its options differs from its default, and then all of its options are written,
            // separated by spaces, including the unchanged ones.
            boolean seenFirst = false;
            for(Options childOpts : mo.getValues()) {
                boolean allDefaults = true;
                for(Options.Option childOpt : childOpts.getOptions()) {
                    if(!childOpt.getValue().equals(childOpt.getDefaultValue())) {
                        allDefaults = false;
                    }
                }
                if(!allDefaults) {
                    if(seenFirst) {
                        result.append(" + ");
                    }
                    for(Options.Option childOpt : childOpts.getOptions()) {
                        appendOption(result, childOpt, " ");
                    }
                    seenFirst = true;
                }
            }
        }
        // Children are described after this level's own options, in the order
        // getChildOptions().values() returns them.
        for(Options child : opts.getChildOptions().values()) {
            appendOptions(child, result);
        }

    }

    private static void appendOption(StringBuilder result, Options.Option o, String separator) {
        // Disabled options are left out even when their value was changed.
        if(!o.isEnabled()) {
            return;
        }
        String name = o.getDisplayedLabel();
        if(name == null) {
            name = "";
        }
        // The trailing colon is stripped from the label, so "Number of nucleotides to take from
        // each sequence:" loses its final ":".
        if(name.endsWith(": ")) {
            name = name.substring(0, name.length()-2);
        } else if(name.endsWith(":")) {
            name = name.substring(0, name.length()-1);
        }
        if(name.equals(" ")) {
            name = "";
        }
        if(o instanceof Options.BooleanOption && name.isEmpty()) {
            return;      // Both value and name are implicit for a BooleanOption.
        }
        String valueString = o.getValueAsString();
        Object value = o.getValue();
        // For values of type OptionValue, the label is shown instead of the value string.
        if(value instanceof Options.OptionValue) {
            valueString = ((Options.OptionValue)value).getLabel();
        }
        if(valueString.toLowerCase().startsWith("<html>")) {
            valueString = HtmlTextExtractor.a(valueString);
        }
        // The value is trimmed before it is shortened, so surrounding whitespace does not count
        // toward the 20 characters.
        valueString = abbreviate(valueString.trim(), 20);
        // The separator goes before every pair except the very first one in the whole result, so
        // the first pair written inside a nested group still gets one when earlier text exists.
        if(result.length() > 0) {
            result.append(separator);
        }
        if(!name.isEmpty()) {
            result.append(abbreviate(name, 20)).append("=");
        }
        // String values are wrapped in single quotes; other types are written bare.
        if(o instanceof Options.StringOption) {
            result.append("'");
        }
        result.append(valueString);
        if(o instanceof Options.StringOption) {
            result.append("'");
        }
    }

    /**
     * Strings of at most maxLength are returned unchanged. Longer ones are cut at the first
     * splitting character found from maxLength/2 up to maxLength-2, or else at maxLength-1, and
     * "..." is appended. For "Annotation type to truncate" with 20, the space at index 10 is the
     * first hit, giving "Annotation...".
     */
    private static String abbreviate(String s, int maxLength) {
        String splittingChars = " \t\r\n;,./!@#$%^&*()-=_+[]{}'\":<>?";
        if(s.length() <= maxLength) {
            return s;
        }
        int lastSplit = maxLength-1;
        for(int i = maxLength/2; i < maxLength-1; i++) {
            if(splittingChars.indexOf(s.charAt(i)) >= 0) {
                lastSplit = i;
                break;
            }
        }
        return s.substring(0, lastSplit)+"...";
    }
}
