/*
 * Builds the options dialog for sequence assembly: it inspects the input documents, finds every
 * installed assembler, and offers de novo and reference choices side by side, along with data,
 * method, trim and results settings. The constructor wires change listeners that call
 * updateVisibility, updateProperties and the other update methods, which keep the visible
 * controls, enabled assembler choices, consensus controls and warnings in step with the chosen
 * mode, assembler, reference and run location. `selectedEntry` is the shared state that these
 * update methods set and that the public getters and the validation read. Hidden string options
 * carry the assembler id and version, and a name prefix or folder computed on the client, so that
 * a server run can check and reuse them. Static helpers split input sequences into groups by part
 * of their name and derive default assembly names.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.google.gag.annotation.remark.Hack;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Each assembler's own option set is added once as a child of the method section, and only the
 * selected one is shown. The constructor must have called updateVisibility before any getter that
 * reads `selectedEntry` is used.
 */
public final class AssemblyOptions extends Options {
    /**
     * Null when the input analysis finds no valid metadata. Every use checks for null first.
     */
    private final TrimOptionsForAssembly trimOptions;

    private final BooleanOption useReference;
    private final ComboBoxOption<OptionValue> referenceSequenceOption;
    private final BooleanOption groupAssemblies;
    private final ComboBoxOption namePartOption;
    private final EditableComboBoxOption nameSeparatorOption;
    private final BooleanOption resultsInSubfolder;

    private final StringOption referenceAssemblyName;
    private final StringOption deNovoAssemblyName;

    private final BooleanOption saveReport;

    /**
     * Set only by updateVisibility, from the id of the value chosen in whichever assembler combo
     * box is showing.
     */
    AssemblerEntry selectedEntry;
    /**
     * The values of both combo boxes use assembler unique ids as their names, so a value's name is
     * the key into `entries`.
     */
    ComboBoxOption<OptionValue> deNovoAssemblyOption;
    ComboBoxOption<OptionValue> referenceAssemblyOption;

    /**
     * Captured once from the input analysis in the constructor and exposed through
     * hasTrimmedInputs().
     */
    private boolean hasTrimmedInputs;
    private BooleanOption saveUnusedReads;
    private BooleanOption limitContigs;
    private IntegerOption contigsLimit;
    private Option openParenLabel;
    private Option closeParenLabel;

    /**
     * Counts nucleotide sequences across all input documents. At 100 or more, the contig limit
     * controls and the "Lots" consensus preference apply, and above 100000 assembling by name asks
     * for confirmation.
     */
    private final long numberOfSequences;
    private BooleanOption generateContigs;
    private BooleanOption consensusDeNovo;
    private BooleanOption consensusReference;
    private ButtonOption consensusDeNovoButton;
    private ButtonOption consensusReferenceButton;
    private Options consensusOptions;
    private ConsensusOptions referenceConsensusOptions;
    private ConsensusOptions deNovoConsensusOptions;

    /**
     * Couples one installed assembler with the option set it returned for the current inputs. It
     * also records why that assembler can't be used, if getOptions failed.
     */
    private static class AssemblerEntry {
        /**
         * Holds whether the assembler is de novo, not whether it is usable. warningFor relies on
         * false meaning a reference assembler.
         */
        boolean enabled;
        Assembler assembler;
        Options options;
        /**
         * The message of the exception thrown by getOptions, or null. warningFor returns it as the
         * blocking warning.
         */
        String disabledReason;

        private AssemblerEntry(boolean enabled, Assembler assembler, Options options, String disabledReason) {
            this.enabled = enabled;
            this.assembler = assembler;
            this.options = options;
            this.disabledReason = disabledReason;
        }
    }

    /**
     * Keyed by Assembler.getUniqueId(). Duplicate ids are skipped in the constructor, so each id
     * maps to the first assembler that reported it.
     */
    private Map<String, AssemblerEntry> entries = new HashMap<String, AssemblerEntry>();
    private Options dataOptions;
    private Options methodOptions;
    private Options resultsOptions;
    /**
     * Properties objects handed to each reference assembler's getOptions. updateProperties
     * overwrites their contents in place when the reference or the reassemble choice changes, so
     * the assembler options see current inputs.
     */
    private List<AssemblerInput.Properties> referenceProperties = new ArrayList<AssemblerInput.Properties>();
    /**
     * Same as the reference list, but the objects are always built without a reference sequence.
     */
    private List<AssemblerInput.Properties> deNovoProperties = new ArrayList<AssemblerInput.Properties>();
    private RadioOption<OptionValue> consensusSource;
    /**
     * Null unless some input is an alignment or contig.
     */
    private BooleanOption reassemble;
    private final OperationLocationOptions locationOptions;
    private final WritableDatabaseService databaseService;
    private LabelOption warningLabel;

    /**
     * Separate keys make saved option values for the two modes independent of each other: an empty
     * key when interchip is supported, "nonSanger" otherwise.
     */
    private static String optionsKey(boolean interchipSupported) {
        return interchipSupported ? "" : "nonSanger";
    }

    public AssemblyOptions(AnnotatedPluginDocument[] documents, boolean interchipSupported, OperationLocationOptions locationOptions, WritableDatabaseService databaseService) throws DocumentOperationException {
        super(AssemblyOptions.class, optionsKey(interchipSupported));
        this.locationOptions = locationOptions;
        this.databaseService = databaseService;

        // This count drives the thresholds that decide the contig limit visibility and the
        // consensus preference key.
        numberOfSequences = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(documents));
        // Child sections are added in the order data, method, trim (only if createTrimOptions
        // builds one), results. createPanel lays them out separately.
        dataOptions = addChildOptions("data", "Data", "");

        methodOptions = addChildOptions("method", "Method", "");

        AssemblyInputAnalysis inputAnalysis = new AssemblyInputAnalysis(documents);
        hasTrimmedInputs = inputAnalysis.hasTrimmedInputs();
        // Called between the method and results sections because createTrimOptions adds its own
        // child options to this object.
        trimOptions = createTrimOptions(inputAnalysis, interchipSupported, numberOfSequences);
        resultsOptions = addChildOptions("results", "Results", "");

        // Assigned before the assembler loop because defaultAssemblyName and the grouping code
        // read it later.
        this.documents = documents;

        List<Assembler> assemblers = new ArrayList<Assembler>();
        assemblers.addAll(PluginUtilities.getAssemblers());

        List<OptionValue> deNovoOptions = new ArrayList<OptionValue>();
        List<OptionValue> referenceOptions = new ArrayList<OptionValue>();
        OptionValue preferredDeNovo = null;
        OptionValue preferredReference = null;
        Set<String> uniqueIds = new HashSet<String>();

        PotentialReferenceSequenceValue selectedSequence = inputAnalysis.getChosenReference();
        List<PotentialReferenceSequenceValue> referenceCandidates = new ArrayList<PotentialReferenceSequenceValue>();
        referenceCandidates.addAll(inputAnalysis.getReferenceCandidates());
        // With no candidates, a placeholder value built from nulls and zeros takes its place, so
        // get(0) below always succeeds.
        if(referenceCandidates.size() == 0) {
            referenceCandidates.add(new PotentialReferenceSequenceValue(null, 0, null, 0));
        }
        // The first candidate stands in as the reference when building options for reference
        // assemblers. updateProperties later replaces it with whatever is actually selected.
        PotentialReferenceSequenceValue someReference = referenceCandidates.get(0);
        OptionValue firstDeNovoOption = null;
        OptionValue firstReferenceOption = null;

