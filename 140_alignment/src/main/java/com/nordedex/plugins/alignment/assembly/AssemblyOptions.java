package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.CommandLineLog;
import com.nordedex.geneious.common.Product;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.PrivateApiSettings;
import com.nordedex.geneious.common.talkback.client.TalkbackEvents;
import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.alignment.assembly.wizard.Wizard;
import com.nordedex.plugins.alignment.assembly.wizard.WizardFactory;
import com.nordedex.plugins.alignment.assembly.wizard.WizardOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.disclosure.DisclosureButton;
import org.virion.jam.disclosure.DisclosureListener;
import org.virion.jam.util.SimpleListener;

public final class AssemblyOptions extends Options {
    /**
     * Builds the preference node suffix, so saved settings are kept apart for each combination of
     * Sanger flag and assembly type. Sanger data adds no prefix and other data adds "nonSanger".
     * For a type whose preferenceSuffix is S, Sanger gives "S" and non-Sanger gives "nonSangerS".
     */
    private static String preferenceKeyFor(boolean isSanger, AssemblyOperation.AssemblyType assemblyType) {
        return (isSanger ? "" : "nonSanger") + assemblyType.preferenceSuffix;
    }

    /**
     * Null when the inputs cannot be trimmed, because createTrimOptions returns null in that case;
     * every reader checks for null first.
     */
    private final TrimOptionsForAssembly trimOptions;
    private final BooleanOption useReferenceSequence;
    /**
     * Only created for the REFERENCE and OLD assembly types and null otherwise, so
     * getSelectedReferenceValue and the listener setup have to check for null.
     */
    private final DocumentSelectionOption referenceSequence;
    /**
     * This field and the grouping and "separately" options that follow are null when the inputs
     * contain contigs. assemblePairsSeparately also stays null for every type but DENOVO; the
     * is... getters therefore treat null as "off".
     */
    private final BooleanOption groupByName;
    private final BooleanOption assembleByDocumentFields;
    private final ComboBoxOption namePartOption;
    private final EditableComboBoxOption nameSeparatorOption;
    private final BooleanOption assembleListsSeparately;
    private final BooleanOption assemblePairsSeparately;
    private final BooleanOption resultsInSubfolder;
    private final StringOption nameReference;
    private final StringOption nameDeNovo;
    private final Options.BooleanOption saveReport;
    /**
     * True when the dialog was opened with an empty input array. Many checks below then loosen up:
     * all options are offered and reference validation is skipped, because there is no data to
     * inspect.
     */
    private final boolean noDocumentsSelected;

    /**
     * Reference choices in dialog order. Each synthetic reference document stores its index into
     * this list, which getSelectedReferenceValue uses to map a chosen document back to its value.
     */
    private final ArrayList<OptionValue> referenceSequenceValues;
    private final ButtonOption deNovoNameVariableButton;
    private final ButtonOption referenceNameVariableButton;
    private final Option assemblerHelpButton;
    private final Option mapperHelpButton;
    private final BooleanOption displayForCloningValidation;
    /**
     * The reference picked by AssemblyInputs, or a placeholder value when no documents are
     * selected. It also seeds the mapper input properties in createAssemblerConfig.
     */
    private PotentialReferenceSequenceValue defaultReferenceSequence;
    /**
     * Config of the algorithm that is chosen now. updateOptionVisibility sets it again on every
     * change, and most getters dereference it without a null check, so they rely on that method
     * having run at least once.
     */
    AssemblerConfig selectedAssembler;
    ComboBoxOption<OptionValue> deNovoAssemblerOption;
    ComboBoxOption<OptionValue> referenceMapperOption;
    private final boolean dissolvesContigs;
    private final Options.BooleanOption saveUnusedReads;
    private Options.BooleanOption saveUsedReads;
    private Options.BooleanOption saveUsedReadsIncludeMates;
    private Options.BooleanOption saveConsensusSequencesAsList;
    private final BooleanOption limitGeneratedContigs;
    private final IntegerOption generatedContigsLimit;
    private final Option openParenLabel;
    private final Option closeParenLabel;
    /**
     * Count of nucleotide sequences across all inputs, taken once at construction. The thresholds
     * of 100 (large input, contig limit shown) and 100000 (grouping warning) compare against it.
     */
    private final long numberOfSequences;
    private final Options.BooleanOption generateContigs;
    private Options.BooleanOption generateConsensusDeNovo;
    private Options.BooleanOption generateConsensusReference;
    private Options.ButtonOption consensusButtonDeNovo;
    private Options.ButtonOption consensusButtonReference;
    private Option deNovoModifiedLabel;
    private Option referenceModifiedLabel;
    /**
     * Container for the consensus source radio and both ConsensusOptions. One instance is shared
     * by the reference and de novo "Options" buttons, so a change made through either button shows
     * in both.
     */
    private final Options consensusOptions;
    private ConsensusOptions referenceConsensusOptions;
    private ConsensusOptions deNovoConsensusOptions;
    private RadioOption<OptionValue> consensusSourceOption;
    private BooleanOption reassembleOption;
    /**
     * May be null, in which case getSelectedLocation returns null and assemblerProblem treats the
     * run as local.
     */
    private final OperationLocationOptions locationOptions;
    /**
     * Folder the results will be saved into. When null, evaluateNamePrefix skips the checks that
     * keep names unique.
     */
    private final WritableDatabaseService resultsLocation;
    private final LabelOption warningLabel;
    /**
     * Hidden holder for the evaluated name prefix or subfolder name. areValuesGoodEnoughToContinue
     * writes it, and getNamePrefix prefers it over evaluating the name again.
     */
    private final StringOption assemblyNamePrefixOption;
    private LabelOption pairedReadsNoteLabel;
    /**
     * The hidden assembler ID and version travel with the saved options. updateOptionVisibility
     * fills them when not on a server, and on a server verifyOptionsAreValid checks that the
     * stored ID is installed there.
     */
    private final StringOption assemblerIdOption;
    private final StringOption assemblerVersionOption;
    /**
     * True when the inputs contain contigs and exactly one document was selected. assemblerProblem
     * then requires assemblers that can fine-tune a single input contig when contigs are not
     * dissolved.
     */
    private final boolean singleInputWithPairs;
    public static final String DATA_KEY = "data";
    /**
     * Both partial-data fields stay null unless addPartialDataOptions decides to offer the option;
     * getPartialDataFraction then returns 1.0.
     */
    private DoubleOption partialDataPercentage;
    private Option<String, ? extends JComponent> partialDataLabel;
    private final AssemblyInputs assemblyInputs;
    private final LabelOption referenceDescriptionLabel;
    private BooleanOption usePartialData;
    /**
     * Computed at the end of the constructor. When true, createStandardPanel shows an info alert
     * that points to the cloning validation tool.
     */
    private final boolean hasCircularReferences;
    public static final String METHOD_KEY = "method";
    public static final int DEFAULT_CONTIG_LIMIT = 1000;

    /**
     * Only read and written through the accessors below; nothing in this class changes it.
     */
    private boolean updating = false;

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Ties an installed Assembler to the options object shown for it. deNovo is set from the
     * assembly type (anything but REFERENCE), not from what the assembler supports. errorMessage
     * is non-null when the assembler could not build its options; options is then an empty
     * placeholder and assemblerProblem reports the message.
     */
    private static class AssemblerConfig {
        private AssemblerConfig(boolean deNovo, Assembler assembler, Options options, String errorMessage) {
            this.deNovo = deNovo;
            this.assembler = assembler;
            this.options = options;
            this.errorMessage = errorMessage;
        }

        boolean deNovo;
        Assembler assembler;
        Options options;
        String errorMessage;
    }

    /**
     * Keyed by the assembler's unique ID, which is also the name of each combo-box OptionValue, so
     * a combo selection maps straight to its config.
     */
    private final Map<String, AssemblerConfig> assemblerConfigs = new HashMap<String, AssemblerConfig>();
    private final Options dataOptions;
    private final Options methodOptions;
    private final Options resultsOptions;
    /**
     * Property objects given to mapper and assembler options when they were created.
     * updateInputProperties overwrites them in place, so each assembler's options always see the
     * current reference and read counts without being rebuilt.
     */
    private final List<AssemblerInput.Properties> referenceAssemblerInputs = new ArrayList<AssemblerInput.Properties>();
    private final List<AssemblerInput.Properties> deNovoAssemblerInputs = new ArrayList<AssemblerInput.Properties>();
    private Option<String, ? extends JComponent> nameSeparatorLabel;

    public AssemblyOptions(AssemblyOperation.AssemblyType type, AnnotatedPluginDocument[] inputs, boolean sanger, OperationLocationOptions locationOptions, WritableDatabaseService resultsLocation) throws DocumentOperationException {
        // The preference key depends on Sanger data and assembly type, so the restored values
        // differ for each combination.
        super(AssemblyOptions.class, AssemblyOptions.preferenceKeyFor(sanger, type));

        // Set first, because createTrimOptions and the reference setup below both read it.
        this.noDocumentsSelected = inputs.length == 0;
        this.locationOptions = locationOptions;
        this.resultsLocation = resultsLocation;

        // Counted over all inputs, before any reference documents are excluded.
        numberOfSequences = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(inputs));

        dataOptions = addChildOptions(DATA_KEY, "Data", "");

        methodOptions = addChildOptions(METHOD_KEY, "Method", "");

        assemblyInputs = new AssemblyInputs(inputs);
        dissolvesContigs = assemblyInputs.isDissolvingContigs();

        // Must run after noDocumentsSelected is set. It also adds the trim child options, so they
        // are placed after Data and Method.
        trimOptions = createTrimOptions(assemblyInputs, sanger, numberOfSequences, type, inputs);

        resultsOptions = addChildOptions("results", "Results", "");
        // Hidden flag that is not restored from preferences. When set by the caller, createPanel
        // builds the reduced cloning-validation layout instead of the standard one.
        displayForCloningValidation = addBooleanOption("displayForCloningValidation", "None", false);
        displayForCloningValidation.setHidden(true);
        displayForCloningValidation.setRestorePreferenceApplies(false);
        // selectedDocuments and selectedUrns are declared at the end of the class but must be set
        // here, before the reference option value creator and filterDocuments use them.
        this.selectedDocuments = inputs;
        this.selectedUrns = new HashSet<URN>();
        for (AnnotatedPluginDocument inputDocument : selectedDocuments) {
            this.selectedUrns.add(inputDocument.getURN());
        }
        List<Assembler> possibleAssemblers = new ArrayList<Assembler>(PluginUtilities.getAssemblers());

        // Orders assemblers by menu position. The comparator returns the sign of the difference
        // instead of casting it, so a fractional difference such as -0.3 gives -1 rather than
        // truncating to 0 and making two assemblers look equal.
        Collections.sort(possibleAssemblers, new Comparator<Assembler>() {
            public int compare(Assembler assembler1, Assembler assembler2) {
                return (int) Math.signum(assembler1.getMenuPosition() - assembler2.getMenuPosition());
            }
        });
        List<OptionValue> deNovoAssemblerOptions = new ArrayList<OptionValue>();
        List<OptionValue> referenceMapperOptions = new ArrayList<OptionValue>();

        OptionValue geneiousAssemblerValue = null;
        OptionValue geneiousMapperValue = null;
        OptionValue firstDeNovoAssemblerValue = null;
        OptionValue firstReferenceMapperValue = null;

        // Unique IDs seen so far. The first assembler with an ID wins and later duplicates are
        // reported and skipped.
        Set<String> ids = new HashSet<String>();

        defaultReferenceSequence = assemblyInputs.getDefaultReferenceSequence();
        List<PotentialReferenceSequenceValue> possibleReferenceSequences = new ArrayList<PotentialReferenceSequenceValue>(assemblyInputs.getPotentialReferenceSequences());
        // With no input, a placeholder reference built with the no-documents flag goes first in
        // the list and becomes the default, so the chooser always has a choice to show.
        if(noDocumentsSelected) {
            PotentialReferenceSequenceValue sequence = new PotentialReferenceSequenceValue(null, 0, null, 0, noDocumentsSelected);
            possibleReferenceSequences.add(0, sequence);
            defaultReferenceSequence = sequence;

        }
        // DENOVO keeps only assemblers that take no reference, REFERENCE keeps only those that do,
        // and OLD keeps both kinds.
        for (Assembler assembler : possibleAssemblers) {
            boolean noReference = assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence;
            if (type == AssemblyOperation.AssemblyType.DENOVO && !noReference) {
                continue;
            }
            if (type == AssemblyOperation.AssemblyType.REFERENCE && noReference) {
                continue;
            }
            AssemblerConfig config = createAssemblerConfig(type, locationOptions, assembler);
            String id = assembler.getUniqueId();
            if(!ids.add(id)){
                Dialogs.showMessageDialog("There is more than 1 assembly implementation with id " + id + ". Ignoring duplicate implementations");
                continue;
            }

            // Strips the short name from the front of the full name, so the combo's secondary text
            // does not repeat it. For short name "X" and name "X: Fast mapper", removing "X" and
            // trimming gives ": Fast mapper"; substring(2) then drops the colon and the space,
            // leaving "Fast mapper".
            String shortName = assembler.getShortName();
            String name = assembler.getName();
            final String prefix = shortName;
            if (name.startsWith(prefix)) {
                name = name.substring(prefix.length()).trim();
                if (name.startsWith("-") || name.startsWith(":")) {
                    name = name.substring(2).trim();
                }
            }
            OptionValue optionValue = new OptionValue(id, shortName, name);
            optionValue.setBadge(assembler.getBadge());
            // Any ID starting with "Geneious." becomes the default choice; if several match, the
            // last one in menu order wins.
            boolean isGeneiousOption = id.startsWith("Geneious.");

            // In OLD mode, an assembler whose ID lacks a ".deNovo" or ".reference" suffix is also
            // listed, disabled, in the other combo. Its description ends in "assembly only", which
            // updateAssemblerEnabled detects to keep such entries disabled.
            final boolean includeSuffix = id.endsWith(".deNovo") || id.endsWith(".reference");
            if (noReference) {
                if(firstDeNovoAssemblerValue == null) {
                    firstDeNovoAssemblerValue = optionValue;
                }
                deNovoAssemblerOptions.add(optionValue);
                if (isGeneiousOption) {
                    geneiousAssemblerValue = optionValue;
                }
                if(!includeSuffix && type == AssemblyOperation.AssemblyType.OLD) {
                    referenceMapperOptions.add(new OptionValue(id, name, "de novo assembly only",false));
                }
            }
            else {
                if(firstReferenceMapperValue == null) {
                    firstReferenceMapperValue = optionValue;
                }
                referenceMapperOptions.add(optionValue);
                if (isGeneiousOption) {
                    geneiousMapperValue = optionValue;
                }
                if(!includeSuffix && type == AssemblyOperation.AssemblyType.OLD) {
                    deNovoAssemblerOptions.add(new OptionValue(id, name, "reference sequence assembly only", false));
                }
            }
            assemblerConfigs.put(id, config);
        }
        // Holds the assembler and mapper combos plus the help row, nested under the Method section
        // as the "algorithm" child.
        Options temp = new Options(AssemblyOptions.class);

        methodOptions.addChildOptions("algorithm", "", "", temp);
        if (firstReferenceMapperValue == null && firstDeNovoAssemblerValue == null) {
            throw new DocumentOperationException("There are no assemblers installed");
        }
        // A DENOVO dialog still needs a non-empty mapper combo, so a "dummy" value is added. It
        // has no entry in assemblerConfigs, so it only works while mapping to a reference stays
        // off; the same holds the other way round for REFERENCE.
        if(type == AssemblyOperation.AssemblyType.DENOVO && referenceMapperOptions.isEmpty()) {
            firstReferenceMapperValue = new OptionValue("dummy", "dummy");
            geneiousMapperValue = firstReferenceMapperValue;
            referenceMapperOptions.add(firstReferenceMapperValue);
        }
        if(type == AssemblyOperation.AssemblyType.REFERENCE && deNovoAssemblerOptions.isEmpty()) {
            firstDeNovoAssemblerValue = new OptionValue("dummy", "dummy");
            geneiousAssemblerValue = firstDeNovoAssemblerValue;
            deNovoAssemblerOptions.add(firstDeNovoAssemblerValue);
        }
        // These checks only fire for OLD, because the two placeholders above cover the DENOVO and
        // REFERENCE cases.
        if (firstReferenceMapperValue == null) {
            throw new DocumentOperationException("There are no reference assemblers installed");
        }
        if (firstDeNovoAssemblerValue == null) {
            throw new DocumentOperationException("There are no de novo assemblers installed");
        }
        // If no "Geneious." assembler exists, the first one in menu order becomes the default.
        if (geneiousAssemblerValue == null) {
            geneiousAssemblerValue = firstDeNovoAssemblerValue;
        }
        if (geneiousMapperValue == null) {
            geneiousMapperValue = firstReferenceMapperValue;
        }

        temp.beginAlignHorizontally(null, false);
        deNovoAssemblerOption = temp.addComboBoxOption("deNovoAssembly", "Assembler:", deNovoAssemblerOptions, geneiousAssemblerValue);
        assemblerHelpButton = temp.addHelpButtonOption("Assembler", assemblerHelpText());
        temp.endAlignHorizontally();

