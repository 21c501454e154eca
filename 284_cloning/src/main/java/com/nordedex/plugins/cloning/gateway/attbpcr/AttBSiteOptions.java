package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import unnamed.AttBSiteSpec;

/**
 * Options for specifying the AttB sites used in Gateway cloning PCR
 */
public class AttBSiteOptions extends Options {

    /**
     * A combo box entry that pairs the site text with its AttBSiteSpec. Its name and label are
     * both the site name, with "r" added when the variant is oriented as the reversed flag says.
     */
    public static class AttBSiteOptionValue extends Options.OptionValue {
        public final AttBSiteSpec site;
        public final String sequenceText;

        public AttBSiteOptionValue(String sequenceText, AttBSiteSpec site, boolean reversed) {

            super(buildSiteName(site, reversed), buildSiteName(site, reversed));
            this.site = site;
            this.sequenceText = sequenceText;
        }

        private static String buildSiteName(AttBSiteSpec site, boolean reversed) {
            return site.toString() + (site.variant.orientedAs(reversed) ? "r" : "");
        }

        private NucleotideSequenceDocument toDocument() {
            String prettyName = getName();
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, sequenceText.length());
            // Tag the annotation with the AttB annotation group
            DefaultNucleotideSequence document = new DefaultNucleotideSequence(prettyName, prettyName + " site", sequenceText, new Date());
            SequenceAnnotation site = new SequenceAnnotation(prettyName, prettyName, new SequenceAnnotationInterval[]{interval});
            site.addQualifier("annotation group", Site.AttB.toString());
            document.setAnnotations(Collections.singletonList(site));
            // The annotation is added before reverse-complementing, so for a reverse variant it
            // moves with the sequence. For a forward variant the document is returned as it was
            // built.
            return this.site.variant.forward ? document : (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(document);
        }
    }

    private final ComboBoxOption<AttBSiteOptionValue> fivePrimeOption;
    private final ComboBoxOption<AttBSiteOptionValue> threePrimeOption;

    AttBSiteOptions() {
        beginAlignHorizontally("", true);
        // The default sense site is the first entry and the default antisense site is the second.
        // Each list must keep at least that many entries.
        fivePrimeOption = addComboBoxOption("fivePrime", "Sense attB site", fivePrimeValues, fivePrimeValues.get(0));
        threePrimeOption = addComboBoxOption("threePrime", "Antisense attB site", threePrimeValues, threePrimeValues.get(1));
        endAlignHorizontally();
    }
    
    /**
     * The two lists are static but declared below the constructor. Java runs static initialisers
     * before any instance can be built, so they are already filled when the constructor reads
     * them.
     */
    public static final List<AttBSiteOptionValue> fivePrimeValues = Arrays.asList(
            new AttBSiteOptionValue("ACAAGTTTGTACAAAAAAGCAGGCTTA", new AttBSiteSpec(Site.AttB, 1, true), true),
            new AttBSiteOptionValue("AGCCACTTTGTACAAGAAAGCTGT", new AttBSiteSpec(Site.AttB, 2, false), true),
            new AttBSiteOptionValue("ACAACTTTGTATAATAAAGTTGCT", new AttBSiteSpec(Site.AttB, 3, true), true),
            new AttBSiteOptionValue("AGCAACTTTGTATAGAAAAGTTGT", new AttBSiteSpec(Site.AttB, 4, false), true),
            new AttBSiteOptionValue("ACAACTTTGTATAGAAAAGTTGCT", new AttBSiteSpec(Site.AttB, 4, true), true),
            new AttBSiteOptionValue("ACAACTTTGTATACAAAAGTTGTG", new AttBSiteSpec(Site.AttB, 5, true), true)
    );
    public static final List<AttBSiteOptionValue> threePrimeValues = Arrays.asList(
            new AttBSiteOptionValue("GCAAGTTTGTACAAAAAAGCAGT", new AttBSiteSpec(Site.AttB, 1, true), false),
            new AttBSiteOptionValue("ACCACTTTGTACAAGAAAGCTGGGTA", new AttBSiteSpec(Site.AttB, 2, false), false),
            new AttBSiteOptionValue("ACAACTTTGTATAATAAAGTTGC", new AttBSiteSpec(Site.AttB, 3, false), false),
            new AttBSiteOptionValue("ACAACTTTGTATAATAAAGTTGT", new AttBSiteSpec(Site.AttB, 3, true), false),
            new AttBSiteOptionValue("ACAACTTTGTATAGAAAAGTTGGGTG", new AttBSiteSpec(Site.AttB, 4, false), false),
            new AttBSiteOptionValue("ACAACTTTGTATACAAAAGTTGT", new AttBSiteSpec(Site.AttB, 5, true), false)
    );

    SequenceDocument getFivePrimeSequence()  {
        return fivePrimeOption.getValue().toDocument();
    }

    SequenceDocument getThreePrimeSequence()  {
        return threePrimeOption.getValue().toDocument();
    }
}