        for(Assembler assembler : assemblers) {
            boolean isDeNovo = assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence;
            // Reference assemblers get properties built with the first candidate. De novo
            // assemblers get properties built with no reference.
            AssemblerInput.Properties properties = inputAnalysis.getProperties(isDeNovo ? null : someReference, false);

            Options assemblerOptions;
            String disabledReason = null;
            try {
                assemblerOptions = assembler.getOptions(locationOptions, properties);
            }
            catch (DocumentOperationException failedToGetOptionsException) {
                disabledReason = failedToGetOptionsException.getMessage();
                assemblerOptions = new Options(getClass());
            }

            // Properties are recorded before the duplicate-id check below, so the lists gain an
            // entry even for a skipped duplicate.
            if(isDeNovo) {
                deNovoProperties.add(properties);
            }
            else {
                referenceProperties.add(properties);
            }

            AssemblerEntry entry = new AssemblerEntry(isDeNovo, assembler, assemblerOptions, disabledReason);

            String id = assembler.getUniqueId();
            // Set.add returns false for an id already seen. The user is told, and the later
            // assembler is left out of both lists and out of `entries`.
            if (!uniqueIds.add(id)) {
                Dialogs.showMessageDialog("There is more than 1 assembly implementation with id " + id + ". Ignoring duplicate implementations");
                continue;
            }

            String name = assembler.getName();
            OptionValue option = new OptionValue(id, name);

            // An id starting with "Geneious." marks an assembler as preferred. Because the
            // assignment repeats on every match, the last such assembler in the iteration order
            // becomes the default.
            boolean isBundled = id.startsWith("Geneious.");
            // Ids ending in ".deNovo" or ".reference" get no greyed-out cross entry in the other
            // mode's list.
            boolean isApplicationSpecific = id.endsWith(".deNovo") || id.endsWith(".reference");

            if (isDeNovo) {
                if (firstDeNovoOption == null) {
                    firstDeNovoOption = option;
                }
                deNovoOptions.add(option);
                if(isBundled) {
                    preferredDeNovo = option;
                }
                if(!isApplicationSpecific) {
                    // A de novo assembler is listed among the reference choices with the
                    // description "de novo assembly only". updateEnabled disables any value whose
                    // description contains "assembly only".
                    referenceOptions.add(new OptionValue(id, name, "de novo assembly only", false));
                }
            } else {
                if (firstReferenceOption == null) {
                    firstReferenceOption = option;
                }
                referenceOptions.add(option);
                if(isBundled) {
                    preferredReference = option;
                }
                if(!isApplicationSpecific) {
                    // The mirror case: a reference assembler appears in the de novo list, marked
                    // "reference sequence assembly only", and so is disabled there.
                    deNovoOptions.add(new OptionValue(id, name, "reference sequence assembly only", false));
                }
            }

            entries.put(id, entry);
        }

        Options methodTab = new Options(getClass());
        methodOptions.addChildOptions("algorithm", "", "", methodTab);

        // Both modes need at least one real assembler. Later code such as hasPairedReads calls
        // get(0) on each properties list, which relies on these checks.
        if(firstReferenceOption == null && firstDeNovoOption == null) {
            throw new DocumentOperationException("There are no assemblers installed");
        }
        else if(firstReferenceOption == null) {
            throw new DocumentOperationException("There are no reference assemblers installed");
        }
        else if(firstDeNovoOption == null) {
            throw new DocumentOperationException("There are no de novo assemblers installed");
        }

        // When no id starts with "Geneious.", the first assembler of each kind found in the loop
        // is the default.
        if(preferredDeNovo == null) {
            preferredDeNovo = firstDeNovoOption;
        }
        if(preferredReference == null) {
            preferredReference = firstReferenceOption;
        }

        methodTab.beginAlignHorizontally(null, false);
        deNovoAssemblyOption = methodTab.addComboBoxOption("deNovoAssembly", "Assembler:", deNovoOptions, preferredDeNovo);
        methodTab.endAlignHorizontally();

        methodTab.beginAlignHorizontally(null, false);
        referenceAssemblyOption = methodTab.addComboBoxOption("referenceAssembly", "Assembler:", referenceOptions, preferredReference);
        methodTab.endAlignHorizontally();

        // Restoring defaults leaves the assembler choices alone.
        deNovoAssemblyOption.setRestoreDefaultApplies(false);
        referenceAssemblyOption.setRestoreDefaultApplies(false);

        warningLabel = methodTab.addLabelWithIcon("Warning", StandardIcons.warning.getIcons());
        warningLabel.setVisible(false);
        // The method tab is hidden when neither list offers more than one value, because then
        // there is nothing to choose.
        methodTab.setVisible(deNovoOptions.size() > 1 || referenceOptions.size() > 1);

        // Seeds the hidden id and version options. The preferred reference assembler is used if
        // the input analysis picked a reference, otherwise the preferred de novo one.
        // updateVisibility overwrites both on the client later.
        Assembler selected = entries.get(selectedSequence != null ? preferredReference.getName() : preferredDeNovo.getName()).assembler;
        // The hidden id and version travel with the saved options, so verifyOptionsAreValid on the
        // server can find the same assembler and compare plugin versions.
        assemblerIdOption = addStringOption("assemblerId", "Assembler ID:", selected.getUniqueId());
        assemblerIdOption.setVisible(false);
        assemblerVersionOption = addStringOption("assemblerVersion", "Assembler Version:", PluginUtilities.getPluginForAssembler(selected).getVersion());
        assemblerVersionOption.setVisible(false);

        for (AssemblerEntry entry : entries.values()) {
            String id = entry.assembler.getUniqueId();
            // Each entry's options are attached under its unique id. updateVisibility shows only
            // the selected one.
            methodOptions.addChildOptions(id, "", "", entry.options, true);
        }

        if(!interchipSupported) {
            methodOptions.beginAlignHorizontally(null, false);
            JLabel noteLabel = (JLabel)methodOptions.addLabel("<html><font color='gray'>Note: Paired reads can be set up or changed using <b>Sequence > Set Paired Reads</b>&nbsp;</font></html>").getComponent();
            noteLabel.setFont(noteLabel.getFont().deriveFont(Font.ITALIC, noteLabel.getFont().getSize() - 1));
            methodOptions.endAlignHorizontally();
        }

        // True only for exactly one input document when that input contains alignments. warningFor
        // uses it to reject assemblers that can't fine-tune a single contig.
        singleDocumentReassemble = inputAnalysis.hasAlignmentInputs() && documents.length == 1;