        temp.beginAlignHorizontally(null, false);
        referenceMapperOption = temp.addComboBoxOption("referenceAssembly", "Mapper:", referenceMapperOptions, geneiousMapperValue);
        mapperHelpButton = temp.addHelpButtonOption("Mapper", mapperHelpText());
        temp.endAlignHorizontally();
        temp.beginAlignHorizontally(null, false);
        // The "Let us help!" row is built lazily, when the panel is created. The wizard offered
        // depends on the type: REFERENCE gets the mapper wizard and every other type the assembler
        // wizard.
        temp.addCustomComponent(new Callable<JComponent>() {
            @Override
            public JComponent call() {
                final Wizard wizard = type == AssemblyOperation.AssemblyType.REFERENCE ? WizardFactory.createMapperWizard() : WizardFactory.createAssemblerWizard();
                GPanel mainPanel = new GPanel();
                mainPanel.add(new GLabel(" "));
                mainPanel.add(new GLabel(IconUtilities.getIcons("letUsHelp.png").getIcon24()));
                mainPanel.add(new GLabel("<html><strong>Not sure which " + (type == AssemblyOperation.AssemblyType.DENOVO ? "assembler" : "mapper") + " to use?</strong></html>"));
                // Applies a wizard suggestion. It takes the first installed assembler that the
                // suggestion matches, which may be one that the type filter skipped above. If it
                // has no config yet, one is created and appended to the combo of the current mode.
                // Then the first combo value that the suggestion marks is selected.
                WizardOptions.SuggestionListener listener = new WizardOptions.SuggestionListener() {
                    @Override
                    public void setMatching(WizardOptions.Suggestion suggestion) {
                        Optional<Assembler> maybe = PluginUtilities.getAssemblers().stream().filter(v -> suggestion.matcher.matches(v)).findFirst();
                        if(maybe.isPresent()) {
                            final Assembler suggestedAssembler = maybe.get();
                            if(!assemblerConfigs.containsKey(suggestedAssembler.getUniqueId())) {
                                AssemblerConfig config = createAssemblerConfig(type, locationOptions, suggestedAssembler);
                                assemblerConfigs.put(suggestedAssembler.getUniqueId(), config);
                                if(isMappingToReference()) {
                                    referenceMapperOptions.add(new OptionValue(suggestedAssembler.getUniqueId(), suggestedAssembler.getShortName(), suggestedAssembler.getName()));
                                    referenceMapperOption.setPossibleValues(referenceMapperOptions);
                                }
                                else {
                                    deNovoAssemblerOptions.add(new OptionValue(suggestedAssembler.getUniqueId(), suggestedAssembler.getShortName(), suggestedAssembler.getName()));
                                    deNovoAssemblerOption.setPossibleValues(deNovoAssemblerOptions);
                                }
                                // The advanced panel only exists once createAdvancedPanel has run.
                                // If it does not exist yet, that method picks up the new config
                                // later, because it walks every entry of assemblerConfigs.
                                JPanel advanced = config.options.getAdvancedPanel();
                                if(advanced != null && advancedPanel != null) {
                                    advancedPanel.add(advanced);
                                }
                            }
                            ComboBoxOption assemblerOption = isMappingToReference() ? referenceMapperOption : deNovoAssemblerOption;
                            assemblerOption.getPossibleOptionValues().stream().filter(v -> suggestion.isSuggested(v)).findFirst().ifPresent(v -> assemblerOption.setValue(v));
                        }
                    }
                };
                mainPanel.add(new HyperlinkButton("Let us help!", new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Dialogs.showOptionsDialog(new WizardOptions(wizard, type, listener), "Which assembler should I use?", false);

                    }
                }, false, true));
                return mainPanel;
            }
        });
        temp.endAlignHorizontally();

        // The chosen algorithm survives "restore defaults"; restoring would otherwise jump back to
        // the default assembler.
        deNovoAssemblerOption.setRestoreDefaultApplies(false);
        referenceMapperOption.setRestoreDefaultApplies(false);

        // The text and visibility of this label come from assemblerProblem inside
        // updateOptionVisibility.
        warningLabel = temp.addLabelWithIcon("Warning", StandardIcons.warning.getIcons());
        warningLabel.setVisible(false);

        // Hidden when neither combo offers a real choice. A placeholder "dummy" entry counts
        // toward these sizes.
        temp.setVisible(deNovoAssemblerOptions.size() > 1 || referenceMapperOptions.size() > 1);

        // REFERENCE always starts in mapping mode. OLD does so only when AssemblyInputs found a
        // likely reference, and DENOVO never does.
        boolean defaultToReference = type == AssemblyOperation.AssemblyType.REFERENCE ||
                type == AssemblyOperation.AssemblyType.OLD && defaultReferenceSequence != null;

        // OptionValue names are assembler IDs, so this finds the config of the default mapper or
        // assembler, from which the hidden ID and version defaults are taken.
        AssemblerConfig selected = assemblerConfigs.get(defaultToReference ? geneiousMapperValue.getName() : geneiousAssemblerValue.getName());
        Assembler defaultAssembler = selected.assembler;

        assemblerIdOption = addStringOption("assemblerId", "Assembler ID:", defaultAssembler.getUniqueId());
        assemblerIdOption.setVisible(false);
        assemblerIdOption.setRestoreDefaultApplies(false);
        assemblerVersionOption = addStringOption("assemblerVersion", "Assembler Version:",
                PluginUtilities.getPluginForAssembler(defaultAssembler).getVersion());
        assemblerVersionOption.setVisible(false);
        assemblerVersionOption.setRestoreDefaultApplies(false);

        // Every assembler's options are registered under its ID. updateOptionVisibility then shows
        // only the selected one, so values for all of them are kept and saved.
        for (AssemblerConfig config : assemblerConfigs.values()) {
            String id = config.assembler.getUniqueId();
            methodOptions.addChildOptions(id, "", "", config.options, true);
        }

        // The paired-reads hint is only added for non-Sanger data; createPanel later restyles it
        // as smaller italic text.
        if (!sanger) {
            methodOptions.beginAlignHorizontally(null, false);
            final String colorAsHtml = GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor());
            pairedReadsNoteLabel = (LabelOption) methodOptions.addLabel("<html><font color=" + colorAsHtml + ">Note: Paired reads can be set up or changed using "
                    + "<b>Sequence > Set Paired Reads</b>&nbsp;</html>", true, true);
            methodOptions.endAlignHorizontally();
        }
        singleInputWithPairs = assemblyInputs.hasContigs() && inputs.length == 1;
        // Offered when the inputs contain contigs, or when there are no inputs at all. The default
        // is on for a single input. Outside workflows, several inputs restore the last value
        // written by savePreferences, while a single input is always forced on.
        if (assemblyInputs.hasContigs() || noDocumentsSelected) {
            boolean reassembleOnDefault = inputs.length == 1;
            if(noDocumentsSelected) {
                reassembleOnDefault = true;
            }
            reassembleOption = dataOptions.addBooleanOption("reassemble", "Dissolve contigs and re-assemble", reassembleOnDefault);
            reassembleOption.setDescription("Extracts the sequences from the input contigs and re-assembles them from scratch. If this is off," +
                    " existing contigs are used as starting points and assembled together if possible.");
            if(!noDocumentsSelected && !PrivateApiSettings.isRunningInWorkflow()) {
                if(inputs.length == 1) {
                    reassembleOption.setValue(true);
                }
                else {
                    Preferences prefs = getPreferences();
                    reassembleOption.setValue(prefs.getBoolean("reassembleData", false));
                }
            }
            reassembleOption.addChangeListener(this::updateOptionVisibility);
        }


        // This row is closed in both branches below: after the reference chooser, or right away
        // when there is no reference support.
        dataOptions.beginAlignHorizontally(null, false);
        useReferenceSequence = dataOptions.addBooleanOption(
                "useReferenceSequence",
                "Assemble to reference:",
                defaultToReference
        );
        String tooltip = "<html>Assemble all sequences to one or more reference sequences (instead of to each other)." +
                "<br>To specify multiple reference sequences these can either be grouped together (using" +
                "<br>'Group Sequences into a List...' from the Sequence menu) or selected from 'Choose...'</html>";
        useReferenceSequence.setDescription(
                tooltip
        );
        // While disabled the checkbox reads as false. It is not restored from preferences, so it
        // always starts from defaultToReference.
        useReferenceSequence.setDisabledValue(false);
        useReferenceSequence.setRestorePreferenceApplies(false);
        // Template for the grey hint under the chooser. expandReferenceVariables fills it again
        // each time the reference changes.
        final String referenceNameLabelHtml =
                "<html><center><font color='gray'>{Reads Name} will be mapped to {Reference Name}&nbsp;</font></center></html>";
        if (type == AssemblyOperation.AssemblyType.REFERENCE || type == AssemblyOperation.AssemblyType.OLD) {
            referenceSequenceValues = new ArrayList<OptionValue>(possibleReferenceSequences);
            List<AnnotatedPluginDocument> referenceDocuments = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument defaultReferenceDocument = null;
            // Turns each reference candidate into a document the chooser can list. Where possible
            // the real source document is used; otherwise a synthetic
            // ReferenceSequenceFromSelectedDocuments carries this loop index, or the shared
            // automatic document is used.
            for (int i = 0; i < referenceSequenceValues.size(); i++) {
                OptionValue choice = referenceSequenceValues.get(i);
                boolean isAutomatic = false;
                AnnotatedPluginDocument useInsteadOfAutoCreated = null;
                if (choice instanceof PotentialReferenceSequenceValue) {
                    final PotentialReferenceSequenceValue referenceSequenceValue = (PotentialReferenceSequenceValue) choice;
                    if (referenceSequenceValue.isAutomatic()) {
                        isAutomatic = true;
                    }
                    if (!isAutomatic) {
                        // The real document is used when all candidate sequences come from one
                        // source and either there are several of them or the source holds exactly
                        // one nucleotide sequence. A list of 3 sequences from document L uses L
                        // itself; one sequence taken from a 5-sequence list gets a synthetic
                        // document instead.
                        AnnotatedPluginDocument sourceDocument = referenceSequenceValue.getSequences().get(0).getSourceAnnotatedPluginDocument();
                        boolean isSequenceList = true;
                        for (AssemblerInput.ReferenceSequence sequence : referenceSequenceValue.getSequences()) {
                            if (sequence.getSourceAnnotatedPluginDocument() != sourceDocument) {
                                isSequenceList = false;
                                break;
                            }
                        }
                        if (isSequenceList && (referenceSequenceValue.getSequences().size() > 1 || SequenceUtilities.getNumberOfSequences(sourceDocument, SequenceDocument.Alphabet.NUCLEOTIDE) == 1)) {
                            useInsteadOfAutoCreated = sourceDocument;
                            // An alignment that is not a plain sequence must never become a
                            // reference document here; reaching this state fails hard.
                            if(DocumentType.isAlignmentAndNotSequence(useInsteadOfAutoCreated)) {
                               throw new IllegalStateException();
                            }
                        }
                    }
                }
                String label = choice.getLabel();
                AnnotatedPluginDocument optionValueDoc = useInsteadOfAutoCreated;
                if (optionValueDoc == null) {
                    // Every automatic choice shares the static automaticReferenceDocument, whose
                    // fixed URN lets a saved selection of "Automatic" be found again.
                    optionValueDoc = isAutomatic ? automaticReferenceDocument : DocumentUtilities
                            .createAnnotatedPluginDocument(new ReferenceSequenceFromSelectedDocuments(
                                    i, label, choice.getDescription(), choice.isEnabled(), isAutomatic
                            ));
                }
                // Finds the document that stands for the default reference, so it can be
                // preselected.
                if (choice.equals(defaultReferenceSequence)) {
                    defaultReferenceDocument = optionValueDoc;
                }
                referenceDocuments.add(optionValueDoc);
            }
            Set<DocumentType> docTypes = new LinkedHashSet<DocumentType>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE));
            docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);

            List<DocumentField> metadataFields = Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.SEQUENCE_COUNT, DocumentField.ORGANISM_FIELD, DocumentField.DESCRIPTION_FIELD);

            DocumentSelectionOption.FolderOrDocuments defaultSelection = defaultReferenceDocument != null
                    ? new DocumentSelectionOption.FolderOrDocuments(defaultReferenceDocument) :
                    DocumentSelectionOption.FolderOrDocuments.EMPTY;
            // On the command line nobody can pick a reference, so when no default was found the
            // first input document is used and a warning is logged.
            if(Geneious.isCommandLine() && defaultSelection == DocumentSelectionOption.FolderOrDocuments.EMPTY && inputs.length >= 1) {
                CommandLineLog.warn("Reference Sequence could not be automatically determined, using first imported document: [" + inputs[0].getName() + "]");
                defaultSelection = new DocumentSelectionOption.FolderOrDocuments(inputs[0]);
            }
            referenceSequence = dataOptions.addDocumentSelectionOption("referenceSequenceName", "Reference Sequence:", defaultSelection, docTypes, null, "Nucleotide Sequences", metadataFields, false, referenceDocuments);

            // The URN of the last reference used is stored by areValuesGoodEnoughToContinue. If it
            // is among this dialog's candidates, the restored selection is left alone; otherwise
            // the computed default overrides it.
            boolean mostRecentUsedFound = false;
            Preferences prefs = Preferences.userNodeForPackage(AssemblyOptions.class);
            String mostRecentRefSeq = prefs.get("Assembly.MostRecentRefSeq", "");

            for(AnnotatedPluginDocument doc : referenceDocuments) {
                if(doc.getURN().toString().equals(mostRecentRefSeq)) {
                    mostRecentUsedFound = true;
                }
            }

            referenceSequence.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);

            if(defaultReferenceDocument != null && !mostRecentUsedFound) {
                referenceSequence.setValue(defaultSelection);
            }

            referenceSequence.setCanChooseNone(false);
            referenceSequence.setRestoreDefaultApplies(false);
            // Synthetic reference documents are turned into OptionValues named by their URN, with
            // the label, description and enabled state taken from the wrapped choice. Any other
            // document uses the standard presentation.
            referenceSequence.setOptionValueCreator(new DocumentSelectionOption.OptionValueCreator() {

                @Override
                public OptionValue createOptionValueForDocument(AnnotatedPluginDocument document) {
                    if(!ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(document.getDocumentClass())) {
                        return super.createOptionValueForDocument(document);
                    }

                    String name = document.getURN().toString();
                    if (ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(document.getDocumentClass())) {
                        ReferenceSequenceFromSelectedDocuments refDoc = (ReferenceSequenceFromSelectedDocuments) document.getDocumentOrCrash();
                        return new OptionValue(name, document.getName(), refDoc.getDescription(), refDoc.isEnabled());
                    }

                    String startHtml = "";
                    String endHtml = "";
                    if (!selectedUrns.contains(document.getURN())) {
                        DatabaseService database = document.getDatabase();
                        if(database instanceof WritableDatabaseService) {
                            startHtml = "<html>";
                            endHtml = "<font color='gray'> - " + ((WritableDatabaseService)database).getFolderName() + "</font></html>";
                        }
                    }
                    int numSequences = (int) SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE);
                    String docName;
                    String description = "";
                    if (numSequences == 1) {
                        docName = startHtml + document.getName() + endHtml;
                        if (DocumentType.isSequence(document)) {
                            int length = (Integer)document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                            description = PotentialReferenceSequenceValue.describeLength(length);
                        }
                    } else {
                        docName = startHtml + PotentialReferenceSequenceValue.describeDocument(document, numSequences) + endHtml;
                        return new OptionValue(name, docName);
                    }

                    return new OptionValue(name, docName, description);
                }
            });
            referenceSequence.setDescription(tooltip);
            // Refreshes the "{Reads Name} will be mapped to {Reference Name}" hint. The label is
            // assigned further down and stays null when no documents are selected, hence the
            // check.
            referenceSequence.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    if(referenceDescriptionLabel != null) {
                        referenceDescriptionLabel.setValue(expandReferenceVariables(referenceNameLabelHtml, true, null));
                    }
                }
            });
            // For types that must not show the checkbox, it is hidden and pinned to the default.
            // Outside tests, any later change to it throws, because the algorithm combos and
            // placeholders above assume the mode never changes.
            if (!type.showReferenceOption) {
                referenceSequence.setVisible(defaultToReference);
                useReferenceSequence.setVisible(false);
                useReferenceSequence.setValue(defaultToReference);
                useReferenceSequence.addChangeListener(() -> {
                    if (!TestGeneious.isRunningTest()) {
                        throw new IllegalStateException("Shouldn't be changing this guy, type=" + type.name() + ", useReferenceSequence=" + useReferenceSequence.getValue());
                    }
                });
            }
            // The reference chooser is only enabled while mapping to a reference is on.
            useReferenceSequence.addDependent(referenceSequence, true);
            dataOptions.addHelpButton("Reference Sequences",
                    "If multiple reference sequences are selected each read will be mapped to the sequence with the best match only.\n\n" +
                            "Batch assemblies where each read gets mapped to each reference sequence can be done by using <i>Workflows -> Map reads to each reference sequence</i>.\n\n" +
                            "<b>Multiple reference sequences</b> may be selected either by choosing a sequence list containing your reference sequences, or by selecting multiple sequence documents using the <i>Choose...</i> button.\n\n " +
                            "<b>Single reference sequences</b> may be pre-selected prior to choosing the <i>Map to reference(s)...</i> option, however when using the <i>Choose...</i> button, only those documents selected within the <i>Choose...</i> dialog will be used as reference sequences (all other sequences will be mapped).");
            // An empty spanning panel fills the rest of the row after the help button.
            dataOptions.addCustomComponent(GPanel::new).setSpanningComponent(true);
            dataOptions.endAlignHorizontally();
            // Without documents there are no read or reference names to show, so the hint label is
            // skipped and left null.
            if (noDocumentsSelected) {
                referenceDescriptionLabel = null;
            } else {
                dataOptions.beginAlignHorizontally(null, false);
                referenceDescriptionLabel = (LabelOption) dataOptions.addLabel(expandReferenceVariables(referenceNameLabelHtml, true, null), true, true);
                dataOptions.endAlignHorizontally();
            }
        }
        else {
            // DENOVO: no reference support at all. The checkbox stays false and hidden, and every
            // reference field is null.
            useReferenceSequence.setVisible(false);
            referenceSequence = null;
            referenceSequenceValues = null;
            referenceDescriptionLabel = null;
            dataOptions.endAlignHorizontally();
        }
        // Grouping and "separately" options make no sense when the inputs include contigs, so the
        // fields are left null and every getter for them reads false.
        if (assemblyInputs.hasContigs()) {
            assembleByDocumentFields = null;
            groupByName = null;
            namePartOption = null;
            nameSeparatorOption = null;
            assembleListsSeparately = null;
            assemblePairsSeparately = null;
            saveConsensusSequencesAsList = null;
        } else {
            dataOptions.beginAlignHorizontally(null, false);
            // Blank labels that fill horizontal space on both sides of the grouping row, so its
            // controls stay together.
            dataOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
                @Override
                public JComponent call(){
                    return new JLabel("");
                }
            }).setFillHorizontalSpace(true);
            assembleByDocumentFields = dataOptions.addBooleanOption("assembleByDocumentFields", "Group by document fields", false);
            // Grouping by document fields is only offered when the product enables it;
            // updateGroupingVisibility applies the same rule again.
            if(!Product.isDocumentFieldGroupingEnabled()) {
                assembleByDocumentFields.setVisible(false);
            }
            groupByName = dataOptions.addBooleanOption("groupAssemblies", "Assemble by:", false);
            groupByName.setDescription("Separate sequences in to groups according to their names and assemble each group individually");
            // Values "1st" to "10th" whose names are the zero-based index "0" to "9".
            // getGroupingPartIndex parses that name, so "2nd" selects segment 1.
            final List<OptionValue> numbersAsValues = createOrdinalOptions(10);
            namePartOption = dataOptions.addComboBoxOption("namePart", "", numbersAsValues, numbersAsValues.get(0));
            namePartOption.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
            nameSeparatorLabel = dataOptions.addLabel("part of name, separated by");
            // Editable: the user may pick one of the Seperator labels or type any text.
            // getNameSeparatorRegex maps a known label to its regex and quotes any other text
            // literally.
            nameSeparatorOption = dataOptions.addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getSeparatorLabels());
            nameSeparatorOption.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
            nameSeparatorOption.setPreferredWidth(60);

            dataOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
                @Override
                public JComponent call(){
                    return new JLabel("");
                }
            }).setFillHorizontalSpace(true);
            dataOptions.endAlignHorizontally();
            groupByName.addDependent(namePartOption, true);
            groupByName.addDependent(nameSeparatorOption, true);

            dataOptions.beginAlignHorizontally();
            assembleListsSeparately = dataOptions.addBooleanOption("assembleListsSeparately", "Assemble each sequence list separately", false);
            assembleListsSeparately.setDescription("Perform an independent assembly for each selected sequence list");
            assembleListsSeparately.setDisabledValue(false);
            // With false as the second argument the dependent is enabled only while this box is
            // unchecked. The pairs below make grouping by name, assembling lists separately and
            // assembling pairs separately exclude each other.
            assembleListsSeparately.addDependent(groupByName, false);
            assembleListsSeparately.addDependent(nameSeparatorLabel, false);

            groupByName.addDependent(assembleListsSeparately, false);

            if (type == AssemblyOperation.AssemblyType.DENOVO) {
                assemblePairsSeparately = dataOptions.addBooleanOption("assemblePairsSeparately", "Assemble each paired read separately", false);
                assemblePairsSeparately.setDescription("Perform an independent assembly for each paired read");
                assemblePairsSeparately.setDisabledValue(false);
                assemblePairsSeparately.addDependent(groupByName, false);
                assemblePairsSeparately.addDependent(nameSeparatorLabel, false);
                assemblePairsSeparately.addDependent(assembleListsSeparately, false);
                assembleListsSeparately.addDependent(assemblePairsSeparately, false);
                groupByName.addDependent(assemblePairsSeparately, false);

                // Assembling each pair separately changes the data size that the assemblers see,
                // so the input properties are refreshed. The assembly report is disabled while
                // this is on.
                assemblePairsSeparately.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        updateInputProperties();
                        saveReport.setEnabled(!(Boolean)assemblePairsSeparately.getValue());
                    }
                });
            } else {
                assemblePairsSeparately = null;
            }
            dataOptions.endAlignHorizontally();
        }
        // Called after the reassemble and grouping options exist, because it links its checkbox to
        // both of them.
        addPartialDataOptions(type, inputs);

        if (assemblePairsSeparately != null && usePartialData != null) {
            assemblePairsSeparately.addDependent(usePartialData, false);
        }
        // A change of mapper, assembler or mapping mode reruns the full visibility refresh, which
        // also picks selectedAssembler again.
        SimpleListener algorithmChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateOptionVisibility();
            }
        };
        referenceMapperOption.addChangeListener(algorithmChangeListener);
        deNovoAssemblerOption.addChangeListener(algorithmChangeListener);
        useReferenceSequence.addChangeListener(algorithmChangeListener);

        //results options
        resultsOptions.beginAlignHorizontally(null, false);


        String doubleBraces = "{Reads Name}";
        nameDeNovo = resultsOptions.addStringOption("nameDeNovo", "Assembly Name", doubleBraces+" Assembly");
        nameDeNovo.setRestoreDefaultApplies(false);

        // The sentence about {Reference Name} is only included when mapping is on at construction;
        // the tooltip is not rebuilt if the mode changes later.
        final String description = "<html>All documents generated by the assembler will have their name prefixed with this value, unless" +
                "<br>they are stored in a sub-folder in which case this specifies the name of the sub-folder." +
                "<br>{Reads Name} will be replaced with the name of the reads to be assembled."+(isMappingToReference() ? "<br>{Reference Name} will be replaced with the reference sequence name":"")+"</html>";
        nameDeNovo.setDescription(description);

        deNovoNameVariableButton = createNameVariableButton(true, nameDeNovo);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        nameReference = resultsOptions.addStringOption("nameReference", "Assembly Name", READS_NAME_VARIABLE+" assembled to "+REFERENCE_NAME_VARIABLE);
        nameReference.setRestoreDefaultApplies(false);
        nameReference.setDescription(description);
        referenceNameVariableButton = createNameVariableButton(false, nameReference);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // Off by default in tests and on the command line, and on in the interactive dialog.
        saveReport = resultsOptions.addBooleanOption("saveReport", "Save assembly report", !TestGeneious.isRunningTest() && !Geneious.isCommandLine());
        saveReport.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        saveReport.setRestoreDefaultApplies(false);
        resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
            @Override
            public JComponent call(){
                return new JLabel("");
            }
        }).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // Enabled or disabled by updateOptionVisibility according to the selected assembler's
        // providesUnusedReads; while disabled it reads false.
        saveUnusedReads = resultsOptions.addBooleanOption("saveUnusedReads", "Save list of unused reads", false);
        saveUnusedReads.setDescription("Saves any unassembled reads into a sequence list document." +
                " This option will be disabled on algorithms that don't support it."
        
        );
        saveUnusedReads.setDisabledValue(false);
        saveUnusedReads.setRestoreDefaultApplies(false);

        resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
            @Override
            public JComponent call(){
                return new JLabel("");
            }
        }).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();
        // The used-reads options only exist when the dialog starts in mapping mode; otherwise both
        // fields stay null and isSavingUsedReads and isSavingUsedReadsWithMates read false.
        if (isMappingToReference()) {
            resultsOptions.beginAlignHorizontally(null, false);
            this.saveUsedReads = resultsOptions.addBooleanOption("saveUsedReads", "Save list of used reads", false);
            this.saveUsedReads.setDescription(
                    "<html>Saves any reads that would be assembled into a sequence list document.<br>" +
                            "This is in addition to saving them to the contig generated.<br>This option will be disabled on algorithms that don't support it.</html>"

            );
            this.saveUsedReads.setRestoreDefaultApplies(false);

            this.saveUsedReadsIncludeMates = resultsOptions.addBooleanOption("saveUsedReadsIncludeMates",
                    "Include mates", false);
            this.saveUsedReadsIncludeMates.setDescription(
                    "<html>Also saves the mates of any assembled reads (even if the mate wouldn't be assembled) into a sequence list document.<br>" +
                            "The mate of a sequence is the sequence it is paired with when using paired-end reads.<br>" +
                            "This option will be disabled on algorithms that don't support it.</html>");
            this.saveUsedReadsIncludeMates.setDisabledValue(false);
            this.saveUsedReadsIncludeMates.setRestoreDefaultApplies(false);

            this.saveUsedReads.setDisabledValue(false);
            this.saveUsedReads.addDependent(this.saveUsedReadsIncludeMates, true);

            resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
                @Override
                public JComponent call(){
                    return new JLabel("");
                }
            }).setFillHorizontalSpace(true);
            resultsOptions.endAlignHorizontally();
        }

        resultsOptions.beginAlignHorizontally(null, false);
        resultsInSubfolder = resultsOptions.addBooleanOption("resultsInSubfolder", "Save in sub-folder", PrivateApiSettings.isSaveInSubfolderDefault() && !TestGeneious.isRunningTest());
        resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
            @Override
            public JComponent call(){
                return new JLabel("");
            }
        }).setFillHorizontalSpace(true);
        resultsInSubfolder.setDescription("Stores the results in a sub folder matching the assembly name");
        resultsInSubfolder.setDisabledValue(false);
        resultsInSubfolder.setRestoreDefaultApplies(false);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // Builds the row "Save contigs ( [x] Maximum [1000] )". Turning off contigs disables the
        // limit, its field and both parenthesis labels; updateContigControls decides whether the
        // limit part is visible.
        generateContigs = resultsOptions.addBooleanOption("generateContigs", "Save contigs", true);
        generateContigs.setRestoreDefaultApplies(false);
        generateContigs.setDescription("Controls whether the assembly results are saved as contigs. If this is off, then the results can be saved as consensus sequences");
        openParenLabel = resultsOptions.addLabel("(");
        limitGeneratedContigs = resultsOptions.addBooleanOption("limitGeneratedContigs", "Maximum", true);
        // The limit runs from 1 to Integer.MAX_VALUE in steps of 100, starting at
        // DEFAULT_CONTIG_LIMIT.
        generatedContigsLimit = resultsOptions.addIntegerOption("generatedContigsLimit", "", DEFAULT_CONTIG_LIMIT,
                1, Integer.MAX_VALUE);
        generatedContigsLimit.setPreferredWidth(70);
        generatedContigsLimit.setIncrement(100);
        limitGeneratedContigs.addDependent(generatedContigsLimit, true);
        closeParenLabel = resultsOptions.addLabel(")");
        generateContigs.addDependent(limitGeneratedContigs, true);
        generateContigs.addDependent(generatedContigsLimit, true);
        generateContigs.addDependent(openParenLabel, true);
        generateContigs.addDependent(closeParenLabel, true);
        generateContigs.setDisabledValue(false);

        // Always hidden and on by default; isSavingConsensusAsList reports its value, or false
        // when the field is null for contig inputs.
        saveConsensusSequencesAsList = resultsOptions.addBooleanOption("saveConsensusSequencesAsList",
                "Save consensus sequences as list", true);
        saveConsensusSequencesAsList.setVisible(false);
        String expensiveTip = "<html>" + Geneious.getName() + " is likely to be slow if too many contig documents are generated." +
                " Use this setting to limit the output to only the largest contigs." +
                "<br>Note that during assembly Geneious may report it has found lots of contigs, " +
                "but these will likely by merged together before the assembly finishes" +
                "<br>and millions of these temporary contigs during assembly won't cause performance problems.</html>";
        limitGeneratedContigs.setDescription(expensiveTip);
        generatedContigsLimit.setDescription(expensiveTip);

        resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
            @Override
            public JComponent call(){
                return new JLabel("");
            }
        }).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        // Built before the consensus rows, because each row's "Options" button opens this shared
        // object.
        consensusOptions = createConsensusOptions();
        resultsOptions.addChildOptions("consensus", "Consensus Options", "", consensusOptions, true);

        // The reference row is added first and the de novo row second; only one of them is visible
        // at a time.
        addConsensusControls(false);
        addConsensusControls(true);

        // The first refresh has to wait until the consensus rows exist, because
        // updateOptionVisibility writes to both consensus checkboxes and buttons.
        updateOptionVisibility();
        updateContigControls();
        updateReferenceControls();

        // A change of reference or reassembly alters both the input sizes and which assemblers are
        // usable, so both refreshes run.
        SimpleListener controlListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateInputProperties();
                updateOptionVisibility();
            }
        };
        if(referenceSequence != null) {
            referenceSequence.addChangeListener(controlListener);
        }

        if(reassembleOption != null) {
            reassembleOption.addChangeListener(controlListener);
        }
        updateInputProperties();
        // A change of run location can make the selected algorithm unsupported, so the warning is
        // evaluated again.
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService newLocation) {
                    updateOptionVisibility();
                }
            });
        }

        // Cleared on every construction and never restored, so a prefix from an earlier run is not
        // reused; areValuesGoodEnoughToContinue fills it.
        assemblyNamePrefixOption = addStringOption("assemblyNamePrefixOrFolder", "", "");
        assemblyNamePrefixOption.setRestoreDefaultApplies(false);
        assemblyNamePrefixOption.setRestorePreferenceApplies(false);
        assemblyNamePrefixOption.setValue("");
        assemblyNamePrefixOption.setVisible(false);

        // Any change anywhere in these options reruns the cheap contig, naming and grouping
        // visibility updates.
        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateContigControls();
                updateReferenceControls();
                updateGroupingVisibility();
            }
        });
        // True only when there are more than three reference choices and at least one of them has
        // a source document whose "topology" field is "circular". Every element is a
        // PotentialReferenceSequenceValue because the list was copied from the candidates.
        hasCircularReferences = referenceSequenceValues != null && referenceSequenceValues.size() > 3 && referenceSequenceValues.stream().anyMatch(v -> {
            PotentialReferenceSequenceValue refSeqValue = (PotentialReferenceSequenceValue)v;
            return refSeqValue != null && refSeqValue.getSequences().stream().anyMatch(ref -> "circular".equals(ref.getSourceAnnotatedPluginDocument().getFieldValue("topology")));
        });
    }

    @Nonnull
    private AssemblerConfig createAssemblerConfig(AssemblyOperation.AssemblyType type, OperationLocationOptions locationOptions, Assembler assembler) {
        // Mapper properties start from the default reference only for REFERENCE; otherwise no
        // reference is assumed. The object is also stored in the matching list so
        // updateInputProperties can update it later.
        AssemblerInput.Properties properties = assemblyInputs.getProperties(type != AssemblyOperation.AssemblyType.REFERENCE ? null : defaultReferenceSequence, false, 1);
        boolean noReference = assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence;
        if (noReference) {
            deNovoAssemblerInputs.add(properties);
        } else {
            referenceAssemblerInputs.add(properties);
        }

        String errorMessage = null;
        Options options;
        // An assembler that cannot build options for this input is kept but gets empty options;
        // its message then shows as the warning and blocks the run through assemblerProblem.
        try {
            options = assembler.getOptions(locationOptions, properties);
        } catch (DocumentOperationException e) {
            errorMessage = e.getMessage();
            options = new Options(AssemblyOptions.class);
        }

        return new AssemblerConfig(type != AssemblyOperation.AssemblyType.REFERENCE, assembler, options, errorMessage);
    }

    /**
     * Only acts in mapping mode, and leaves the previous state alone otherwise. When the mapper
     * with ID "StarRnaSeqAligner" is selected, all grouping controls are hidden and name grouping
     * is disabled; any other mapper shows them again. groupByName being non-null means the name
     * part, separator and label fields were created with it.
     */
    private void updateGroupingVisibility() {
        if (!isMappingToReference()) return;
        if(referenceMapperOption.getValueAsString().equals("StarRnaSeqAligner")) {
            if(assembleByDocumentFields != null) {
                assembleByDocumentFields.setVisible(false);
            }
            if(groupByName != null) {
                groupByName.setEnabled(false);
                groupByName.setVisible(false);
                namePartOption.setVisible(false);
                nameSeparatorOption.setVisible(false);
                nameSeparatorLabel.setVisible(false);
            }
        } else {
            if(assembleByDocumentFields != null) {
                assembleByDocumentFields.setVisible(Product.isDocumentFieldGroupingEnabled());
            }
            if(groupByName != null) {
                groupByName.setEnabled(true);
                groupByName.setVisible(true);
                namePartOption.setVisible(true);
                nameSeparatorOption.setVisible(true);
                nameSeparatorLabel.setVisible(true);
            }
        }
    }

    /**
     * Builds the mapper help page from shared HTML fragments (indent, bullet, heading, small
     * padding); the text starts with a height tag placed before the html tag.
     */
    private static String mapperHelpText() {
        String smallPadding = "<font size=1>&nbsp;<br></font>";
        String advantagesHtml = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Advantages:<br>";
        String bullet = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- ";
        String heading = "<b>";
        String headingEnd = "</b>";
        String providesProgress = bullet + "Provides progress during mapping<br>";

        return "<height=910>" +
                "<html>" + heading + "Introduction" + headingEnd + "<br>" +
                smallPadding +
                "There are a number of mappers available in " + Geneious.getName() + ". Some mappers are not bundled with Geneious but may be installed as optional plugins from <i>Tools -&gt; Plugins</i>. The best mapper to use may depend on your data. Below is a brief overview of the advantages and disadvantages of some mappers. <br>" +
                smallPadding +
                heading + "Geneious" + headingEnd + "<br>" +
                smallPadding +
                advantagesHtml +
                bullet + "Fast<br>" +
                bullet + "High sensitivity<br>" +
                bullet + "Iterative mode to extend past ends of reference sequence and map ends of reads correctly around indels<br>" +
                bullet + "Can discover structural variants<br>" +
                bullet + "Supports circular reference sequences (maps correctly around the origin)<br>" +
                bullet + "Supports soft trimmed reads<br>" +
                bullet+"Can map existing alignments and de novo assembled contigs to reference sequences<br>" +
                providesProgress +
                "<br>" +
                heading + "Geneious for RNA Seq" + headingEnd + "<br>" +
                smallPadding+
                "Use this when mapping RNA sequence reads to a genome with introns.<br><br>" +
                advantagesHtml +
                bullet + "Can map reads that span existing annotated introns<br>" +
                bullet + "Can discover novel introns and map ends of reads correctly around these novel introns<br>" +
                bullet + "Can discover fusion genes<br>" +
                providesProgress+
                smallPadding +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Disadvantages:<br>"+
                bullet + "Novel intron and fusion gene discovery is a little slow<br>"+
                "<br>" +
                heading + "BBMap" + headingEnd + "<br>" +

                smallPadding +
                advantagesHtml +
                bullet + "Fast<br>" +
                bullet + "High sensitivity<br>" +
                "<br>" +

                heading + "Minimap 2" + headingEnd + "<br>" +

                smallPadding +
                "Available as a plugin for "+Product.getProductName()+" 2020 and later. For more information, see <a href=\"https://github.com/lh3/minimap2/blob/master/README.md\">Minimap2 documentation</a>.<br><br>"+
                advantagesHtml +
                bullet + "Handles noisy long read data (PacBio, Minion)<br>" +
                bullet + "Splice-aware alignment of PacBio or Nanopore cDNA or Direct RNA reads to a reference<br>" +
                bullet + "Widely used<br>" +
                bullet + "Fast<br>" +
                "<br>" +
                heading + "Bowtie2" + headingEnd + "<br>" +
                "<br>" +
                advantagesHtml +
                bullet + "Low memory usage<br>" +
                bullet + "Widely used<br>" +
                "<br>" +
                heading + "STAR" + headingEnd + "<br>" +
                "<br>" +
                advantagesHtml +
                bullet + "Annotates splice variants<br>" +
                smallPadding +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Disadvantages:<br>"+
                bullet + "Mammal genomes require at least 16GB of RAM, ideally 32GB<br>" +
                "</html>";
    }

    /**
     * Builds the assembler help page; messages that several assemblers share, such as "Produces
     * only consensus sequences", are defined once and reused.
     */
    private static String assemblerHelpText() {
        String bullet = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- ";
        String advantagesHtml = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Advantages:<br>";
        String disadvantagesHtml = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Disadvantages:<br>";
        String gappyMessage = bullet + "May not work as well on gappy error models (e.g. 454, IonTorrent, PacBio)<br>";
        String consensusMessage = bullet + "Produces only consensus sequences<br>";
        String largeContigMessage = bullet + "Produces large contigs<br>";
        String containsReadsMessage = bullet + "Produces contigs containing reads<br>";
        String smallPadding = "<font size=1>&nbsp;<br></font>";
        String heading = "<b>";
        String headingEnd = "</b>";
        String html = "<height=1000><html>" + heading + "Introduction" + headingEnd + "<br>" +
                smallPadding +
                "There are a number of assemblers available in " + Geneious.getName() + ". " +
                "Some assemblers are not bundled with Geneious but " +
                "may be installed as optional plugins from <i>Tools -&gt; Plugins</i>. " +
                "The best assembler to use may depend on your data. " +
                "Below is a brief overview of the advantages and disadvantages of some assemblers. <br>" +
                smallPadding +
                heading + "Geneious" + headingEnd + smallPadding +
                advantagesHtml +
                largeContigMessage +
                containsReadsMessage +
                bullet + "Can produce list of unused reads<br>" +
                bullet + "Can produce circular contigs<br>" +
                disadvantagesHtml +
                bullet + "Slow (not feasible to use on genomes over 100 Mbp)<br>" +
                bullet + "High memory usage<br>" +
                "<br>" +
                heading + "Tadpole" + headingEnd + smallPadding +
                advantagesHtml +
                bullet + "Extremely fast<br>" +
                bullet + "Very low mis-assembly rate<br>" +
                disadvantagesHtml +
                consensusMessage +
                bullet + "May produce shorter contigs<br>" +
                gappyMessage +
                bullet + "Does not produce scaffolds<br>" +
                "<br>" +
                heading + "SPAdes" + headingEnd + smallPadding +
                advantagesHtml +
                bullet + "Produces long and accurate contigs<br>" +
                bullet + "Works with many data types (e.g. Nanopore MinION, PacBio)<br>" +
                bullet + "Supports RNA and metegenome data<br>" +
                bullet + "Widely used<br>" +
                disadvantagesHtml +
                consensusMessage +
                bullet + "Doesn't work with low coverage<br>" +
                bullet + "Not designed for large genomes<br>" +
                bullet + "Nanopore, PacBio, and Sanger reads can only be used in hybrid assemblies<br>" +
                "<br>" +
                heading + "Flye" + headingEnd + smallPadding +
                advantagesHtml +
                bullet + "Fast<br>" +
                bullet + "Designed for PacBio and Nanopore data<br>" +
                bullet + "Works with metagenome data<br>" +
                disadvantagesHtml +
                bullet + "Doesn't support short reads (under 1000 bp)<br>" +
                consensusMessage +
                "<br>" +
                heading + "Velvet" + headingEnd + smallPadding +
                advantagesHtml +
                bullet + "Fast<br>" +
                bullet + "Widely used<br>" +
                disadvantagesHtml +
                consensusMessage +
                gappyMessage +
                "<br>" +
                heading + "MIRA" + headingEnd + smallPadding +
                advantagesHtml +
                bullet + "Works very well on bacterial genomes<br>" +
                largeContigMessage +
                containsReadsMessage +
                disadvantagesHtml +
                bullet + "Not feasible to use on large genomes" +
                "</html>";

        return html;
    }

    /**
     * Adds a "..." button whose popup is built fresh on each click. It offers restore-default and
     * clear entries, then the built-in variables, then variables for the selected assembler's
     * visible options: first basic, then advanced, with separators between. Menu entries whose map
     * value is "-" become separators, so the map keys "separator1" and "separator2" only need to
     * be unique.
     */
    private ButtonOption createNameVariableButton(final boolean deNovo, final StringOption nameOption) {
        final ButtonOption nameVariableButton = resultsOptions.addButtonOption("addNameVariable" + (deNovo?"DeNovo" : "Reference"), "", "...");
        nameVariableButton.setDescription("Include a variable in the assembly name that will be replaced" +
                " with an appropriate value depending on the data and other options selected");
        nameVariableButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPopupMenu menu = new JPopupMenu();


                        final JMenuItem restoreDefaultName = new GMenuItem("Restore Default Name");
                        restoreDefaultName.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                nameOption.restoreDefault();
                            }
                        });
                        menu.add(restoreDefaultName);
                        // Each entry is enabled only when it would change something: restore when
                        // the name differs from its default, clear when the name is not empty.
                        restoreDefaultName.setEnabled(!nameOption.getValue().equals(nameOption.getDefaultValue()));

                        final JMenuItem clearName = new GMenuItem("Clear Name");
                        clearName.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                nameOption.setValue("");
                            }
                        });
                        clearName.setEnabled(!nameOption.getValue().equals(""));
                        menu.add(clearName);

                        final Map<String, String> variables = new LinkedHashMap<String, String>();

                        menu.addSeparator();

                        final JMenuItem insertVariableItem = new GMenuItem("Insert Variable:");
                        insertVariableItem.setEnabled(false);
                        menu.add(insertVariableItem);

                        variables.put("{Reads Name}", "The name of the reads");
                        if(deNovo) {
                            variables.put("{Assembler}", "The assembler algorithm");
                        }
                        else {
                            variables.put("{Reference Name}", "The name of the reference sequence");
                            variables.put("{Mapper}", "The mapper algorithm");
                        }
                        variables.put("separator1", "-");
                        // Option variables take the form {ShortName.optionName};
                        // expandNameVariables finds them by matching "{" plus the combo label,
                        // which is the short name, plus ".".
                        String prefix = getAssembler().getShortName() + ".";
                        Map<String, String> methodVariables = collectVariables(prefix, getAssemblerOptions(), false);
                        Map<String, String> methodVariablesAdvanced = collectVariables(prefix, getAssemblerOptions(), true);
                        variables.putAll(methodVariables);
                        if(!methodVariables.isEmpty() && !methodVariablesAdvanced.isEmpty()) {
                            variables.put("separator2", "-");
                        }
                        variables.putAll(methodVariablesAdvanced);

                        for (final Map.Entry<String, String> entry : variables.entrySet()) {
                            if (entry.getValue().equals("-")) {
                                menu.addSeparator();
                            } else {
                                final JMenuItem menuItem = new GMenuItem("    " + entry.getValue());
                                menuItem.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        String previousValue = nameOption.getValue();
                                        // The inserted text is the whole map key, for example
                                        // "Maximum={X.limit}", so the expanded name keeps a
                                        // readable label in front of the value.
                                        String text = entry.getKey();
                                        JTextField component = (JTextField)nameOption.getComponent();
                                        // The caret position is clamped into 0..length before
                                        // inserting.
                                        int position = component.getCaretPosition();
                                        if(position < 0) {
                                            position = 0;
                                        }
                                        int length = previousValue.length();
                                        if(position > length) {
                                            position = length;
                                        }
                                        // Pads with spaces so the variable does not stick to a
                                        // word. With value "Reads" and the caret at 5, the
                                        // previous character 's' is a name character, so "
                                        // {Mapper}" is inserted, giving "Reads {Mapper}".
                                        if(position>0) {
                                            if(isNameChar(previousValue.charAt(position - 1))) {
                                                text = " " + text;
                                            }
                                        }
                                        if(position < length) {
                                            if(isNameChar(previousValue.charAt(position))) {
                                                text = text + " ";
                                            }
                                        }
                                        nameOption.setValue(previousValue.substring(0, position)
                                                + text + previousValue.substring(position));
                                        // If the new text plus 15 pixels is wider than the field,
                                        // the dialog window grows by the difference and is kept on
                                        // screen.
                                        int extraSpace = getTextWidth(nameOption.getValue()) + 15
                                                - component.getSize().width;
                                        if (extraSpace > 0) {
                                            Container parent = component.getRootPane().getParent();
                                            parent.setSize(parent.getWidth() + extraSpace, parent.getHeight());
                                            GuiUtilities.ensureWindowIsOnScreen((Window) parent);
                                        }
                                    }
                                });
                                menu.add(menuItem);
                            }
                        }
                        menu.show(nameVariableButton.getComponent(), 0, ((JPanel)nameVariableButton.getComponent()).getHeight());
                    }
                }

        );

        return nameVariableButton;
    }

    private Map<String, String> collectVariables(String keyPrefix, Options options, boolean advanced) {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        addVariables(variables, keyPrefix, options, advanced);
        return variables;
    }

    /**
     * Skips options that are hidden, labels, options on the other advanced level and dividers. An
     * unlabeled option right after a checkbox borrows the checkbox label plus " Value", while such
     * a checkbox gets " Checked". For a checkbox "Maximum:" followed by an unlabeled integer this
     * yields "Maximum Checked" and "Maximum Value". Child options are walked recursively, with
     * their key added to the prefix.
     */
    private void addVariables(Map<String, String> variables, String keyPrefix, Options options, boolean advanced) {
        List<Option> optionList = options.getOptions();
        for (int i = 0; i < optionList.size(); i++) {
            Option option = optionList.get(i);
            if (!option.isVisible() || option instanceof LabelOption || (option.isAdvanced() != advanced) || option.getName().startsWith("divider_")) {
                continue;
            }
            String description = stripSuffix(option.getLabel(), ":");
            String sep = "";
            if(description.equals("") && i > 0 && optionList.get(i-1) instanceof BooleanOption) {
                description = stripSuffix(optionList.get(i-1).getLabel(), ":");
                sep = " Value";
            }
            if(option instanceof BooleanOption && i < optionList.size() - 1 && optionList.get(i+1).getLabel().equals("")) {
                sep = " Checked";
            }

            // Unlabeled choice, number or text options fall back to their name turned into words
            // by toLabel; anything still without a description is skipped.
            if(description.equals("") && (option instanceof RadioOption
                    || option instanceof ComboBoxOption || option instanceof IntegerOption || option instanceof StringOption)) {
                description = toLabel(option.getName());

            }
            if (description.equals("")) {
                continue;
            }
            String shortenedDescription = "";

            shortenedDescription = shortenLabel(description);
            String variableName = "{" + keyPrefix + option.getName() + "}";
            variables.put(shortenedDescription + "=" + variableName, description + sep);
        }
        Map<String, ? extends Options> children = options.getChildOptions();
        for (Map.Entry<String, ? extends Options> entry : children.entrySet()) {
            Options child = entry.getValue();
            addVariables(variables, keyPrefix + entry.getKey() + ".", child, advanced);
        }
    }

    /**
     * Turns a camel-case name into words and capitalizes the first letter; a name that already
     * contains a space is returned unchanged. A space goes before an upper-case letter that
     * follows a lower-case one or starts a new word after an acronym. "readID" gives "Read ID" and
     * "HTMLParser" gives "HTML Parser".
     */
    static String toLabel(String name) {
        if(name.contains(" ")) {
            return name;
        }
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for(char c :  name.toCharArray()) {
            if(i > 0  && Character.isUpperCase(c) && (!Character.isUpperCase(name.charAt(i-1)) || i < name.length() -1  && !Character.isUpperCase(name.charAt(i+1)))) {
                sb.append(' ');
            }
            if(i == 0) {
                c = Character.toUpperCase(c);
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Labels longer than 12 characters are cut at the first space at or after index 8. "Minimum
     * overlap identity" has spaces at 7 and 15, so it becomes "Minimum overlap". A long label
     * without such a space is trimmed to 14 characters.
     */
    private static String shortenLabel(String label) {
        String shortenedDescription;
        if(label.length() > 12) {
            int index = label.indexOf(' ', 8);
            if(index > 0) {
                shortenedDescription = label.substring(0, index);
            }
            else {
                shortenedDescription = StringUtilities.trimToLength(label, 14, true);
            }
        }
        else {
            shortenedDescription = label;
        }
        return shortenedDescription;
    }

    /**
     * Braces count as name characters, so a variable placed right next to another variable also
     * gets a separating space.
     */
    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '{' || c == '}';
    }

    private static int getTextWidth(String text) {
        return new GTextField(text).getPreferredSize().width;
    }

    /**
     * Trims first, so a label like "Maximum: " still loses its colon.
     */
    private static String stripSuffix(String description, String end) {
        description = description.trim();
        if(description.endsWith(end)) {
            return description.substring(0, description.length() - end.length());
        }
        else {
            return description;
        }
    }

    /**
     * Only offered for DENOVO, and only when contigs are not involved (no reassemble option) or no
     * documents were selected. It is skipped when any input is a single sequence document, or when
     * the data has fewer than 1000 sequences, except with no documents selected.
     */
    private void addPartialDataOptions(AssemblyOperation.AssemblyType type, AnnotatedPluginDocument[] inputs) {
        if (type != AssemblyOperation.AssemblyType.DENOVO || (reassembleOption != null && !noDocumentsSelected)) return;
        for (AnnotatedPluginDocument input : inputs) {
            if(DocumentType.isSequence(input)) {
                return;
            }
        }
        double minimumPercentage = 0.001;
        AssemblerInput.Properties properties = this.assemblyInputs.getProperties(null, isReassembling(), 1.0);
        final long numberOfSequences = properties.getNumberOfSequences();
        if (numberOfSequences < 1000 && !noDocumentsSelected) return;

        dataOptions.beginAlignHorizontally(null, false);
        usePartialData = dataOptions.addBooleanOption("usePartialData", "Use", false);
        usePartialData.setDisabledValue(false);
        // Ranges from 0.001 to 100 percent with a default of 50. While the checkbox is off the
        // field is disabled and reads as its disabled value of 100, which gives a fraction of 1.
        partialDataPercentage = dataOptions.addDoubleOption("partialDataPercentageNew", "", 50.0, minimumPercentage, 100.0);
        partialDataPercentage.setPreferredWidth(70);
        partialDataPercentage.setDisabledValue(100.0);
        partialDataPercentage.setIncrement(5.0);
        partialDataLabel = dataOptions.addLabel("");
        dataOptions.endAlignHorizontally();
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updatePartialDataLabel();
            }
        };
        partialDataPercentage.addChangeListener(listener);
        String partialDataDescription = "<html>Using too much data can cause de novo assembly to be too slow or use too much memory.<br>" +
                "This allows you to assemble using just a subset of your data.<br>" +
                "The suitable genome size is calculated assuming a coverage of between 10 and 40 fold.<br>" +
                "If multiple sequence lists are selected, then the specified percentage is taken from each sequence list.<br>" +
                "The subset of sequences used is always the first X% of sequences from each input document</html>";
        usePartialData.setDescription(partialDataDescription);
        partialDataPercentage.setDescription(partialDataDescription);
        // The percentage and its size label are only enabled while "Use" is checked; partial data
        // also needs reassembly on and name grouping off.
        usePartialData.addDependent(partialDataPercentage, true);
        usePartialData.addDependent(partialDataLabel, true);
        partialDataLabel.setRestoreDefaultApplies(false);
        if (reassembleOption != null) {
            reassembleOption.addDependent(usePartialData, true);
        }
        if (groupByName != null) {
            groupByName.addDependent(usePartialData, false);
        }
        updatePartialDataLabel();
    }

    /**
     * Converts the percentage to a fraction and snaps anything above 0.999 to exactly 1: for
     * example 99.95 gives 0.9995, which becomes 1.
     */
    public double getPartialDataFraction() {
        if (partialDataPercentage == null) return 1.0;
        double partialDataFraction = (Double) partialDataPercentage.getValue() / 100;
        if(partialDataFraction > 0.999) partialDataFraction = 1; //careful about fp rounding errors
        return partialDataFraction;
    }

    /**
     * Estimates the suitable genome size from the nucleotides kept, assuming 10- to 40-fold
     * coverage, so the range runs from total/40 to total/10. For 200,000,000 nucleotides this is 5
     * to 20 MB, shown as "5 MB" and "20 MB". For 2,000,000 it is 0.05 MB, so kilobytes are used:
     * "50 KB" to "200 KB".
     */
    private void updatePartialDataLabel() {
        double partialDataFraction = getPartialDataFraction();
        AssemblerInput.Properties props = this.assemblyInputs.getProperties(null, isReassembling(), partialDataFraction);
        long numberOfNucleotides = props.getNumberOfNucleotidesInAllSequences();
        long minimumSize = numberOfNucleotides / 40;
        long maximumSize = numberOfNucleotides / 10;
        double minInMb = minimumSize / 1000.0 / 1000;
        double maxInMb = maximumSize / 1000.0 / 1000;
        String sizeRangeString;
        String minDescription;
        String maxDescription;
        if (minInMb <= 0.1) {
            minDescription = StringUtilities.commaFormat((int) (minInMb * 1000)) + " KB";
            maxDescription = StringUtilities.commaFormat((int) (maxInMb * 1000)) + " KB";
        } else if (minInMb < 5) {
            minDescription = String.format("%1.1f MB", minInMb);
            maxDescription = String.format("%1.1f MB", maxInMb);
        } else {
            minDescription = StringUtilities.commaFormat((int) minInMb) + " MB";
            maxDescription = StringUtilities.commaFormat((int) (maxInMb)) + " MB";
        }
        sizeRangeString = String.format("Suitable for genome size between %s and %s.", minDescription, maxDescription);
        // The label sits right after the percentage field, so it begins with "%" ("%%" in the
        // format string).
        partialDataLabel.setValue(String.format("%% of data. %s", sizeRangeString));
        // A new fraction changes the data size, so the assemblers' input properties are refreshed
        // as well.
        updateInputProperties();

    }

    /**
     * Removes documents used as references from the inputs, but only when there is more than one
     * input, because with one input the reads and the reference share the same document.
     * Alignments are always kept. List documents are kept either way, and other documents only
     * when the flag is false. With inputs [ref, readsList] and a reference from ref, the result is
     * [readsList].
     */
    static List<AnnotatedPluginDocument> filterDocuments(AnnotatedPluginDocument[] inputs,
                                                                 List<AssemblerInput.ReferenceSequence> referenceSequences, boolean referenceSequenceListToReferenceSequence) {
        Set<AnnotatedPluginDocument> referenceDocuments = new HashSet<AnnotatedPluginDocument>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            AnnotatedPluginDocument doc = referenceSequence.getSourceAnnotatedPluginDocument();
            if (inputs.length > 1) {
                referenceDocuments.add(doc);
            }
        }
        List<AnnotatedPluginDocument> filteredInputs = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument inputDocument : inputs) {
            if (!referenceDocuments.contains(inputDocument) || DocumentType.isAlignmentAndNotSequence(inputDocument)) {
                if(SequenceListDocument.class.isAssignableFrom(inputDocument.getDocumentClass())) {
                    filteredInputs.add(inputDocument);
                }
                else if(!referenceSequenceListToReferenceSequence) {
                    filteredInputs.add(inputDocument);
                }
            }
        }
        return filteredInputs;
    }

    /**
     * Writes the current reference-based properties into every mapper's property object, and the
     * data properties (reassembly and partial fraction) into every de novo assembler's. When pairs
     * are assembled separately, each job sees 2 sequences of the maximum length: with a 300 bp
     * maximum, that is 2 sequences and 600 nucleotides.
     */
    private void updateInputProperties() {
        AssemblerInput.Properties properties = getReferenceInputProperties();
        for (AssemblerInput.Properties inputProperties : referenceAssemblerInputs) {
            inputProperties.setProperties(properties);
        }
        AssemblerInput.Properties dataProperties = this.assemblyInputs.getProperties(null, isReassembling(), getPartialDataFraction());
        if (isAssemblingPairsSeparately()) {
            AssemblerInput.Properties newProperties = new AssemblerInput.Properties(2L);
            newProperties.setMaximumSequenceLength(dataProperties.getMaximumSequenceLength());
            newProperties.setNumberOfNucleotidesInAllSequences(2L * dataProperties.getMaximumSequenceLength());
            dataProperties = newProperties;
        }
        for (AssemblerInput.Properties inputProperties : deNovoAssemblerInputs) {
            inputProperties.setProperties(dataProperties);
        }
    }

    private AssemblerInput.Properties getReferenceInputProperties() {
        return this.assemblyInputs.getProperties(getSelectedReferenceValue(), isReassembling(), 1);
    }

    private final OptionValue consensusFromAssemblerValue = new OptionValue("assemblyAlgorithm",
            "Save consensus used by assembler",
            "Use the consensus sequence generated by the assembler as part of the assembly process");
    private final OptionValue consensusFromContigValue = new OptionValue("generateFromContig",
            "Generate new consensus from contig",
            "Generated the consensus sequence from the contig generated by the assembler");

    /**
     * A radio choice picks where the consensus comes from; it defaults to generating a new
     * consensus from the contig. It is followed by separate consensus settings for mapping and for
     * de novo; only one is visible at a time, according to the mode.
     */
    private Options createConsensusOptions() {
        Options consensusOptions = new Options(AssemblyOptions.class);

        consensusSourceOption = consensusOptions.addRadioOption(
                "consensusSource",
                "",
                Arrays.asList(consensusFromAssemblerValue, consensusFromContigValue), consensusFromContigValue,
                Alignment.VERTICAL_ALIGN
        );

        consensusSourceOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });

        referenceConsensusOptions = new ConsensusOptions(true, true, false, true, true,
                ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled, true, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        deNovoConsensusOptions = new ConsensusOptions(true, true, false, false,
                true, ConsensusOptions.VisibilityAndEnabledness.NotVisible, false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        consensusOptions.addChildOptions("consensusOptionsReference", "", "", referenceConsensusOptions, true);
        consensusOptions.addChildOptions("consensusOptionsDeNovo", "", "", deNovoConsensusOptions, true);
        return consensusOptions;
    }

    /**
     * An assembler that only outputs contigs always uses the contig consensus, and one that only
     * outputs consensus never does; otherwise the radio choice decides.
     */
    public boolean usesContigConsensus() {
        Assembler.ContigOutputSupport mode = selectedAssembler.assembler.getContigOutputSupport();
        if (mode == Assembler.ContigOutputSupport.ContigsOnly) {
            return true;
        } else if (mode == Assembler.ContigOutputSupport.ConsensusOnly) {
            return false;
        }
        return consensusSourceOption.getValue().equals(consensusFromContigValue);
    }

    /**
     * Reads the first property object of the current mode; after updateInputProperties every
     * object in a list holds the same values.
     */
    public boolean hasPairedReads() {
        AssemblerInput.Properties inputProperties;
        if (isMappingToReference()) {
            inputProperties = referenceAssemblerInputs.get(0);
        } else {
            inputProperties = deNovoAssemblerInputs.get(0);
        }
        return inputProperties.getNumberOfPairedSequences() > 0;
    }

    private boolean isLargeInput() {
        return numberOfSequences >= 100;
    }

    /**
     * The de novo "save consensus" choice is remembered separately for large inputs (100 sequences
     * or more) and small ones, giving keys that end in "Lots" or "Few".
     */
    private String consensusPreferenceKey() {
        return "generateConsensusSequencesDeNovo" + (isLargeInput() ? "Lots" : "Few");
    }

    /**
     * Adds one "Save consensus sequences" row with an Options button and a "(modified)" marker. It
     * is on by default only for de novo runs with large input outside the command line. The de
     * novo row restores its last saved choice under the size-dependent key.
     */
    private void addConsensusControls(boolean deNovo) {
        resultsOptions.beginAlignHorizontally(null, false);
        final String postfix = deNovo ? "DeNovo" : "Reference";
        final boolean defaultForDeNovo = deNovo && isLargeInput() && !Geneious.isCommandLine();
        Options.BooleanOption generateConsensus = resultsOptions.addBooleanOption(
                "generateConsensusSequences" + postfix, "Save consensus sequences", defaultForDeNovo);
        generateConsensus.setRestoreDefaultApplies(false);
        if (deNovo) {
            generateConsensus.setValue(getPreferences().getBoolean(consensusPreferenceKey(), defaultForDeNovo));
        }
        generateConsensus.setDescription(
                "Controls whether the assembly results are saved as consensus sequences. If this is off, then the results can be saved as contigs instead"
        );
        
        ButtonOption consensusOptionsButton;
        consensusOptionsButton = resultsOptions.addButtonOption("consensusOptionsButton" + postfix, "", "Options");
        consensusOptionsButton.addDependentChildOptions(consensusOptions, "Consensus Options");
        
        final Option consensusOptionsModified = resultsOptions.addCustomComponent(new Callable<JLabel>() {
            @Override
            public JLabel call() {
                return new JLabel("(modified)");
            }
        });
        consensusOptionsModified.setEnabled(false);
        consensusOptionsModified.setVisible(consensusOptions.canRestoreDefaults());
        
        resultsOptions.addCustomComponent(new Callable<javax.swing.JComponent>() {
            @Override
            public JComponent call(){
                return new JLabel("");
            }
        }).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();
        // A disabled consensus checkbox reads as true, so when updateOptionVisibility disables it
        // the consensus is still saved.
        generateConsensus.setDisabledValue(true);
        
        if (deNovo) {
            generateConsensusDeNovo = generateConsensus;
            consensusButtonDeNovo = consensusOptionsButton;
            deNovoModifiedLabel = consensusOptionsModified;
        } else {
            generateConsensusReference = generateConsensus;
            consensusButtonReference = consensusOptionsButton;
            referenceModifiedLabel = consensusOptionsModified;
        }
        
        generateConsensus.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });
        
        consensusOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });
    }

    /**
     * The Options buttons are enabled only while their checkbox is on. They are visible only in
     * their own mode, and only for assemblers that can output contigs. The source radio appears
     * only for assemblers that output both contigs and consensus. Consensus settings are enabled
     * only when the consensus is generated from the contig.
     */
    private void updateConsensusVisibility() {
        consensusButtonReference.setEnabled((Boolean) generateConsensusReference.getValue());
        consensusButtonDeNovo.setEnabled((Boolean) generateConsensusDeNovo.getValue());

        Assembler.ContigOutputSupport mode = selectedAssembler.assembler.getContigOutputSupport();
        boolean supportsBuiltInConsensus = mode != Assembler.ContigOutputSupport.ConsensusOnly;
        boolean isMappingReference = isMappingToReference();

        consensusButtonReference.setVisible(isMappingReference && supportsBuiltInConsensus);
        // "(modified)" appears next to a visible button whenever the shared consensus options
        // differ from their defaults.
        referenceModifiedLabel.setVisible(consensusButtonReference.isVisible() && consensusOptions.canRestoreDefaults());
        consensusButtonDeNovo.setVisible(!isMappingReference && supportsBuiltInConsensus);
        deNovoModifiedLabel.setVisible(consensusButtonDeNovo.isVisible() && consensusOptions.canRestoreDefaults());

        consensusSourceOption.setVisible(mode == Assembler.ContigOutputSupport.ContigsAndConsensus);

        boolean generateFromContigEnabled = mode == Assembler.ContigOutputSupport.ContigsOnly ||
                (mode == Assembler.ContigOutputSupport.ContigsAndConsensus && consensusSourceOption.getValue().equals(consensusFromContigValue));
        referenceConsensusOptions.setEnabled(generateFromContigEnabled);
        deNovoConsensusOptions.setEnabled(generateFromContigEnabled);

        referenceConsensusOptions.setVisible(isMappingReference);
        deNovoConsensusOptions.setVisible(!isMappingReference);
    }

    /**
     * Central refresh. It shows the combo, help button and consensus row of the current mode,
     * picks selectedAssembler from the combo, shows only that assembler's options, enables the
     * read-saving and contig outputs it supports, evaluates the warning, and records the assembler
     * ID and version.
     */
    private void updateOptionVisibility() {
        boolean isMappingReference = isMappingToReference();
        referenceMapperOption.setVisible(isMappingReference);
        deNovoAssemblerOption.setVisible(!isMappingReference);
        assemblerHelpButton.setVisible(!isMappingReference);
        mapperHelpButton.setVisible(isMappingReference);
        generateConsensusReference.setVisible(isMappingReference);
        generateConsensusDeNovo.setVisible(!isMappingReference);
        // Cleared before the lookup so that the lookup cannot leave a stale config behind.
        selectedAssembler = null;
        String selectedName = getSelectedAssemblerName(isMappingReference);
        selectedAssembler = assemblerConfigs.get(selectedName);
        for (AssemblerConfig config : assemblerConfigs.values()) {
            boolean isSelected = selectedAssembler == config;
            config.options.setVisible(isSelected);
        }
        saveUnusedReads.setEnabled(selectedAssembler.assembler.providesUnusedReads());
        if (saveUsedReads != null) {
            saveUsedReads.setEnabled(selectedAssembler.assembler.providesUsedReads());
            saveUsedReadsIncludeMates.setEnabled(selectedAssembler.assembler.providesUsedReadsIncludeMates());
        }
        generateContigs.setEnabled(selectedAssembler.assembler.getContigOutputSupport() != Assembler.ContigOutputSupport.ConsensusOnly);

        // If the assembler can neither output contigs nor unused reads, the consensus checkbox is
        // disabled. Its disabled value is true, so a consensus-only assembler always saves its
        // consensus.
        boolean consensusEnabled = saveUnusedReads.isEnabled() || generateContigs.isEnabled();
        if (isMappingReference) {
            generateConsensusReference.setEnabled(consensusEnabled);
        } else {
            generateConsensusDeNovo.setEnabled(consensusEnabled);
        }

        updateConsensusVisibility();
        String reason = assemblerProblem(selectedAssembler, getSelectedLocation());
        if (reason == null) {
            warningLabel.setVisible(false);
        } else {
            warningLabel.setValue("<html><b>" + reason + "</b></html>");
            warningLabel.setVisible(true);
        }
        // A blocking problem disables the assembler's options, the results section and trimming,
        // so nothing can be configured for a run that verifyOptionsAreValid will reject.
        boolean assemblerEnabled = reason == null;
        selectedAssembler.options.setEnabled(assemblerEnabled);
        resultsOptions.setEnabled(assemblerEnabled);
        if (trimOptions != null) {
            trimOptions.setEnabled(assemblerEnabled);
            trimOptions.setAssemblerHandlesTrimAnnotations(selectedAssembler.assembler.handlesTrimAnnotations());
        }
        // On a server the ID and version sent by the client are kept, and verifyOptionsAreValid
        // checks them there.
        if(!Geneious.isServer()) {
            assemblerIdOption.setValue(selectedAssembler.assembler.getUniqueId());
            assemblerVersionOption.setValue(PluginUtilities.getPluginForAssembler(selectedAssembler.assembler).getVersion());
        }
        // Assembling lists separately needs more than one input list that is not a reference;
        // assembling pairs separately needs at least one input that has reads with mates.
        if(assembleListsSeparately != null) {
            assembleListsSeparately.setEnabled(noDocumentsSelected || filterDocuments(selectedDocuments, getReferenceSequences(), true).size() > 1);
        }
        if(assemblePairsSeparately != null) {
            assemblePairsSeparately.setEnabled(noDocumentsSelected || hasMatesInDocuments(selectedDocuments));
        }
    }

    /**
     * Reads the count of sequences with mates from each document's field; a missing field counts
     * as none.
     */
    private static boolean hasMatesInDocuments(AnnotatedPluginDocument[] inputs) {
        for (AnnotatedPluginDocument input : inputs) {
            Integer readsWithMates = (Integer)input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (readsWithMates != null && readsWithMates > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the enabled state of every entry in the active combo, then returns the name of the
     * chosen value, which is the assembler ID.
     */
    private String getSelectedAssemblerName(boolean mappingReference) {
        String assemblerID;
        if (mappingReference) {
            for (OptionValue optionValue : (List<OptionValue>)referenceMapperOption.getPossibleOptionValues()) {
                updateAssemblerEnabled(optionValue);
            }
            assemblerID = referenceMapperOption.getValue().getName();
        }
        else {
            for (OptionValue optionValue : (List<OptionValue>)deNovoAssemblerOption.getPossibleOptionValues()) {
                updateAssemblerEnabled(optionValue);
            }
            assemblerID = deNovoAssemblerOption.getValue().getName();
        }
        return assemblerID;
    }

    /**
     * Entries whose description contains "assembly only" (the cross-listed entries in OLD mode)
     * stay disabled. When contigs are kept instead of dissolved, assemblers that cannot take input
     * contigs are disabled too.
     */
    private void updateAssemblerEnabled(OptionValue optionValue) {
        String other = optionValue.getName();
        AssemblerConfig otherConfig = assemblerConfigs.get(other);
        final boolean enabled = !optionValue.getDescription().contains("assembly only");
        boolean canReassemble = enabled;
        if (reassembleOption != null && !reassembleOption.getValue() && !otherConfig.assembler.supportsInputContigs()) {
            canReassemble = false;
        }
        optionValue.setEnabled(canReassemble);
    }

    /**
     * Returns the first problem found, or null. Checks run in order: license, options error, more
     * than one reference for a single-reference assembler, fine-tuning a single contig, then
     * whether the run location is supported. A null location means local; an unsupported local
     * algorithm gives a message such as "(64 bit Linux)" and suggests the server when that service
     * exists.
     */
    private String assemblerProblem(AssemblerConfig selectedAssemblerToUse, GeneiousRemoteService location) {
        Assembler assemblerToUse = selectedAssemblerToUse.assembler;
        if (assemblerToUse.isLicensedOnly() && !License.isLicensed()) {
            // Turns true only if every configured assembler needs a license, in which case the
            // message says that assembly as a whole is restricted.
            boolean onlyMaterPresent = true;
            for (AssemblerConfig assemblerConfig : assemblerConfigs.values()) {
                Assembler assembler2 = assemblerConfig.assembler;
                if (!assembler2.isLicensedOnly()) {
                    onlyMaterPresent = false;
                }
            }
            return (onlyMaterPresent ? "Assembly" : "This assembler") + " is restricted - no active license.";
        }
        if (selectedAssemblerToUse.errorMessage != null) {
            return selectedAssemblerToUse.errorMessage;
        }
        if (!selectedAssembler.deNovo) {
            if(getReferenceSequences().size() > 1 && selectedAssembler.assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.SingleReferenceSequence) {
                return "The selected assembler only supports a single reference sequence";
            }
        }
        if(singleInputWithPairs && reassembleOption != null && !reassembleOption.getValue()) {
            if (!selectedAssembler.assembler.supportsSingleInputContig()) {
                return "The selected assembler doesn't support fine tuning. Try turning on 'dissolve contigs'";
            }
        }
        if(location == null) {
            boolean isServerAvailable = PluginUtilities.getGeneiousService("GeneiousServerWebService") != null;
            String type = "Windows";
            if (SystemUtilities.isMac()) {
                type = "MacOS";
            } else if (SystemUtilities.isLinux()) {
                type = "Linux";
            }
            return assemblerToUse.canRunOnLocalGeneious() ? null : "The selected algorithm is not supported on this computer (" +
                    (SystemUtilities.is64BitOS() ? "64 bit " : "32 bit ") + type + ")." +
                    (isServerAvailable ? " Try running it on Geneious Server instead." : "");
        }
        else if(location instanceof GeneiousServerService) {
            GeneiousServerService server = (GeneiousServerService)location;
            // A server location needs the assembler to support servers and the server to list the
            // assembler's ID; any other kind of remote location is rejected.
            return assemblerToUse.canRunOnGeneiousServer() && server.getSupportedAssemblerIds().contains(assemblerToUse.getUniqueId()) ?
                    null : "The selected algorithm is not supported in the selected location";
        }
        else {
            return "The selected algorithm is not supported in the selected location";
        }
    }
    
    private GeneiousRemoteService getSelectedLocation() {
        return (GeneiousRemoteService)(locationOptions != null ? locationOptions.getSelectedLocation() : null);
    }

    public Assembler getAssembler() {
        return selectedAssembler.assembler;
    }

    public Options getAssemblerOptions() {
        return selectedAssembler.options;
    }

    /**
     * The contig limit is only shown for de novo runs with at least 100 sequences, or with no
     * documents to judge by.
     */
    private void updateContigControls() {
        final boolean showGenerateContigs = !isMappingToReference() && (numberOfSequences >= 100 || noDocumentsSelected);
        limitGeneratedContigs.setVisible(showGenerateContigs);
        generatedContigsLimit.setVisible(showGenerateContigs);
        openParenLabel.setVisible(showGenerateContigs);
        closeParenLabel.setVisible(showGenerateContigs);
    }

    private void updateReferenceControls() {
        nameDeNovo.setVisible(!isMappingToReference());
        deNovoNameVariableButton.setVisible(!isMappingToReference());
        nameReference.setVisible(isMappingToReference());
        referenceNameVariableButton.setVisible(isMappingToReference());
    }

    // Samples up to 1000 reads from each of the first two local sequence lists and checks the quality at both read ends.
    static boolean hasPoorQualityReads(AnnotatedPluginDocument... inputs) throws DocumentOperationException {
        // Counters for the sampled reads and for reads whose first or last base quality is below
        // 15.
        int sampledNs = 0;
        long qualityNoStart = 0;
        long qualityNoAfterEnd = 0;
        for(int timesSequenceWasCalled = 0; timesSequenceWasCalled < Math.min(2, inputs.length); timesSequenceWasCalled++) {
            AnnotatedPluginDocument input = inputs[timesSequenceWasCalled];
            // Skips inputs that are not lists, lists whose longest sequence is over 100,000 bases,
            // and lists stored in a database that is not local, so that loading stays cheap.
            if(!SequenceListDocument.class.isAssignableFrom(input.getDocumentClass())) {
                continue;
            }
            final Object maximumLengthObject = input.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            if(maximumLengthObject instanceof Integer && (Integer)maximumLengthObject > 100000) continue;
            final DatabaseService database = input.getDatabase();
            if((database instanceof WritableDatabaseService) && !((WritableDatabaseService)database).isLocal()) continue;
            SequenceListDocument sequenceList = (SequenceListDocument) input.getDocument();
            List<NucleotideSequenceDocument> sequences = sequenceList.getNucleotideSequences();
            // Any sampled list with paired reads ends the check with false, whatever was sampled
            // before.
            if(sequenceList instanceof PairedReads && ((PairedReads) sequenceList).getImmutablePairedReadManager().hasAnyPairedReads()) {
                return false;
            }
            for (int i = 0; i < Math.min(1000, sequences.size()); i++) {
                NucleotideSequenceDocument sequence = sequences.get(i);
                if (!(sequence instanceof NucleotideGraphSequenceDocument)) continue;
                NucleotideGraphSequenceDocument graph = (NucleotideGraphSequenceDocument) sequence;
                if (!graph.hasSequenceQualities()) continue;
                if (graph.getSequenceLength() > 0) {
                    int badQualityAtStart = graph.getSequenceQuality(0);
                    int badQualityAtEnd = graph.getSequenceQuality(graph.getSequenceLength() - 1);
                    sampledNs++;
                    if (badQualityAtStart < 15) {
                        qualityNoStart++;
                    }
                    if (badQualityAtEnd < 15) {
                        qualityNoAfterEnd++;
                    }
                }
            }
        }
        if(sampledNs == 0) {
            return false;
        }
        // Poor when more than 10% of sampled reads have low quality at either end. With 1000
        // sampled and 150 low at the start, 0.15 > 0.1 gives true; with no sampled reads the
        // result is false.
        return (qualityNoStart / (double)sampledNs) > 0.1 ||  (qualityNoAfterEnd / (double)sampledNs) > 0.1;
    }

    private TrimOptionsForAssembly createTrimOptions(AssemblyInputs inputs, boolean isSanger, long numberOfSequences, AssemblyOperation.AssemblyType type, AnnotatedPluginDocument[] inputAnnotatedDocuments) throws DocumentOperationException {
        if(!inputs.canTrim()) return null;
        // Poor-quality trimming is only turned on by default for de novo runs on reads whose ends
        // test as poor.
        boolean trimPoorQuality = type == AssemblyOperation.AssemblyType.DENOVO && inputs.hasReads() &&
                hasPoorQualityReads(inputAnnotatedDocuments);

        TrimOptionsForAssembly trimOptionsForAssembly = new TrimOptionsForAssembly(noDocumentsSelected || inputs.hasReads(),
                true, noDocumentsSelected || inputs.isDissolvingContigs(), isSanger, numberOfSequences,
                trimPoorQuality);
        addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", trimOptionsForAssembly);
        return trimOptionsForAssembly;
    }

    /**
     * Only valid for one reference: an empty reference gives null, and more than one throws. It is
     * null when not mapping.
     */
    public SequenceDocument getReferenceSequenceDocument() throws DocumentOperationException {
        if (isMappingToReference()) {
            List<AssemblerInput.ReferenceSequence> references = Objects.requireNonNull(getSelectedReferenceValue()).getSequences();
            if(references.isEmpty()) return null;
            if(references.size() > 1) {
                throw new IllegalStateException("Can't call getReferenceSequenceSequence for multiple reference sequences");
            }
            return references.get(0).getSequenceDocument(ProgressListener.EMPTY);
        }
        return null;
    }

    public boolean isMappingToReference() {
        return useReferenceSequence.getValue();
    }


    public boolean isReferenceFromDocuments() throws DocumentOperationException {
        return isMappingToReference() && !Objects.requireNonNull(getSelectedReferenceValue()).isAutomatic();
    }

    public PotentialReferenceSequenceValue getReferenceSequenceValue() {
        if (isMappingToReference()) {
            return getSelectedReferenceValue();
        } else {
            return null;
        }
    }

    public void setReferenceDocument(AnnotatedPluginDocument newDoc) {
        referenceSequence.setValue(new DocumentSelectionOption.FolderOrDocuments(newDoc));
    }

    /**
     * Maps the chooser's selection to a reference value. No documents gives a "none" value;
     * several documents are combined into one value; the automatic document gives the default
     * reference inside workflows and "none" otherwise; a synthetic document returns the list entry
     * at its stored index; any other document is wrapped as is.
     */
    private PotentialReferenceSequenceValue getSelectedReferenceValue() {
        if(referenceSequence == null) {
            return null;
        }
        List<AnnotatedPluginDocument> documents = referenceSequence.getValue().getDocuments();
        PotentialReferenceSequenceValue none = new PotentialReferenceSequenceValue("none", 0, null, -1, false);
        if (documents.size() == 0) {
            return none;
        }
        else if (documents.size() > 1) {
            List<PotentialReferenceSequenceValue> values = new ArrayList<PotentialReferenceSequenceValue>();
            for (AnnotatedPluginDocument document : documents) {
                values.add(createReferenceValue(document));
            }
            String combinedLabel = PotentialReferenceSequenceValue.combinedLabel(values, false);
            return new PotentialReferenceSequenceValue(values, documents.size() + " documents", combinedLabel);
        }
        AnnotatedPluginDocument selected = documents.get(0);
        if(ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(selected.getDocumentClass())) {
            ReferenceSequenceFromSelectedDocuments replInfo = (ReferenceSequenceFromSelectedDocuments) selected.getDocumentOrCrash();
            if(replInfo.isAutomaticChoice()) {
                if (PrivateApiSettings.isRunningInWorkflow() && defaultReferenceSequence != null) return defaultReferenceSequence;
                return  none;
            }
            else {
                int index = replInfo.getIndex();
                // A stored index beyond the list means the restored selection came from a
                // different candidate list, so it fails loudly instead of picking the wrong
                // reference.
                if(index >= referenceSequenceValues.size()) {
                    throw new IllegalStateException("Invalid index: " +
                            "I think this should only happen if you have been using an unreleased 8.1.0 development build. " +
                            "If so, try resetting all preferences to defaults. " +
                            "index=" +
                            index + " size=" + referenceSequenceValues.size());
                }
                else {
                    return (PotentialReferenceSequenceValue) referenceSequenceValues.get(index);
                }
            }
        }
        else {
            return createReferenceValue(selected);
        }
    }

    /**
     * A list document becomes a value with its count of nucleotide sequences; a single sequence
     * uses its name and SEQUENCE_LENGTH field.
     */
    private PotentialReferenceSequenceValue createReferenceValue(AnnotatedPluginDocument document) {
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return new PotentialReferenceSequenceValue(document, (int) SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE));
        }
        else {
            int length = (Integer) document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new PotentialReferenceSequenceValue(document.getName(), length, document, -1, false);
        }
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        PotentialReferenceSequenceValue referenceSequence = getReferenceSequenceValue();
        return referenceSequence != null ? referenceSequence.getSequences() : Collections.<AssemblerInput.ReferenceSequence>emptyList();
    }

    /**
     * Compares by identity against each reference's source document.
     */
    public boolean isReferenceDocument(AnnotatedPluginDocument doc) {
        for (AssemblerInput.ReferenceSequence referenceSequence : getReferenceSequences()) {
            if (referenceSequence.getSourceAnnotatedPluginDocument() == doc) return true;
        }
        return false;
    }

    /**
     * One shared "Automatic" document for all dialogs. The static block gives it a fixed local URN
     * so that a saved or previous selection of it can be matched again.
     */
    private static final AnnotatedPluginDocument automaticReferenceDocument = DocumentUtilities.createAnnotatedPluginDocument(
            new ReferenceSequenceFromSelectedDocuments(
                    -1, "Automatic", "Automatically choose the most likely reference sequence from the selected documents", true, true)
                    );
    static {
        URN urn = new URN("local", "AssemblyOptions", "automaticRefSeq");
        CoreDocumentUtilities.setURN(automaticReferenceDocument, urn);
    }

    public List<NucleotideSequenceDocument> getReferenceSequenceDocuments(ProgressListener progress) throws DocumentOperationException {
        List<AssemblerInput.ReferenceSequence> referenceSequences = getReferenceSequences();
        List<NucleotideSequenceDocument> referenceSequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
        if(referenceSequences.isEmpty()) return referenceSequenceDocuments;
        // Splits progress evenly, one subtask for each reference, and checks for cancellation
        // before loading each sequence.
        CompositeProgressListener composite = new CompositeProgressListener(progress, referenceSequences.size());
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            composite.beginSubtask();
            if (composite.isCanceled()) throw new DocumentOperationException.Canceled();
            referenceSequenceDocuments.add(referenceSequence.getSequenceDocument(composite));
        }
        return referenceSequenceDocuments;
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    public boolean isSavingReport() {
        return saveReport.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        final String errorMessage = assemblerProblem(selectedAssembler, getSelectedLocation());
        if(errorMessage != null) return errorMessage;
        if (isMappingToReference()) {
            List<AssemblerInput.ReferenceSequence> referenceSequences = getReferenceSequences();
            if (!noDocumentsSelected && (referenceSequences.isEmpty() || referenceSequences.get(0).getSourceAnnotatedPluginDocument() == null)) {
                return PrivateApiSettings.isRunningInWorkflow() ? "There is no obvious reference sequence in the documents available at this step in the workflow" : "You must select a reference sequence";
            }
            if (!noDocumentsSelected && getReferenceInputProperties().getNumberOfSequences() == 0) {
                return "All selected documents have also been chosen as reference sequences so no sequences are left to map to them. Try selecting the documents to be mapped prior to showing these mapping options.";
            }
        }
        if(!isSavingContigs() && !isSavingUnusedReads() && !isSavingConsensus() && !isSavingUsedReads()) {
            return "You have chosen not to save contigs, used reads, unused reads or consensus sequences so this assembly won't produce any results.";
        }
        if(isGroupingByName() && numberOfSequences > 0) {
            try {
                boolean containsGroupsWithMultipleSequences = false;

                // Above 100,000 sequences grouping by name may hang, so the user must confirm.
                // Cancelling returns "Cancelled", which blocks the run.
                if (numberOfSequences > 100000) {
                    if (!Dialogs.showOkCancelDialog(String.format("<html>Assembling by name is intended for small data sets." +
                                    " On %,d sequences this is likely to hang " + Geneious.getName()+".<br><br>" +
                                    "Assembling by sequence name groups sequences together based on their names and performs separate assemblies on each set. " +
                                    "It is intended for use with Sanger sequencing data sets.<br><br>" +
                                    "If you would like to see support for assembly by name on big data sets, " +
                                    PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".<br><br>" +
                                    "Are you sure you want to continue anyway? <b>Geneious may become unresponsive if you continue<b/>",
                            numberOfSequences), "Unsupported operation", null)
                    ) {
                        return "Cancelled";
                    }
                    Logs.warning("Assemble by name on " + numberOfSequences + " sequences");
                    TalkbackEvents.reportEvent("PotentialHangAssemblingByNameOnLotsOfSequences");
                } else {
                    Logs.info("Assemble by name on " + numberOfSequences + " sequences");
                }
                //check that at least one group contains more than one sequence
                Map<String, List<AlignmentSequenceEntry>> groupedName = getGroupedDocuments();
                // Groups always hold at least one entry, so any size other than 1 means a group of
                // several sequences.
                for (List<AlignmentSequenceEntry> group : groupedName.values()) {
                    if (group.size() != 1) {
                        containsGroupsWithMultipleSequences = true;
                        break;
                    }
                }
                if (!containsGroupsWithMultipleSequences) {
                    return "The options you have chosen to \"Assemble by\" will only produce groups which each contain a single sequence";
                }
            } catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }
        if (locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
            if (trimOptions != null && trimOptions.getMethod() == TrimOptionsForAssembly.Method.TrimNow
                    && trimOptions.getPrimerTrimOptions().isTrimmingPrimers()) {
                return "Primer trimming is not yet supported on Geneious Server, please choose a different trimming method or trim before assembly.";
            }
        }

        if(Geneious.isServer()) {
            final String assemblerId = assemblerIdOption.getValue();
            Assembler foundAssembler = null;
            for(Assembler assembler : PluginUtilities.getAssemblers()) {
                if(assembler.getUniqueId().equals(assemblerId)) {
                    foundAssembler = assembler;
                }
            }
            if(foundAssembler == null) {
                return "Assembler not available, check that the assembler has been installed on the server and that it has a valid license";
            }
            else if(PluginUtilities.getPluginForAssembler(foundAssembler) == null) {
                throw new IllegalStateException("Assembler returned by PluginUtilities.getAssemblers() but was not provided by any plugins");
            }
        }
        return selectedAssembler.options.verifyOptionsAreValid();
    }
    /**
     * Builds ordinal labels whose value names are zero-based indices. 1 gives "1st" with name "0";
     * 10 has a tens digit of 1, so its last digit 0 gives "10th". Only called with 10.
     */
    private static List<OptionValue> createOrdinalOptions(int numberOfOptions) {
        List<OptionValue> namePartOptions = new ArrayList<OptionValue>();
        for (int i = 1; i <= numberOfOptions; i++) {
            String value;
            String label = "" + i;
            if (label.length() == 1 || (i / 10) % 10 == 1) {
                if (i % 10 == 1) {
                    value = label + "st";
                } else if (i % 10 == 2) {
                    value = label + "nd";
                } else if (i % 10 == 3) {
                    value = label + "rd";
                } else {
                    value = label + "th";
                }
            } else {
                value = label + "th";
            }
            namePartOptions.add(new OptionValue("" + (i - 1), value));
        }
        return namePartOptions;
    }

    Map<String, List<AlignmentSequenceEntry>> getGroupedDocuments() throws DocumentOperationException {
        List<NucleotideSequenceDocument> referenceSequenceDocuments = getReferenceSequenceDocuments(ProgressListener.EMPTY);
        if (isGroupingByName()) {
            return AssemblyOptions.groupBySeparatedPart(selectedDocuments, getNameSeparatorRegex(), getGroupingPartIndex(), referenceSequenceDocuments);
        } else if (isGroupingByDocumentFields()) {
            return AssemblyOptions.groupDocuments(selectedDocuments, referenceSequenceDocuments);
        } else {
            throw new IllegalStateException("getGroupedDocuments should only be called for grouping by name or name scheme.");
        }
    }

    /**
     * Zero-based index parsed from the value name of the ordinal combo, or 0 when the combo does
     * not exist.
     */
    private int getGroupingPartIndex() {
        if (namePartOption == null) return 0;
        return Integer.parseInt(namePartOption.getValue().toString());
    }

    /**
     * A known separator label maps to its regex; any typed text is quoted literally, so "__"
     * becomes a pattern that matches two underscores exactly. Returns null when not grouping by
     * name.
     */
    private String getNameSeparatorRegex() {
        if (isGroupingByName()) {
            String selectedValue = (String) nameSeparatorOption.getValue();
            for (Seperator seperator : Seperator.values()) {
                if (seperator.label.equals(selectedValue)) {
                    return seperator.regex;
                }
            }
            return Pattern.quote(selectedValue);
        }
        return null;
    }

    public boolean isGroupingByName() {
        return groupByName != null && groupByName.getValue();
    }

    public boolean isGroupingByDocumentFields() {
        return groupByName != null && assembleByDocumentFields != null && assembleByDocumentFields.getValue();
    }

    public boolean isAssemblingListsSeparately() {
        return assembleListsSeparately != null && assembleListsSeparately.getValue();
    }

    public boolean isAssemblingPairsSeparately() {
        return assemblePairsSeparately != null && assemblePairsSeparately.getValue();
    }

    public boolean isSavingConsensusAsList() {
        return saveConsensusSequencesAsList != null && saveConsensusSequencesAsList.getValue();
    }

    /**
     * Groups by naming-scheme fields. groupingKey throws a checked exception, which is wrapped so
     * it can pass through Function.apply.
     */
    static Map<String, List<AlignmentSequenceEntry>> groupDocuments(AnnotatedPluginDocument[] documents,
                                                                    List<NucleotideSequenceDocument> referenceSequenceDocuments) throws DocumentOperationException {
        return groupWithKey(documents, new Function<AlignmentSequenceEntry, String>() {
            @Override
            public String apply(AlignmentSequenceEntry entry) {
                try {
                    return groupingKey(entry);
                } catch (DocumentOperationException e) {
                    throw new RuntimeDocumentOperationException(e);
                }
            }
        }, referenceSequenceDocuments);
    }

    /**
     * Groups by one segment of each entry's name. A null separator puts all entries, references
     * included, into one group under a null key.
     */
    static Map<String, List<AlignmentSequenceEntry>> groupBySeparatedPart(final AnnotatedPluginDocument[] documents, final String separator, final int partIndex, final List<NucleotideSequenceDocument> referenceSequenceDocuments) throws DocumentOperationException {
        Function<AlignmentSequenceEntry, String> groupingFunction = new Function<AlignmentSequenceEntry, String>() {
            @Override
            public String apply(AlignmentSequenceEntry entry) {
                return getNamePart(separator, partIndex, entry.getName3());
            }
        };
        if (separator != null) {
            return groupWithKey(documents, groupingFunction, referenceSequenceDocuments);
        } else {
            return Collections.singletonMap(null, collectEntries(documents, new HashSet<AlignmentSequenceEntry>(), referenceSequenceDocuments));
        }
    }

    /**
     * Entries that are not references are grouped by key in first-seen order, then every reference
     * entry is appended to every group. With separator "-", part 0, reads A-1, A-2, B-1 and
     * reference R, the result is A:[A-1, A-2, R] and B:[B-1, R].
     */
    static Map<String, List<AlignmentSequenceEntry>> groupWithKey(AnnotatedPluginDocument[] documents, Function<AlignmentSequenceEntry, String> groupingFunction, List<NucleotideSequenceDocument> referenceSequenceDocuments) throws DocumentOperationException {
        Set<AlignmentSequenceEntry> referenceEntries = new HashSet<AlignmentSequenceEntry>();
        List<AlignmentSequenceEntry> allEntries = collectEntries(documents, referenceEntries, referenceSequenceDocuments);

        Map<String, List<AlignmentSequenceEntry>> entries = new LinkedHashMap<String, List<AlignmentSequenceEntry>>();
        List<AlignmentSequenceEntry> unwantedReferences = new ArrayList<AlignmentSequenceEntry>();
        for (AlignmentSequenceEntry alignmentSequenceEntry : allEntries) {
            if(!referenceEntries.contains(alignmentSequenceEntry)) {
                unwantedReferences.add(alignmentSequenceEntry);
            }
        }

        for (AlignmentSequenceEntry alignmentSequenceEntry : unwantedReferences) {
            String groupKey = groupingFunction.apply(alignmentSequenceEntry);
            List<AlignmentSequenceEntry> entryList = entries.get(groupKey);
            if (entryList == null) {
                entryList = new ArrayList<AlignmentSequenceEntry>();
                entries.put(groupKey, entryList);
            }
            entryList.add(alignmentSequenceEntry);
        }

        if (!referenceEntries.isEmpty()) {
            for (List<AlignmentSequenceEntry> alignmentSequenceEntries : entries.values()) {
                alignmentSequenceEntries.addAll(referenceEntries);
            }
        }
        return entries;
    }

    /**
     * Gathers the entries of every document and marks those whose sequence is one of the reference
     * documents as changed, adding them to referenceEntries.
     */
    private static List<AlignmentSequenceEntry> collectEntries(AnnotatedPluginDocument[] documents, Set<AlignmentSequenceEntry> referenceEntries, List<NucleotideSequenceDocument> referenceSequenceDocuments) throws DocumentOperationException {
        List<AlignmentSequenceEntry> allEntries = new ArrayList<AlignmentSequenceEntry>();
        for (AnnotatedPluginDocument inputDocument : documents) {
            allEntries.addAll(DocumentEntries.getEntries(inputDocument));
        }
        Set<NucleotideSequenceDocument> recognizedReferenceSequences = new HashSet<NucleotideSequenceDocument>(referenceSequenceDocuments);
        for (AlignmentSequenceEntry entry : allEntries) {
            if (recognizedReferenceSequences.contains(entry.getSequence())) {
                referenceEntries.add(entry);
                entry.markChanged();
            }
        }
        return allEntries;
    }

    /**
     * Lists read the naming fields from each sequence, other documents from the document itself. A
     * missing identifier fails with a message that asks for the naming scheme fields to be applied
     * first.
     */
    private static String groupingKey(AlignmentSequenceEntry entry) throws DocumentOperationException {
        AnnotatedPluginDocument document = entry.getDocument();
        final String identifierString;
        final String chainString;
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            SequenceDocument sequence = entry.getSequence();
            identifierString = (String) sequence.getFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName());
            chainString = (String) sequence.getFieldValue(NamingSchemeClassification.Chain.getDocumentFieldName());
        } else {
            identifierString = (String) entry.getDocument().getFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName());
            chainString = (String) entry.getDocument().getFieldValue(NamingSchemeClassification.Chain.getDocumentFieldName());
        }
        if (identifierString == null) {
            throw new DocumentOperationException("Document " + document.getName() + " didn't correctly have a name scheme set on it. Please run the \"Apply Naming Scheme Fields \" operation on this document first.");
        }
        return AssemblyOperationCallback.createGroupName(identifierString, chainString);
    }

    /**
     * Splits the name and takes the segment at the index, using the last segment if the index is
     * too large: "Sample_A_F" with "_" and index 1 gives "A", and index 5 gives "F". A name made
     * only of separators splits into nothing, and the separator pattern itself becomes the key.
     */
    private static String getNamePart(String separatorRegex, int index, String name) {
        String namePart;
        String[] segments = name.split(separatorRegex);
        if (segments.length == 0) {
            namePart = separatorRegex;
        } else {
            int column = Math.min(index, segments.length - 1);
            namePart = segments[column].trim();
        }
        return namePart;
    }

    String[] getSeparatorLabels() {
        List<String> list = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            list.add(seperator.label);
        }
        String[] strings = new String[list.size()];
        return list.toArray(strings);
    }

    /**
     * Regexes escape metacharacters such as "*", "|", "$", "." and "+"; whitespace matches runs of
     * spaces. Labels are what the separator combo shows and stores.
     */
    enum Seperator {
        underscore("_", "_ (Underscore)"), asterisk("\\*", "* (Asterisk)"),
        bar("\\|", "| (Vertical Bar)"), hyphen("-", "- (Hyphen)"),
        colon(":", ": (Colon)"), dollarSign("\\$", "$ (Dollar)"),
        equals("=", "= (Equals)"), fullstop("\\.", ". (Full Stop)"),
        comma(",", ", (Comma)"), plus("\\+", "+ (Plus)"),
        whitespace("\\s+", "(Space)");

        final String regex;
        final String label;

        Seperator(String regex, String label) {
            this.regex = regex;
            this.label = label;
        }
    }

    public boolean isDissolvingContigs() {
        return dissolvesContigs;
    }

    public boolean isSavingUnusedReads() {
        return saveUnusedReads.getValue();
    }

    public boolean isSavingUsedReads() {
        return this.saveUsedReads != null && this.saveUsedReads.getValue();
    }

    public boolean isSavingUsedReadsWithMates() {
        return this.saveUsedReadsIncludeMates != null && this.saveUsedReadsIncludeMates.getValue();
    }

    /**
     * Unlimited when mapping, when the limit is hidden or when its box is unchecked; otherwise the
     * limit value.
     */
    public int getContigLimit() {
        if(isMappingToReference() || !limitGeneratedContigs.isVisible() || !limitGeneratedContigs.getValue()) {
            return Integer.MAX_VALUE;
        }
        else {
            return generatedContigsLimit.getValue();
        }
    }

    private JPanel advancedPanel;
    @Override
    protected JPanel createAdvancedPanel() {
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));

        advancedPanel.setBorder(new OptionsPanel.RoundedLineBorder("Advanced", false));
        for (AssemblerConfig config : assemblerConfigs.values()) {
            JPanel panel = config.options.getAdvancedPanel();
            if (panel != null) {
                advancedPanel.add(panel);
            }
        }
        GScrollPane scrollPane = new GScrollPane(advancedPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel advancedContentPanel = new JPanel(new BorderLayout());
        advancedContentPanel.add(scrollPane, BorderLayout.CENTER);
        return advancedContentPanel;
    }

    public boolean isSavingConsensus() {
        if(isMappingToReference()) {
            return generateConsensusReference.getValue();
        }
        else {
            return generateConsensusDeNovo.getValue();
        }
    }

    public boolean isSavingContigs() {
        return generateContigs.getValue();
    }

    public long getNumberOfSequences() {
        return numberOfSequences;
    }

    public ConsensusOptions getConsensusOptions() {
        return isMappingToReference() ? referenceConsensusOptions : deNovoConsensusOptions;
    }

    public ConsensusOptions getActiveConsensusOptions() {
        return getConsensusOptionsFor(isMappingToReference());
    }

    /**
     * Builds a fresh consensus options object for the given mode. It copies threshold and quality
     * settings, always turns gap ignoring off, copies the reference trimming and no-coverage
     * settings only for reference mode, and copies the minimum coverage only when it is above 1.
     */
    public ConsensusOptions getConsensusOptionsFor(boolean useReference) {
        ConsensusOptions actualOptions = getConsensusOptions();
        ConsensusOptions options = new ConsensusOptions(false, true, false, useReference,
                false, useReference ? ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled :
                ConsensusOptions.VisibilityAndEnabledness.NotVisible, useReference, SequenceDocument.Alphabet.NUCLEOTIDE, actualOptions.isQualityEnabled());
        options.setThreshold(actualOptions.getThreshold());
        options.setIgnoreGaps(false);
        options.setAssignQuality(actualOptions.getAssignQuality());
        if(actualOptions.isQualityEnabled()) {
            options.setQualityOptionsVisible(true);
        }
        if(useReference) {
            options.setTrimToReference(actualOptions.getTrimToReference());
            options.setNoCoverageCall(actualOptions.getNoCoverageCall());
        }
        if(actualOptions.getMinimumCoverage() > 1) {
            options.setMinimumCoverage(actualOptions.getMinimumCoverage());
            options.setLowCoverageCall(actualOptions.getLowCoverageCall());
        }
        return options;
    }

    @Override
    protected JPanel createPanel() {
        if (pairedReadsNoteLabel != null) {
            JLabel component = (JLabel) pairedReadsNoteLabel.getComponent();
            component.setFont(component.getFont().deriveFont(java.awt.Font.ITALIC, component.getFont().getSize() - 1));
        }
        if(referenceDescriptionLabel != null) {
            JLabel component = (JLabel) referenceDescriptionLabel.getComponent();
            component.setFont(component.getFont().deriveFont(java.awt.Font.ITALIC, component.getFont().getSize() - 1));
        }
        if(nameSeparatorOption != null) {
            ((GComboBox)(nameSeparatorOption.getComponent())).putClientProperty("ComboBox.TextFieldWatermark", "Type Value");
        }
        ((JTextField)nameDeNovo.getComponent()).setColumns(20);
        ((JTextField)nameReference.getComponent()).setColumns(20);
        int preferredHeight = ((JTextField)nameDeNovo.getComponent()).getPreferredSize().height;
        ((JButton)(((JPanel)deNovoNameVariableButton.getComponent()).getComponent(0))).setPreferredSize(new Dimension(preferredHeight, preferredHeight));
        ((JButton)(((JPanel)referenceNameVariableButton.getComponent()).getComponent(0))).setPreferredSize(new Dimension(preferredHeight, preferredHeight));

        if ((Boolean)displayForCloningValidation.getValue()) {
            return createSimplePanel();
        }
        return createStandardPanel();
    }

    /**
     * Cloning-validation layout. Contigs are forced on and hidden, the report is turned off, and
     * some options of the selected assembler are turned off and hidden when they exist under their
     * known names. Trimming is shown first; Method and Results go into a collapsed "Advanced
     * options" section.
     */
    private JPanel createSimplePanel() {
        methodOptions.setPlaceOptionsOnLeft(true);
        generateContigs.setValue(true);
        generateContigs.setDisabledValue(true);
        generateContigs.setEnabled(false);
        generateContigs.setHidden(true);
        saveReport.setValue(false);

        Option fineTuning = selectedAssembler.options.getOption("fineTune");
        if (fineTuning != null) {
            fineTuning.setValueFromString("fineTuningNone");
        }
        Option novelVariants = selectedAssembler.options.getOption("findStructuralVariants");
        if (novelVariants != null) {
            novelVariants.setValue(false);
            novelVariants.setHidden(true);
            Option deNovoInsertions = selectedAssembler.options.getOption("customComponent2");
            if (deNovoInsertions != null) {
                deNovoInsertions.setHidden(true);
            }
        }
        Option insertions = selectedAssembler.options.getOption("includeInsertionsInStructuralVariants");
        if (insertions != null) {
            insertions.setValue(false);
            insertions.setHidden(true);
        }
        Option deletions = selectedAssembler.options.getOption("findDeletions");
        if (deletions != null) {
            deletions.setValue(false);
            deletions.setHidden(true);
            // Assumes that an assembler with findDeletions also has maximumDeletionSize.
            selectedAssembler.options.getOption("maximumDeletionSize").setHidden(true);
        }
        if(pairedReadsNoteLabel != null) {
            pairedReadsNoteLabel.setHidden(true);
        }

        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        
        if (trimOptions != null) {
            gridBagConstraints.insets = new Insets(10, 10, 10, 10);
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
            p.add(createTitledPanel("Trim Regions", trimOptions), gridBagConstraints);
        } else {
            gridBagConstraints.insets = new Insets(30, 10, 30, 10);
            p.add(new JLabel("No Trim Options Available"), gridBagConstraints);
        }

        JPanel contents = new JPanel();

        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
        contents.setVisible(false);

        contents.add(Box.createVerticalStrut(5));
        JLabel methodLabel = new JLabel("<html><strong>"+"Method"+"</strong></html>", SwingConstants.LEFT);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(methodLabel, BorderLayout.CENTER);
        contents.add(wrapper);

        contents.add(Box.createVerticalStrut(5));
        contents.add(methodOptions.getPanel());
        contents.add(Box.createVerticalStrut(5));

        JLabel resultsLabel = new JLabel("<html><strong>"+"Results"+"</strong></html>", SwingConstants.LEFT);
        JPanel wrapper1 = new JPanel(new BorderLayout());
        wrapper1.add(resultsLabel, BorderLayout.CENTER);
        contents.add(wrapper1);
        contents.add(Box.createVerticalStrut(5));
        contents.add(resultsOptions.getPanel());

        JPanel advancedPanel = createAdvancedSection(contents);
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridy = 1;
        constraints2.insets = new Insets(2, 2, 2, 10);
        constraints2.weightx = 1;
        constraints2.weighty = 100;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.anchor = GridBagConstraints.FIRST_LINE_START;
        p.add(advancedPanel, constraints2);

        return p;

    }

    /**
     * A disclosure button shows or hides the given contents and repacks the dialog window, so it
     * resizes to fit; the heading draws the top of the rounded border around the button.
     */
    private JPanel createAdvancedSection(final JPanel contents) {
        Icon whiteDown = StandardIcons.downPointerPressed.getIcons().getIcon16();
        Icon whiteRight = StandardIcons.downPointer.getIcons().getIcon16();


        Icon blackDown = StandardIcons.downRightPointer.getIcons().getIcon16();
        Icon blackRight = StandardIcons.rightPointerPressed.getIcons().getIcon16();
        Icon blueRight = StandardIcons.rightPointer.getIcons().getIcon16();

        final DisclosureButton disclosureButton = new DisclosureButton(50, whiteRight, whiteDown, blackDown, blueRight, blackRight);
        disclosureButton.setText("Advanced options");
        disclosureButton.setForeground(OptionsPanel.RoundedLineBorder.labelColor);
        disclosureButton.setBorder(new EmptyBorder(0,0,0,0));
        Box headingComponentWithLabel = Box.createHorizontalBox();
        headingComponentWithLabel.setOpaque(false);
        headingComponentWithLabel.add(disclosureButton);

        disclosureButton.addDisclosureListener(new DisclosureListener() {

            @Override
            public void opening(Component disclosureComponent) {
            }

            @Override
            public void opened(Component disclosureComponent) {
                contents.setVisible(true);
                Window w = SwingUtilities.getWindowAncestor(disclosureComponent);
                if(w instanceof JDialog) {
                    ((JDialog)w).pack();
                }
            }

            @Override
            public void closing(Component disclosureComponent) {
            }

            @Override
            public void closed(Component disclosureComponent) {
                contents.setVisible(false);
                Window w = SwingUtilities.getWindowAncestor(disclosureComponent);
                if(w instanceof JDialog) {
                    ((JDialog)w).pack();
                }
            }
        });

        JPanel heading = new GPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, headingComponentWithLabel, g);
            }
        };

        JPanel advancedPanel = new GPanel(new BorderLayout());
        advancedPanel.add(contents, BorderLayout.CENTER);
        final int padding = 3;
        advancedPanel.setBorder(new CompoundBorder(new OptionsPanel.RoundedLineBorder(null, true), new EmptyBorder(padding, padding, padding, padding)));

        heading.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        heading.add(headingComponentWithLabel);
        JPanel panel = new GPanel(new BorderLayout(0, 0));
        panel.add(heading, BorderLayout.NORTH);
        panel.add(advancedPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Data on top, with the circular-reference alert when needed, Method in the center, and Trim
     * and Results side by side at the bottom. Results is given at least 440 pixels of width.
     */
    private JPanel createStandardPanel() {
        JPanel p = new JPanel(new BorderLayout());
        JPanel topPanel = createTitledPanel("Data", dataOptions);
        if (hasCircularReferences) {
            AlertPanel alertPanel = new AlertPanel();
            alertPanel.setVisible(true);
            alertPanel.showAlert("If you want to map to multiple references and/or group individual clones, use the Cloning Validation tool.", "", AlertPanel.AlertLevel.INFO);
            JPanel temp = new JPanel(new GridBagLayout());
            temp.add(alertPanel);
            topPanel.add(temp, BorderLayout.NORTH);
        }
        p.add(topPanel, BorderLayout.NORTH);
        p.add(createTitledPanel("Method", methodOptions), BorderLayout.CENTER);
        if (trimOptions != null) {
            JPanel optionsPanel = new JPanel(new GridBagLayout());
            p.add(optionsPanel, BorderLayout.SOUTH);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(0, 0, 0, 2);
            constraints.weightx = 0;
            constraints.fill = GridBagConstraints.VERTICAL;
            optionsPanel.add(createTitledPanel("Trim Before " + (isMappingToReference() ? "Mapping" : "Assembly"), trimOptions), constraints);

            constraints.insets = new Insets(0, 2, 0, 0);
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.BOTH;
            JPanel panel = createTitledPanel("Results", resultsOptions);
            panel.setPreferredSize(new Dimension(Math.max(440, panel.getPreferredSize().width), panel.getPreferredSize().height));
            optionsPanel.add(panel, constraints);
        } else {
            p.add(createTitledPanel("Results", resultsOptions), BorderLayout.SOUTH);
        }
        return p;
    }

    private JPanel createTitledPanel(String label, Options options) {
        JPanel optionsPanel = options.getPanel();
        optionsPanel.setBorder(new OptionsPanel.RoundedLineBorder(label, false));
        return optionsPanel;
    }

    public boolean isReassembling() {
        return reassembleOption != null && reassembleOption.getValue();
    }

    /**
     * Preferences for reassembly and consensus choices live in an "AssemblyOptions" child node,
     * apart from the restored option values.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AssemblyOptions.class).node("AssemblyOptions");
    }

    /**
     * The reassembly choice is saved only while it is enabled, so forced or disabled states are
     * not remembered; the de novo consensus choice is saved under the key for the current input
     * size.
     */
    public void savePreferences() {
        if(reassembleOption != null && reassembleOption.isEnabled()) {
            getPreferences().putBoolean("reassembleData", reassembleOption.getValue());
        }
        getPreferences().putBoolean(consensusPreferenceKey(), generateConsensusDeNovo.getValue());
    }

    public boolean isSavingInSubfolder() {
        return resultsInSubfolder.getValue();
    }

    public static final String REFERENCE_NAME_VARIABLE = "{Reference Name}";
    public static final String READS_NAME_VARIABLE = "{Reads Name}";
    private static final String ASSEMBLER_VARIABLE = "{Assembler}";
    private static final String MAPPER_VARIABLE = "{Mapper}";

    public String getAssemblyName() {
        return getAssemblyName(null);
    }

    public String getAssemblyName(String useThisValueForReadsDocs) {
        return expandNameVariables(useThisValueForReadsDocs, null);
    }

    public boolean isNameContainingReads() {
        final String nameWithVariables = isMappingToReference() ? nameReference.getValue() : nameDeNovo.getValue();
        return nameWithVariables.contains(READS_NAME_VARIABLE);
    }

    /**
     * Expands the mapping or de novo name template. Reference and reads names are filled in and
     * the mapper or assembler variable is replaced by the short name. Then each "{Label.option}"
     * token for every listed assembler is replaced: by the option's value for the selected
     * assembler, and by an empty string for the others.
     */
    public String expandNameVariables(String useThisValueForReadsDocs, String useThisReferenceName) {
        String nameWithVariables;
        if(isMappingToReference()) {
            nameWithVariables = nameReference.getValue();
            if(useThisReferenceName != null) {
                nameWithVariables = nameWithVariables.replace(AssemblyOptions.REFERENCE_NAME_VARIABLE, useThisReferenceName);
            }
            nameWithVariables = expandReferenceVariables(nameWithVariables, false, useThisValueForReadsDocs);
            nameWithVariables = nameWithVariables.replace(MAPPER_VARIABLE, getAssembler().getShortName());
        }
        else {
            nameWithVariables = nameDeNovo.getValue();
            if(nameWithVariables.contains(READS_NAME_VARIABLE)) {
                nameWithVariables = replaceVariable(nameWithVariables, READS_NAME_VARIABLE, Arrays.asList(selectedDocuments), false, useThisValueForReadsDocs);
                // If the reads name expanded to nothing at the start, the leading space left
                // behind is removed.
                if(nameWithVariables.startsWith(" ")) {
                    nameWithVariables = nameWithVariables.substring(1);
                }
            }
            nameWithVariables = nameWithVariables.replace(ASSEMBLER_VARIABLE, getAssembler().getShortName());
        }

        for (OptionValue assembler : isMappingToReference() ? referenceMapperOption.getPossibleOptionValues() : deNovoAssemblerOption
                .getPossibleOptionValues()) {
            String assemblerName = assembler.getLabel();

            boolean selected = assemblerName.equals(getAssembler().getShortName());
            final String prefix = "{" + assemblerName + ".";
            while(true) {
                int startIndex = nameWithVariables.indexOf(prefix);
                if(startIndex < 0) {
                    break;
                }
                int size = prefix.length();
                int endIndex = nameWithVariables.indexOf("}", startIndex);
                if(endIndex < 0) {
                    break;
                }
                String type = nameWithVariables.substring(startIndex + size, endIndex);

                String replacement = "";

                if (selected) {
                    Option option = getAssemblerOptions().getOption(type);
                    if (option != null) {
                        Object value = option.getValue();
                        // Choice values show their label cut before any "/" or "(" part, so
                        // "Medium Sensitivity / Fast" becomes "Medium Sensitivity"; other values
                        // use toString.
                        if (value instanceof OptionValue) {
                            OptionValue optionValue = (OptionValue) value;
                            replacement = optionValue.getLabel();
                            int slash = replacement.indexOf("/");
                            if (slash > 0) {
                                replacement = replacement.substring(0, slash).trim();
                            }
                            int bracket = replacement.indexOf("(");
                            if (bracket > 0) {
                                replacement = replacement.substring(0, bracket).trim();
                            }
                        } else {
                            replacement = value.toString();
                        }
                    }
                }

                nameWithVariables = nameWithVariables.substring(0, startIndex) + replacement + nameWithVariables.substring(endIndex + 1);
            }
        }
        return nameWithVariables;
    }

    /**
     * Fills {Reference Name} and {Reads Name}. Outside HTML, a label ending in " (3 sequences)"
     * loses that suffix. With more than one sequence and a label over 50 characters it becomes "N
     * sequences". In HTML a long label goes on a new line and is trimmed to 100 characters. Reads
     * names exclude documents used as references.
     */
    private String expandReferenceVariables(String pattern, boolean isHtml, String useThisValueForReadsDocs) {
        final PotentialReferenceSequenceValue referenceSequence = getReferenceSequenceValue();
        if (referenceSequence == null) return "Reference Sequence not available";
        List<AssemblerInput.ReferenceSequence> seqs = referenceSequence.getSequences();
        if (seqs.size() > 0) {
            String referenceLabel = referenceSequence.getLabel();
            final String sequenceCountSuffix = " (" + seqs.size() + " sequences)";
            if(!isHtml) {
                if(referenceLabel.length() > sequenceCountSuffix.length()) {
                    if(referenceLabel.endsWith(sequenceCountSuffix)) {
                        referenceLabel = referenceLabel.substring(0, referenceLabel.length() - sequenceCountSuffix.length());
                    }
                }
            }

            if(seqs.size() > 1 && referenceLabel.length() > 50) {
                referenceLabel = seqs.size() + " sequences";
            }
            if(referenceLabel.length() > 50 && isHtml) {
                final String linebreak = "&nbsp;<br>";
                referenceLabel = linebreak + StringUtilities.trimToLength(referenceLabel, 100, true);
            }

            pattern = pattern.replace(AssemblyOptions.REFERENCE_NAME_VARIABLE, referenceLabel);
        }
        if (pattern.contains(READS_NAME_VARIABLE)) {
            pattern = replaceVariable(pattern, READS_NAME_VARIABLE, filterDocuments(selectedDocuments, seqs, false), isHtml, useThisValueForReadsDocs);
        }
        return pattern;
    }

    /**
     * A caller-supplied reads name replaces the computed one; HTML values are trimmed to 100
     * characters for the hint label.
     */
    private static String replaceVariable(String pattern, String variable, List<AnnotatedPluginDocument> databaseDocs, boolean isHtml, String useThisValueForReadsDocs) {
        String value;
        if(useThisValueForReadsDocs != null) {
            value = useThisValueForReadsDocs;
        }
        else {
            value = getDocumentsLabel(databaseDocs, isHtml);
        }
        if(isHtml) {
            value = StringUtilities.trimToLength(value, 100, true);
        }
        return pattern.replace(variable, value);
    }

    /**
     * One document uses its sample name field when it is a string, or else its name. No documents
     * gives red "No Documents". Several use their common name prefix: a prefix under 3 characters
     * without a space is dropped, HTML adds the count, and anything over 50 characters becomes "N
     * documents".
     */
    private static String getDocumentsLabel(List<AnnotatedPluginDocument> docs, boolean isHtml) {
        if (docs.size() == 1) {
            final AnnotatedPluginDocument annotatedPluginDocument = docs.get(0);
            Object sample = annotatedPluginDocument.getFieldValue(DocumentField.SAMPLE_NAME_FIELD);
            if (sample instanceof String) {
                return (String)sample;
            }
            String name = annotatedPluginDocument.getName();
            if(name.length() > 50 && isHtml) {
                name += "&nbsp;<br>";
            }
            return name;
        } else if (docs.size() == 0) {
            return "<font color='red'>No Documents</font>";
        } else {
            final String size = docs.size() + " documents";
            String common = getCommonName(docs.toArray(new AnnotatedPluginDocument[0]));
            if (common.length() < 3 && !common.contains(" ")) {
                common = "";
            }
            if (common.isEmpty()) {
                common = size;
            } else if (isHtml) {
                common += " (" + size + ")";
            }
            if (common.length() > 50) {
                common = size;
            }
            return common;
        }
    }

    public String getAssemblyNameFor(AnnotatedPluginDocument[] inputs) {
        if(isMappingToReference()) {
            final PotentialReferenceSequenceValue referenceSequence = getReferenceSequenceValue();
            assert referenceSequence != null;
            List<AnnotatedPluginDocument> docs = filterDocuments(inputs, referenceSequence.getSequences(), false);
            return getDocumentsLabel(docs, false);
        }
        else {
            return getDocumentsLabel(Arrays.asList(inputs), false);
        }
    }

    /**
     * Takes the longest common prefix; if it equals the whole first name, that name is returned.
     * Otherwise it is cut back to the last non-alphanumeric character and trailing punctuation
     * from the set "_.-.,;/" is dropped. "Sample12_R1" and "Sample12_R2" give "Sample12_R", then
     * "Sample12_", then "Sample12".
     */
    private static String getCommonName(AnnotatedPluginDocument[] docs) {
        if (docs.length == 0) {
            return "";
        }
        String name = docs[0].getName();
        for (int i = 1; i < docs.length; i++) {
            AnnotatedPluginDocument document2 = docs[i];
            name = commonPrefix(name, document2.getName());
        }
        if (name.equals(docs[0].getName())) {
            return name;
        }
        int i;
        for (i = name.length() - 1; i >= 0; i--) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                break;
            }
        }
        String substring = name.substring(0, i + 1);
        if (substring.endsWith(" ")) {
            substring = substring.substring(0, substring.length() - 1);
        }
        if (substring.length() > 1 && "_.-.,;/".indexOf(substring.charAt(substring.length() - 1)) >= 0) {
            return substring.substring(0, substring.length() - 1);
        }

        return substring;
    }

    private static String commonPrefix(String a, String b) {
        int i = 0;
        while(i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return  a.substring(0, i);
    }

    /**
     * For subfolders it makes the name a legal file name and adds " 2", " 3" and so on until it
     * differs from the existing child folder names, ignoring case. Otherwise a non-empty name is
     * made distinct from the documents in the folder and gets a trailing space to separate it from
     * the generated document names.
     */
    private String evaluateNamePrefix() {
        if(Geneious.isServer() && PrivateApiUtilities.isRunningFromGeneiousServerCli()) {
            throw new IllegalStateException("evaluateAssemblyNamePrefixOrFolder should only be called on the Geneious client");
        }
        String assemblyName = getAssemblyName();
        if(isSavingInSubfolder()) {
            if(resultsLocation != null) {
                assemblyName = FileUtilities.getLegalFileName(assemblyName, "_");
                List<GeneiousService> children = resultsLocation.getChildServices();
                Set<String> folderNames = new HashSet<String>();
                for (GeneiousService child : children) {
                    folderNames.add(((WritableDatabaseService)child).getFolderName().toLowerCase());
                }
                String lowerCase = assemblyName.toLowerCase();
                //avoid folder conflicts
                if(folderNames.contains(lowerCase)) {
                    int template = 2;
                    while(folderNames.contains(lowerCase + " " + template)) {
                        template++;
                    }
                    assemblyName = assemblyName + " " + template;
                }
            }
            return assemblyName;
        }
        else {
            if("".equals(assemblyName)) {
                return "";
            }
            else {
                if(resultsLocation != null) {
                    //avoid document name conflicts in selected folder
                    assemblyName = uniqueFolderName(assemblyName, resultsLocation);
                }
                return assemblyName + " ";
            }
        }
    }

    /**
     * A name conflicts when any existing document name starts with it, ignoring case, so "Reads
     * Assembly" clashes with "reads assembly contig 1" and becomes "Reads Assembly 2". Retrieval
     * errors are printed and treated as an empty folder.
     */
    private static String uniqueFolderName(String folderName, WritableDatabaseService db) {
        final BasicSearchQuery browseAll = Query.Factory.createBrowseQuery();
        final HashSet<String> children = new HashSet<String>();
        RetrieveCallback browseCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                children.add(document.getName().toLowerCase());
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                children.add(document.getName().toLowerCase());
            }
        };
        try {
            db.retrieve(browseAll, browseCallback, new URN[0]);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        if(!containsPrefix(children, folderName.toLowerCase())) {
            return folderName;
        }
        int n = 2;
        while(true) {
            String candidate = folderName + " " + n;
            if(containsPrefix(children, candidate.toLowerCase())) {
                n++;
            }
            else {
                return candidate;
            }
        }
    }

    private static boolean containsPrefix(HashSet<String> children, String candidate) {
        for (String child : children) {
            if(child.startsWith(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the prefix stored by areValuesGoodEnoughToContinue; only when it is empty is it
     * evaluated now.
     */
    public String getNamePrefix() {
        final String temp = assemblyNamePrefixOption.getValue();
        if(temp.length() > 0) {
            return temp;
        }
        else {
            return evaluateNamePrefix();
        }
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if (isMappingToReference()) {
            long unmappedSequences = numberOfSequences - getReferenceSequences().size();
            final int referenceSequenceCount = getReferenceSequences().size();
            long contigLimit = Math.min(referenceSequenceCount, unmappedSequences);
            if (contigLimit > 10000 && isSavingContigs()) {
                final String howSlow;
                if (contigLimit > 1000000) {
                    howSlow = "extremely ";
                } else if (contigLimit > 100000) {
                    howSlow = "very ";
                } else {
                    howSlow = "";
                }
                String message = String.format("<html>Assembly using %,d reference sequences is likely to be " + howSlow + "slow and may generate up to %,d contigs which can cause " + Geneious.getName() + " to perform " + howSlow + "poorly even after the assembly has completed." +
                        "<br><br>Alternatively, turning off the option to 'Save Contigs' and instead use 'Save consensus sequences' will improve performance." +
                        "<br><br>Are you sure you want to continue anyway?" +
                        "</html>", referenceSequenceCount, contigLimit);
                if (!Dialogs.showContinueCancelDialog(message, "Too many reference sequences", null, Dialogs.DialogIcon.WARNING)) {
                    return false;
                } else {
                    Logs.warning("Continuing despite warning: " + message);
                }
            }
        } else {
            long selectedContigLimit = getContigLimit();
            if(!noDocumentsSelected && selectedContigLimit > numberOfSequences) {
                selectedContigLimit = numberOfSequences;
            }
            if (isSavingContigs() && limitGeneratedContigs.isVisible()
                    && selectedContigLimit > 1000 && !PluginUtilities.isRunningFromScript()) {
                String contigLimitDescription;
                if(!limitGeneratedContigs.getValue()) {
                    contigLimitDescription = "an unlimited number of";
                }
                else {
                    contigLimitDescription = "up to " + StringUtilities.commaFormat(selectedContigLimit);
                }

                String originalMessage = "<html>" + Geneious.getName() + " can run into performance issues (even after the assembly completes) " +
                        "if you have hundreds of thousands of stand-alone documents, so saving " + contigLimitDescription +
                        " contigs could be problematic." +
                        "<br><br>However, you can save an unlimited number of contig consensus sequences without performance issues " +
                        "since these will be collated into a single sequence list document." +
                        "<br><br>So we <b>strongly recommend</b> saving all the contig consensus sequences and at most the largest "
                        + StringUtilities.commaFormat(1000L) + " contigs.";
                String message = originalMessage + "<br><br>Are you sure you want to continue anyway?"
                        + "</html>";
                if(!Dialogs.showContinueCancelDialog(message, "Too many contigs", null, Dialogs.DialogIcon.WARNING)) {
                    return false;
                } else {
                    Logs.warning("Continuing despite warning: " + message);
                }
            }
        }
        if(isReassembling()) {
            if(hasMappedToMultipleLocations()) {
                showReassemblyError("mapped to");
                return false;
            }
            if(hasSplitReads()) {
                showReassemblyError("split over");
                return false;
            }
        }
        boolean valid = super.areValuesGoodEnoughToContinue();
        if(valid) {
            String prefix = evaluateNamePrefix();
            // A remote run with an empty name is refused; a local run may use an empty prefix.
            if(prefix.equals("") && getSelectedLocation() != null) {
                Dialogs.showMessageDialog("You must give this assembly a name");
                return false;
            }
            assemblyNamePrefixOption.setValue(prefix);
        }
        if (valid && isMappingToReference()) {
            List<AnnotatedPluginDocument> docs = referenceSequence.getDocuments();
            if (docs.size() == 1) {
                Preferences prefs = Preferences.userNodeForPackage(AssemblyOptions.class);
                prefs.put("Assembly.MostRecentRefSeq", docs.get(0).getURN().toString());
            }
        }
        return valid;
    }

    private void showReassemblyError(String mappedTo) {
        Dialogs.showMessageDialog("This data contains reads " + mappedTo + " multiple locations." +
                " " + Geneious.getName() + " doesn't support dissolving this type of" +
                " data for reassembly. " +
                "To reassemble this data you need to select the original input sequences.",
                "Can't reassemble reads " + mappedTo + " multiple locations");
    }

    private boolean hasMappedToMultipleLocations() {
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(Boolean.TRUE.equals(doc.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports split reads when a document has fewer distinct mapped reads than its sequence count,
     * minus one for a contig, whose reference also counts as a sequence. A contig with 101
     * sequences and 100 distinct reads passes, but 99 distinct reads counts as split.
     */
    private boolean hasSplitReads() {
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            Object differentReadsObject = doc.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS);
            Object allReadsObject = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object contigRefSeqIndexObject = doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            if(allReadsObject instanceof Integer && differentReadsObject instanceof Integer &&
                    contigRefSeqIndexObject instanceof Integer) {
                boolean isContig = ((Integer) contigRefSeqIndexObject) >= 0;
                int allReads = (Integer)allReadsObject;
                if(((Integer)differentReadsObject) < allReads - (isContig ? 1 : 0)) {
                    return true;
                }
            }
        }
        return false;
    }


    public void setUseReference(boolean value) {
        useReferenceSequence.setValue(value);
    }

    DocumentSelectionOption getReferenceSequenceOption() {
        return referenceSequence;
    }

    public void setSaveInSubfolder(boolean isSaveInSubfolder) {
        resultsInSubfolder.setValue(isSaveInSubfolder);
    }

    public void setSaveUnusedReads(boolean isSaveUnusedReads) {
        saveUnusedReads.setValue(isSaveUnusedReads);
    }

    public void setAssemblyName(String assemblyName) {
        if(isMappingToReference()) {
            nameReference.setValue(assemblyName);
        }
        else {
            nameDeNovo.setValue(assemblyName);
        }
    }

    public void setSaveConsensus(boolean isSaveConsensus) {
        if (isMappingToReference()) {
            this.generateConsensusReference.setValue(isSaveConsensus);
        } else {
            this.generateConsensusDeNovo.setValue(isSaveConsensus);
        }
    }

    /**
     * Input documents and their URNs. The option value creator uses the URN set to label documents
     * that come from outside the selection with their folder name.
     */
    private final AnnotatedPluginDocument[] selectedDocuments;
    private final Set<URN> selectedUrns;
}
