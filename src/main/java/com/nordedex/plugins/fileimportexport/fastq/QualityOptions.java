/*
 * Picks which quality encoding to offer or preselect for FASTQ import from the first record's name
 * and quality string, and exposes the chosen QualityEncoding through getConverter. create returns
 * one of two variants. The fixed Sanger variant has no controls and is used when the lowest
 * quality value rules out the other encodings. The other variant has an HTML prompt and a radio
 * group over Sanger, Solexa and Illumina 1.3. multipleFiles only changes the wording of that
 * prompt.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.importers.QualityDecoder;
import com.nordedex.importers.QualityEncoding;

import java.util.ArrayList;
import java.util.List;

public abstract class QualityOptions extends Options {
    private final boolean multipleFiles;

    QualityOptions(boolean thereAreMultipleFiles) {
        this.multipleFiles = thereAreMultipleFiles;
    }

    public abstract QualityEncoding getConverter();

    public boolean hasMultipleFiles() {
        return this.multipleFiles;
    }

    public static QualityOptions create(String fileName, String firstSequenceName, CharSequence firstQualities) throws DocumentImportException {
        QualityOptionValue sanger = new QualityOptionValue("sanger", "Sanger / Illumina 1.8+", new QualityEncoding.Sanger());
        QualityOptionValue solexa = new QualityOptionValue("solexa", "Solexa / Illumina 1.0 - 1.2", new QualityEncoding.Solexa());
        QualityOptionValue illumina13 = new QualityOptionValue("illumina13", "Illumina 1.3 - 1.7", new QualityEncoding.Illumina13());
        List<QualityOptionValue> allValues = new ArrayList();
        allValues.add(sanger);
        allValues.add(solexa);
        allValues.add(illumina13);
        if (firstSequenceName == null) {
            // Without a sample the prompt gets no guess sentence, and the null file name makes it
            // refer to these files.
            return new QualityOptionsWithOptions(null, allValues, sanger, false);
        } else {
            int[] qualities = QualityDecoder.getQualityValues(firstQualities);
            // Starts at Integer.MAX_VALUE, so an empty quality string passes both thresholds and
            // all three encodings stay enabled.
            int min = 2147483647;

            for(int quality : qualities) {
                min = Math.min(min, quality);
            }

            // Characters this low only occur in the Sanger encoding
            if (min < 59) {
                // e.g. a minimum of 40 gives the fixed Sanger variant, which has no radio buttons
                // to change it.
                return new QualityOptionsWithOnlyOneOption(fileName == null, sanger);
            } else {
                // e.g. a minimum of 60 keeps the choice but disables Illumina 1.3, while 70 leaves
                // all three enabled.
                if (min < 64) {
                    illumina13.setEnabled(false);
                }

                QualityOptionValue chosen = chooseValue(firstSequenceName, sanger, solexa, illumina13);
                return new QualityOptionsWithOptions(fileName, allValues, chosen, true);
            }
        }
    }

    // Guesses the encoding from the layout of the sequence name
    private static QualityOptionValue chooseValue(String name, QualityOptionValue illumina18, QualityOptionValue solexa, QualityOptionValue illumina13) {
        // Fewer than four colons, e.g. 'r1:5:7', picks Sanger / Illumina 1.8+.
        int colonCount = CharSequenceUtilities.count(':', name);
        if (colonCount < 4) {
            return illumina18;
        } else {
            int firstSpace = name.indexOf(" ");
            int firstColon = name.indexOf(":");
            // A space before the first colon also picks Sanger / Illumina 1.8+. Exactly four
            // colons picks Illumina 1.3, or Solexa if the minimum quality disabled Illumina 1.3.
            if (firstSpace != -1 && firstSpace < firstColon) {
                return illumina18;
            } else if (colonCount == 4) {
                return illumina13.isEnabled() ? illumina13 : solexa;
            } else {
                return colonCount == 6 ? illumina18 : illumina18;
            }
        }
    }

    private static class QualityOptionsWithOnlyOneOption extends QualityOptions {
        private final QualityOptionValue onlyOption;

        QualityOptionsWithOnlyOneOption(boolean thereAreMultipleFiles, QualityOptionValue onlyOption) {
            super(thereAreMultipleFiles);
            this.onlyOption = onlyOption;
        }

        public QualityEncoding getConverter() {
            return this.onlyOption.converter;
        }
    }

    private static class QualityOptionValue extends OptionValue {
        private QualityEncoding converter;

        QualityOptionValue(String name, String label, QualityEncoding converter) {
            super(name, label);
            this.converter = converter;
        }
    }

    private static class QualityOptionsWithOptions extends QualityOptions {
        private final RadioOption<QualityOptionValue> encodingOption;

        QualityOptionsWithOptions(String fileName, List<QualityOptionValue> allValues, QualityOptionValue defaultValue, boolean sayGeneiousThinks) {
            super(fileName == null);
            // super has already set hasMultipleFiles, so the prompt names the file only when one
            // file was given.
            String instruction = "What <a href=\"http://en.wikipedia.org/wiki/FASTQ_format#Encoding\">quality encoding</a> is used by " + (this.hasMultipleFiles() ? "these files" : fileName) + "?";
            if (sayGeneiousThinks) {
                instruction = instruction + "  Geneious thinks it is " + defaultValue.getLabel() + " format";
            }

            this.addCustomComponent(GTextPane.createHtmlPane(instruction));
            this.encodingOption = this.addRadioOption("encoding", "", allValues, defaultValue, Alignment.VERTICAL_ALIGN);
        }

        public QualityEncoding getConverter() {
            // Returns the converter of whichever radio value is selected at call time, not the
            // preselected default.
            return ((QualityOptionValue) this.encodingOption.getValue()).converter;
        }
    }
}
