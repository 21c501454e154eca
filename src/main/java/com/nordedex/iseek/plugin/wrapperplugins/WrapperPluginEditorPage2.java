/*
 * Builds the second wizard page as an Options panel with an input section (sequence types,
 * alignment and count limits, exporter with its XML option values, per-sequence split) and an
 * output section of repeatable rows, one for each file the program writes. The constructor fills
 * every option from the shared WrapperPluginData. On every change, one listener copies all option
 * values back into that data and another fires the page's change event. validate then checks the
 * plugin data, not the options, so it sees the values the first listener stored.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Second wizard page: which documents the plugin takes and how they are written to files for the
 * program, and which files the program writes and how they are imported. Every change is written
 * straight into the shared plugin data.
 */
class WrapperPluginEditorPage2 extends PluginEditorPage {
    /**
     * Keys of the fields inside each output row; the same keys build the row template, fill rows
     * from the data and read them back in readOutputs, so all three must use the same constants.
     */
    private static final String OUTPUT_NAME = "name";
    private static final String OUTPUT_FILE_NAME = "fileName";
    private static final String OUTPUT_IMPORTER = "importer";
    private static final String OUTPUT_IMPORTER_OPTIONS = "importerOptions";

    private final WrapperPluginData pluginData;
    private final Options options;
    private final Options.BooleanOption nucleotideOption;
    private final Options.BooleanOption proteinOption;
    private final Options.BooleanOption alignmentInputOption;
    private final Options.IntegerOption minimumInputsOption;
    private final Options.IntegerOption maximumInputsOption;
    private final Options.StringOption exporterOption;
    private final Options.MultipleLineStringOption exporterOptionsOption;
    private final Options.BooleanOption splitOption;
    private final Options.MultipleOptions outputsOption;
    private final Options.BooleanOption outputNoteOption;

