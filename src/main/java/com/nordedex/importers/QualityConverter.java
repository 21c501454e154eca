/*
 * Turns per-base quality character codes into quality scores under three encodings, and decides
 * which encoding a file uses. Two converters subtract a fixed offset; SolexaConverter applies a
 * logarithmic formula backed by a precomputed table. chooseConverter picks Sanger outright when
 * any code is below SOLEXA_MIN_QUALITY_CHAR. Otherwise it guesses a default from the first read
 * header via detectEncoding, shows a radio-button dialog in the client, and returns the converter
 * attached to the chosen QualityOptionValue.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextPane;

/**
* Provides a mechanism for converting between the different quality formats
*/
public abstract class QualityConverter {
    /**
     * These are character-code thresholds: any code below 59 rules out every encoding but Sanger,
     * and any code below 64 rules out Illumina 1.3-1.7.
     */
    private static final int SOLEXA_MIN_QUALITY_CHAR = 59;
    private static final int ILLUMINA13_MIN_QUALITY_CHAR = 64;

    protected QualityConverter() {}

    public abstract int convert(int quality);

    public static class SangerConverter extends OffsetConverter {
        public SangerConverter() {
            super((byte) 33);
        }
    }

    private static class OffsetConverter extends QualityConverter {
        private final int offset;

        OffsetConverter(int offset) {
            this.offset = offset;
        }

        /**
         * The (byte) cast wraps results outside -128..127. For example, with offset 33, code 73
         * gives 40.
         */
        public int convert(int quality) {
            return (byte) (quality - offset);
        }
    }

    public static class SolexaConverter extends QualityConverter {
        private static final int CACHE_SIZE = 300;
        private static final byte[] CACHE = new byte[CACHE_SIZE];
        static {
            for (int i = 0; i < CACHE_SIZE; i++) {
                CACHE[i] = computeQuality(i);
            }
        }

        /**
         * The result is truncated toward zero. Code 64 gives 10*log10(1+1) ≈ 3.01, so 3; code 59
         * gives 10*log10(10^-0.5+1) ≈ 1.19, so 1.
         */
        private static byte computeQuality(int solexaQuality) {
            //converts a solexa quality score to a sanger quality score
            int sangerQuality = (int) (10 * Math.log10(Math.pow(10, (solexaQuality-64)/ (double) 10) + 1));
            return (byte)sangerQuality;
        }

        public int convert(int quality) {
            // Codes 0 to 299 are served from the table filled in the static block; any other code
            // is computed on each call.
            if(quality >= 0 && quality < CACHE_SIZE) {
                return CACHE[quality];
            }
            return computeQuality(quality);
        }
    }

    public static class Illumina13Converter extends OffsetConverter {
        public Illumina13Converter() {
            super((byte) 64);
        }
    }

    static QualityConverter chooseConverter(String defaultName, String firstReadHeader, int[] qualities) throws DocumentImportException {

        final QualityOptionValue sangerIllumina18 = new QualityOptionValue("sanger", "Sanger / Illumina 1.8+", new SangerConverter());
        final QualityOptionValue solexa = new QualityOptionValue("solexa", "Solexa / Illumina 1.0 - 1.2", new SolexaConverter());
        final QualityOptionValue illumina13 = new QualityOptionValue("illumina13", "Illumina 1.3 - 1.7", new Illumina13Converter());

        // An empty qualities array leaves minQuality at Integer.MAX_VALUE, so the dialog path is
        // taken.
        int minQuality = Integer.MAX_VALUE;
        for (int quality : qualities) {
            minQuality = Math.min(minQuality, quality);
        }
        // Below the Solexa minimum only Sanger can fit, so no dialog is shown.
        if(minQuality < SOLEXA_MIN_QUALITY_CHAR) {
            return sangerIllumina18.converter;
        }

        List<QualityOptionValue> values = new ArrayList<QualityOptionValue>();
        values.add(sangerIllumina18);
        values.add(solexa);
        values.add(illumina13);
        // Codes from 59 to 63 rule out Illumina 1.3-1.7. Disabling it must happen before
        // detectEncoding, which checks isEnabled.
        if(minQuality < ILLUMINA13_MIN_QUALITY_CHAR) {
            illumina13.setEnabled(false);
        }
        QualityOptionValue defaultValue = detectEncoding(firstReadHeader, sangerIllumina18, solexa, illumina13);
        final QualityOptions qualityOptions = new QualityOptions(defaultName, values, defaultValue);
        final AtomicBoolean canceled = new AtomicBoolean();
        // Outside the client no dialog appears, canceled stays false, and the converter of the
        // detected default value is returned.
        if(Geneious.isClient()) {
            // invokeNowOrWait makes the calling thread wait for the user's answer before canceled
            // is read.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    canceled.set(!Dialogs.showOptionsDialog(qualityOptions, "Fastq Format", false));
                }
            });
        }
        if(canceled.get()) {
            // Closing the dialog without confirming aborts the whole import.
            throw new DocumentImportException.Canceled();
        }
        return qualityOptions.getConverter();
    }

    private static class QualityOptionValue extends Options.OptionValue {
        private QualityConverter converter;

        QualityOptionValue(String name, String label, QualityConverter converter) {
            super(name, label);
            this.converter = converter;
        }
    }

    private static class QualityOptions extends Options {
        private final RadioOption<QualityOptionValue> encodingOption;

        QualityOptions(String defaultName, List<QualityOptionValue> values, QualityOptionValue defaultValue) {

            JTextPane pane = new GTextPane();
            pane.setOpaque(false);
            pane.setContentType("text/html");
            pane.setEditable(false);
            pane.addHyperlinkListener(new DefaultHyperlinkListener());
            // The prompt shows defaultName and the label of the detected default.
            pane.setText("<html>" +
                    GuiUtilities.getHtmlHead() +
                    "What <a href=\"http://en.wikipedia.org/wiki/FASTQ_format#Encoding\">quality encoding</a> is used by " +
                    defaultName +
                    "?  Geneious thinks it is " + defaultValue.getLabel() + " format</html>"
            );
            addCustomComponent(pane);

            // The radio option holds the user's choice; getConverter reads its current value.
            encodingOption = addRadioOption("encoding", "", values, defaultValue, Alignment.VERTICAL_ALIGN);
        }

        QualityConverter  getConverter() {
            return encodingOption.getValue().converter;
        }
    }

    /**
     * Guesses from the colon count in the header. Fewer than four colons, exactly five, more than
     * six, or a space before the first colon all give Sanger. With no earlier space, six colons
     * give Sanger and four give Illumina 1.3-1.7, or Solexa when that option was disabled; for
     * example, 'r:1:2:3:4' gives Illumina 1.3-1.7.
     */
    private static QualityOptionValue detectEncoding(String firstReadHeader, QualityOptionValue sangerIllumina18, QualityOptionValue solexa, QualityOptionValue illumina13) {
        int occurrences = CharSequenceUtilities.count(':', firstReadHeader);
        if(occurrences < 4) {
            return sangerIllumina18;
        }
        int spaceIndex = firstReadHeader.indexOf(" ");
        if(spaceIndex == -1 || spaceIndex >= firstReadHeader.indexOf(":")) {
            if(occurrences == 6) {
                return sangerIllumina18;
            } else if(occurrences == 4) {
                if(illumina13.isEnabled()) {
                    return illumina13;
                }
                return solexa;
            }
        }
        return sangerIllumina18;
    }
}
