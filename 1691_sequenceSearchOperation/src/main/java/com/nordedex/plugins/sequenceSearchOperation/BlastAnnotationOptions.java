/*
 * Builds the combined settings for annotating DNA by BLAST from three groups: a child group
 * choosing the annotation type and genetic code, the options of the Transfer Annotations
 * generator, and the sequence search options reshaped for a protein query. The constructor fills
 * them in a fixed order, and the transfer options are loaded before the BLAST options because the
 * similarity slider added there writes into them. Both external pieces are looked up through
 * PluginUtilities, and construction throws DocumentOperationException if either is missing.
 * Package-level getters hand the chosen values and the looked-up generator and operation to the
 * code that runs the annotation.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.options.SliderFieldIntegerOption;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;

public class BlastAnnotationOptions extends Options {
    /**
     * Shared starting similarity: the slider starts at this value and the transfer options'
     * "similarity" is set to it, so both agree until the user moves the slider.
     */
    private static final int defaultSimilarity = 95;

    // Whether general options are created instead of options for specific documents
    private final boolean generalOptions;

    private Options transferOptions;
    private SequenceSearchOptions blastOptions;
    private SequenceAnnotationGenerator annotationGenerator;
    private SequenceSearchOperation searchOperation;
    private ComboBoxOption<OptionValue> annotationTypeOption;
    private ComboBoxOption<GeneticCodeOption> geneticCodeOption;

    /**
     * Order matters: loadTransferOptions must assign transferOptions before initBlastOptions adds
     * the slider whose listener writes into it.
     */
    public BlastAnnotationOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange, boolean generalOptions) throws DocumentOperationException {
        this.generalOptions = generalOptions;
        addAnnotationTypeOptions(documents);
        loadTransferOptions(selectionRange);
        initBlastOptions();
    }

    private void addAnnotationTypeOptions(final AnnotatedPluginDocument[] documents) {
        // The first entry, "CDS", becomes the default type.
        final List<OptionValue> annotationTypes = Arrays.stream(new String[]{"CDS", "mRNA", "ORF"})
                .map(s -> new OptionValue(s, s))
                .collect(Collectors.toList());

        addChildOptions("selectAnnotations", "Select Annotations:", "", new Options() {
            {
                // The anonymous subclass's instance initializer runs inside
                // addAnnotationTypeOptions, so these outer fields are assigned before the
                // constructor moves on.
                annotationTypeOption = addComboBoxOption("annotationTypesForBlast", "Type:", annotationTypes, annotationTypes.get(0));
                geneticCodeOption = GeneticCodeOption.addGeneticCodeOption(this, "AnnotateByBlastGeneticCode", "Genetic code:");
                // Called only after geneticCodeOption is assigned, because it writes into that
                // option.
                applyDocumentGeneticCode(documents);
            }

            @Override
            public String getOptionsHelp() {
                return "<html>Annotate by BLAST takes putative protein coding regions of DNA sequences such as ORFs, CDS or mRNA and translates those queries to blastp against an AA database. The returned hits are back-translated and annotated on the original DNA sequence.<br><br>" +
                        "The blastp program is used against an AA database as proteins are normally more conserved than DNA. Please let us know if this does not suit your needs</html>";
            }
        }, true);
    }

    /**
     * Copies the genetic code of the first document only; with no documents, or no genetic code
     * field on that document, the option keeps its default.
     */
    private void applyDocumentGeneticCode(AnnotatedPluginDocument[] documents) {
        if (documents == null || documents.length < 1) {
            return;
        }
        Object fieldValue = documents[0].getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode());
        if (fieldValue == null) {
            return;
        }
        GeneticCode genCode = GeneticCode.valueOf(fieldValue.toString());
        if (genCode != null) {
            geneticCodeOption.setValue(new GeneticCodeOption(genCode));
        }
    }

    /**
     * Fetches the "sequenceSearch" operation, builds its options for a protein query, then forces
     * the values Annotate by BLAST needs and hides the settings it fixes itself.
     */
    private void initBlastOptions() throws DocumentOperationException {
        DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("sequenceSearch");
        if (documentOperation == null) {
            throw new DocumentOperationException("Could not find the sequenceSearch operation. Please make sure blast is enabled");
        }
        searchOperation = (SequenceSearchOperation) documentOperation;

        // A protein document is passed so the search options are created for an amino-acid query,
        // matching the translated queries sent to blastp.
        AnnotatedPluginDocument fakeDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("Fake sequence", "QQQQQ"));
        blastOptions = searchOperation.createSearchOptions(fakeDocument, generalOptions);

        // Show a message explaining how Annotate by BLAST uses the search
        blastOptions.setInfoMessage("<html>Annotate by BLAST uses blastp to query your translated DNA sequences against an AA " +
                "database as proteins are normally more conserved than DNA. Please let us know if this does not " +
                "suit your needs.<br><br>Annotate by BLAST will also work with Custom BLAST and your own AA databases." +
                "</html>");

        // remove the recommended database field so that the DB Options are regenerated
        blastOptions.setRemoveRecommendedDatabase(true);

        // Sets the DB list to the protein list.
        blastOptions.setAlphabet(SequenceDocument.Alphabet.PROTEIN);

        // Only the matching region is wanted as the sequence is annotated directly
        blastOptions.setMatchingRegionOnly(true);

        // Hide the whatToRetrieve and extendedRegionSize options
        if (blastOptions.getWhatToRetrieveOption() != null) {
            blastOptions.getWhatToRetrieveOption().setHidden(true);
        }
        if (blastOptions.getExtendedRegionSizeOption() != null) {
            blastOptions.getExtendedRegionSizeOption().setHidden(true);
        }

        // Switch the region option to a query region option
        blastOptions.useQueryRegionOption();

        // Integer slider from 0 to 100, starting at 95.
        SliderFieldIntegerOption option = new SliderFieldIntegerOption("similarity", "Similarity:", 0, 100, defaultSimilarity);

        // Mirrors every slider change into the transfer options; moving it to 80 sets both the
        // value and the default of "similarity" there to 80.
        option.addChangeListener(() -> setOptionValue("similarity", transferOptions, option.getValue()));

        blastOptions.addCustomOption(option);

        // setOptionValue changes both the current value and the default, so a reset to defaults
        // keeps these forced values.
        setOptionValue("typeOfSearchCombo", blastOptions, SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
        setOptionValue("whatToRetrieve", blastOptions, SequenceSearchOptions.RETRIEVE_MATCHING_REGION);
        setOptionValue("extendedRegionSize", blastOptions, 2);
        setOptionValue("showMessageOnNoResults", blastOptions, false);

        setOptionValue("truncateAnnotationsInQueryCentricView",  blastOptions, Boolean.FALSE);

        // Only the default changes here; the current maxHits value is left as it is.
        setOptionDefaultValue("maxHits", blastOptions, 1);

        // Hidden by name as well, for when the getters above return null but an option with that
        // name exists.
        hideOption("whatToRetrieve", blastOptions);
        hideOption("extendedRegionSize", blastOptions);

        // The query input method group must exist and is hidden; if it is missing, construction
        // fails with IllegalStateException.
        Options options = blastOptions.getChildOptions().get("queryInputMethod");
        if (options == null) {
            throw new IllegalStateException("could not find queryInputMethod option");
        }
        options.setVisible(false);
        addChildOptions("blastAnnotationOptions", "BLAST Options:", "", blastOptions, true);
    }

    /**
     * Looks up the Transfer Annotations generator by class name and takes its general or
     * document-specific options, then presets transfer behaviour.
     */
    private void loadTransferOptions(SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        annotationGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.transferAnnotations.TransferAnnotationsGenerator");
        if (annotationGenerator == null) {
            throw new DocumentOperationException("Transfer Annotations plugin is not enabled");
        }

        DefaultAminoAcidSequence sequence = new DefaultAminoAcidSequence("Test", "MKIRSQVGMVLNLDKCIGCHTCSVTCKNVWTSREGVEYAWFNNVETKPGQGFPTDWENQEK");
        DefaultAminoAcidSequence header =  new DefaultAminoAcidSequence("Test", "MKIRSQVGMVLNLDKCIGCHTCSVTCKNVWTSREGVEYAWFNNVETKPGQGFPTDWENQEK");
        // An alignment of two sequences gives getOptions a document to build document-specific
        // options from.
        AnnotatedPluginDocument fakeDoc = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("fakeDoc", new SequenceDocument[] {sequence, header}));

        transferOptions = generalOptions ?
                annotationGenerator.getGeneralOptions() :
                annotationGenerator.getOptions(new AnnotatedPluginDocument[] {fakeDoc}, selectionRange);

        // Each call is skipped silently if the generator has no option with that name.
        setOptionValue("transferToConsenus", transferOptions, Boolean.FALSE);
        setOptionValue("merge", transferOptions, Boolean.TRUE);
        setOptionValue("similarity", transferOptions, defaultSimilarity);
        setOptionValue("doMinimumLength", transferOptions, Boolean.FALSE);
        setOptionValue("transferCdsAnnotationsWithStopCodonHandling", transferOptions, true);
    }

    /**
     * The assert only checks when assertions are enabled; an unknown option name is ignored.
     */
    private void hideOption(String name, Options options) {
        assert options != null : "Parent option names have likely changed and could not get " + name + " because parent options were null";
        Option option = options.getOption(name);
        if (option != null) {
            option.setHidden(true);
        }
    }

    private void setOptionValue(String name, Options options, Object value) {
        assert options != null : "Parent option names have likely changed and could not get " + name + " because parent options were null";
        Option option = options.getOption(name);
        if (option != null) {
            // The default is set first so that both the default and the current value end up equal
            // to the new value.
            setOptionDefaultValue(name, options, value);
            option.setValue(value);

        }
    }

    private void setOptionDefaultValue(String name, Options options, Object value) {
        assert options != null : "Parent option names have likely changed and could not get " + name + " because parent options were null";
        Option option = options.getOption(name);
        if (option != null) {
            option.setDefaultValue(value);
        }
    }

    /**
     * setInfoMessage returns the previous message, which is put back once the superclass has built
     * the panel, so the message is absent only while the panel is built.
     */
    @Override
    protected JPanel createAdvancedPanel() {

        // Clear the info message while the advanced panel is created, then restore it
        String infoMessage = blastOptions.setInfoMessage((String) null);

        JPanel panel = super.createAdvancedPanel();

        blastOptions.setInfoMessage(infoMessage);
        return panel;
    }

    GeneticCode getGeneticCode() {
        // Reads the genetic code choice, which applyDocumentGeneticCode may have set from the
        // first document.
        return geneticCodeOption.getValue().getGeneticCode();
    }

    SequenceSearchOptions getBlastOptions() {
        return blastOptions;
    }

    Options getTransferOptions() {
        return transferOptions;
    }

    SequenceAnnotationGenerator getAnnotationGenerator() {
        return annotationGenerator;
    }

    SequenceSearchOperation getSearchOperation() {
        return searchOperation;
    }

    String getDatabaseName() {
        // Depends on a database being selected in the search options.
        return blastOptions.getSelectedDatabase().getName();
    }

    String getAnnotationTypeValue() {
        // Returns the chosen type as a string, for example "CDS" by default.
        return annotationTypeOption.getValueAsString();
    }
}
