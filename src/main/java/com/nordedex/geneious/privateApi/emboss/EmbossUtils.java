package com.nordedex.geneious.privateApi.emboss;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Helpers shared by the tools that run EMBOSS programs.
 */
public final class EmbossUtils {
    private static final String EMBOSS_HOMEPAGE = "https://emboss.sourceforge.net/";

    private EmbossUtils() {
    }

    /** @return an html link to the EMBOSS home page, reading "EMBOSS" */
    public static String getEmbossHomepageLink() {
        return "<a href=\"" + EMBOSS_HOMEPAGE + "\">EMBOSS</a>";
    }

    /**
     * @param html      the text, html without the surrounding html tags
     * @param largeFont whether to use the normal font size rather than a smaller one
     * @return a component showing the text, whose links open in the web browser
     */
    public static JComponent createLinkComponent(String html, boolean largeFont) {
        JEditorPane pane = new JEditorPane("text/html", "<html>" + html + "</html>");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        if (!largeFont) {
            pane.setFont(pane.getFont().deriveFont(pane.getFont().getSize2D() - 2));
        }
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(new URI(e.getURL().toString()));
                } catch (Exception ignored) {
                    // no browser: the link just does nothing
                }
            }
        });
        return pane;
    }

    /**
     * @return a component naming the EMBOSS program a tool is based on, with the reference to cite
     */
    public static JComponent getCitationForTool(String programName, boolean largeFont) {
        return createLinkComponent("<center><i>Based on the " + getEmbossHomepageLink() + " tool " + programName + ".<br>"
                + "Rice P., Longden I. and Bleasby A. EMBOSS: The European Molecular Biology Open Software Suite. "
                + "Trends in Genetics 16(6):276-277 (2000)</i></center>", largeFont);
    }

    /**
     * The sequences of the documents (each sequence of a list or row of an alignment), with their residues as text for
     * an EMBOSS program.
     *
     * @param symbolsToStrip characters removed from the text (ones the EMBOSS program does not accept)
     * @param sequenceClass  the kind of sequences taken (e.g. {@link AminoAcidSequenceDocument}); others are skipped
     * @return each sequence and its text, in document order; gaps of alignment rows are kept
     */
    public static Map<SequenceDocument, String> extractSequenceStrings(AnnotatedPluginDocument[] documents, List<Character> symbolsToStrip,
                                                                       Class<? extends SequenceDocument> sequenceClass) throws DocumentOperationException {
        Map<SequenceDocument, String> result = new LinkedHashMap<SequenceDocument, String>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            if (pluginDocument instanceof SequenceAlignmentDocument) {
                sequences.addAll(((SequenceAlignmentDocument) pluginDocument).getSequences());
            } else if (pluginDocument instanceof SequenceListDocument) {
                sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());
            } else if (pluginDocument instanceof SequenceDocument) {
                sequences.add((SequenceDocument) pluginDocument);
            }
            for (SequenceDocument sequence : sequences) {
                if (!sequenceClass.isInstance(sequence)) {
                    continue;
                }
                StringBuilder text = new StringBuilder(sequence.getSequenceString());
                for (int i = text.length() - 1; i >= 0; i--) {
                    if (symbolsToStrip.contains(text.charAt(i))) {
                        text.deleteCharAt(i);
                    }
                }
                result.put(sequence, text.toString());
            }
        }
        return result;
    }

    /**
     * @param input       the document the sequences were made from
     * @param sequences   the sequences made ({@link SequenceDocument}s)
     * @param nameSuffix  added to the input's name to name a list of the results
     * @param groupInList whether several results go into one sequence list rather than each into its own document
     * @param alwaysList  whether even a single result goes into a sequence list
     * @return the result documents
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<AnnotatedPluginDocument> createResultsAnnotatedDocument(AnnotatedPluginDocument input, List sequences, String nameSuffix,
                                                                               boolean groupInList, boolean alwaysList) {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> made = new ArrayList<SequenceDocument>(sequences);
        if (made.isEmpty()) {
            return results;
        }
        if ((made.size() > 1 && groupInList) || alwaysList) {
            List<NucleotideSequenceDocument> nucleotides = new ArrayList<NucleotideSequenceDocument>();
            List<AminoAcidSequenceDocument> proteins = new ArrayList<AminoAcidSequenceDocument>();
            for (SequenceDocument sequence : made) {
                if (sequence instanceof NucleotideSequenceDocument) {
                    nucleotides.add((NucleotideSequenceDocument) sequence);
                } else {
                    proteins.add((AminoAcidSequenceDocument) sequence);
                }
            }
            DefaultSequenceListDocument list = proteins.isEmpty() ? DefaultSequenceListDocument.forNucleotideSequences(nucleotides)
                    : nucleotides.isEmpty() ? DefaultSequenceListDocument.forAminoAcidSequences(proteins)
                    : DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, proteins);
            list.setName(input.getName() + nameSuffix);
            results.add(DocumentUtilities.createAnnotatedPluginDocument(list));
        } else {
            for (SequenceDocument sequence : made) {
                results.add(DocumentUtilities.createAnnotatedPluginDocument(sequence));
            }
        }
        return results;
    }

    /**
     * Like {@link #extractSequenceStrings(AnnotatedPluginDocument[], List, Class)}, taking sequences of every kind.
     */
    public static Map<SequenceDocument, String> extractSequenceStrings(AnnotatedPluginDocument[] documents, List<Character> symbolsToStrip) throws DocumentOperationException {
        return extractSequenceStrings(documents, symbolsToStrip, SequenceDocument.class);
    }
}
