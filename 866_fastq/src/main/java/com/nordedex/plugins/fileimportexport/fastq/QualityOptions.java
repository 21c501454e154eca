/*
 * Builds the import options that choose the QualityConverter for decoding FASTQ quality text.
 * createOptions uses the lowest quality value and the first header. With no header hint, all three
 * encodings are offered with Sanger preselected. A lowest value below 59 leaves Sanger as the only
 * choice, so no prompt is built. Otherwise radio choices are shown, with a default picked from the
 * header. getConverter returns the converter the second import pass decodes with.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.importers.QualityConverter;
import com.nordedex.importers.QualityDecoder;

import java.util.ArrayList;
import java.util.List;

public abstract class QualityOptions extends Options {
    /**
     * Records whether the caller's fileName was null. A true value makes the prompt refer to
     * "these files" instead of a single name.
     */
    private final boolean hasFileName;

    public abstract QualityConverter getConverter();

    QualityOptions(boolean hasFileName) {
        this.hasFileName = hasFileName;
    }

    public boolean getHasFileName() {
        return hasFileName;
    }

    public static QualityOptions createOptions(String fileName, String encodingHint, CharSequence qualities) throws DocumentImportException {
        QualityOptionValue sanger = new QualityOptionValue("sanger", "Sanger / Illumina 1.8+", new QualityConverter.SangerConverter());
        QualityOptionValue solexa = new QualityOptionValue("solexa", "Solexa / Illumina 1.0 - 1.2", new QualityConverter.SolexaConverter());
        QualityOptionValue illumina13 = new QualityOptionValue("illumina13", "Illumina 1.3 - 1.7", new QualityConverter.Illumina13Converter());
        List<QualityOptionValue> optionList = new ArrayList<QualityOptionValue>();
        optionList.add(sanger);
        optionList.add(solexa);
        optionList.add(illumina13);
        if(encodingHint == null) {
            return new QualityOptionsWithOptions(null, optionList, sanger, false);
        }
        // Example traces: a lowest value of 40 yields the single Sanger option. 60 disables
        // Illumina 1.3 but keeps the choice between Sanger and Solexa. 70 leaves all three
        // enabled. An empty quality array keeps Integer.MAX_VALUE, so all three are enabled.
        int[] qualityArray = QualityDecoder.toIntValues(qualities);
        int minQuality = Integer.MAX_VALUE;
        for(int c : qualityArray) {
            minQuality = Math.min(minQuality, c);
        }
        if(minQuality < 59) {
            return new QualityOptionsWithOnlyOneOption(fileName == null, sanger);
        }
        if(minQuality < 64) {
            illumina13.setEnabled(false);
        }
        QualityOptionValue defaultOption = pickDefaultValue(encodingHint, sanger, solexa, illumina13);
        return new QualityOptionsWithOptions(fileName, optionList, defaultOption, true);
    }

    /**
     * Only a header with exactly four colons and no space before its first colon picks something
     * other than Sanger. For "HWI:1:2:3:4" that is Illumina 1.3 when enabled, otherwise Solexa.
     */
    private static QualityOptionValue pickDefaultValue(String encodingHint, QualityOptionValue sanger, QualityOptionValue solexa, QualityOptionValue illumina13) {
        int colonCount = CharSequenceUtilities.count(':', encodingHint);
        if(colonCount < 4) {
            return sanger;
        }
        int space = encodingHint.indexOf(" ");
        // A space before the first colon, as in "r1 1:N:0:1", selects Sanger. A colon must exist
        // here because at least four were counted.
        if(space != -1 && space < encodingHint.indexOf(":")) {
            return sanger;
        }
        if(colonCount == 4) {
            return illumina13.isEnabled() ? illumina13 : solexa;
        }
        if(colonCount == 6) {
            return sanger;  //Sanger and version 1.8+ are both valid here
        }
        return sanger;
    }

    private static class QualityOptionsWithOptions extends QualityOptions {

        private final RadioOption<QualityOptionValue> radioOption;

        QualityOptionsWithOptions(String fileName, List<QualityOptionValue> optionList, QualityOptionValue defaultOption, boolean detected) {
            // getHasFileName is set by this call before the message below reads it.
            super(fileName == null);
            String message = "What <a href=\"http://en.wikipedia.org/wiki/FASTQ_format#Encoding\">quality encoding</a> is used by " +
                (getHasFileName() ? "these files" : fileName) + '?';
            if(detected) {
                // Added only when createOptions inspected real qualities, naming the preselected
                // encoding.
                message += "  Geneious thinks it is " + defaultOption.getLabel() +  " format";
            }
            addCustomComponent(GTextPane.createHtmlPane(message));
            // The radio's current value decides the converter, so a user's change of selection
            // replaces the detected default.
            radioOption = addRadioOption("encoding", "", optionList, defaultOption, Alignment.VERTICAL_ALIGN);
        }

        @Override
        public QualityConverter getConverter() {
            return radioOption.getValue().converter;
        }
    }

    private static class QualityOptionsWithOnlyOneOption extends QualityOptions {

        private final QualityOptionValue option;

        /**
         * Holds a single fixed converter and adds no UI components, so there is nothing for the
         * user to choose.
         */
        QualityOptionsWithOnlyOneOption(boolean hasName, QualityOptionValue option) {
            super(hasName);
            this.option = option;
        }

        @Override
        public QualityConverter getConverter() {
            return option.converter;
        }
    }

    /**
     * Pairs an option's name and label with the QualityConverter used when that option is
     * selected.
     */
    private static class QualityOptionValue extends OptionValue {
        private QualityConverter converter;

        QualityOptionValue(String name, String labels, QualityConverter converter) {
            super(name, labels);
            this.converter = converter;
        }
    }
}