    WrapperPluginEditorPage2(final WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        options = new Options(getClass());

        Options inputOptions = new Options(getClass());
        inputOptions.beginAlignHorizontally("Sequence types:", false);
        nucleotideOption = inputOptions.addBooleanOption("nucleotide", "Nucleotide", pluginData.acceptsNucleotides());
        proteinOption = inputOptions.addBooleanOption("protein", "Protein", pluginData.acceptsProteins());
        inputOptions.endAlignHorizontally();

        // aligners always take two or more sequences and tree builders one alignment
        boolean fixedInput = pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner
                || pluginData.getPluginType() == WrapperPluginData.PluginType.TreeBuilder;
        alignmentInputOption = inputOptions.addBooleanOption("alignment", "Input documents are alignments", pluginData.isInputAlignment());
        inputOptions.beginAlignHorizontally("Number of input documents:", false);
        // Both counts allow 1 up to Integer.MAX_VALUE each, but nothing here stops the minimum
        // from exceeding the maximum; validate reports that case.
        minimumInputsOption = inputOptions.addIntegerOption("minimum", "Minimum:", pluginData.getMinimumInputs(), 1, Integer.MAX_VALUE);
        maximumInputsOption = inputOptions.addIntegerOption("maximum", "Maximum:", pluginData.getMaximumInputs(), 1, Integer.MAX_VALUE);
        inputOptions.endAlignHorizontally();
        alignmentInputOption.setVisible(!fixedInput);
        minimumInputsOption.setVisible(!fixedInput);
        maximumInputsOption.setVisible(!fixedInput);

        exporterOption = inputOptions.addStringOption("exporter", "Export input as:", pluginData.getExporterName());
        exporterOption.setDescription("The exporter that writes the input file(s) given to the program, e.g. fasta");
        exporterOptionsOption = inputOptions.addMultipleLineStringOption("exporterOptions", "Exporter option values (XML):", pluginData.getExporterOptions(), 3, false);
        exporterOptionsOption.setAdvanced(true);
        exporterOptionsOption.setDescription("Option values for the exporter as XML; leave empty for its defaults");
        splitOption = inputOptions.addBooleanOption("splitPerSequence", "Export each sequence to a file of its own (input1, input2, ...)", pluginData.isSplitPerSequence());
        options.addChildOptions("input", "Input", "", inputOptions);

        Options outputOptions = new Options(getClass());
        // Template for one output row; each row added to outputsOption gets these four fields,
        // with the defaults shown when a row is added by the user.
        Options outputTemplate = new Options(getClass());
        outputTemplate.beginAlignHorizontally();
        outputTemplate.addStringOption(OUTPUT_FILE_NAME, "File name:", "");
        outputTemplate.addStringOption(OUTPUT_IMPORTER, "Importer:", "autoDetect")
                .setDescription("The importer to read the file with, or autoDetect to choose one from the file's content");
        outputTemplate.addStringOption(OUTPUT_NAME, "Result name:", "[inputNames] " + pluginData.getName())
                .setDescription("The name of the result document; [inputNames] is replaced with the names of the input documents");
        outputTemplate.endAlignHorizontally();
        outputTemplate.addStringOption(OUTPUT_IMPORTER_OPTIONS, "Importer option values (XML):", "").setAdvanced(true);
        outputsOption = outputOptions.addMultipleOptions("outputs", outputTemplate, false);
        List<WrapperPluginData.OutputSpec> outputs = pluginData.getOutputs();
        // Adds a row only when the control has fewer rows than there are outputs, then overwrites
        // all four fields. For example, three stored outputs and one existing row add two rows,
        // and rows 0 to 2 take the stored values.
        for (int i = 0; i < outputs.size(); i++) {
            if (outputsOption.getValues().size() < i + 1) {
                outputsOption.addValue(false);
            }
            Options row = outputsOption.getValues().get(i);
            WrapperPluginData.OutputSpec output = outputs.get(i);
            row.setStringValue(OUTPUT_FILE_NAME, output.fileName);
            row.setStringValue(OUTPUT_IMPORTER, output.importerName);
            row.setStringValue(OUTPUT_NAME, output.name);
            row.setStringValue(OUTPUT_IMPORTER_OPTIONS, output.importerOptions);
        }
        outputNoteOption = outputOptions.addBooleanOption("outputNote", "Add what the program prints as a note on the result", pluginData.shouldAddOutputNote());
        options.addChildOptions("output", "Output", "", outputOptions);

        // Rewrites every field of the plugin data from every option on any change, not just the
        // one that changed, so the data always mirrors the whole panel.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                pluginData.setAcceptsNucleotides(nucleotideOption.getValue());
                pluginData.setAcceptsProteins(proteinOption.getValue());
                pluginData.setInputAlignment(alignmentInputOption.getValue());
                pluginData.setInputCounts(minimumInputsOption.getValue(), maximumInputsOption.getValue());
                // The exporter name is stored trimmed, so a name of only spaces counts as empty in
                // validate.
                pluginData.setExporterName(exporterOption.getValue().trim());
                pluginData.setExporterOptions(exporterOptionsOption.getValue());
                pluginData.setSplitPerSequence(splitOption.getValue());
                // Rebuilds the whole output list on each change, so rows that are blank or cleared
                // disappear from the data at once.
                pluginData.setOutputs(readOutputs());
                pluginData.setAddOutputNote(outputNoteOption.getValue());
            }
        });
        // Registered after the data listener, so page listeners are told that something changed on
        // this page.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireChangeEvent();
            }
        });
    }

    /**
     * Rows without a file name are dropped.
     */
    private List<WrapperPluginData.OutputSpec> readOutputs() {
        // Builds a fresh list from the rows in their panel order; the result name and importer
        // option values are passed through untrimmed.
        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>();
        for (Options row : outputsOption.getValues()) {
            String fileName = row.getValueAsString(OUTPUT_FILE_NAME).trim();
            if (fileName.isEmpty()) {
                continue;
            }
            // A blank importer falls back to autoDetect, so a row with file name " out.fasta " and
            // an empty importer becomes an OutputSpec with file name "out.fasta" and importer
            // "autoDetect".
            String importer = row.getValueAsString(OUTPUT_IMPORTER).trim();
            outputs.add(new WrapperPluginData.OutputSpec(row.getValueAsString(OUTPUT_NAME), fileName,
                    importer.isEmpty() ? "autoDetect" : importer, row.getValueAsString(OUTPUT_IMPORTER_OPTIONS)));
        }
        return outputs;
    }

    @Override
    public JComponent getComponent2() {
        // Returns the panel of the top-level options, which holds both the input and output
        // sections.
        return options.getPanel();
    }

    @Override
    public String validate() {
        if (!pluginData.acceptsNucleotides() && !pluginData.acceptsProteins()) {
            return "Choose at least one sequence type";
        }
        if (pluginData.getMinimumInputs() > pluginData.getMaximumInputs()) {
            return "The minimum number of input documents can't be more than the maximum";
        }
        if (pluginData.getExporterName().isEmpty()) {
            return "Choose how the input is exported";
        }
        // Rows without a file name never reach the data, so a page whose rows are all blank fails
        // here.
        if (pluginData.getOutputs().isEmpty()) {
            return "Specify at least one output file";
        }
        // Only aligners are limited to one output; other plugin types accept any number of output
        // files from one upward.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner && pluginData.getOutputs().size() != 1) {
            return "Aligners must have exactly one output file";
        }
        return null;
    }
}