        if(inputAnalysis.hasAlignmentInputs()) {
            // For a single document the checkbox is forced on. For several documents it restores
            // the last value savePreferences stored.
            reassemble = dataOptions.addBooleanOption("reassemble", "Dissolve contigs and re-assemble", documents.length == 1);
            reassemble.setDescription("Extracts the sequences from the input contigs and re-assembles them from scratch. " +
                    "If this is off, existing contigs are used as starting points and assembled together if possible.");
            if(documents.length == 1) {
                reassemble.setValue(true);
            }
            else {
                reassemble.setValue(preferences().getBoolean("reassembleData", false));
            }
            reassemble.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateVisibility();
                }
            });
        }

        dataOptions.beginAlignHorizontally(null, false);
        useReference = dataOptions.addBooleanOption("useReferenceSequence", "Assemble to reference:", selectedSequence != null);
        String refSeqDescription = "<html>Assemble all sequences to one or more reference sequences (instead of to each other).<br>" +
                "To specify multiple reference sequences these need to be grouped together (using<br>'Group Sequences into a List...' from the Sequence menu) before selecting them for assembly</html>";
        useReference.setDescription(refSeqDescription);
        useReference.setDisabledValue(false);
        useReference.setRestorePreferenceApplies(false);

        List<OptionValue> refValues = new ArrayList<OptionValue>(referenceCandidates);
        // The greyed-out hint about grouping multiple references is inserted as the second entry.
        // It is skipped only when the first candidate is real and already holds more than one
        // sequence.
        if(!referenceCandidates.get(0).isPlaceholder() && referenceCandidates.get(0).getSequences().size() > 1) {
            //no-op
        }
        else {
            refValues.add(1, new OptionValue("howToSelectMultipleRefSeqs",
                                         "Multiple reference sequences",
                                         "These need to be grouped together prior to assembly using 'Group Sequences...' from the Sequence menu",
                                         false));
        }
        // Values are the reference candidates themselves, so getSelectedReference can cast the
        // chosen value back to PotentialReferenceSequenceValue.
        referenceSequenceOption = dataOptions.addComboBoxOption("referenceSequenceName", "", refValues, someReference);
        if(selectedSequence != null) {
            referenceSequenceOption.setValue(selectedSequence);
        }
        referenceSequenceOption.setDescription(refSeqDescription);
        // The reference combo box is enabled only while "Assemble to reference" is ticked.
        useReference.addDependent(referenceSequenceOption, true);
        dataOptions.addCustomComponent(new GPanel()).setSpanningComponent(true);
        dataOptions.endAlignHorizontally();

        // Grouping by name is not offered for alignment inputs. The three grouping fields stay
        // null, and isAssembleByName and getNamePartIndex check for that.
        if (inputAnalysis.hasAlignmentInputs()) {
            groupAssemblies = null;
            namePartOption = null;
            nameSeparatorOption = null;
        }
        else {
            dataOptions.beginAlignHorizontally(null, false);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            groupAssemblies = dataOptions.addBooleanOption("groupAssemblies", "Assemble by:", false);
            groupAssemblies.setDescription("Separate sequences in to groups according to their names and assemble each group individually");
            // Offers "1st" to "6th", whose value names "0" to "5" become the zero-based segment
            // index in getNamePartIndex.
            List<OptionValue> ordinals = ordinalOptions(6);
            namePartOption = dataOptions.addComboBoxOption("namePart", "", ordinals, ordinals.get(0));
            namePartOption.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
            dataOptions.addLabel("part of name, separated by");
            // The field is editable, so the user may type any separator. getSeparatorRegex maps a
            // known label to its regex and quotes anything else literally.
            nameSeparatorOption = dataOptions.addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getSeparatorLabels());
            nameSeparatorOption.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
            nameSeparatorOption.setPreferredWidth(60);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            dataOptions.endAlignHorizontally();

            groupAssemblies.addDependent(namePartOption, true);
            groupAssemblies.addDependent(nameSeparatorOption, true);
        }
        SimpleListener updateVisibilityListener = new SimpleListener() {
            public void objectChanged() {
                updateVisibility();
            }
        };
        // Switching either assembler or the mode recomputes the selected entry, the enabled values
        // and the warnings.
        referenceAssemblyOption.addChangeListener(updateVisibilityListener);
        deNovoAssemblyOption.addChangeListener(updateVisibilityListener);
        useReference.addChangeListener(updateVisibilityListener);

        resultsOptions.beginAlignHorizontally(null, false);

        String deNovoAssemblyLabel = "Assembly Name";
        // The de novo name is computed once without a reference. The reference name is recomputed
        // by updateAssemblyName whenever the reference changes.
        String deNovoDefaultName = assemblyNameFor(documents, null);
        deNovoAssemblyName = resultsOptions.addStringOption("assemblyNameDeNovo", deNovoAssemblyLabel, deNovoDefaultName);
        // Set explicitly as well as passed as the default, so a restored preference is replaced by
        // the name derived from the current inputs.
        deNovoAssemblyName.setValue(deNovoDefaultName);
        String assemblyNameDescription = "All documents generated by the assembler will have their name prefixed with this value, unless they are stored in a sub-folder in which case this specifies the name of the sub-folder.";
        deNovoAssemblyName.setDescription(assemblyNameDescription);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        referenceAssemblyName = resultsOptions.addStringOption("assemblyNameReference", "Assembly Name", defaultAssemblyName());
        referenceAssemblyName.setDescription(assemblyNameDescription);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        saveReport = resultsOptions.addBooleanOption("saveReport", "Save assembly report", com.nordedex.geneious.common.privateapi.a.d());
        saveReport.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        saveUnusedReads = resultsOptions.addBooleanOption("saveUnusedReads", "Save list of unused reads", false);
        saveUnusedReads.setDescription("Saves any unassembled reads into a sequence list document. This option will be disabled on algorithms that don't support it.");
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        resultsInSubfolder = resultsOptions.addBooleanOption("resultsInSubfolder", "Save in sub-folder", com.nordedex.geneious.common.privateapi.a.d());
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsInSubfolder.setDescription("Stores the results in a sub folder matching the assembly name");
        // Saving into a sub-folder needs a database service to create the folder in. Without one
        // the option is disabled and reads as false.
        resultsInSubfolder.setEnabled(databaseService != null);
        resultsInSubfolder.setDisabledValue(false);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        generateContigs = resultsOptions.addBooleanOption("generateContigs", "Save contigs", true);
        generateContigs.setDescription("Controls whether the assembly results are saved as contigs. If this is off, then the results can be saved as consensus sequences");
        openParenLabel = resultsOptions.addLabel("(");
        limitContigs = resultsOptions.addBooleanOption("limitGeneratedContigs", "Maximum", true);
        // Defaults to 10000 contigs, with 100 as the smallest allowed value.
        contigsLimit = resultsOptions.addIntegerOption("generatedContigsLimit", "", 10000, 100, Integer.MAX_VALUE);
        contigsLimit.setPreferredWidth(70);
        limitContigs.addDependent(contigsLimit, true);
        closeParenLabel = resultsOptions.addLabel(")");
        // Unticking "Save contigs" disables the limit controls and the brackets around them.
        generateContigs.addDependent(limitContigs, true);
        generateContigs.addDependent(contigsLimit, true);
        generateContigs.addDependent(openParenLabel, true);
        generateContigs.addDependent(closeParenLabel, true);
        generateContigs.setDisabledValue(false);

        String contigLimitDescription = "<html>Geneious is likely to be slow if too many contig documents are generated. Use this setting to limit the output to only the largest contigs." +
                "<br>Note that during assembly Geneious may report it has found lots of contigs, but these will likely by merged together before the assembly finishes" +
                "<br>and millions of these temporary contigs during assembly won't cause performance problems.</html>";
        limitContigs.setDescription(contigLimitDescription);
        contigsLimit.setDescription(contigLimitDescription);
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        // Must exist before addConsensusControls, whose Options buttons attach this set as
        // dependent child options.
        consensusOptions = createConsensusOptions();
        resultsOptions.addChildOptions("consensus", "Consensus Options", "", consensusOptions, true);

        // The reference controls are added before the de novo ones. Both must exist before
        // updateVisibility, which reads both checkboxes.
        addConsensusControls(false);
        addConsensusControls(true);

        // First full refresh, run once every field the update methods read has been created. It
        // selects the initial entry and sets warnings, enabling and visibility.
        updateVisibility();
        updateContigLimitVisibility();
        updateNameFieldVisibility();

        // A new reference or reassemble choice changes the default reference name and the input
        // properties seen by assemblers, so all three updates run together.
        SimpleListener updatePropertiesListener = new SimpleListener() {
            public void objectChanged() {
                updateAssemblyName();
                updateProperties(inputAnalysis);
                updateVisibility();
            }
        };
        referenceSequenceOption.addChangeListener(updatePropertiesListener);
        if(reassemble != null) {
            reassemble.addChangeListener(updatePropertiesListener);
        }

        updateAssemblyName();
        updateProperties(inputAnalysis);

        // Switching between local and server execution can change the location warning, so
        // visibility is refreshed.
        if(this.locationOptions != null) {
            this.locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService geneiousService) {
                    updateVisibility();
                }
            });
        }

        // Hidden, excluded from default and preference restores, and cleared to empty.
        // getPrefixOrFolder therefore computes a fresh value unless areValuesGoodEnoughToContinue
        // stored one for this run.
        prefixOrFolderOption = addStringOption("assemblyNamePrefixOrFolder", "", "");
        prefixOrFolderOption.setRestoreDefaultApplies(false);
        prefixOrFolderOption.setRestorePreferenceApplies(false);
        prefixOrFolderOption.setValue("");
        prefixOrFolderOption.setVisible(false);

        // Listens to changes anywhere in these options, because the contig limit and name field
        // visibility depend on the reference checkbox.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateContigLimitVisibility();
                updateNameFieldVisibility();
            }
        });
    }

    /**
     * Mutates the shared Properties objects rather than replacing them, because each assembler's
     * options were built around those exact instances.
     */
    private void updateProperties(AssemblyInputAnalysis inputAnalysis) {
        AssemblerInput.Properties properties = inputAnalysis.getProperties(getSelectedReference(), isReassembling());
        for (AssemblerInput.Properties referenceProperty : referenceProperties) {
            referenceProperty.setProperties(properties);
        }

        properties = inputAnalysis.getProperties(null, isReassembling());
        for (AssemblerInput.Properties properties1 : deNovoProperties) {
            properties1.setProperties(properties);
        }
    }

    private void updateAssemblyName() {
        referenceAssemblyName.setValue(defaultAssemblyName());
    }

    private String defaultAssemblyName() {
        return assemblyNameFor(documents, getSelectedReference());
    }

    /**
     * One of two consensus source choices. savesAsContigs compares the radio value against these
     * instances.
     */
    private final OptionValue consensusFromAssembler = new OptionValue("assemblyAlgorithm",
                                                                       "Save consensus used by assembler",
                                                                       "Use the consensus sequence generated by the assembler as part of the assembly process");
    private final OptionValue consensusFromContig = new OptionValue("generateFromContig",
                                                                    "Generate new consensus from contig",
                                                                    "Generated the consensus sequence from the contig generated by the assembler");
    private AnnotatedPluginDocument[] documents;

    /**
     * Both consensus option sets live in one child set. Only the one for the current mode is
     * shown, and both are enabled only when the consensus will be computed from a contig.
     */
    private Options createConsensusOptions() {
        Options options = new Options(this.getClass());
        consensusSource = options.addRadioOption("consensusSource", "", Arrays.asList(consensusFromAssembler, consensusFromContig), consensusFromContig, Alignment.VERTICAL_ALIGN);
        consensusSource.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });
        referenceConsensusOptions = new ConsensusOptions(true, true, false, true, true);
        deNovoConsensusOptions = new ConsensusOptions(true, true, false, false, true);
        options.addChildOptions("consensusOptionsReference", "", "", referenceConsensusOptions, true);
        options.addChildOptions("consensusOptionsDeNovo", "", "", deNovoConsensusOptions, true);
        return options;
    }

    /**
     * An assembler that supports only one output form decides the result. For assemblers
     * supporting both, the radio choice decides, and the default is to generate from the contig.
     */
    public boolean savesAsContigs() {
        Assembler.ContigOutputSupport contigOutputSupport = selectedEntry.assembler.getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            return true;
        }
        else if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            return false;
        }
        return consensusSource.getValue().equals(consensusFromContig);
    }

    /**
     * Reads the first properties object of the current mode. All objects in a list receive the
     * same contents from updateProperties, and the constructor guarantees neither list is empty.
     */
    public boolean hasPairedReads() {
        AssemblerInput.Properties inputProperties;
        if(isReferenceAssembly()) {
            inputProperties = referenceProperties.get(0);
        }
        else {
            inputProperties = deNovoProperties.get(0);
        }
        return inputProperties.getNumberOfPairedSequences() > 0;
    }

    private boolean hasLotsOfSequences() {
        return numberOfSequences >= 100;
    }

    /**
     * Gives small and large de novo runs separate remembered defaults: "...DeNovoLots" at 100 or
     * more sequences, "...DeNovoFew" below that.
     */
    private String consensusSettingKey() {
        return "generateConsensusSequencesDeNovo" + (hasLotsOfSequences() ? "Lots" : "Few");
    }

    /**
     * Builds one row holding a consensus checkbox and an Options button, and keeps references to
     * both for the current mode.
     */
    private void addConsensusControls(boolean isDeNovo) {
        resultsOptions.beginAlignHorizontally(null, false);
        String suffix = isDeNovo?"DeNovo":"Reference";
        // Defaults to on only for de novo runs of at least 100 sequences. Only the de novo value
        // is restored from preferences.
        boolean defaultValue = isDeNovo && hasLotsOfSequences();
        BooleanOption generateConsensusSequences = resultsOptions.addBooleanOption("generateConsensusSequences" + suffix, "Save consensus sequences", defaultValue);
        if(isDeNovo) {
            generateConsensusSequences.setValue(preferences().getBoolean(consensusSettingKey(), defaultValue));
        }
        generateConsensusSequences.setDescription("Controls whether the assembly results are saved as consensus sequences. If this is off, then the results can be saved as contigs instead");
        ButtonOption consensusOptionsButton = resultsOptions.addButtonOption("consensusOptionsButton" + suffix, "", "Options");
        consensusOptionsButton.addDependentChildOptions(consensusOptions, "Consensus Options");
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        if(isDeNovo) {
            consensusDeNovo = generateConsensusSequences;
            consensusDeNovoButton = consensusOptionsButton;
        }
        else {
            consensusReference = generateConsensusSequences;
            consensusReferenceButton = consensusOptionsButton;
        }
        generateConsensusSequences.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });
    }

    /**
     * The Options buttons follow their checkboxes. The buttons are hidden for consensus-only
     * assemblers and shown only for the current mode.
     */
    private void updateConsensusVisibility() {
        consensusReferenceButton.setEnabled((Boolean)consensusReference.getValue());
        consensusDeNovoButton.setEnabled((Boolean)consensusDeNovo.getValue());
        Assembler.ContigOutputSupport contigOutputSupport = selectedEntry.assembler.getContigOutputSupport();
        boolean showAssemblyButton = contigOutputSupport != Assembler.ContigOutputSupport.ConsensusOnly;
        boolean referenceVisible = (Boolean)useReference.getValue();
        consensusReferenceButton.setVisible(referenceVisible && showAssemblyButton);
        consensusDeNovoButton.setVisible(!referenceVisible && showAssemblyButton);

        consensusSource.setVisible(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus);

        // Consensus settings only matter when a new consensus is built from the contig. That
        // happens for contig-only assemblers, or when an assembler supporting both is set to
        // generate from the contig. For example, a consensus-only assembler disables both sets.
        boolean consensusEnabled = contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly ||
                (contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus && consensusSource.getValue().equals(consensusFromContig));

        referenceConsensusOptions.setEnabled(consensusEnabled);
        deNovoConsensusOptions.setEnabled(consensusEnabled);

        referenceConsensusOptions.setVisible(referenceVisible);
        deNovoConsensusOptions.setVisible(!referenceVisible);
    }

    /**
     * Central refresh, called from most listeners. It recomputes `selectedEntry`, enables the
     * combo box values, shows only the selected assembler's options, and applies the blocking
     * warning.
     */
    private void updateVisibility() {
        boolean isReferenceAssembly = (Boolean)useReference.getValue();
        referenceAssemblyOption.setVisible(isReferenceAssembly);
        deNovoAssemblyOption.setVisible(!isReferenceAssembly);
        consensusReference.setVisible(isReferenceAssembly);
        consensusDeNovo.setVisible(!isReferenceAssembly);

        // Cleared before lookup, so a failed lookup leaves null rather than the previous entry.
        selectedEntry = null;
        String selectedName;
        if(isReferenceAssembly) {
            for (OptionValue value : referenceAssemblyOption.getPossibleOptionValues()) {
                updateEnabled(value);
            }
            selectedName = referenceAssemblyOption.getValue().getName();
        }
        else {
            for (OptionValue value : deNovoAssemblyOption.getPossibleOptionValues()) {
                updateEnabled(value);
            }
            selectedName = deNovoAssemblyOption.getValue().getName();
        }
        // The value name is the assembler id, so this maps the combo box choice back to its entry.
        selectedEntry = entries.get(selectedName);
        for (AssemblerEntry entry : entries.values()) {
            boolean visible = selectedEntry == entry;
            entry.options.setVisible(visible);
        }

        // Unused read lists and contig output are enabled only when the chosen assembler supports
        // them.
        saveUnusedReads.setEnabled(selectedEntry.assembler.providesUnusedReads());
        generateContigs.setEnabled(selectedEntry.assembler.getContigOutputSupport() != Assembler.ContigOutputSupport.ConsensusOnly);
        updateConsensusVisibility();

        String warning = warningFor(selectedEntry, selectedLocation());
        if(warning == null) {
            warningLabel.setVisible(false);
        }
        else {
            warningLabel.setValue("<html><b>" + warning + "</b></html>");
            warningLabel.setVisible(true);
        }
        // Any warning disables the selected assembler's options, the results section and trimming,
        // while the user can still pick another assembler or location.
        boolean enable = warning == null;
        selectedEntry.options.setEnabled(enable);
        resultsOptions.setEnabled(enable);
        if(trimOptions != null) {
            trimOptions.setEnabled(enable);
            // Trim options are told whether the chosen assembler handles trim annotations itself.
            trimOptions.setHandlesTrimAnnotations(selectedEntry.assembler.handlesTrimAnnotations());
        }


        // Only the client records the chosen assembler's id and version. On the server these keep
        // the values sent from the client for verifyOptionsAreValid to check.
        if(!Geneious.isServer()) {
            assemblerIdOption.setValue(selectedEntry.assembler.getUniqueId());
            assemblerVersionOption.setValue(PluginUtilities.getPluginForAssembler(selectedEntry.assembler).getVersion());
        }
    }

    /**
     * Values whose description contains "assembly only" are disabled, which covers the
     * cross-listed entries. When reassembling is off, assemblers that can't take input contigs are
     * also disabled.
     */
    private void updateEnabled(OptionValue value) {
        String id = value.getName();
        AssemblerEntry entry = entries.get(id);

        boolean enabled = !value.getDescription().contains("assembly only");
        if(reassemble != null && !(Boolean)reassemble.getValue() && !entry.assembler.supportsInputContigs()) {
            enabled = false;
        }
        value.setEnabled(enabled);
    }

    /**
     * Returns the first problem that blocks running, or null. The checks run in order: license,
     * getOptions failure, reference count, single-contig fine-tuning, run location.
     * verifyOptionsAreValid returns the same message.
     */
    private String warningFor(AssemblerEntry selectedEntry, GeneiousRemoteService selectedLocation) {
        final Assembler selected = selectedEntry.assembler;

        if (selected.isProOnly() && !License.isProVersion()) {
            // Picks the wording: if every installed assembler needs the Pro license, the whole
            // operation does.
            boolean allProOnly = true;
            for (AssemblerEntry entry : entries.values()) {
                if (!entry.assembler.isProOnly()) {
                    allProOnly = false;
                }
            }
            if(allProOnly) {
                return "Geneious Pro is required for assembly";
            }
            else {
                return "Geneious Pro is required for the selected assembler";
            }
        }
        if(selectedEntry.disabledReason != null) {
            return selectedEntry.disabledReason;
        }

        // Since `enabled` holds isDeNovo, this fires only for reference assemblers limited to a
        // single reference when the chosen reference value has more than one sequence.
        if(!this.selectedEntry.enabled && getReferenceSequences().size() > 1 && this.selectedEntry.assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.SingleReferenceSequence) {
            return "The selected assembler only supports a single reference sequence";
        }

        if(singleDocumentReassemble && reassemble != null && !(Boolean)reassemble.getValue() && !this.selectedEntry.assembler.supportsSingleInputContig()) {
            return "The selected assembler doesn't support fine tuning. Try turning on 'dissolve contigs'";
        }

        // A null location means a local run. A server location needs both the assembler's own flag
        // and the server's list of supported ids. Any other service type is rejected.
        if (selectedLocation == null) {
            return selected.canRunOnLocalGeneious() ? null : "The selected algorithm is not supported on this computer. Try running it on Geneious server instead";
        }
        else if (selectedLocation instanceof GeneiousServerService) {
            return selected.canRunOnGeneiousServer() && ((GeneiousServerService)selectedLocation).getSupportedAssemblerIds().contains(selected.getUniqueId()) ?
                    null : "The selected algorithm is not supported in the selected location";
        }
        return "The selected algorithm is not supported in the selected location";
    }

    /**
     * Null when there are no location options, which warningFor treats as a local run.
     */
    private GeneiousRemoteService selectedLocation() {
        return (GeneiousRemoteService) (locationOptions != null ? locationOptions.getSelectedLocation() : null);
    }

    /**
     * Reads `selectedEntry`, which updateVisibility sets during construction.
     */
    public Assembler getSelectedAssembler() {
        return selectedEntry.assembler;
    }

    public Options getSelectedOptions() {
        return selectedEntry.options;
    }

    /**
     * The limit controls are shown only for de novo runs of 100 or more sequences. Reference
     * assemblies never show them.
     */
    private void updateContigLimitVisibility() {
        boolean isBigAssembly = !(Boolean)useReference.getValue() && this.numberOfSequences >= 100;
        limitContigs.setVisible(isBigAssembly);
        contigsLimit.setVisible(isBigAssembly);
        openParenLabel.setVisible(isBigAssembly);
        closeParenLabel.setVisible(isBigAssembly);
    }

    /**
     * Only the name field of the current mode is visible. getAssemblyName reads the same one.
     */
    private void updateNameFieldVisibility() {
        deNovoAssemblyName.setVisible(!isReferenceAssembly());
        referenceAssemblyName.setVisible(isReferenceAssembly());
    }

    /**
     * Returns null, with no trim section added, when the input analysis reports no valid metadata.
     */
    private TrimOptionsForAssembly createTrimOptions(AssemblyInputAnalysis inputAnalysis, boolean interchipSupported, long numberOfSequences) throws DocumentOperationException {
        if(!inputAnalysis.hasValidMetadata()) {
            return null;
        }

        TrimOptionsForAssembly options = new TrimOptionsForAssembly(inputAnalysis.hasSequenceQualities(), true, inputAnalysis.hasTrimmedInputs(), interchipSupported, numberOfSequences);
        addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", options);
        return options;
    }

    public boolean isReferenceAssembly() {
        return (Boolean)useReference.getValue();
    }

    /**
     * False for de novo runs, and also when the selected reference is the placeholder made for
     * inputs with no candidates.
     */
    public boolean needsReferenceCandidate() {
        return isReferenceAssembly() && !getSelectedReference().isPlaceholder();
    }

    /**
     * Null unless "Assemble to reference" is ticked, so getReferenceSequences is empty for de novo
     * runs.
     */
    public PotentialReferenceSequenceValue getReferenceValue() {
        return (Boolean)useReference.getValue() ? getSelectedReference() : null;
    }

    private PotentialReferenceSequenceValue getSelectedReference() {
        return (PotentialReferenceSequenceValue) referenceSequenceOption.getValue();
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        PotentialReferenceSequenceValue input = getReferenceValue();
        if(input != null) {
            return input.getSequences();
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Compares documents by identity, not equality.
     */
    public boolean isReferenceDocument(AnnotatedPluginDocument document) {
        for (AssemblerInput.ReferenceSequence referenceSequence : getReferenceSequences()) {
            if(referenceSequence.getSourceAnnotatedPluginDocument() == document) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the progress evenly across the references and checks for cancellation before loading
     * each one. For example, three references give each a third of the bar. An empty list returns
     * at once.
     */
    public List<NucleotideSequenceDocument> getReferenceDocuments(ProgressListener progressListener) throws DocumentOperationException {
        List<AssemblerInput.ReferenceSequence> referenceSequenceList = getReferenceSequences();
        List<NucleotideSequenceDocument> referenceDocuments = new ArrayList<NucleotideSequenceDocument>();
        if(referenceSequenceList.isEmpty()) {
            return referenceDocuments;
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, referenceSequenceList.size());
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequenceList) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            referenceDocuments.add(referenceSequence.getSequenceDocument(compositeProgressListener));
        }
        return referenceDocuments;
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    public boolean savesReport() {
        return (Boolean)saveReport.getValue();
    }

    /**
     * Checks run in order and the first failure wins: the same warning as the dialog,
     * name-grouping sanity, primer trimming on the server, then server-side assembler and version
     * matching. Finally the selected assembler validates its own options.
     */
    @Override
    public String verifyOptionsAreValid() {
        String warningMessage = warningFor(selectedEntry, selectedLocation());
        if(warningMessage != null) {
            return warningMessage;
        }

        if (isAssembleByName()) {
            try {
                boolean haveMultipleSequences = false;
                // Above 100000 sequences the user must confirm. Declining returns "Cancelled" as
                // the validation message, which stops the run.
                if(numberOfSequences > 100000) {
                    if(!Dialogs.showOkCancelDialog(String.format("<html>Assembling by name is intended for small data sets. On %,d sequences this is likely to hang Geneious. <br><br>" +
                            "If you would like to see support for assembly by name on big data sets please contact support@company.example. <br><br>Are you sure you want to continue anyway? <b>Geneious may become unresponsive if you continue<b/>", numberOfSequences),
                            "Unsupported operation",
                            null)) {
                        return "Cancelled";
                    }
                }
                // Grouping is rejected when every group holds exactly one sequence. Groups include
                // any reference sequences, because groupByName appends them to each group.
                for (List<NamedSequence> namedSequences : getGroupsByName().values()) {
                    if (namedSequences.size() != 1) {
                        haveMultipleSequences = true;
                    }
                }
                if (!haveMultipleSequences) {
                    return "The options you have chosen to \"Assemble by\" will only result in single sequence groups to assemble with";
                }
            }
            catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }

        if (locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService &&
                trimOptions != null &&
                trimOptions.getMethod() == TrimOptionsForAssembly.Method.TrimNow && trimOptions.getPrimerTrimOptions().isTrimmingPrimers()) {
            return "Primer trimming is not yet supported on Geneious Server, please choose a different trimming method or trim before assembly.";
        }

        // On the server, the id recorded on the client is looked up among the installed
        // assemblers. If several match, the last one wins.
        if(Geneious.isServer()) {
            String assemblerId = (String)assemblerIdOption.getValue();
            Assembler found = null;
            for(Assembler assembler : PluginUtilities.getAssemblers()) {
                if(assembler.getUniqueId().equals(assemblerId)) {
                    found = assembler;
                }
            }
            if(found == null) {
                return "Assembler not available, check that the assembler has been installed on the server and that it has a valid license";
            }

            GeneiousPlugin plugin = PluginUtilities.getPluginForAssembler(found);
            if(plugin == null) {
                throw new IllegalStateException("Assembler returned by PluginUtilities.getAssemblers() but was not provided by any plugins");
            }
            else if(!isDevVersion() && !plugin.getVersion().equals(assemblerVersionOption.getValue())) {
                return "The version of the " + plugin.getName() + " plugin on the server does not match the version on your computer. " +
                        "Server version is " + plugin.getVersion() + ", your version is " + assemblerVersionOption.getValue();
            }
        }

        return selectedEntry.options.verifyOptionsAreValid();
    }

    /**
     * Compares the recorded client version against the single fixed string below. A match skips
     * the version equality check.
     */
    @Hack("If the client is running the dev version then just go with it")
    private boolean isDevVersion() {
        return ((String)assemblerVersionOption.getValue()).equals("3.7.777");
    }

    /**
     * Builds ordinal labels from 1 up to max, each with the zero-based index as its value name.
     * With max 6 this gives "1st", "2nd", "3rd", "4th", "5th", "6th" with names "0" to "5".
     */
    private static List<OptionValue> ordinalOptions(int max) {
        List<OptionValue> options = new ArrayList<OptionValue>();
        for (int i = 1; i <= max; i++) {
            String text = "" + i;
            if(text.length() == 1 || ((i / 10) % 10 == 1)) {
                if(i % 10 == 1) {
                    text += "st";
                }
                else if(i % 10 == 2) {
                    text += "nd";
                }
                else if(i % 10 == 3) {
                    text += "rd";
                }
                else {
                    text += "th";
                }
            }
            else {
                text += "th";
            }
            options.add(new OptionValue("" + (i-1), text));
        }
        return options;
    }

    /**
     * Uses the reference documents chosen in the dialog, loaded without progress reporting, so
     * references are kept out of the grouping and added to every group.
     */
    Map<String, List<NamedSequence>> getGroupsByName() throws DocumentOperationException {
        return groupByName(documents, getSeparatorRegex(), getNamePartIndex(), getReferenceDocuments(ProgressListener.EMPTY));
    }

    /**
     * Returns 0 when grouping options are absent. Otherwise it parses the selected value's string
     * form as the segment index.
     */
    private int getNamePartIndex() {
        if (namePartOption == null) {
            return 0;
        }
        return Integer.parseInt(namePartOption.getValue().toString());
    }

    /**
     * A null result tells groupByName to put all sequences in one group. A custom separator is
     * quoted so characters such as "." or "(" match literally.
     */
    private String getSeparatorRegex() {
        if (isAssembleByName()) {
            String nameSeparator = (String) nameSeparatorOption.getValue();
            for (Seperator seperator : Seperator.values()) {
                if (seperator.label.equals(nameSeparator)) {
                    return seperator.regex;
                }
            }
            return Pattern.quote(nameSeparator);
        } else {
            return null;
        }
    }

    public boolean isAssembleByName() {
        return groupAssemblies != null && (Boolean) groupAssemblies.getValue();
    }

    /**
     * Collects every named sequence from the documents and sets aside those whose sequence
     * document is a reference, marking them used. If no separator is given, everything goes into a
     * single group with a null key.
     */
    static Map<String, List<NamedSequence>> groupByName(AnnotatedPluginDocument[] documents, String separatorRegex, int index, List<NucleotideSequenceDocument> referenceDocuments0) throws DocumentOperationException {
        List<NamedSequence> allSequences = new ArrayList<NamedSequence>();
        for (AnnotatedPluginDocument document : documents) {
            allSequences.addAll(NamedSequenceUtilities.getNamedSequences(document));
        }

        Set<NamedSequence> referenceSequences = new HashSet<NamedSequence>();
        Set<NucleotideSequenceDocument> referenceDocuments = new HashSet<NucleotideSequenceDocument>();
        referenceDocuments.addAll(referenceDocuments0);

        for (NamedSequence sequence : allSequences) {
            if(referenceDocuments.contains(sequence.getSequenceDocument())) {
                referenceSequences.add(sequence);
                sequence.markUsed();
            }
        }

        // Groups the non-reference sequences by extracted name segment. The LinkedHashMap keeps
        // groups in the order their first member appears. For example, "A-1-x", "A-2-x" and
        // "B-1-x" with "-" and index 0 give "A" with two members and "B" with one.
        if (separatorRegex != null) {
            Map<String, List<NamedSequence>> nameMap = new LinkedHashMap<String, List<NamedSequence>>();
            List<NamedSequence> sequences = new ArrayList<NamedSequence>();
            for(NamedSequence sequence : allSequences) {
                if(!referenceSequences.contains(sequence)) {
                    sequences.add(sequence);
                }
            }
            for (NamedSequence namedSequence : sequences) {
                String nameToUse = extractGroupName(separatorRegex, index, namedSequence.getName());
                List<NamedSequence> namedSequenceList = nameMap.get(nameToUse);
                if (namedSequenceList == null) {
                    namedSequenceList = new ArrayList<NamedSequence>();
                    nameMap.put(nameToUse, namedSequenceList);
                }
                namedSequenceList.add(namedSequence);
            }

            // Every group receives all reference sequences, so each group is assembled against the
            // same references.
            if(!referenceSequences.isEmpty()) {
                for (List<NamedSequence> namedSequenceList : nameMap.values()) {
                    namedSequenceList.addAll(referenceSequences);
                }
            }

            return nameMap;
        }

        return Collections.singletonMap(null, allSequences);
    }

    /**
     * An index past the last segment falls back to the last segment, so index 3 on "A-1" gives
     * "1". If the name consists only of separators, the split is empty and the regex itself
     * becomes the group key.
     */
    private static String extractGroupName(String separatorRegex, int index, String name) {
        String[] split = name.split(separatorRegex);
        final String nameToUse;
        if (split.length == 0) {
            nameToUse = separatorRegex;
        } else {
            nameToUse = split[Math.min(index, split.length - 1)].trim();
        }
        return nameToUse;
    }

    /**
     * Labels are listed in enum declaration order, which is the order shown in the editable
     * separator box.
     */
    String[] getSeparatorLabels() {
        List<String> labels = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            labels.add(seperator.label);
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * Pairs a regex used for splitting with the label shown and stored in the separator box.
     * getSeparatorRegex matches on the label. Metacharacters are escaped, and whitespace matches
     * runs of spaces.
     */
    enum Seperator {
        underscore("_", "_ (Underscore)"),
        asterisk("\\*", "* (Asterisk)"),
        bar("\\|", "| (Vertical Bar)"),
        hyphen("-", "- (Hyphen)"),
        colon(":", ": (Colon)"),
        dollarSign("\\$", "$ (Dollar)"),
        equals("=", "= (Equals)"),
        fullstop("\\.", ". (Full Stop)"),
        comma(",", ", (Comma)"),
        plus("\\+", "+ (Plus)"),
        whitespace("\\s+", "(Space)");

        String regex;
        String label;

        Seperator(String plainText, String label) {
            this.regex = plainText;
            this.label = label;
        }
    }

    public boolean hasTrimmedInputs() {
        return hasTrimmedInputs;
    }

    public boolean savesUnusedReads() {
        return (Boolean)saveUnusedReads.getValue();
    }

    /**
     * An unticked limit returns Integer.MAX_VALUE, which callers can treat as no limit.
     */
    public int getContigLimit() {
        if((Boolean)limitContigs.getValue()) {
            return (Integer)contigsLimit.getValue();
        }
        else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Collects the advanced panels of all assemblers, not just the selected one. Assemblers
     * returning null contribute nothing.
     */
    protected JPanel createAdvancedPanel() {
        JPanel advancedPanel = new JPanel();
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
        advancedPanel.setBorder(new OptionsPanel.RoundedLineBorder("Advanced", false));

        for (AssemblerEntry entry : entries.values()) {
            JPanel panel = entry.options.getAdvancedPanel();
            if (panel != null) {
                advancedPanel.add(panel);
            }
        }

        return advancedPanel;
    }

    /**
     * Reads the consensus checkbox of the current mode. The other mode's checkbox keeps its own
     * value.
     */
    public boolean savesConsensus() {
        if(isReferenceAssembly()) {
            return (Boolean)consensusReference.getValue();
        }
        else {
            return (Boolean)consensusDeNovo.getValue();
        }
    }

    public boolean isGenerateContigs() {
        return (Boolean)generateContigs.getValue();
    }

    public ConsensusOptions getActiveConsensusOptions() {
        return isReferenceAssembly() ? referenceConsensusOptions : deNovoConsensusOptions;
    }

    /**
     * Returns a newly constructed ConsensusOptions flagged for the current mode and seeded from
     * the active set through the calls below.
     */
    public ConsensusOptions getCopiedConsensusOptions() {
        ConsensusOptions originalOptions = getActiveConsensusOptions();
        ConsensusOptions copy = new ConsensusOptions(false, true, false, isReferenceAssembly(), false);
        copy.a(originalOptions.b());
        copy.c(false);
        copy.e(originalOptions.d());
        return copy;
    }

    /**
     * Data goes on top and method in the centre. With trimming, the trim and results sections sit
     * side by side in a one-row, two-column grid. Without it, results fill the bottom.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        ((JTextField)deNovoAssemblyName.getComponent()).setColumns(20);
        ((JTextField)referenceAssemblyName.getComponent()).setColumns(20);

        panel.add(wrapPanel("Data", dataOptions), BorderLayout.NORTH);
        panel.add(wrapPanel("Method", methodOptions), BorderLayout.CENTER);
        if(trimOptions != null) {
            JPanel southPanel = new JPanel(new GridLayout(1, 2, 4, 0));
            panel.add(southPanel, BorderLayout.SOUTH);
            southPanel.add(wrapPanel("Trim Sequences", trimOptions));
            southPanel.add(wrapPanel("Results", resultsOptions));
        }
        else {
            panel.add(wrapPanel("Results", resultsOptions), BorderLayout.SOUTH);
        }
        return panel;
    }

    private JPanel wrapPanel(String label, Options options) {
        JPanel panel = options.getPanel();
        panel.setBorder(new OptionsPanel.RoundedLineBorder(label, false));
        return panel;
    }

    /**
     * False whenever the reassemble option does not exist, that is, for inputs without alignments.
     */
    public boolean isReassembling() {
        return reassemble != null && (Boolean)reassemble.getValue();
    }


    /**
     * One preferences node shared by every instance, holding the reassemble choice and the two de
     * novo consensus defaults.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AssemblyOptions.class).node("AssemblyOptions");
    }

    /**
     * The reassemble choice is stored only while that option is enabled. The de novo consensus
     * choice is stored under the key for the current input size.
     */
    public void savePreferences() {
        if(reassemble != null && reassemble.isEnabled()) {
            preferences().putBoolean("reassembleData", (Boolean)reassemble.getValue());
        }
        preferences().putBoolean(consensusSettingKey(), (Boolean)consensusDeNovo.getValue());
    }

    public boolean isSaveSubfolder() {
        return (Boolean)resultsInSubfolder.getValue();
    }

    public String getAssemblyName() {
        return isReferenceAssembly() ? (String)referenceAssemblyName.getValue() : (String)deNovoAssemblyName.getValue();
    }

    /**
     * A reference name wins, then a single document's name, then the common prefix of all names.
     * For example, "Sample12_R1" and "Sample12_R2" give "Sample12_ Assembly", while "ab1" and
     * "ab2" leave nothing and give "Assembly".
     */
    private static String assemblyNameFor(AnnotatedPluginDocument[] documents, PotentialReferenceSequenceValue selectedSequence) {
        String name;
        if(selectedSequence != null) {
            name = selectedSequence.getName();
        }
        else if(documents.length  == 1) {
            name = documents[0].getName();
        }
        else {
            name = commonName(documents);
            // A prefix shorter than three characters with no space is dropped rather than used as
            // a name fragment.
            if(name.length() < 3 && !name.contains(" ")) {
                name = "";
            }
        }
        name = name.trim();
        if(name.length() > 0) {
            name += " ";
        }
        name += (selectedSequence != null ? "Reference Assembly" : "Assembly");
        return name;
    }

    /**
     * Takes the shared leading text of all names, then strips trailing letters and digits so the
     * name does not end in the middle of a word or number. "Sample12_R" becomes "Sample12_".
     */
    private static String commonName(AnnotatedPluginDocument[] documents) {
        if(documents.length == 0) {
            return "";
        }

        String commonPrefix = documents[0].getName();
        for(int i = 1; i < documents.length; i++) {
            commonPrefix = commonPrefix(commonPrefix, documents[i].getName());
        }

        int index = commonPrefix.length() - 1;
        while(index >= 0 && Character.isLetterOrDigit(commonPrefix.charAt(index))) {
            index--;
        }
        commonPrefix = commonPrefix.substring(0, index+1);

        return commonPrefix;
    }

    /**
     * Returns the longest shared leading run of characters, taken from the first string. For
     * example, "abcx" and "abdy" give "ab".
     */
    private static String commonPrefix(String first, String second) {
        int index = 0;
        while(index < first.length() && index < second.length() && first.charAt(index) == second.charAt(index)) {
            index++;
        }

        return first.substring(0, index);
    }

    /**
     * On the client, turns the assembly name into either a folder name or a document name prefix.
     * Throws if run on the server, which must use the value stored at dialog close.
     */
    private String evaluatePrefixOrFolder() {
        if(Geneious.isServer()) {
            throw new IllegalStateException("evaluateAssemblyNamePrefixOrFolder should only be called on the Geneious client");
        }

        String assemblyName = getAssemblyName();

        // Folder names are compared case-insensitively and a number is appended until the name is
        // free. Existing "assembly" and "assembly 2" turn "Assembly" into "Assembly 3".
        if(isSaveSubfolder()) {
            if(databaseService != null) {
                List<GeneiousService> geneiousServiceList = databaseService.getChildServices();
                Set<String> names = new HashSet<String>();
                for(GeneiousService service : geneiousServiceList) {
                    names.add(((WritableDatabaseService)service).getFolderName().toLowerCase());
                }

                String name = assemblyName.toLowerCase();
                if(names.contains(name)) {
                    int tag = 2;
                    while(names.contains(name + " " + tag)) {
                        tag++;
                    }
                    assemblyName += " " + tag;
                }
            }

            return assemblyName;
        }
        else if("".equals(assemblyName)) {
            return "";
        }
        else {
            // As a prefix, the name is made unique among documents and gets a trailing space to
            // separate it from each result's own name.
            return DocumentUtilities.getUniqueNameForDocument(assemblyName) + " ";
        }
    }

    private StringOption prefixOrFolderOption;

    /**
     * A non-empty stored value was computed on the client when the dialog closed, so it is reused
     * unchanged. Otherwise it is computed now, which is allowed only on the client.
     */
    public String getPrefixOrFolder() {
        String previousValue = (String)prefixOrFolderOption.getValue();
        if(previousValue.length() > 0) {
            return previousValue;
        }
        else {
            return evaluatePrefixOrFolder();
        }
    }

    /**
     * Once the base checks allow the dialog to close, the final prefix or folder name is computed
     * and stored in the hidden option, so a later run uses the same value.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        boolean continueOnPopupClose = super.areValuesGoodEnoughToContinue();

        if(continueOnPopupClose) {
            //fix up the name
            prefixOrFolderOption.setValue(evaluatePrefixOrFolder());
        }

        return continueOnPopupClose;
    }

    /**
     * Hidden options filled on the client with the chosen assembler's id and plugin version, and
     * read on the server by verifyOptionsAreValid.
     */
    private StringOption assemblerIdOption;
    private StringOption assemblerVersionOption;
    private boolean singleDocumentReassemble;
}
