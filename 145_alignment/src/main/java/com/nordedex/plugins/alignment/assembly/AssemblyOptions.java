package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Values are remembered under the key built by preferenceKey, so Sanger and non-Sanger data and
 * each assembly type keep separate settings; the constructor fills the fields below in a fixed
 * order because later steps read fields set by earlier ones.
 */
public final class AssemblyOptions extends Options {
    /**
     * One document shared by all instances, offered in the reference chooser as the 'Automatic'
     * entry; the constructor uses it for a candidate whose isPlaceholder() is true instead of
     * building a new document for it.
     */
    private static AnnotatedPluginDocument automaticReferenceDocument = DocumentUtilities.createAnnotatedPluginDocument(
            new ReferenceSequenceFromSelectedDocuments(-1, "Automatic",
                    "Automatically choose the most likely reference sequence from the selected documents", true, true));
    static {
        // A fixed URN keeps this document's identity the same from one dialog to the next, so the
        // URN saved under Assembly.MostRecentRefSeq can match it when the chooser is rebuilt.
        CoreDocumentUtilities.setURN(automaticReferenceDocument, new URN("local", "AssemblyOptions", "automaticRefSeq"));
    }

    /**
     * Keys of the Data and Method child options; public so callers can look those children up by
     * name.
     */
    public static final String DATA_OPTIONS_KEY = "data";
    public static final String METHOD_OPTIONS_KEY = "method";

    /**
     * Builds the preference key: sangerSeq false gives "nonSanger" followed by the type's suffix,
     * while sangerSeq true gives the suffix alone.
     */
    private static String preferenceKey(boolean sangerSeq, AssemblyOperation.AssemblyType type) {
        return (sangerSeq ? "" : "nonSanger") + type.preferenceSuffix;
    }

    public final static int MAX_SEQUENCES_SAMPLED = 1000;
    /**
     * Null when addTrimOptions finds the input unsuitable; the internal uses check for null, and
     * getTrimOptions can hand null to callers.
     */
    private final TrimOptionsForAssembly trimOptions;
    /**
     * Decides between mapping mode and de novo mode; usesReferenceSequence reads it, and most
     * visibility updates and getters below branch on that answer.
     */
    private final Options.BooleanOption useReferenceSequence;
    /**
     * Null for DENOVO type, because the reference chooser is built only for REFERENCE and OLD
     * types.
     */
    private final DocumentSelectionOption referenceSequenceOption;
    /**
     * This field and the three below stay null when the input contains alignments;
     * isAssembleByName, getNamePartIndex and isAssembleListsSeparately treat null as off or as
     * index 0.
     */
    private final Options.BooleanOption groupAssemblies;
    private final Options.ComboBoxOption namePart;
    private final Options.EditableComboBoxOption nameSeparator;
    private final Options.BooleanOption assembleListsSeparately;
    private final Options.BooleanOption resultsInSubfolder;
    /**
     * The mapping-mode name template; nameDeNovo below is the de novo one, and only the template
     * for the current mode is shown and used by expandAssemblyName.
     */
    private final Options.StringOption nameReference;
    private final Options.StringOption nameDeNovo;
    private final Options.BooleanOption saveReport;
    private final boolean noDocumentsSelected;
    /**
     * Candidate references in chooser order, including the leading 'none' entry when nothing was
     * selected; a synthetic reference document stores its position here, and
     * buildSelectedReferenceValue uses that index to get the candidate back.
     */
    private final ArrayList<Options.OptionValue> referenceSequenceValues;
    private final Options.ButtonOption nameDeNovoVariableButton;
    private final Options.ButtonOption nameReferenceVariableButton;
    private final Option assemblerHelpButton;
    private final Option mapperHelpButton;
    /**
     * The reference the chooser picked from the selection, or the 'none' value when no documents
     * were given; it sets the chooser's default entry and the initial mode for OLD type.
     */
    private PotentialReferenceSequenceValue selectedReference;
    /**
     * Set by updateAssemblerVisibility, so it is null until the constructor's first call to that
     * method; getters and consensus updates that read it must run afterwards.
     */
    AssemblerEntry selectedAssembler;
    /**
     * Both combo boxes store assembler unique ids as the names of their values, which is how
     * assemblersById is looked up.
     */
    Options.ComboBoxOption<Options.OptionValue> deNovoAssemblerOption;
    Options.ComboBoxOption<Options.OptionValue> referenceAssemblerOption;
    private boolean pairedInput;
    private BooleanOption saveUnusedReads;
    private BooleanOption saveUsedReads;
    private BooleanOption saveUsedReadsIncludeMates;
    private BooleanOption limitGeneratedContigs;
    private IntegerOption generatedContigsLimit;
    private Option openParenLabel;
    private Option closeParenLabel;
    /**
     * Nucleotide sequence count over the whole selection, fixed at construction; the 100 and
     * 100,000 thresholds below compare against it, and the mapping warning subtracts the reference
     * count from it.
     */
    private final long numberOfSequences;
    /**
     * The contig checkbox; the contig limit row and consensus enabling depend on whether it can be
     * enabled for the chosen assembler.
     */
    private Options.BooleanOption generateContigs;
    /**
     * One consensus checkbox per mode; updateAssemblerVisibility shows only the one for the
     * current mode.
     */
    private Options.BooleanOption generateConsensusDeNovo;
    private Options.BooleanOption generateConsensusReference;

    /**
     * Builds the HTML for the mapper help button from the indent, header, bullet and spacer
     * fragments declared further down; those static fields are initialised when the class loads,
     * so they are ready when the constructor calls this.
     */
    private static String mapperHelpText() {
        String supportsProgress = bulletIndent + "Provides progress during mapping<br>";

        return "<height=850><html>" +
                "<b>Introduction</b><br>" + spacer +
                "There are a number of mappers available in Geneious. Some mappers are not bundled with Geneious but may be installed as optional plugins from <i>Tools -&gt; Plugins</i>. The best mapper to use may depend on your data. " +
                "Below is a brief overview of the advantages and disadvantages of some mappers. <br>" + spacer +
                "<b>Geneious</b><br>" + spacer +
                advantagesHeader +
                bulletIndent + "Fast<br>" +
                bulletIndent + "High sensitivity<br>" +
                bulletIndent + "Iterative mode to extend past ends of reference sequence and map ends of reads correctly around indels<br>" +
                bulletIndent + "Can discover structural variants<br>" +
                bulletIndent + "Supports circular reference sequences (maps correctly around the origin)<br>" +
                bulletIndent + "Supports soft trimmed reads<br>" +
                bulletIndent + "Can map existing alignments and de novo assembled contigs to reference sequences<br>" +
                supportsProgress +

                "<br><b>Geneious for RNA Seq</b><br>" + spacer +
                "Use this when mapping RNA sequence reads to a genome with introns.<br><br>" + advantagesHeader +
                bulletIndent + "Can map reads that span existing annotated introns<br>" +
                bulletIndent + "Can discover novel introns and map ends of reads correctly around these novel introns<br>" +
                bulletIndent + "Can discover fusion genes<br>" +
                supportsProgress +
                spacer +
                disadvantagesHeader +
                bulletIndent + "Novel intron and fusion gene discovery is a little slow" +


                "<br><br><b>BBMap</b><br>" + spacer +
                advantagesHeader +
                bulletIndent + "Fast<br>" +
                bulletIndent + "High sensitivity<br>" +
                "<br><b>Bowtie2</b><br><br>" + advantagesHeader +
                bulletIndent + "Low memory usage<br>" +
                bulletIndent + "Widely used<br>" +
                "<br><b>Tophat RNA Seq</b><br><br>" + advantagesHeader +
                bulletIndent + "Discovers novel introns<br>" +
                bulletIndent + "Widely used<br>" +
                spacer +
                disadvantagesHeader +
                bulletIndent + "Not available on Windows" +
                "</html>";

    }
    /**
     * Builds the HTML for the assembler help button; the locals hold bullet lines that are
     * repeated under several algorithms.
     */
    private static String assemblerHelpText() {
        String gappyModel = bulletIndent + "May not work as well on gappy error models (e.g. 454, IonTorrent, PacBio)<br>";
        String consensusOnly = bulletIndent + "Produces only consensus sequences<br>";
        String bigContigs = bulletIndent + "Produces large contigs<br>";
        String containingReads = bulletIndent + "Produces contigs containing reads<br>";
        String producesUnused = bulletIndent + "Can produce list of unused reads<br>";

        return "<height=850><html>" +
                "<b>Introduction</b><br>" + spacer +
                "There are a number of assemblers available in Geneious. Some assemblers are not bundled with Geneious but may be installed as optional plugins from <i>Tools -&gt; Plugins</i>. The best assembler to use may depend on your data. Below is a brief overview of the advantages and disadvantages of some assemblers. <br>" + spacer +
                "<b>Geneious</b>" + spacer +
                advantagesHeader +
                bigContigs +
                containingReads +
                producesUnused +
                bulletIndent + "Can produce circular contigs<br>" +
                disadvantagesHeader +
                bulletIndent + "Slow (not feasible to use on genomes over 100 Mbp)<br>" +
                bulletIndent + "High memory usage" +

                "<br><br><b>Tadpole</b>" + spacer +
                advantagesHeader +
                bulletIndent + "Extremely fast<br>" +
                bulletIndent + "Very low mis-assembly rate<br>" +
                disadvantagesHeader +
                consensusOnly +
                bulletIndent + "May produce shorter contigs<br>" +
                gappyModel +
                bulletIndent + "Does not produce scaffolds" +

                "<br><br><b>SPAdes</b>" + spacer +
                advantagesHeader +
                bulletIndent + "Produces long and accurate contigs<br>" +
                bulletIndent + "Works with many data types (e.g. Nanopore MinION, PacBio)<br>" +
                bulletIndent + "Supports RNA and metegenome data<br>" +
                bulletIndent + "Widely used<br>" +
                disadvantagesHeader +
                consensusOnly +
                bulletIndent + "Doesn't work with low coverage<br>" +
                bulletIndent + "Not designed for large genomes" +
                "<br><br><b>Velvet</b>" + spacer +
                advantagesHeader +
                bulletIndent + "Fast<br>" +
                bulletIndent + "Widely used<br>" +
                disadvantagesHeader +
                consensusOnly +
                gappyModel +

                "<br><b>MIRA</b>" + spacer +
                advantagesHeader +
                bulletIndent + "Works very well on bacterial genomes<br>" +
                bigContigs +
                containingReads +
                disadvantagesHeader +
                bulletIndent + "Not feasible to use on large genomes" +
                "</html>";
    }

    /**
     * The two choices of the consensusSource radio button; isConsensusFromContig and
     * updateConsensusVisibility compare the selected value against generateConsensusFromContig
     * with equals.
     */
    private final Options.OptionValue useAssemblerConsensus = new Options.OptionValue("assemblyAlgorithm", "Save consensus used by assembler", "Use the consensus sequence generated by the assembler as part of the assembly process");
    private final Options.OptionValue generateConsensusFromContig = new Options.OptionValue("generateFromContig", "Generate new consensus from contig", "Generated the consensus sequence from the contig generated by the assembler");

    /**
     * The greyed '(modified)' labels beside each consensus Options button, shown when the shared
     * consensus options differ from their defaults.
     */
    private Option referenceModifiedLabel;
    private Option deNovoModifiedLabel;
    /**
     * Hidden until getAssemblerRestriction returns a message for the chosen algorithm.
     */
    private Options.LabelOption warningLabel;
    /**
     * Hidden holder for the evaluated name prefix or folder; empty until
     * areValuesGoodEnoughToContinue stores a value.
     */
    private Options.StringOption assemblyNamePrefixOrFolder;
    /**
     * Hidden id and version of the chosen assembler; on the server verifyOptionsAreValid finds the
     * assembler through the stored id.
     */
    private Options.StringOption assemblerId;
    private Options.StringOption assemblerVersion;
    /**
     * True when the single selected document contains alignments; getAssemblerRestriction then
     * requires an assembler that accepts one input contig whenever contigs are not dissolved.
     */
    private boolean canFineTune;
    /**
     * Six non-breaking spaces; bulletIndent doubles it and adds a dash, so bullets sit one level
     * below the Advantages and Disadvantages headers.
     */
    private static String indent = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    private static String advantagesHeader = indent + "Advantages:<br>";
    private static String disadvantagesHeader = indent + "Disadvantages:<br>";

    private static String bulletIndent = indent + indent + "- ";
    /**
     * A line in a tiny font, used as vertical space between help sections.
     */
    private static String spacer = "<font size=1>&nbsp;<br></font>";
    /**
     * Null unless addPartialDataOptions created the partial-data controls; getPartialDataFraction
     * then returns 1.0.
     */
    private DoubleOption partialDataPercentage;
    private Option<String, ? extends JComponent> partialDataLabel;
    /**
     * Source of candidate references and of the Properties handed to assemblers; buildProperties
     * combines a reference choice, the reassemble flag and a data fraction.
     */
    private ReferenceSequenceChooser referenceChooser;
    /**
     * Null for DENOVO type and when no documents were selected; the reference listener checks for
     * null before updating it.
     */
    private final LabelOption mappingNoteLabel;
    /**
     * Entries keyed by assembler unique id; HashMap iteration order is unspecified, so the order
     * of per-assembler child options and advanced panels follows the map rather than the
     * installation order.
     */
    private Map<String, AssemblerEntry> assemblersById = new HashMap<String, AssemblerEntry>();
    /**
     * The Data, Method and Results children; createPanel lays them out as separate bordered
     * sections.
     */
    private Options dataOptions;
    private Options methodOptions;
    private Options resultsOptions;
    /**
     * The same Properties objects that were passed to each assembler's getOptions;
     * updateAssemblerProperties overwrites their contents in place, so option panels built earlier
     * follow the current data.
     */
    private List<AssemblerInput.Properties> deNovoProperties = new ArrayList<AssemblerInput.Properties>();
    private List<AssemblerInput.Properties> referenceProperties = new ArrayList<AssemblerInput.Properties>();
    /**
     * May be null; getAssemblyNamePrefix then returns the name without checking existing folder or
     * document names.
     */
    private final WritableDatabaseService resultsLocation;
    private final OperationLocationOptions locationOptions;
    /**
     * Exists only when the input has alignments or nothing was selected; isReassemble treats null
     * as false.
     */
    private BooleanOption reassemble;
    private AnnotatedPluginDocument[] selectedDocuments;
    /**
     * URNs of the selected documents, used by the chooser's option value creator to tell selected
     * documents from references picked elsewhere.
     */
    private Set<URN> selectedDocumentUrns;
    /**
     * Variables in name templates; they are replaced with String.replace, so every occurrence in a
     * template is replaced.
     */
    public static final String REFERENCE_NAME_VARIABLE = "{Reference Name}";
    public static final String READS_NAME_VARIABLE = "{Reads Name}";
    private static final String ASSEMBLER_VARIABLE = "{Assembler}";
    private static final String MAPPER_VARIABLE = "{Mapper}";
    /**
     * One ConsensusOptions per mode, both children of the shared consensusOptions;
     * getConsensusOptions returns the one for the current mode.
     */
    private ConsensusOptions consensusOptionsReference;
    private ConsensusOptions consensusOptionsDeNovo;
    /**
     * Offered only when the assembler can output both contigs and its own consensus.
     */
    private RadioOption<OptionValue> consensusSource;
    private Options consensusOptions;
    private ButtonOption consensusOptionsDeNovoButton;
    private ButtonOption consensusOptionsReferenceButton;

    /**
     * Assignment order matters: noDocumentsSelected is set before addTrimOptions reads it, the
     * reassemble and grouping options exist before addPartialDataOptions links to them, and both
     * consensus rows exist before the first updateAssemblerVisibility call, which sets
     * selectedAssembler. Throws DocumentOperationException when the kind of assembler the type
     * needs is not installed.
     */
    public AssemblyOptions(final AssemblyOperation.AssemblyType assemblyType, AnnotatedPluginDocument[] selectedDocuments, final boolean sangerSeq, OperationLocationOptions locationOptions, WritableDatabaseService resultsLocation) throws DocumentOperationException {
        super(AssemblyOptions.class, preferenceKey(sangerSeq, assemblyType));
        noDocumentsSelected = selectedDocuments.length == 0;
        this.locationOptions = locationOptions;
        this.resultsLocation = resultsLocation;
        // Counted once up front; trim options, consensus defaults, contig limit visibility and
        // later warnings read this value.
        numberOfSequences = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(selectedDocuments));
        dataOptions = addChildOptions(DATA_OPTIONS_KEY, "Data", "");
        methodOptions = addChildOptions(METHOD_OPTIONS_KEY, "Method", "");
        // The chooser inspects the selection once; pairedInput, trim options, reference candidates
        // and the Properties objects all come from it.
        referenceChooser = new ReferenceSequenceChooser(selectedDocuments);
        this.pairedInput = referenceChooser.getHasTrimmedSequences();

        // addTrimOptions reads noDocumentsSelected, which is why that field is assigned first.
        trimOptions = addTrimOptions(referenceChooser, sangerSeq, numberOfSequences, assemblyType, selectedDocuments);
        resultsOptions = addChildOptions("results", "Results", "");
        this.selectedDocuments = selectedDocuments;
        selectedDocumentUrns = new HashSet<URN>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            selectedDocumentUrns.add(selectedDocument.getURN());
        }

        List<Assembler> assemblers = new ArrayList<Assembler>();
        // Copied into a list of its own, which the loop below walks.
        assemblers.addAll(PluginUtilities.getAssemblers());

        List<OptionValue> deNovoValues = new ArrayList<OptionValue>();
        List<OptionValue> referenceValues = new ArrayList<OptionValue>();
        OptionValue defaultDeNovo = null;
        OptionValue defaultReferenceSequence = null;
        // Ids seen so far; a later assembler with an id already present is reported in a dialog
        // and skipped, so the first one registered wins.
        Set<String> uniqueIds = new HashSet<String>();

        selectedReference = referenceChooser.getSelectedReference();
        List<PotentialReferenceSequenceValue> primaryReferences = new ArrayList<PotentialReferenceSequenceValue>();
        primaryReferences.addAll(referenceChooser.getReferencesWithPrimaryFirst());
        // With nothing selected a 'none' value is put first and chosen, so the reference chooser
        // still has a default entry.
        if(noDocumentsSelected) {
            PotentialReferenceSequenceValue none = new PotentialReferenceSequenceValue(null, 0, null, 0, noDocumentsSelected);
            primaryReferences.add(0, none);
            selectedReference = none;
        }
        OptionValue firstDeNovo = null;
        OptionValue firstReference = null;

        // An assembler counts as de novo when it supports no reference sequence. REFERENCE type
        // keeps only mappers, DENOVO type keeps only de novo assemblers, and OLD type keeps both.
        for (Assembler assembler : assemblers) {
            boolean deNovo = assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence;
            if(deNovo && assemblyType == AssemblyOperation.AssemblyType.REFERENCE || !deNovo && assemblyType == AssemblyOperation.AssemblyType.DENOVO) {
                continue;
            }

            // De novo assemblers get properties built without a reference; all start with
            // reassemble off and the full data fraction, and updateAssemblerProperties brings them
            // up to date once the options exist.
            AssemblerInput.Properties properties = referenceChooser.buildProperties(deNovo ? null : selectedReference, false, 1.0);

            String errorMessage = null;
            Options assemblerOptions;
            // A failure to build an assembler's options doesn't stop the dialog: the message is
            // kept on the entry, an empty Options is used instead, and getAssemblerRestriction
            // later reports the message and disables that section.
            try {
                assemblerOptions = assembler.getOptions(locationOptions, properties);
            } catch (DocumentOperationException e) {
                errorMessage = e.getMessage();
                assemblerOptions = new Options(getClass());
            }
            if(deNovo) {
                deNovoProperties.add(properties);
            } else {
                referenceProperties.add(properties);
            }

            AssemblerEntry entry = new AssemblerEntry(deNovo, assembler, assemblerOptions, errorMessage);

            String id = assembler.getUniqueId();
            if(!uniqueIds.add(id)) {
                Dialogs.showMessageDialog("There is more than 1 assembly implementation with id " + id + ". Ignoring duplicate implementations");
                continue;
            }
            // Removes the short name from the front of the long name for the description, plus a
            // following "-" or ":" and the character after it: short "Foo" with name "Foo: fast
            // mapper" leaves "fast mapper".
            String methodShortName = assembler.getShortName();
            String name = assembler.getName();
            if(name.startsWith(methodShortName)) {
                name = name.substring(methodShortName.length()).trim();
                if(name.startsWith("-") || name.startsWith(":")) {
                    name = name.substring(2).trim();
                }
            }

            // The value's stored name is the unique id, its label the short name and its
            // description the rest of the long name, so getValue().getName() gives the key for
            // assemblersById.
            OptionValue optionValue = new OptionValue(id, methodShortName, name);
            // An id starting with "Geneious." makes that assembler the default choice, the last
            // such one in the loop winning; ids ending in .deNovo or .reference mark one half of a
            // paired de novo and mapper implementation.
            boolean geneiousAssembler = id.startsWith("Geneious.");
            boolean partOfPair = id.endsWith(".deNovo") || id.endsWith(".reference");
            if(deNovo) {
                if(firstDeNovo == null) {
                    firstDeNovo = optionValue;
                }
                deNovoValues.add(optionValue);
                if(geneiousAssembler) {
                    defaultDeNovo = optionValue;
                }

                // In OLD mode a de novo assembler without such a pairing is also listed, disabled,
                // among the mappers with the description "de novo assembly only"; setEnabledness
                // keeps these entries disabled by finding "assembly only" in the description.
                if(!partOfPair && (assemblyType == AssemblyOperation.AssemblyType.OLD)) {
                    referenceValues.add(new Options.OptionValue(id, name, "de novo assembly only", false));
                }
            } else {
                if (firstReference == null) {
                    firstReference = optionValue;
                }
                referenceValues.add(optionValue);
                if (geneiousAssembler) {
                    defaultReferenceSequence = optionValue;
                }
                // The same cross-listing for a mapper without a pairing, shown in the de novo
                // list.
                if (!partOfPair && assemblyType == AssemblyOperation.AssemblyType.OLD) {
                    deNovoValues.add(new Options.OptionValue(id, name, "reference sequence assembly only", false));
                }
            }

            assemblersById.put(id, entry);

        }

        // Holds the two algorithm rows and the warning label as the "algorithm" child of the
        // Method section.
        Options expertOptions = new Options(getClass());
        methodOptions.addChildOptions("algorithm", "", "", expertOptions);

        // Having no assembler of either kind is fatal. For DENOVO and REFERENCE types the kind not
        // in use gets one entry named "dummy" so both combo boxes can be built; that entry has no
        // AssemblerEntry. After this only OLD type can fail the per-kind checks that follow.
        if (firstReference == null && firstDeNovo == null) {
            throw new DocumentOperationException("There are no assemblers installed");
        }
        if(assemblyType == AssemblyOperation.AssemblyType.DENOVO && referenceValues.isEmpty()) {
            firstReference = new OptionValue("dummy", "dummy");
            defaultReferenceSequence = firstReference;
            referenceValues.add(firstReference);
        }
        if(assemblyType == AssemblyOperation.AssemblyType.REFERENCE && deNovoValues.isEmpty()) {
            firstDeNovo = new OptionValue("dummy", "dummy");
            defaultDeNovo = firstDeNovo;
            deNovoValues.add(firstDeNovo);
        }
        if (firstReference == null) {
            throw new DocumentOperationException("There are no reference assemblers installed");
        }
        if (firstDeNovo == null) {
            throw new DocumentOperationException("There are no de novo assemblers installed");
        }
        // Without an id starting with "Geneious." the first assembler found of each kind becomes
        // the default.
        if (defaultDeNovo == null) {
            defaultDeNovo = firstDeNovo;
        }
        if (defaultReferenceSequence == null) {
            defaultReferenceSequence = firstReference;
        }

        expertOptions.beginAlignHorizontally(null, false);
        deNovoAssemblerOption = expertOptions.addComboBoxOption("deNovoAssembly", "Assembler:", deNovoValues, defaultDeNovo);
        assemblerHelpButton = (expertOptions.addHelpButtonOption("Assembler", assemblerHelpText()));
        expertOptions.endAlignHorizontally();

        expertOptions.beginAlignHorizontally(null, false);
        referenceAssemblerOption = expertOptions.addComboBoxOption("referenceAssembly", "Mapper:", referenceValues, defaultReferenceSequence);
        mapperHelpButton = (expertOptions.addHelpButtonOption("Mapper", mapperHelpText()));
        expertOptions.endAlignHorizontally();


        // Restoring defaults leaves the chosen algorithms as they are.
        deNovoAssemblerOption.setRestoreDefaultApplies(false);
        referenceAssemblerOption.setRestoreDefaultApplies(false);



        warningLabel = expertOptions.addLabelWithIcon("Warning", StandardIcons.warning.getIcons());
        warningLabel.setVisible(false);

        // The algorithm rows are hidden when neither list offers a choice, for example DENOVO type
        // with one de novo assembler, whose mapper list holds only the "dummy" entry.
        expertOptions.setVisible(deNovoValues.size() > 1 || referenceValues.size() > 1);

        // && binds tighter than ||, so mapping mode is on for REFERENCE type, or for OLD type when
        // the chooser found a reference.
        boolean reference = assemblyType == AssemblyOperation.AssemblyType.REFERENCE || assemblyType == AssemblyOperation.AssemblyType.OLD && selectedReference != null;
        // Combo values store the unique id as their name, so the default value maps straight to
        // its AssemblerEntry.
        AssemblerEntry selectedEntry = assemblersById.get(reference ? defaultReferenceSequence.getName() : defaultDeNovo.getName());
        Assembler selectedAssembler = selectedEntry.assembler;
        // Kept out of restore-defaults; updateAssemblerVisibility refreshes the id and version on
        // the client whenever the selection changes.
        assemblerId = addStringOption("assemblerId", "Assembler ID:", selectedAssembler.getUniqueId());
        assemblerId.setVisible(false);
        assemblerId.setRestoreDefaultApplies(false);
        assemblerVersion = addStringOption("assemblerVersion", "Assembler Version:", PluginUtilities.getPluginForAssembler(selectedAssembler).getVersion());
        assemblerVersion.setVisible(false);
        assemblerVersion.setRestoreDefaultApplies(false);

        // Each assembler's own options become a Method child under its unique id;
        // updateAssemblerVisibility leaves only the selected one visible.
        for (AssemblerEntry assemblerEntry : assemblersById.values()) {
            String assemblerId = assemblerEntry.assembler.getUniqueId();
            methodOptions.addChildOptions(assemblerId, "", "", assemblerEntry.options, true);
        }

        // Non-Sanger data gets an italic note one point smaller than the label's normal font.
        if(!sangerSeq) {
            methodOptions.beginAlignHorizontally(null, false);
            LabelOption label = methodOptions.addLabel("<html><font color='gray'>Note: Paired reads can be set up or changed using <b>Sequence > Set Paired Reads</b>&nbsp;</font></html>", true, true);
            JLabel labelComponent = (JLabel) label.getComponent();
            labelComponent.setFont(labelComponent.getFont().deriveFont(Font.ITALIC, labelComponent.getFont().getSize() - 1));
            methodOptions.endAlignHorizontally();
        }

        canFineTune = referenceChooser.hasAlignments() && selectedDocuments.length == 1;
        // The reassemble checkbox is offered only for input containing alignments or when nothing
        // is selected. It starts on for a single document or an empty selection; when documents
        // are selected and the check in the condition below is false, one document forces it on
        // and several restore the value saved by savePreferences.
        if(referenceChooser.hasAlignments() || noDocumentsSelected) {
            final boolean reassembleDefaultValue = selectedDocuments.length == 1;
            reassemble = dataOptions.addBooleanOption("reassemble", "Dissolve contigs and re-assemble", reassembleDefaultValue || noDocumentsSelected);
            reassemble.setDescription("Extracts the sequences from the input contigs and re-assembles them from scratch. If this is off, existing contigs are used as starting points and assembled together if possible.");
            if(!noDocumentsSelected && !com.nordedex.geneious.common.privateapi.p.c()) {
                if (selectedDocuments.length == 1) {
                    reassemble.setValue(true);
                } else {
                    reassemble.setValue(preferences().getBoolean("reassembleData", false));
                }
            }
            // Turning reassemble on or off changes which algorithms accept the input (see
            // setEnabledness), so the algorithm rows are refreshed.
            reassemble.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    updateAssemblerVisibility();
                }
            });

        }

        dataOptions.beginAlignHorizontally(null, false);
        // Starts checked exactly when mapping mode was chosen above, and reads as unchecked while
        // disabled.
        useReferenceSequence = dataOptions.addBooleanOption("useReferenceSequence", "Assemble to reference:", reference);
        final String helpTooltip = "<html>Assemble all sequences to one or more reference sequences (instead of to each other)." +
                    "<br>To specify multiple reference sequences these can either be grouped together (using<br>'Group Sequences into a List...' from the Sequence menu) or selected from 'Choose...'" +
                    "</html>";
        useReferenceSequence.setDescription(
                helpTooltip
        );
        useReferenceSequence.setDisabledValue(false);

        // Not restored from the previous run's preferences
        useReferenceSequence.setRestorePreferenceApplies(false);

        // Template for the grey note under the chooser; expandReferenceVariables fills both
        // variables from the current reference and reads.
        final String mappingNote = "<html><center><font color='gray'>" + READS_NAME_VARIABLE + " will be mapped to " + REFERENCE_NAME_VARIABLE + "&nbsp;</font></center></html>";
        // REFERENCE and OLD types get a document chooser whose entries are real documents or
        // synthetic ones built from the candidate references.
        if(assemblyType == AssemblyOperation.AssemblyType.REFERENCE || assemblyType == AssemblyOperation.AssemblyType.OLD) {
            referenceSequenceValues = new ArrayList<OptionValue>(primaryReferences);
            List<AnnotatedPluginDocument> dummyDocuments = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument defaultSelection = null;
            // Each candidate becomes one chooser entry. A candidate whose isPlaceholder() is true
            // uses the shared automatic document. Otherwise, when all its reference sequences come
            // from one source document and there are several of them or that document holds
            // exactly one nucleotide sequence, the source document itself is listed; a 5-sequence
            // list used whole is listed as the list, while one sequence from a 3-sequence list
            // becomes a synthetic document carrying index i.
            for (int i = 0; i < referenceSequenceValues.size(); i++) {
                OptionValue value = referenceSequenceValues.get(i);
                boolean automatic = false;
                AnnotatedPluginDocument original = null;
                if(value instanceof PotentialReferenceSequenceValue) {
                    PotentialReferenceSequenceValue refSeqValue = (PotentialReferenceSequenceValue) value;
                    if(refSeqValue.isPlaceholder()) {
                        automatic = true;
                    }
                    if(!automatic) {
                        AnnotatedPluginDocument first = refSeqValue.getReferenceSequences().get(0).getSourceAnnotatedPluginDocument();
                        boolean allFromSame = true;
                        for (AssemblerInput.ReferenceSequence sequence : refSeqValue.getReferenceSequences()) {
                            if(sequence.getSourceAnnotatedPluginDocument() != first) {
                                allFromSame = false;
                                break;
                            }
                        }
                        if(allFromSame && (refSeqValue.getReferenceSequences().size() > 1 || SequenceUtilities.getNumberOfSequences(first, SequenceDocument.Alphabet.NUCLEOTIDE) == 1)) {
                            original = first;
                            // Throws IllegalStateException if that source document is an alignment
                            // rather than a sequence.
                            if(DocumentType.isAlignmentAndNotSequence(original)) {
                                throw new IllegalStateException();
                            }
                        }
                    }

                }

                String label = value.getLabel();
                if(original == null) {
                    original = automatic ? automaticReferenceDocument : DocumentUtilities.createAnnotatedPluginDocument(new ReferenceSequenceFromSelectedDocuments(i, label, value.getDescription(), value.isEnabled(), automatic));
                }
                // The entry matching the chooser's own pick becomes the default selection.
                if(value.equals(selectedReference)) {
                    defaultSelection = original;
                }
                dummyDocuments.add(original);
            }

            // Insertion order is kept; the chooser accepts the nucleotide sequence and nucleotide
            // sequence list types.
            Set<DocumentType> allowedTypes = new LinkedHashSet<DocumentType>();
            allowedTypes.addAll(Arrays.<DocumentType>asList(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE));
            allowedTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
            // Columns shown beside each document in the chooser.
            List<DocumentField> metaDataFields = Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.SEQUENCE_COUNT, DocumentField.ORGANISM_FIELD, DocumentField.DESCRIPTION_FIELD);
            DocumentSelectionOption.FolderOrDocuments selectionDefault = defaultSelection != null ? new DocumentSelectionOption.FolderOrDocuments(defaultSelection) : DocumentSelectionOption.FolderOrDocuments.EMPTY;

            referenceSequenceOption = dataOptions.addDocumentSelectionOption("referenceSequenceName", "Reference Sequence:", selectionDefault,
                    allowedTypes, null, "Nucleotide Sequences", metaDataFields, false, dummyDocuments);

            // the default selection is only forced when the most recently used reference sequence isn't one of the candidates
            boolean foundSelected = false;
            // The URN is the one areValuesGoodEnoughToContinue stores when exactly one reference
            // document was chosen; it is compared as a string against each entry, including the
            // shared automatic document with its fixed URN.
            String urn = Preferences.userNodeForPackage(getClass()).get("Assembly.MostRecentRefSeq", "");
            for (AnnotatedPluginDocument dummyDocument : dummyDocuments) {
                if(dummyDocument.getURN().toString().equals(urn)) {
                    foundSelected = true;
                }
            }

            // Several documents may be chosen through the single chooser.
            referenceSequenceOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
            if(defaultSelection != null && !foundSelected) {
                referenceSequenceOption.setValue(selectionDefault);
            }
            // At least one entry must stay chosen, and restoring defaults leaves the choice alone.
            referenceSequenceOption.setCanChooseNone(false);
            referenceSequenceOption.setRestoreDefaultApplies(false);
            // Decides how entries appear: synthetic documents show their stored label, description
            // and enabled flag; real documents show their name, a sequence length for a single
            // sequence or a summary from PotentialReferenceSequenceValue for several.
            referenceSequenceOption.setOptionValueCreator(new DocumentSelectionOption.OptionValueCreator() {
                @Override
                public OptionValue createOptionValueForDocument(AnnotatedPluginDocument doc) {
                    if(!ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(doc.getDocumentClass())) {
                        return super.createOptionValueForDocument(doc);
                    }

                    String urnString = doc.getURN().toString();
                    if(ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(doc.getDocumentClass())) {
                        ReferenceSequenceFromSelectedDocuments document = (ReferenceSequenceFromSelectedDocuments)doc.getDocumentOrCrash();
                        return new OptionValue(urnString, doc.getName(), document.getDescription(), document.isEnabled());
                    }

                    String extraPrefix = "";
                    String extraPostfix = "";
                    // Documents from the selection need no location; a document from a writable
                    // database elsewhere gets its folder name appended in grey.
                    if(!selectedDocumentUrns.contains(doc.getURN())) {
                        DatabaseService database1 = doc.getDatabase();
                        if(database1 instanceof WritableDatabaseService) {
                            WritableDatabaseService writableDatabaseService = (WritableDatabaseService) database1;
                            extraPrefix = "<html>";
                            extraPostfix = "<font color='gray'> - " + writableDatabaseService.getFolderName() + "</font></html>";
                        }
                    }

                    // A count of exactly one gets a length description, filled in only for plain
                    // sequence documents.
                    int sequenceCount = (int) SequenceUtilities.getNumberOfSequences(doc, SequenceDocument.Alphabet.NUCLEOTIDE);
                    if(sequenceCount == 1) {
                        return new OptionValue(urnString, extraPrefix + doc.getName() + extraPostfix, DocumentType.isSequence(doc) ? PotentialReferenceSequenceValue.describeLength((Integer)doc.getFieldValue(DocumentField.SEQUENCE_LENGTH)) : "");
                    } else {
                        return new OptionValue(urnString, extraPrefix +PotentialReferenceSequenceValue.describeDocument(doc, sequenceCount) + extraPostfix);
                    }
                }
            });
            referenceSequenceOption.setDescription(helpTooltip);
            // mappingNoteLabel is read through the enclosing instance, so it is null until
            // assigned below and stays null when nothing was selected; hence the check.
            referenceSequenceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(mappingNoteLabel != null) {
                        mappingNoteLabel.setValue(expandReferenceVariables(mappingNote, true, null));
                    }
                }
            });

            // For types that don't show the reference checkbox, the checkbox is hidden and pinned
            // to the mode chosen above, the chooser is visible only in mapping mode, and any later
            // change to the checkbox throws IllegalStateException unless tests are running.
            if (!assemblyType.showReferenceOption) {
                referenceSequenceOption.setVisible(reference);
                useReferenceSequence.setVisible(false);
                useReferenceSequence.setValue(reference);
                useReferenceSequence.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if (!TestGeneious.isRunningTest()) {
                            throw new IllegalStateException("Shouldn't be changing this guy, type=" + assemblyType.name() + ", useReferenceSequence=" + useReferenceSequence.getValue());
                        }
                    }
                });
            }
            // The chooser's enabled state follows the checkbox.
            useReferenceSequence.addDependent(referenceSequenceOption, true);
            dataOptions.addHelpButton("Reference Sequences", "If multiple reference sequences are selected each read will be mapped to the sequence with the best match only.\n" +
                "\n" +
                "Batch assemblies where each read gets mapped to each reference sequence can be done by using <i>Workflows -> Map reads to each reference sequence</i>.\n" +
                "\n" +
                "<b>Multiple reference sequences</b> may be selected either by choosing a sequence list containing your reference sequences, or by selecting multiple sequence documents using the <i>Choose...</i> button.\n" +
                "\n" +
                " <b>Single reference sequences</b> may be pre-selected prior to choosing the <i>Map to reference...</i> option, however when using the <i>Choose...</i> button, only those documents selected within the <i>Choose...</i> dialog will be used as reference sequences (all other sequences will be mapped)."
            );

            // An empty panel spanning the rest of the row after the help button.
            dataOptions.addCustomComponent(new GPanel()).setSpanningComponent(true);


            dataOptions.endAlignHorizontally();

            // The note saying which reads map to which reference needs selected documents, so it
            // is added only when some were given.
            if(noDocumentsSelected) {
                mappingNoteLabel = null;
            } else {
                dataOptions.beginAlignHorizontally(null, false);
                mappingNoteLabel = dataOptions.addLabel(expandReferenceVariables(mappingNote, true, null), true, true);
                JLabel labelComponent = (JLabel) mappingNoteLabel.getComponent();
                labelComponent.setFont(labelComponent.getFont().deriveFont(Font.ITALIC, labelComponent.getFont().getSize() - 1));
                dataOptions.endAlignHorizontally();
            }


        } else {
            // DENOVO type: the checkbox starts unchecked and hidden, no chooser exists, and this
            // closes the row opened before the checkbox.
            useReferenceSequence.setVisible(false);
            referenceSequenceValues = null;
            mappingNoteLabel = null;
            dataOptions.endAlignHorizontally();
            referenceSequenceOption = null;
        }


        // Name grouping and per-list assembly are offered only when the input contains no
        // alignments; otherwise all four fields stay null.
        boolean enabled = referenceChooser.hasAlignments();
        if (enabled) {
            groupAssemblies = null;
            namePart = null;
            nameSeparator = null;
            assembleListsSeparately = null;
        } else {
            dataOptions.beginAlignHorizontally(null, false);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            groupAssemblies = dataOptions.addBooleanOption("groupAssemblies", "Assemble by:", false);
            groupAssemblies.setDescription("Separate sequences in to groups according to their names and assemble each group individually");
            // Ordinals 1st to 10th, stored as "0" to "9" so getNamePartIndex can parse the stored
            // value as a zero-based index.
            List<OptionValue> options = createOrdinalOptions(10);
            namePart = dataOptions.addComboBoxOption("namePart", "", options, options.get(0));
            namePart.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
            Option ofTheNameLabel = dataOptions.addLabel("part of name, separated by");
            // Editable: text that matches no Seperator label is treated as a literal separator by
            // getNameSeparatorRegex.
            nameSeparator = dataOptions.addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getSeparatorLabels());
            nameSeparator.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
            nameSeparator.setPreferredWidth(60);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            dataOptions.endAlignHorizontally();

            // The ordinal and separator can be edited only while grouping is on.
            groupAssemblies.addDependent(namePart, true);
            groupAssemblies.addDependent(nameSeparator, true);


            // Grouping by name and assembling lists separately are made dependents of each other
            // with the false flag, the opposite of the links above, and the label between them
            // follows the per-list box the same way.
            assembleListsSeparately = dataOptions.addBooleanOption("assembleListsSeparately", "Assemble each sequence list separately", false);
            assembleListsSeparately.setDescription("Perform an independent assembly for each selected sequence list");
            assembleListsSeparately.setDisabledValue(false);
            assembleListsSeparately.addDependent(groupAssemblies, false);
            assembleListsSeparately.addDependent(ofTheNameLabel, false);
            groupAssemblies.addDependent(assembleListsSeparately, false);
        }





        // Runs after reassemble and groupAssemblies exist, because it links the partial-data
        // checkbox to both.
        addPartialDataOptions(assemblyType, selectedDocuments);

        SimpleListener updateDisplay = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateAssemblerVisibility();
            }
        };
        // Switching algorithm or mode re-selects the AssemblerEntry and refreshes everything that
        // depends on it.
        referenceAssemblerOption.addChangeListener(updateDisplay);
        deNovoAssemblerOption.addChangeListener(updateDisplay);
        useReferenceSequence.addChangeListener(updateDisplay);



        resultsOptions.beginAlignHorizontally(null, false);
        // Default templates: for reads named Reads and a reference named Ref, the de novo one
        // gives "Reads Assembly" and the mapping one "Reads assembled to Ref"; restoring defaults
        // doesn't reset either.
        nameDeNovo = resultsOptions.addStringOption("nameDeNovo", "Assembly Name", "{Reads Name} Assembly");
        nameDeNovo.setRestoreDefaultApplies(false);
        // The reference variable is mentioned only if mapping mode was on when the dialog was
        // built.
        String nameTooltip =
                "<html>All documents generated by the assembler will have their name prefixed with this value, unless" +
                "<br>they are stored in a sub-folder in which case this specifies the name of the sub-folder." +
                "<br>" + READS_NAME_VARIABLE + " will be replaced with the name of the reads to be assembled." +
                (usesReferenceSequence() ? "<br>" + REFERENCE_NAME_VARIABLE + " will be replaced with the reference sequence name" : "") + "</html>";
        nameDeNovo.setDescription(nameTooltip);
        nameDeNovoVariableButton = addNameVariableButton(true, nameDeNovo);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        nameReference = resultsOptions.addStringOption("nameReference", "Assembly Name", "{Reads Name} assembled to " + REFERENCE_NAME_VARIABLE);
        nameReference.setRestoreDefaultApplies(false);
        nameReference.setDescription(nameTooltip);
        nameReferenceVariableButton = addNameVariableButton(false, nameReference);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // The default depends on the check used here and is false while tests run; restoring
        // defaults leaves the value alone.
        saveReport = resultsOptions.addBooleanOption("saveReport", "Save assembly report", com.nordedex.geneious.common.privateapi.p.f() && !TestGeneious.isRunningTest());
        saveReport.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        saveReport.setRestoreDefaultApplies(false);
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // Reads as false while disabled, which updateAssemblerVisibility does for assemblers that
        // can't provide unused reads.
        saveUnusedReads = resultsOptions.addBooleanOption("saveUnusedReads", "Save list of unused reads", false);
        saveUnusedReads.setDescription("Saves any unassembled reads into a sequence list document. This option will be disabled on algorithms that don't support it.");
        saveUnusedReads.setDisabledValue(false);
        saveUnusedReads.setRestoreDefaultApplies(false);
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        // Used-reads options exist only when mapping mode was on at construction; otherwise both
        // fields stay null and their getters return false.
        if(usesReferenceSequence()) {
            resultsOptions.beginAlignHorizontally(null, false);

            saveUsedReads = resultsOptions.addBooleanOption("saveUsedReads", "Save list of used reads", false);
            saveUsedReads.setDescription("<html>Saves any reads that would be assembled into a sequence list document.<br>This is in addition to saving them to the contig generated.<br>This option will be disabled on algorithms that don't support it.</html>");
            saveUsedReads.setRestoreDefaultApplies(false);


            saveUsedReadsIncludeMates = resultsOptions.addBooleanOption("saveUsedReadsIncludeMates", "Include mates", false);
            saveUsedReadsIncludeMates.setDescription("<html>Also saves the mates of any assembled reads (even if the mate wouldn't be assembled) into a sequence list document.<br>The mate of a sequence is the sequence it is paired with when using paired-end reads.<br>This option will be disabled on algorithms that don't support it.</html>");
            saveUsedReadsIncludeMates.setDisabledValue(false);
            saveUsedReadsIncludeMates.setRestoreDefaultApplies(false);
            saveUsedReads.setDisabledValue(false);
            // Including mates can be changed only while saving used reads is on.
            saveUsedReads.addDependent(saveUsedReadsIncludeMates, true);
            resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            resultsOptions.endAlignHorizontally();
        }

        resultsOptions.beginAlignHorizontally(null, false);
        // Same default rule as the report option.
        resultsInSubfolder = resultsOptions.addBooleanOption("resultsInSubfolder", "Save in sub-folder", com.nordedex.geneious.common.privateapi.p.f() && !TestGeneious.isRunningTest());
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsInSubfolder.setDescription("Stores the results in a sub folder matching the assembly name");
        resultsInSubfolder.setDisabledValue(false);
        resultsInSubfolder.setRestoreDefaultApplies(false);
        resultsOptions.endAlignHorizontally();

        resultsOptions.beginAlignHorizontally(null, false);
        // Contigs are saved by default and read as not saved while disabled, which happens for
        // assemblers that output consensus only.
        generateContigs = resultsOptions.addBooleanOption("generateContigs", "Save contigs", true);
        generateContigs.setRestoreDefaultApplies(false);
        generateContigs.setDescription("Controls whether the assembly results are saved as contigs. If this is off, then the results can be saved as consensus sequences");

        openParenLabel = resultsOptions.addLabel("(");
        // The limit starts on at 1,000 contigs, ranges from 1 to Integer.MAX_VALUE and steps by
        // 100; the number, limit box and parenthesis labels follow the contig checkbox, and the
        // number also follows the limit box.
        limitGeneratedContigs = resultsOptions.addBooleanOption("limitGeneratedContigs", "Maximum", true);
        generatedContigsLimit = resultsOptions.addIntegerOption("generatedContigsLimit", "", 1000, 1, Integer.MAX_VALUE);
        generatedContigsLimit.setPreferredWidth(70);
        generatedContigsLimit.setIncrement(100);
        limitGeneratedContigs.addDependent(generatedContigsLimit, true);
        closeParenLabel = resultsOptions.addLabel(")");
        generateContigs.addDependent(limitGeneratedContigs, true);
        generateContigs.addDependent(generatedContigsLimit, true);
        generateContigs.addDependent(openParenLabel, true);
        generateContigs.addDependent(closeParenLabel, true);

        generateContigs.setDisabledValue(false);
        String limitGeneratedContigsTooltip = "<html>Geneious is likely to be slow if too many contig documents are generated. Use this setting to limit the output to only the largest contigs." +
                "<br>Note that during assembly Geneious may report it has found lots of contigs, but these will likely by merged together before the assembly finishes" +
                "<br>and millions of these temporary contigs during assembly won't cause performance problems.</html>";
        limitGeneratedContigs .setDescription(limitGeneratedContigsTooltip);
        generatedContigsLimit.setDescription(limitGeneratedContigsTooltip);
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsOptions.endAlignHorizontally();

        // One consensus options child is shared by the reference and de novo rows; both rows must
        // exist before updateAssemblerVisibility, which changes their visibility.
        consensusOptions = createConsensusOptions();
        resultsOptions.addChildOptions("consensus", "Consensus Options", "", consensusOptions, true);
        addConsensusOptions(false);
        addConsensusOptions(true);

        // First sync of the derived state; updateAssemblerVisibility sets selectedAssembler, which
        // later getters and consensus updates read.
        updateAssemblerVisibility();
        updateContigOptionsVisibility();
        updateNameOptionsVisibility();

        // A new reference or reassemble value changes the data each assembler sees, so the
        // Properties are rebuilt before the display is refreshed.
        SimpleListener updateContent = new SimpleListener() {
            public void objectChanged() {
                updateAssemblerProperties();
                updateAssemblerVisibility();
            }
        };

        if(referenceSequenceOption != null) {
            referenceSequenceOption.addChangeListener(updateContent);
        }
        if(reassemble != null) {
            reassemble.addChangeListener(updateContent);
        }
        // Brings the Properties objects in line with the reference and reassemble values set up
        // above.
        updateAssemblerProperties();

        // The location where the operation runs decides whether an algorithm is allowed (see
        // getAssemblerRestriction).
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    updateAssemblerVisibility();
                }
            });
        }

        // hidden option holding the evaluated name prefix or folder
        assemblyNamePrefixOrFolder = addStringOption("assemblyNamePrefixOrFolder", "", "");
        // Excluded from both restore mechanisms and cleared, so a value exists only after
        // areValuesGoodEnoughToContinue stores one for this run.
        assemblyNamePrefixOrFolder.setRestoreDefaultApplies(false);
        assemblyNamePrefixOrFolder.setRestorePreferenceApplies(false);
        assemblyNamePrefixOrFolder.setValue("");
        assemblyNamePrefixOrFolder.setVisible(false);
        // Any change to these options re-evaluates contig limit and name field visibility, which
        // depend on the current mode.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateContigOptionsVisibility();
                updateNameOptionsVisibility();
            }
        });


    }


    /**
     * Adds the "..." button beside a name field. A click shows a menu of variables from the
     * visible options of the selected assembler plus fixed entries; keys have the form
     * "Short={variable}" and values are menu descriptions. Holding Shift while clicking lists the
     * advanced options instead of the normal ones.
     */
    private ButtonOption addNameVariableButton(final boolean deNovo, final Options.StringOption stringOption) {
        final ButtonOption buttonOption = resultsOptions.addButtonOption("addNameVariable" + (deNovo ? "DeNovo" : "Reference"), "", "...");
        buttonOption.setDescription("Include a variable in the assembly name that will be replaced with an appropriate value depending on the data and other options selected");

        buttonOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean expandedList = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
                Options options = getSelectedAssemblerOptions();
                // Prefix placed inside the braces of option variables; de novo and mapping names
                // use different prefixes.
                String optionPrefix = deNovo ? "selectedAssembler." : "referenceAssembly.selected.";
                Map<String,String> customVariables = buildVariableMap(optionPrefix, options, expandedList);
                customVariables.put("Assembler=" + ASSEMBLER_VARIABLE, "Assembly algorithm");
                if (deNovo) {
                    customVariables.put("unusedReads=" + "isSaveUnusedReads", "Save list of unused reads");
                    customVariables.put("usedReads=" + "isSaveUsedReads", "Save list of used reads");
                    customVariables.put("usedReadsMates=" + "isSaveUsedReadsIncludeMates", "Save mates of used reads");

                } else {
                    customVariables.put("paired=" + "isPairedInput", "Use paired reads");
                    customVariables.put("useRef=" + "usesReferenceSequence", "Assemble to reference");
                    customVariables.put("ref=" + REFERENCE_NAME_VARIABLE, "Name of reference sequence");
                    customVariables.put("mapper=" + MAPPER_VARIABLE, "Mapping algorithm");
                }
                customVariables.put("name=" + READS_NAME_VARIABLE, "Name of the input sequences/contigs");

                // The listener is registered on the name field's text before its popup is
                // requested; a null popup shows nothing.
                VariableMenuListener variableMenuListener = new VariableMenuListener(false, customVariables, null, true);
                ((JTextField) stringOption.getComponent()).getDocument().addDocumentListener(variableMenuListener);
                JPopupMenu menu = variableMenuListener.getPopup();

                if(menu != null) {
                    menu.show(buttonOption.getComponent(), 0, buttonOption.getComponent().getHeight());
                }
            }
        });
        return buttonOption;
    }

    /**
     * LinkedHashMap keeps the options in the order they are visited, so the menu follows the panel
     * order.
     */
    private Map<String, String> buildVariableMap(String prefix, Options options, boolean advanced) {
        LinkedHashMap<String, String> variables = new LinkedHashMap<String, String>();
        addOptionVariables(variables, prefix, options, advanced);
        return variables;
    }

    /**
     * Skips hidden options, labels, options whose advanced flag differs from the request and names
     * starting with divider_. A trailing colon is removed; an unlabeled option right after a
     * checkbox borrows the checkbox's label with " Value", and that checkbox gets " Checked", so
     * checkbox "Maximum" before an unlabeled number gives "Maximum Checked" and "Maximum Value".
     * Other unlabeled radio, combo, integer and string options use splitCamelCase of their name;
     * any remaining unlabeled option is left out.
     */
    private void addOptionVariables(Map<String, String> variables, String prefix, Options options, boolean advanced) {
        List<Option> optionList = options.getOptions();
        for (int i = 0; i < optionList.size(); i++) {
            Option option = optionList.get(i);
            if(!option.isVisible()){
                continue;
            }
            if(option instanceof LabelOption) {
                continue;
            }
            if (option.isAdvanced() != advanced) {
                continue;
            }
            if(option.getName().startsWith("divider_")) {
                continue;
            }
            String label = option.getLabel();

            label = removeSuffix(label, ":");

            String suffix = "";
            if(label.equals("") && i > 0 && optionList.get(i-1) instanceof BooleanOption) {
                label = removeSuffix(optionList.get(i-1).getLabel(), ":");
                suffix = " Value";
            }
            if(option instanceof BooleanOption) {
                if (i < optionList.size() - 1) {
                    if (optionList.get(i + 1).getLabel().equals("")) {
                        suffix = " Checked";
                    }
                }
            }
            if(label.equals("")) {
                if(option instanceof RadioOption || option instanceof ComboBoxOption || option instanceof IntegerOption || option instanceof StringOption) {
                    label = splitCamelCase(option.getName());
                }
            }

            if(!label.equals("")) {
                String key = shortenLabel(label) + "=";
                String value = "{" + prefix + option.getName() + "}";
                variables.put(key + value, label + suffix);
            }
        }
        // Children are visited after the parent's own options, with their id and a dot added to
        // the prefix, so nested options get variables like {prefix.child.option}.
        for (Map.Entry<String, Options> stringOptionsEntry : options.getChildOptions().entrySet()) {
            String id = stringOptionsEntry.getKey();
            addOptionVariables(variables, prefix + id + ".", stringOptionsEntry.getValue(), advanced);
        }
    }

    /**
     * A capital starts a new word when the character before it is not a capital or the one after
     * it is not, and the first character is upper-cased: "generatedContigsLimit" gives "Generated
     * Contigs Limit" and "useDNAData" gives "Use DNA Data". A string already containing a space
     * comes back unchanged.
     */
    static String splitCamelCase(String s) {
       if(s.contains(" ")) return s;
       StringBuilder sb = new StringBuilder();
       for(int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if(i > 0 && Character.isUpperCase(c)) {
             if(!Character.isUpperCase(s.charAt(i-1)) || (i < s.length() - 1 && !Character.isUpperCase(s.charAt(i+1)))) {
                sb.append(' ');
             }
          }
          if(i == 0) {
              c = Character.toUpperCase(c);
          }
          sb.append(c);
       }
       return sb.toString();
    }

    /**
     * Labels of 12 characters or fewer are kept. Longer ones are cut at the first space at index 8
     * or later, so "Minimum overlap identity" becomes "Minimum overlap"; without such a space
     * StringUtilities.trimToLength cuts them to 14.
     */
    private static String shortenLabel(String label) {
        if(label.length() > 12) {
            int i = label.indexOf(' ', 8);
            if(i > 0) return label.substring(0, i);
            return StringUtilities.trimToLength(label, 14, true);
        }
        return label;

    }

    /**
     * Letters, digits and braces count as name characters.
     */
    private static boolean isNameCharacter(char c) {
        return Character.isLetterOrDigit(c) || c == '{' || c == '}';
    }

    /**
     * The width in pixels a GTextField would want for the string.
     */
    private static int getPreferredWidth(String s) {
        return new GTextField(s).getPreferredSize().width;
    }

    /**
     * Trims first, then removes one trailing x if present: " Mapper: " becomes "Mapper".
     */
    private static String removeSuffix(String s, String x) {
        String s1 = s.trim();
        if(s1.endsWith(x)) {
            return s1.substring(0, s1.length() - x.length());
        }
        return s1;
    }

    /**
     * Adds the "use X% of data" row only for DENOVO type, only when reassemble is absent or
     * nothing was selected, only when no plain sequence document is selected, and only when there
     * are at least 1,000 sequences or nothing was selected.
     */
    private void addPartialDataOptions(AssemblyOperation.AssemblyType assemblyType, AnnotatedPluginDocument[] annotatedDocuments) {
        if(assemblyType != AssemblyOperation.AssemblyType.DENOVO || (reassemble != null && !noDocumentsSelected)) {
            return;
        }

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            if(DocumentType.isSequence(document)) {
                return;
            }
        }

        // Counted with the reassemble flag as it currently stands and the full data fraction.
        boolean showPartialOptions = referenceChooser.buildProperties(null, this.isReassemble(), 1.0).getNumberOfSequences() >= 1000 || noDocumentsSelected;

        if(!showPartialOptions) {
            return;
        }

        dataOptions.beginAlignHorizontally(null, false);
        BooleanOption usePartialData = dataOptions.addBooleanOption("usePartialData", "Use", false);
        usePartialData.setDisabledValue(false);

        // Percentage from 0.001 to 100, default 50, step 5; its disabled value of 100 stands for
        // all data when the box is off.
        partialDataPercentage = dataOptions.addDoubleOption("partialDataPercentageNew", "", 50.0, 0.001, 100.0);
        partialDataPercentage.setPreferredWidth(70);
        partialDataPercentage.setDisabledValue(100.0);
        partialDataPercentage.setIncrement(5.0);
        partialDataLabel = dataOptions.addLabel("");

        dataOptions.endAlignHorizontally();

        // The genome-size hint is refreshed whenever the percentage changes, and once at the end
        // to fill it in.
        SimpleListener updateLabel = new SimpleListener() {
            public void objectChanged() {
                updatePartialDataLabel();
            }
        };

        partialDataPercentage.addChangeListener(updateLabel);

        String tooltip =
                "<html>Using too much data can cause de novo assembly to be too slow or use too much memory." +
                        "<br>This allows you to assemble using just a subset of your data." +
                        "<br>The suitable genome size is calculated assuming a coverage of between 10 and 40 fold." +
                        "<br>If multiple sequence lists are selected, then the specified percentage is taken from each sequence list." +
                        "<br>The subset of sequences used is always the first X% of sequences from each input document" +
                        "</html>";
        usePartialData.setDescription(tooltip);
        partialDataPercentage.setDescription(tooltip);
        // The percentage and hint follow the checkbox; the checkbox follows reassemble and, with
        // the false flag, name grouping.
        usePartialData.addDependent(partialDataPercentage, true);
        usePartialData.addDependent(partialDataLabel, true);
        partialDataLabel.setRestoreDefaultApplies(false);

        if(reassemble != null) {
            reassemble.addDependent(usePartialData, true);
        }

        if(groupAssemblies != null) {
            groupAssemblies.addDependent(usePartialData, false);
        }

        updateLabel.objectChanged();
    }

    /**
     * Converts the percentage to a fraction: 50 gives 0.5, and anything above 99.9 percent, such
     * as 99.95, is rounded to 1.0 so nearly all data counts as all data.
     */
    public double getPartialDataFraction() {
        if(partialDataPercentage == null) {
            return 1.0;
        }
        double percent = partialDataPercentage.getValue();
        percent /= 100;
        if(percent > 0.999) {
            percent = 1.0;
        }
        return percent;
    }

    /**
     * Estimates suitable genome sizes from 40-fold and 10-fold coverage of the chosen fraction.
     * 40,000,000 nucleotides give 1,000,000 and 4,000,000 bases, shown as "1.0 MB" and "4.0 MB";
     * 2,000,000 nucleotides put the lower bound at 0.05 MB, so both show in KB as "50 KB" and "200
     * KB"; a lower bound of 5 MB or more shows both as whole MB. Units are powers of 1,000.
     */
    private void updatePartialDataLabel() {
        double fraction = getPartialDataFraction();
        AssemblerInput.Properties properties = referenceChooser.buildProperties(null, isReassemble(), fraction);
        long numberOfNucleotidesInAllSequences = properties.getNumberOfNucleotidesInAllSequences();
        long lower = numberOfNucleotidesInAllSequences / 40L;
        long upper = numberOfNucleotidesInAllSequences / 10L;

        double lowerMB = (lower / 1000.0) / 1000.0;
        double upperMB = (upper / 1000.0) / 1000.0;

        String lowerString;
        String upperString;
        if(lowerMB <= 0.1) {
            lowerString = StringUtilities.commaFormat((int)(lowerMB * 1000)) + " KB";
            upperString = StringUtilities.commaFormat((int)(upperMB * 1000)) + " KB";
        } else if(lowerMB < 5) {
            lowerString = String.format("%1.1f MB", lowerMB);
            upperString = String.format("%1.1f MB", upperMB);
        } else {
            lowerString = StringUtilities.commaFormat((int)(lowerMB)) + " MB";
            upperString = StringUtilities.commaFormat((int) (upperMB)) + " MB";
        }


        // %% prints a literal percent sign, since the label sits right after the percentage field.
        partialDataLabel.setValue(String.format("%% of data. Suitable for genome size between %s and %s.", lowerString, upperString));
        // Also passes the new fraction into the de novo Properties.
        updateAssemblerProperties();
    }

    /**
     * Returns the selected documents that remain as reads. With more than one selected document,
     * documents supplying a reference are dropped unless they are alignments; with one selected
     * document nothing is dropped for that reason. With sequenceListsOnly, only sequence list
     * documents are kept.
     */
    static List<AnnotatedPluginDocument> filterDocuments(AnnotatedPluginDocument[] selectedDocuments, List<AssemblerInput.ReferenceSequence> referenceSequences, boolean sequenceListsOnly) {

        Set<AnnotatedPluginDocument> filterOut = new HashSet<AnnotatedPluginDocument>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            AnnotatedPluginDocument sourceAnnotatedPluginDocument = referenceSequence.getSourceAnnotatedPluginDocument();
            if(selectedDocuments.length > 1) {
                filterOut.add(sourceAnnotatedPluginDocument);
            }
        }

        List<AnnotatedPluginDocument> filtered = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            boolean refSequence = filterOut.contains(selectedDocument) && !DocumentType.isAlignmentAndNotSequence(selectedDocument);
            boolean listOnly = SequenceListDocument.class.isAssignableFrom(selectedDocument.getDocumentClass()) || !sequenceListsOnly;
            if(!refSequence && listOnly) {
                filtered.add(selectedDocument);
            }
        }
        return filtered;
    }

    /**
     * Writes current values into the shared Properties objects: mappers see the chosen reference
     * at the full data fraction, de novo assemblers see no reference and the partial-data
     * fraction.
     */
    private void updateAssemblerProperties() {
        AssemblerInput.Properties referenceProps = getSelectedReferenceProperties();
        for (AssemblerInput.Properties referenceProperty : referenceProperties) {
            referenceProperty.setProperties(referenceProps);
        }

        AssemblerInput.Properties properties = referenceChooser.buildProperties(null, isReassemble(), getPartialDataFraction());
        for (AssemblerInput.Properties deNovoProperty : deNovoProperties) {
            deNovoProperty.setProperties(properties);
        }
    }

    private AssemblerInput.Properties getSelectedReferenceProperties() {
        return referenceChooser.buildProperties(buildSelectedReferenceValue(), isReassemble(), 1.0);
    }


    /**
     * The radio starts on generating the consensus from the contig. The two ConsensusOptions are
     * built with different constructor flags and both added as children; updateConsensusVisibility
     * shows only the one for the current mode.
     */
    private Options createConsensusOptions() {
        Options consensusOptions = new Options(AssemblyOptions.class);
        consensusSource = consensusOptions.addRadioOption("consensusSource", "", Arrays.asList(useAssemblerConsensus, generateConsensusFromContig), generateConsensusFromContig, Options.Alignment.VERTICAL_ALIGN);
        consensusSource.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateConsensusVisibility();
            }
        });
        consensusOptionsReference = new ConsensusOptions(true, true, false, true, true, ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled, true, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        consensusOptionsDeNovo = new ConsensusOptions(true, true, false, false, true, ConsensusOptions.VisibilityAndEnabledness.NotVisible, false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        consensusOptions.addChildOptions("consensusOptionsReference", "", "", consensusOptionsReference, true);
        consensusOptions.addChildOptions("consensusOptionsDeNovo", "", "", consensusOptionsDeNovo, true);
        return consensusOptions;
    }

    /**
     * Assemblers that output contigs only build from the contig and those that output consensus
     * only don't; for the rest the radio decides. Needs selectedAssembler to be set.
     */
    public boolean isConsensusFromContig() {
        Assembler.ContigOutputSupport contigOutputSupport = selectedAssembler.assembler.getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            return true;
        } else if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            return false;
        } else {
            return consensusSource.getValue().equals(generateConsensusFromContig);
        }
    }

    /**
     * Reads the first registered Properties of the current mode, so at least one assembler of that
     * kind must have been registered; get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public boolean hasPairedReads() {
        final AssemblerInput.Properties properties;
        if(usesReferenceSequence()) {
            properties = referenceProperties.get(0);
        } else {
            properties = deNovoProperties.get(0);
        }
        return properties.getNumberOfPairedSequences() > 0;
    }

    /**
     * At 100 or more sequences de novo consensus saving starts on and the contig limit row is
     * shown in de novo mode.
     */
    private boolean hasManySequences() {
        return numberOfSequences >= 100;
    }

    /**
     * Separate remembered choices for inputs of at least 100 sequences ("Lots") and fewer ("Few").
     */
    private String consensusPreferenceKey() {
        return "generateConsensusSequencesDeNovo" + (hasManySequences() ? "Lots" : "Few");
    }

    /**
     * Adds one "Save consensus sequences" row named with a DeNovo or Reference suffix. The de novo
     * box starts on for 100 or more sequences and then takes the value remembered under
     * consensusPreferenceKey. The Options button opens the shared consensus options, and the
     * greyed "(modified)" label appears when those differ from their defaults.
     */
    private void addConsensusOptions(boolean deNovo) {
        resultsOptions.beginAlignHorizontally(null, false);
        String s = deNovo ? "DeNovo" : "Reference";
        boolean defaultValue = deNovo && hasManySequences();
        final BooleanOption generateConsensus = resultsOptions.addBooleanOption("generateConsensusSequences" + s, "Save consensus sequences", defaultValue);
        generateConsensus.setRestoreDefaultApplies(false);
        if(deNovo) {
            generateConsensus.setValue(preferences().getBoolean(consensusPreferenceKey(), defaultValue));
        }
        generateConsensus.setDescription("Controls whether the assembly results are saved as consensus sequences. If this is off, then the results can be saved as contigs instead");
        final ButtonOption consensusOptionsButton2 = resultsOptions.addButtonOption("consensusOptionsButton" + s, "", "Options");
        consensusOptionsButton2.addDependentChildOptions(consensusOptions, "Consensus Options");
        Option modifiedLabel = resultsOptions.addCustomComponent(new JLabel("(modified)"));
        modifiedLabel.setEnabled(false);
        modifiedLabel.setVisible(consensusOptions.canRestoreDefaults());
        resultsOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);

        resultsOptions.endAlignHorizontally();
        // Reads as true while disabled.
        generateConsensus.setDisabledValue(true);
        // Keeps this row's controls in the fields for its mode, which updateConsensusVisibility
        // and the getters read.
        if(deNovo) {
            generateConsensusDeNovo = generateConsensus;
            consensusOptionsDeNovoButton = consensusOptionsButton2;
            deNovoModifiedLabel = modifiedLabel;
        } else {
            generateConsensusReference = generateConsensus;
            consensusOptionsReferenceButton = consensusOptionsButton2;
            referenceModifiedLabel = modifiedLabel;
        }

        // The checkbox or any consensus setting changing refreshes the buttons and "(modified)"
        // labels.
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
     * The Options buttons are enabled by their checkboxes; a button is shown only for the current
     * mode and only when the assembler can output contigs, and its "(modified)" label only beside
     * a visible button. The radio appears only when the assembler offers both contigs and
     * consensus, and consensus settings are editable only when the consensus comes from the
     * contig.
     */
    private void updateConsensusVisibility() {
        consensusOptionsReferenceButton.setEnabled(generateConsensusReference.getValue());
        consensusOptionsDeNovoButton.setEnabled(generateConsensusDeNovo.getValue());
        Assembler.ContigOutputSupport contigOutputSupport = selectedAssembler.assembler.getContigOutputSupport();
        boolean contigsSaved = contigOutputSupport != Assembler.ContigOutputSupport.ConsensusOnly;
        boolean reference = usesReferenceSequence();
        consensusOptionsReferenceButton.setVisible(reference && contigsSaved);
        this.referenceModifiedLabel.setVisible(consensusOptionsReferenceButton.isVisible() && consensusOptions.canRestoreDefaults());
        consensusOptionsDeNovoButton.setVisible(!reference && contigsSaved);
        this.deNovoModifiedLabel.setVisible(consensusOptionsDeNovoButton.isVisible() && consensusOptions.canRestoreDefaults());


        consensusSource.setVisible(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus);



        boolean fromContig = contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly ||  contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus && consensusSource.getValue().equals(generateConsensusFromContig);
        consensusOptionsReference.setEnabled(fromContig);
        consensusOptionsDeNovo.setEnabled(fromContig);
        consensusOptionsReference.setVisible(reference);
        consensusOptionsDeNovo.setVisible(!reference);
    }

    /**
     * Re-derives what depends on mode and algorithm: which rows and help button show, which
     * AssemblerEntry is selected, which save options the assembler supports, any restriction
     * warning, trim support, the hidden id and version, and whether per-list assembly is possible.
     */
    private void updateAssemblerVisibility() {
        boolean reference = usesReferenceSequence();

        referenceAssemblerOption.setVisible(reference);
        deNovoAssemblerOption.setVisible(!reference);
        assemblerHelpButton.setVisible(!reference);
        mapperHelpButton.setVisible(reference);
        generateConsensusReference.setVisible(reference);
        generateConsensusDeNovo.setVisible(!reference);

        selectedAssembler = null;
        // Also refreshes which entries of the visible combo box are enabled before reading its
        // value.
        String selectedAssemblerId = getSelectedAssemblerName(reference);

        selectedAssembler = assemblersById.get(selectedAssemblerId);
        // Only the selected assembler's child options stay visible.
        for (AssemblerEntry assemblerEntry : assemblersById.values()) {
            boolean isSelected = selectedAssembler == assemblerEntry;
            assemblerEntry.options.setVisible(isSelected);
        }

        saveUnusedReads.setEnabled(selectedAssembler.assembler.providesUnusedReads());
        if(saveUsedReads != null) {
            saveUsedReads.setEnabled(selectedAssembler.assembler.providesUsedReads());
            saveUsedReadsIncludeMates.setEnabled(selectedAssembler.assembler.providesUsedReadsIncludeMates());
        }

        // Consensus-only assemblers can't save contigs; consensus saving stays enabled if unused
        // reads or contigs can be saved.
        boolean canMakeContigs = selectedAssembler.assembler.getContigOutputSupport() != Assembler.ContigOutputSupport.ConsensusOnly;
        generateContigs.setEnabled(canMakeContigs);
        boolean allowConsensus = saveUnusedReads.isEnabled() || generateContigs.isEnabled();
        if(reference) {
            generateConsensusReference.setEnabled(allowConsensus);
        } else {
            generateConsensusDeNovo.setEnabled(allowConsensus);
        }
        updateConsensusVisibility();

        // A restriction message shows the warning and disables the assembler's options, the
        // results section and the trim options; verifyOptionsAreValid returns the same message.
        String assemblerRestrictedMessage = getAssemblerRestriction(selectedAssembler, getSelectedLocation());

        if(assemblerRestrictedMessage == null) {
            warningLabel.setVisible(false);
        } else {
            warningLabel.setValue("<html><b>" + assemblerRestrictedMessage + "</b></html>");
            warningLabel.setVisible(true);

        }
        boolean valid = assemblerRestrictedMessage == null;
        selectedAssembler.options.setEnabled(valid);
        resultsOptions.setEnabled(valid);

        if(trimOptions != null) {
            trimOptions.setEnabled(valid);
            trimOptions.setAssemblerSupportsTrims(selectedAssembler.assembler.handlesTrimAnnotations());
        }

        // On the server the id and version keep their stored values, which verifyOptionsAreValid
        // uses to find the assembler.
        if(!Geneious.isServer()) {
            assemblerId.setValue(selectedAssembler.assembler.getUniqueId());
            assemblerVersion.setValue(PluginUtilities.getPluginForAssembler(selectedAssembler.assembler).getVersion());
        }

        // Assembling lists separately is enabled with at least two sequence lists left after
        // removing reference sources, or with nothing selected.
        if(assembleListsSeparately != null) {
            List<AnnotatedPluginDocument> filtered = filterDocuments(selectedDocuments, getReferenceSequences(), true);
            assembleListsSeparately.setEnabled(noDocumentsSelected || filtered.size() > 1);
        }

    }

    /**
     * Refreshes the enabled state of every entry in the relevant combo box, then returns the
     * chosen unique id.
     */
    private String getSelectedAssemblerName(boolean reference) {
        String selectedAssemblerId;
        if(reference) {
            for (OptionValue optionValue : referenceAssemblerOption.getPossibleOptionValues()) {
                setEnabledness(optionValue);
            }
           selectedAssemblerId = referenceAssemblerOption.getValue().getName();
        } else {
            for (OptionValue optionValue : deNovoAssemblerOption.getPossibleOptionValues()) {
                setEnabledness(optionValue);
            }
            selectedAssemblerId = deNovoAssemblerOption.getValue().getName();
        }
        return selectedAssemblerId;
    }

    /**
     * An entry is disabled when its description contains "assembly only", which marks the
     * cross-listed entries of OLD type, or when contigs are kept rather than dissolved and the
     * assembler can't take input contigs.
     */
    private void setEnabledness(OptionValue optionValue) {
        String optionID = optionValue.getName();

        AssemblerEntry assemblerEntry = assemblersById.get(optionID);

        boolean enabled = !optionValue.getDescription().contains("assembly only");

        if(reassemble != null && !((Boolean)reassemble.getValue())) {
            // existing contigs are kept, so the assembler must accept them as input
            if (!assemblerEntry.assembler.supportsInputContigs()) {

                enabled = false;
            }
        }
        optionValue.setEnabled(enabled);
    }

    /**
     * Returns the first problem found, or null: a pro-only assembler without a pro licence, an
     * error from building its options, a mapper limited to one reference with several chosen, fine
     * tuning one alignment with an assembler that can't take a single contig, and last whether it
     * can run at the chosen location. The message says "Assembly" when all registered assemblers
     * are pro-only and "This assembler" otherwise.
     */
    private String getAssemblerRestriction(AssemblerEntry selectedAssemblerEntry, GeneiousRemoteService location) {
        final Assembler selectedAssembler = selectedAssemblerEntry.assembler;
        if(selectedAssembler.isProOnly() && !License.isProVersion()) {
            boolean onlyAssembler = true;
            for (AssemblerEntry assemblerEntry : assemblersById.values()) {
                onlyAssembler = onlyAssembler && assemblerEntry.assembler.isProOnly();
            }
            String preface = onlyAssembler ? "Assembly" : "This assembler";
            return preface + " is restricted - no active license.";
        }
        if(selectedAssemblerEntry.errorMessage != null) {
            return selectedAssemblerEntry.errorMessage;
        }
        // Both callers pass the current selection, so this.selectedAssembler is the same entry as
        // the parameter.
        if(!this.selectedAssembler.deNovo && getReferenceSequences().size() > 1 && this.selectedAssembler.assembler.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.SingleReferenceSequence) {
            return "The selected assembler only supports a single reference sequence";
        }
        if(canFineTune && reassemble != null && !((Boolean)reassemble.getValue())) {
            if(!this.selectedAssembler.assembler.supportsSingleInputContig()) {
                return "The selected assembler doesn't support fine tuning. Try turning on 'dissolve contigs'";
            }
        }
        // A null location means this computer; the message names the OS and bitness and suggests
        // the server only when a service with id GeneiousServerWebService is registered.
        if (location == null) {
            boolean serverAssemblers = (PluginUtilities.getGeneiousService("GeneiousServerWebService") != null);
            String operatingSystem = "Windows";
            if (SystemUtilities.isMac()) {
                operatingSystem = "MacOS";
            } else if (SystemUtilities.isLinux()) {
                operatingSystem = "Linux";
            }
            String bits = SystemUtilities.is64BitOS() ? "64 bit" : "32 bit";
            return selectedAssembler.canRunOnLocalGeneious() ? null :
                    "The selected algorithm is not supported on this computer (" + bits + " " + operatingSystem + ")."
                            + (serverAssemblers ? " Try running it on Geneious Server instead." : "");
        }
        // A server location accepts the algorithm only if it can run on a server and the server
        // lists its unique id; any other kind of location is refused.
        if (location instanceof GeneiousServerService) {
            return selectedAssembler.canRunOnGeneiousServer() && ((GeneiousServerService) location).getSupportedAssemblerIds().contains(selectedAssembler.getUniqueId()) ? null : "The selected algorithm is not supported in the selected location";
        }
        return "The selected algorithm is not supported in the selected location";
    }

    /**
     * Null without location options; otherwise the selected location is cast to
     * GeneiousRemoteService.
     */
    private GeneiousRemoteService getSelectedLocation() {
        return (GeneiousRemoteService) (locationOptions != null ? locationOptions.getSelectedLocation() : null);
    }

    public Assembler getSelectedAssembler() {
        return selectedAssembler.assembler;
    }

    public Options getSelectedAssemblerOptions() {
        return selectedAssembler.options;
    }

    /**
     * The contig limit row shows only in de novo mode with at least 100 sequences or with nothing
     * selected.
     */
    private void updateContigOptionsVisibility() {
        boolean visible = !usesReferenceSequence()  && (numberOfSequences >= 100 || noDocumentsSelected);
        limitGeneratedContigs.setVisible(visible);
        generatedContigsLimit.setVisible(visible);
        openParenLabel.setVisible(visible);
        closeParenLabel.setVisible(visible);
    }

    /**
     * Only the name field and variable button for the current mode are shown.
     */
    private void updateNameOptionsVisibility() {
        nameDeNovo.setVisible(!usesReferenceSequence());
        nameDeNovoVariableButton.setVisible(!usesReferenceSequence());
        nameReference.setVisible(usesReferenceSequence());
        nameReferenceVariableButton.setVisible(usesReferenceSequence());
    }

    /**
     * Samples at most the first two selected documents, and only sequence lists; lists whose
     * longest sequence exceeds 100,000 bases are skipped, and a list is loaded only when it is not
     * in a writable database or is in a local one. A loaded list with paired reads returns false
     * at once. Up to 1,000 sequences per list that have qualities are sampled, and an end with
     * quality below 15 counts as low. More than 10 percent low at either end gives true: 101 of
     * 1,000 is true, 100 of 1,000 is not.
     */
    static boolean hasLowQualityEnds(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        int sampledSequences = 0;
        long lowQualityFivePrime = 0;
        long lowQualityThreePrime = 0;
        int max = Math.min(2, selectedDocuments.length);
        for (int i = 0; i < max; i++) {

            AnnotatedPluginDocument annotatedPluginDocument = selectedDocuments[i];
            if(SequenceListDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
                Object maximumSequenceLength = annotatedPluginDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
                if(maximumSequenceLength instanceof Integer && (Integer)maximumSequenceLength > 100000) {
                    continue;
                }
                DatabaseService database = annotatedPluginDocument.getDatabase();
                if(!(database instanceof WritableDatabaseService) || ((WritableDatabaseService)database).isLocal()) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument)annotatedPluginDocument.getDocument();
                    List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
                    if(sequenceListDocument instanceof PairedReads && ((PairedReads)sequenceListDocument).getImmutablePairedReadManager().hasAnyPairedReads()) {
                        return false;
                    }

                    for (int i1 = 0; i1 < Math.min(1000, nucleotideSequences.size()); i1++) {
                        NucleotideSequenceDocument nucleotideSequenceDocument = nucleotideSequences.get(i1);
                        if (nucleotideSequenceDocument instanceof NucleotideGraphSequenceDocument) {
                            NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument) nucleotideSequenceDocument;
                            if(graphSequenceDocument.hasSequenceQualities() && graphSequenceDocument.getSequenceLength() > 0) {
                                int quality1 = graphSequenceDocument.getSequenceQuality(0);
                                int quality2 = graphSequenceDocument.getSequenceQuality(graphSequenceDocument.getSequenceLength() - 1);
                                ++sampledSequences;
                                if (quality1 < 15) {
                                    ++lowQualityFivePrime;
                                }
                                if (quality2 < 15) {
                                    ++lowQualityThreePrime;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing sampled means no qualities to judge, so false; this also keeps the division
        // below from dividing by zero.
        if(sampledSequences == 0) {
            return false;
        }
        double percentageFivePrime = ((double) lowQualityFivePrime) / sampledSequences;
        double percentageThreePrime = ((double) lowQualityThreePrime) / sampledSequences;
        return  percentageFivePrime > 0.1 || percentageThreePrime > 0.1;
    }

    /**
     * Adds no trim options when the chooser reports that not all input is valid. Quality trimming
     * is offered only for DENOVO type with quality values and low-quality ends; with nothing
     * selected the quality and trim flags are passed as true.
     */
    private TrimOptionsForAssembly addTrimOptions(ReferenceSequenceChooser referenceChooser, boolean sanger, final long numberOfSequences, AssemblyOperation.AssemblyType type, AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        if(!referenceChooser.getAllValid()) {
            return null;
        }
        final boolean showQualityTrimmingOption = type == AssemblyOperation.AssemblyType.DENOVO && referenceChooser.getHasSequenceQualities() && hasLowQualityEnds(annotatedPluginDocuments);
        TrimOptionsForAssembly assemblyTrimOptions = new TrimOptionsForAssembly(noDocumentsSelected || referenceChooser.getHasSequenceQualities(), true, noDocumentsSelected || referenceChooser.getHasTrimmedSequences(), sanger, numberOfSequences, showQualityTrimmingOption);

        this.addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", assemblyTrimOptions);

        return assemblyTrimOptions;
    }

    /**
     * Null outside mapping mode or when no reference sequence is chosen; several references throw
     * IllegalStateException because only one document can be returned.
     */
    public SequenceDocument getReferenceSequenceDocument() throws DocumentOperationException {
        if (usesReferenceSequence()) {
            List<AssemblerInput.ReferenceSequence> refSequences = buildSelectedReferenceValue().getReferenceSequences();
            if (refSequences.isEmpty()) {
                return null;
            } else if (refSequences.size() > 1) {
                throw new IllegalStateException("Can't call getReferenceSequenceSequence for multiple reference sequences");
            } else {
                AssemblerInput.ReferenceSequence sequence = refSequences.get(0);
                return sequence.getSequenceDocument(ProgressListener.EMPTY);
            }
        } else {
            return null;
        }
    }

    /**
     * Unboxes the checkbox value.
     */
    public boolean usesReferenceSequence() {
        return (Boolean)useReferenceSequence.getValue();
    }

    /**
     * False outside mapping mode and for a value whose isPlaceholder() is true, such as the
     * automatic choice.
     */
    public boolean hasExplicitReference() throws DocumentOperationException {
        if (usesReferenceSequence()) {
            return !buildSelectedReferenceValue().isPlaceholder();
        }  else {
            return false;
        }
    }

    public PotentialReferenceSequenceValue getReferenceValue() {
        if (usesReferenceSequence()) {
            return buildSelectedReferenceValue();
        }  else {
            return null;
        }
    }

    /**
     * Replaces the chooser's selection with one document; the chooser exists only for REFERENCE
     * and OLD types.
     */
    public void setSelectedDocument(AnnotatedPluginDocument doc) {
        referenceSequenceOption.setValue(new DocumentSelectionOption.FolderOrDocuments(doc));
    }

    /**
     * Turns the chooser's documents into a reference value. No chooser gives null and no documents
     * give a "none" value with index -1. Several documents give a combined value labelled like "3
     * documents". One synthetic document gives the "none" case or the candidate at its stored
     * index, and an index past the end of the list throws IllegalStateException. One real document
     * goes through createReferenceValue.
     */
    private PotentialReferenceSequenceValue buildSelectedReferenceValue() {
        if(referenceSequenceOption == null) {
            return null;
        }
        List<AnnotatedPluginDocument> documents = referenceSequenceOption.getValue().getDocuments();
        PotentialReferenceSequenceValue none = new PotentialReferenceSequenceValue("none", 0, null, -1, false);
        if(documents.isEmpty()) {
            return none;
        } else if(documents.size() > 1) {
            List<PotentialReferenceSequenceValue> referenceSequences = new ArrayList<PotentialReferenceSequenceValue>();
            for (AnnotatedPluginDocument document : documents) {
                PotentialReferenceSequenceValue referenceValue = createReferenceValue(document);
                referenceSequences.add(referenceValue);
            }
            String description = PotentialReferenceSequenceValue.formatSummary(referenceSequences, false);
            return new PotentialReferenceSequenceValue(referenceSequences, documents.size() + " documents", description);
        } else {
            AnnotatedPluginDocument document = documents.get(0);
            if(ReferenceSequenceFromSelectedDocuments.class.isAssignableFrom(document.getDocumentClass())) {
                ReferenceSequenceFromSelectedDocuments selectedDocuments = (ReferenceSequenceFromSelectedDocuments)document.getDocumentOrCrash();
                if(selectedDocuments.isNoneOption()) {
                    // in a workflow the initially chosen reference is used instead of none
                    if(com.nordedex.geneious.common.privateapi.p.c()) {
                        return selectedReference != null ? selectedReference : none;
                    }  else {
                        return none;
                    }
                } else {
                    int i = selectedDocuments.getIndex();
                    if (i >= referenceSequenceValues.size()) {
                        throw new IllegalStateException("Invalid index: I think this should only happen if you have been using an unreleased 8.1.0 development build. If so, try resetting all preferences to defaults."+
                                " index=" + i +" size=" + referenceSequenceValues.size());
                    }
                    return (PotentialReferenceSequenceValue) referenceSequenceValues.get(i);
                }
            } else {
                return createReferenceValue(document);
            }
        }
    }

    /**
     * A sequence list becomes one value for the whole list with its nucleotide count; any other
     * document is treated as a single sequence whose SEQUENCE_LENGTH field must hold an Integer.
     */
    private PotentialReferenceSequenceValue createReferenceValue(AnnotatedPluginDocument document) {
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return new PotentialReferenceSequenceValue(document, (int)SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE));
        } else {
            int sequenceLength = (Integer)document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new PotentialReferenceSequenceValue(document.getName(), sequenceLength, document, -1, false);
        }
    }

    /**
     * An empty list outside mapping mode.
     */
    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        PotentialReferenceSequenceValue referenceValue = getReferenceValue();
        return referenceValue != null ? referenceValue.getReferenceSequences() : Collections.<AssemblerInput.ReferenceSequence>emptyList();
    }

    /**
     * Compares source documents by identity, not by URN.
     */
    public boolean isReferenceDocument(AnnotatedPluginDocument pro) {

        for (AssemblerInput.ReferenceSequence sequence : getReferenceSequences()) {
            if(sequence.getSourceAnnotatedPluginDocument() == pro)
                return true;
        }
        return false;
    }

    /**
     * Loads the reference sequences in turn, splitting progress evenly among them and checking for
     * cancellation before each one, which throws DocumentOperationException.Canceled.
     */
    public List<NucleotideSequenceDocument> getReferenceSequenceDocuments(ProgressListener progress) throws DocumentOperationException {
        List<AssemblerInput.ReferenceSequence> referenceSequences = getReferenceSequences();
        List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();
        if(referenceSequences.isEmpty()) {
            return documents;
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, referenceSequences.size());
        for (AssemblerInput.ReferenceSequence sequence : referenceSequences) {
            compositeProgress.beginSubtask();
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            documents.add(sequence.getSequenceDocument(compositeProgress));
        }
        return documents;
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    public boolean isSaveReport() {
        return (Boolean)saveReport.getValue();
    }

    /**
     * Checks in order and returns the first message: assembler restriction, a missing or used-up
     * reference, nothing to save, assemble-by-name checks, primer trimming at a server location,
     * the stored assembler id on the server, and last the selected assembler's own validation.
     * Null means valid.
     */
    @Override
    public String verifyOptionsAreValid() {
        String problem = getAssemblerRestriction(selectedAssembler, getSelectedLocation());

        if(problem != null) {
            return problem;
        }
        if (usesReferenceSequence()) {
            List<AssemblerInput.ReferenceSequence> allRefs = getReferenceSequences();
            // With documents selected, mapping needs a reference whose first sequence has a source
            // document; the message depends on the check that follows.
            if(!noDocumentsSelected && (allRefs.isEmpty() || allRefs.get(0).getSourceAnnotatedPluginDocument() == null)) {
                return com.nordedex.geneious.common.privateapi.p.c() ?
                        "There is no obvious reference sequence in the documents available at this step in the workflow" :
                        "You must select a reference sequence";
            }
            // If all selected sequences were also chosen as references, there are no reads left to
            // map.
            if (!noDocumentsSelected && getSelectedReferenceProperties().getNumberOfSequences() == 0) {
                    return "All selected documents have also been chosen as reference sequences so no sequences are left to map to them. " +
                            "Try selecting the documents to be mapped prior to showing these mapping options.";
            }
        }
        if(!isSaveContigs() && !isSaveUnusedReads() && !isSaveConsensusSequences() && !isSaveUsedReads() ) {
            return "You have chosen not to save contigs, used reads, unused reads or consensus sequences so this assembly won't produce any results.";
        }
        if(isAssembleByName() && numberOfSequences > 0) {
            try {
                boolean multipleSequences = false;
                // Over 100,000 sequences the user must confirm; declining returns "Cancelled" as
                // the validation message.
                if(numberOfSequences > 100000) {
                    boolean ok = Dialogs.showOkCancelDialog(String.format(
                            "<html>Assembling by name is intended for small data sets. " +
                                    "On %,d sequences this is likely to hang Geneious.<br><br>" +
                                    "It's unlikely that this is really what you want to do. " +
                                    "Assembling by sequence name groups sequences together based on their names and performs separate assemblies on each set. " +
                                    "It is intended for use with Sanger sequencing data sets.<br><br>" +
                                    "If you would like to see support for assembly by name on big data sets, please use the Support button in the Geneious toolbar to contact us.<br><br>" +
                                    "Are you sure you want to continue anyway? " +
                                    "<b>Geneious may become unresponsive if you continue<b/>", numberOfSequences), "Unsupported operation", null);
                    if(!ok) {
                        return "Cancelled";
                    }
                    com.nordedex.geneious.common.b.b.e("Assemble by name on " + numberOfSequences + " sequences");
                    //hang problem tracking
                    TalkbackIncidentFactory.a("PotentialHangAssemblingByNameOnLotsOfSequences");
                } else {
                    com.nordedex.geneious.common.b.b.c("Assemble by name on " + numberOfSequences + " sequences");
                }
                // Grouping that leaves every group with exactly one sequence is rejected, for
                // example names A-1 and B-1 split on "-" at the first part.
                for(List<SequenceEntry> sequences: getGroups().values()) {
                    if(sequences.size() != 1) {
                        multipleSequences  = true;
                    }
                }
                if(!multipleSequences) {
                    return "The options you have chosen to \"Assemble by\" will only produce groups which each contain a single sequence";
                }
            } catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }
        if(locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
            if(trimOptions != null && trimOptions.getMethod() == TrimOptionsForAssembly.Method.TrimNow && trimOptions.getTrimOptions().a()) {
                return "Primer trimming is not yet supported on Geneious Server, please choose a different trimming method or trim before assembly.";
            }
        }
        // Looks up the assembler for the stored id among those installed, the last match winning;
        // a missing one is reported as a message, while one with no owning plugin throws
        // IllegalStateException.
        if(Geneious.isServer()) {
            String assemblerId = (String) this.assemblerId.getValue();
            List<Assembler> assemblers = PluginUtilities.getAssemblers();
            Assembler selectedAssembler = null;
            for (Assembler assembler : assemblers) {
                if(assembler.getUniqueId().equals(assemblerId)) {
                    selectedAssembler = assembler;
                }
            }
            if(selectedAssembler == null) {
                return "Assembler not available, check that the assembler has been installed on the server and that it has a valid license";
            }
            if(PluginUtilities.getPluginForAssembler(selectedAssembler) == null) {
                throw new IllegalStateException("Assembler returned by PluginUtilities.getAssemblers() but was not provided by any plugins");
            }
        }

        return this.selectedAssembler.options.verifyOptionsAreValid();
    }

    /**
     * Builds ordinal labels with zero-based stored names: 1 gives "1st" with name "0", 2 gives
     * "2nd", 3 gives "3rd", and 4 to 10 end in "th".
     */
    private static List<OptionValue> createOrdinalOptions(int maximum) {
        List<OptionValue> options = new ArrayList<OptionValue>();
        for(int i = 1; i <= maximum; i++) {
            String base = "" + i;
            String end;
            if (base.length() != 1 && (i / 10) % 10 != 1) {
                end = base + "th";
            }
            else if (i % 10 == 1) {
                end = base + "st";
            }
            else if (i % 10 == 2) {
                end = base + "nd";
            }
            else if (i % 10 == 3) {
                end = base + "rd";
            }
            else {
                end = base + "th";
            }
            options.add(new OptionValue("" + (i-1), end));
        }
        return options;
    }

    /**
     * Splits the selection into name groups, with the chosen reference sequences added to every
     * group.
     */
    Map<String, List<SequenceEntry>> getGroups() throws DocumentOperationException {
        String nameSeperator = getNameSeparatorRegex();
        int namePartIndex = getNamePartIndex();

        List<NucleotideSequenceDocument> sharedSequences = getReferenceSequenceDocuments(ProgressListener.EMPTY);
        return groupDocuments(selectedDocuments, nameSeperator, namePartIndex, sharedSequences);
    }

    /**
     * Zero when the grouping controls don't exist; otherwise the stored "0" to "9" parsed as the
     * part index.
     */
    private int getNamePartIndex() {
        if(namePart == null) {
            return 0;
        } else {
            return Integer.parseInt(namePart.getValue().toString());
        }
    }

    /**
     * Null when not grouping by name, which makes groupDocuments return one group. A known label
     * maps to its regex, so "| (Vertical Bar)" gives an escaped bar; other text goes through
     * Pattern.quote so it matches literally.
     */
    private String getNameSeparatorRegex() {
        if(isAssembleByName()) {
            String value = (String) nameSeparator.getValue();
            for (Seperator seperator: Seperator.values()) {
                if (seperator.label.equals(value)) {

                    return seperator.regex;
                }
            }
            return Pattern.quote(value);
        }
        return null;
    }

    public boolean isAssembleByName() {
        boolean takenInToAccount = groupAssemblies != null;
        boolean assembleByNumber = takenInToAccount && (Boolean)groupAssemblies.getValue();
        return assembleByNumber;
    }

    public boolean isAssembleListsSeparately() {
        return assembleListsSeparately != null && assembleListsSeparately.getValue();
    }

    /**
     * Expands each document into sequence entries. Entries found among the reference sequence
     * documents are shared: they are left out of name grouping and appended to every group. The
     * rest are grouped by getGroupName in first-seen order, so A-1-x, B-1-y and A-2-z split on "-"
     * give groups A and B at part 0, and 1 and 2 at part 1. A null separator returns all entries,
     * shared ones included, under a null key.
     */
    static Map<String, List<SequenceEntry>> groupDocuments(AnnotatedPluginDocument[] selectedDocuments, String nameSeperator, int namePartIndex, List<NucleotideSequenceDocument> sharedSequences) throws DocumentOperationException {
        List<SequenceEntry> allSequences = new ArrayList<SequenceEntry>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            allSequences.addAll(AssemblyUtilities.createSequencesForDocument(selectedDocument));
        }
        Set<SequenceEntry> sharedSequenceEntries = new HashSet<SequenceEntry>();
        Set<NucleotideSequenceDocument> hasSharedSequences = new HashSet<NucleotideSequenceDocument>();
        hasSharedSequences.addAll(sharedSequences);
        for (SequenceEntry sequenceEntry : allSequences) {
            if(hasSharedSequences.contains(sequenceEntry.toUrnElement())) {
                sharedSequenceEntries.add(sequenceEntry);
                sequenceEntry.getReadCount();
            }
        }
        if (nameSeperator != null) {
            Map<String, List<SequenceEntry>> seperatedSequences = new LinkedHashMap<String, List<SequenceEntry>>();

            List<SequenceEntry> sequencesSeperatedByName = new ArrayList<SequenceEntry>();
            for (SequenceEntry sequenceEntry : allSequences) {
                if(!sharedSequenceEntries.contains(sequenceEntry)) {
                    sequencesSeperatedByName.add(sequenceEntry);
                }
            }

            for (SequenceEntry sequenceEntry: sequencesSeperatedByName) {
                String prefixName = getGroupName(nameSeperator, namePartIndex, sequenceEntry.getSequenceName());
                List<SequenceEntry> sequences = seperatedSequences.get(prefixName);
                if(sequences == null) {
                    sequences = new ArrayList<SequenceEntry>();
                    seperatedSequences.put(prefixName, sequences);
                }
                sequences.add(sequenceEntry);
            }
            if(!sharedSequenceEntries.isEmpty()) {
                for (List<SequenceEntry> entries: seperatedSequences.values()) {
                    entries.addAll(sharedSequenceEntries);
                }
            }
            return seperatedSequences;
        }
        return Collections.singletonMap(null, allSequences);
    }

    /**
     * Splits the name and takes the part at the index, clamped to the last part: "A-1-x" at index
     * 5 gives "x". String.split drops trailing empty parts, so a name of separators only, like
     * "--", gives no parts and the separator regex itself becomes the key; a leading separator, as
     * in "-A" at index 0, gives an empty key.
     */
    private static String getGroupName(String nameSeperator, int namePartIndex, String annotatedDocumentName) {
        String[] nameSplit = annotatedDocumentName.split(nameSeperator);

        String prefixName;
        if(nameSplit.length == 0) {
            prefixName = nameSeperator;
        } else {
            prefixName = nameSplit[Math.min(namePartIndex, nameSplit.length - 1)].trim();
        }
        return prefixName;
    }

    /**
     * Each constant pairs a regex, with metacharacters escaped, and the label shown in the
     * editable combo box; the whitespace entry matches a run of whitespace.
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

        Seperator(String s, String label) {
            regex = s;
            this.label = label;
        }

    }

    /**
     * Labels in declaration order, for the separator combo box.
     */
    String[] getSeparatorLabels() {
        List<String> labels = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            labels.add(seperator.label);
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * Set once from the chooser during construction.
     */
    public boolean isPairedInput() {
        return pairedInput;
    }

    public boolean isSaveUnusedReads() {
        return (Boolean) saveUnusedReads.getValue();
    }

    public boolean isSaveUsedReads() {
        return saveUsedReads != null && (Boolean) saveUsedReads.getValue();
    }

    public boolean isSaveUsedReadsIncludeMates() {
        return saveUsedReadsIncludeMates != null && (Boolean) saveUsedReadsIncludeMates.getValue();
    }

    /**
     * Integer.MAX_VALUE means no limit; a limit applies only in de novo mode with the limit row
     * visible and ticked.
     */
    public int getGeneratedContigsLimit() {
       return !usesReferenceSequence() && limitGeneratedContigs.isVisible() && limitGeneratedContigs.getValue() ? generatedContigsLimit.getValue() : Integer.MAX_VALUE;
    }

    /**
     * Builds a panel containing the advanced settings of every available assembler.
     *
     * @return Panel with the advanced options.
     */
    protected JPanel createAdvancedPanel() {
        // Each assembler's advanced panel, if it has one, is placed side by side in map order
        // inside a titled border; the scroll pane scrolls vertically only, 10 pixels per unit, and
        // is transparent.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.setBorder(new OptionsPanel.RoundedLineBorder("Advanced", false));
        for (AssemblerEntry assemblerEntry : assemblersById.values()) {
            JPanel advanced = assemblerEntry.options.getAdvancedPanel();
            if(advanced != null) {
                mainPanel.add(advanced);
            }
        }

        JScrollPane scrollPane = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.add(scrollPane, BorderLayout.CENTER);

        return outerPanel;
    }

    /**
     * Reads the consensus checkbox for the current mode.
     */
    public boolean isSaveConsensusSequences() {
        if(usesReferenceSequence()) {
            return generateConsensusReference.getValue();
        } else {
            return generateConsensusDeNovo.getValue();
        }
    }

    public boolean isSaveContigs() {
        return generateContigs.getValue();
    }

    public long getNumberOfSequences() {
        return numberOfSequences;
    }

    /**
     * The dialog's own consensus options for the current mode.
     */
    public ConsensusOptions getConsensusOptions() {
        return usesReferenceSequence() ? consensusOptionsReference : consensusOptionsDeNovo;
    }

    public ConsensusOptions getEffectiveConsensusOptions() {
        boolean target = usesReferenceSequence();
        return copyConsensusOptions(target);
    }

    /**
     * Builds a new ConsensusOptions instead of returning the dialog's one, taking its settings
     * from the current mode's options; target chooses the constructor's visibility setting,
     * VisibleAndEnabled or NotVisible, and whether the extra settings under the target check are
     * copied.
     */
    public ConsensusOptions copyConsensusOptions(boolean target) {
        ConsensusOptions source = getConsensusOptions();
        ConsensusOptions effectiveConsensusOptions = new ConsensusOptions(false, true, false, target, false, target ? ConsensusOptions.VisibilityAndEnabledness.VisibleAndEnabled : ConsensusOptions.VisibilityAndEnabledness.NotVisible, target, SequenceDocument.Alphabet.NUCLEOTIDE, source.j());
        effectiveConsensusOptions.c(source.b());
        effectiveConsensusOptions.f(false);
        effectiveConsensusOptions.i(source.e());
        if(source.j()) {
            effectiveConsensusOptions.l(true);
        }
        if(target) {
            effectiveConsensusOptions.g(source.g());
            effectiveConsensusOptions.b(source.b());
        }
        if(source.d() > 1) {
            effectiveConsensusOptions.b(source.d());
            effectiveConsensusOptions.a(source.a());
        }
        return effectiveConsensusOptions;
    }

    /**
     * A case-sensitive startsWith test; callers lower-case both sides, so "reads assembly" matches
     * a stored "reads assembly contig 1".
     */
    private static boolean containsPrefix(Set<String> allChildNames, String prefix) {
        for (String childName : allChildNames) {
            if(childName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays the sections out by hand: Data on top and Method in the middle; with trim options, Trim
     * and Results share the bottom, Results taking the spare width and at least 440 pixels,
     * otherwise Results alone. The Trim title uses the mode current when the panel is built.
     */
    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        ((JTextField)nameDeNovo.getComponent()).setColumns(20);
        ((JTextField)nameReference.getComponent()).setColumns(20);
        // Name fields get 20 columns and the variable buttons are made square at the text field's
        // height.
        int preferredHeight = ((JTextField) nameDeNovo.getComponent()).getPreferredSize().height;
        ((JButton)((JPanel)nameDeNovoVariableButton.getComponent()).getComponent(0)).setPreferredSize(new Dimension(preferredHeight, preferredHeight));
        ((JButton)((JPanel)nameReferenceVariableButton.getComponent()).getComponent(0)).setPreferredSize(new Dimension(preferredHeight, preferredHeight));

        panel.add(createSectionPanel("Data", dataOptions), BorderLayout.NORTH);
        panel.add(createSectionPanel("Method", methodOptions), BorderLayout.CENTER);
        if(trimOptions != null) {
            JPanel southPanel = new JPanel(new GridBagLayout());
            panel.add(southPanel, BorderLayout.SOUTH);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(0,0,0,2);
            constraints.weightx = 0;
            constraints.fill = GridBagConstraints.VERTICAL;
            southPanel.add(createSectionPanel("Trim Before " + (usesReferenceSequence() ? "Mapping" : "Assembly"), trimOptions), constraints);
            constraints.insets = new Insets(0,2,0,0);
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.BOTH;
            JPanel resultsPanel = createSectionPanel("Results", resultsOptions);
            resultsPanel.setPreferredSize(new Dimension(Math.max(440, resultsPanel.getPreferredSize().width), resultsPanel.getPreferredSize().height));
            southPanel.add(resultsPanel, constraints);
        } else {
            panel.add(createSectionPanel("Results", resultsOptions), BorderLayout.SOUTH);
        }
        return panel;
    }

    /**
     * Reuses the child options' panel and gives it a titled rounded border.
     */
    private JPanel createSectionPanel(String label, Options options) {
        JPanel panel = options.getPanel();
        panel.setBorder(new OptionsPanel.RoundedLineBorder(label, false));
        return panel;
    }

    public boolean isReassemble() {
        return reassemble != null && reassemble.getValue();
    }


    /**
     * Preferences node shared by all instances for the values written by savePreferences and read
     * during construction.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AssemblyOptions.class).node("AssemblyOptions");
    }

    /**
     * The reassemble choice is saved only while its checkbox is enabled; the de novo consensus
     * choice is saved under the Lots or Few key for this input's size.
     */
    public void savePreferences() {
        if(reassemble != null && reassemble.isEnabled()) {
            preferences().putBoolean("reassembleData", reassemble.getValue());
        }
        preferences().putBoolean(consensusPreferenceKey(), generateConsensusDeNovo.getValue());
    }

    public boolean isInSubfolder() {
        return resultsInSubfolder.getValue();
    }

    /**
     * Expands the template with all variables computed from the current state.
     */
    public String getAssemblyName() {
        return getAssemblyNameFor(null);
    }

    public String getAssemblyNameFor(String readsName) {
        return expandAssemblyName(readsName, null);
    }

    /**
     * Returns the assembly name. Variables specified by the user will be replaced with the appropriate value.
     *
     * @param readsName Name to use for {Reads Name} variable. If <code>null</code> the name will be calculated from the names of the input documents.
     * @param referenceName Name to use for  {Reference Name} variable. If <code>null</code> the name will be calculated from the reference sequence documents.
     * @return The expanded name of the assembly. I.e. all variables have been replaced.
     */
    public String expandAssemblyName(String readsName, String referenceName) {
        String assemblyName;
        // Mapping mode: an explicit reference name is substituted first, so
        // expandReferenceVariables has nothing left to replace for it; then reads and reference
        // variables are expanded and {Mapper} becomes the mapper's short name.
        if(usesReferenceSequence()) {
            String nameReferenceValue = nameReference.getValue();
            if(referenceName != null) {
                nameReferenceValue = nameReferenceValue.replace(REFERENCE_NAME_VARIABLE, referenceName);
            }
            assemblyName = expandReferenceVariables(nameReferenceValue, false, readsName).replace(MAPPER_VARIABLE, getSelectedAssembler().getShortName());
        } else {
            // De novo mode: reads are described from the whole selection, and a leading space is
            // dropped, so an empty reads name turns "{Reads Name} Assembly" into "Assembly";
            // {Assembler} becomes the short name.
            assemblyName = nameDeNovo.getValue();
            if(assemblyName.contains(READS_NAME_VARIABLE)) {
                assemblyName = replaceVariable(assemblyName, READS_NAME_VARIABLE, Arrays.asList(selectedDocuments), false, readsName);
                if(assemblyName.startsWith(" ")) {
                    assemblyName = assemblyName.substring(1);
                }
            }
            assemblyName = assemblyName.replace(ASSEMBLER_VARIABLE, getSelectedAssembler().getShortName());
        }

        // Option variables look like {ShortName.optionId}. For each algorithm in the current combo
        // box, its variables become the option's value if it is the selected one and an empty
        // string otherwise. A choice label is cut before the first "/" or "(", so "Low / fast
        // (default)" becomes "Low"; other values use toString, such as 31. A variable without a
        // closing brace ends the loop for that algorithm.
        for (OptionValue assemblerOption : (usesReferenceSequence() ? referenceAssemblerOption : deNovoAssemblerOption).getPossibleOptionValues()) {
            String methodName = assemblerOption.getLabel();
            boolean selected = methodName.equals(getSelectedAssembler().getShortName());

            String optionVariablePrefix = "{" + methodName + ".";
            int i;
            while((i = assemblyName.indexOf(optionVariablePrefix)) >= 0) {
                int j = assemblyName.indexOf("}", i);
                if(j < 0) break;
                String optionId = assemblyName.substring(i + optionVariablePrefix.length(), j);
                String replacement = "";
                if(selected) {
                    Option<?, ? extends JComponent> option = getSelectedAssemblerOptions().getOption(optionId);
                    if (option != null) {
                        Object optionValue = option.getValue();
                        if (optionValue instanceof OptionValue) {
                            replacement = ((OptionValue) optionValue).getLabel();

                            int k = replacement.indexOf("/");
                            if (k > 0) {
                                replacement = replacement.substring(0, k).trim();
                            }
                            k = replacement.indexOf("(");
                            if (k > 0) {
                                replacement = replacement.substring(0, k).trim();
                            }
                        } else {
                            replacement = optionValue.toString();
                        }
                    }
                }
                assemblyName = assemblyName.substring(0, i) + replacement + assemblyName.substring(j + 1);
            }
        }


        return assemblyName;
    }

    /**
     * Outside mapping mode returns "Reference Sequence not available". In single-line use a label
     * ending in " (3 sequences)" loses that suffix; several references with a name over 50
     * characters become "N sequences", and in multi-line use a long name is pushed onto a new
     * line. Reads are the selected documents minus reference sources, unless text is given.
     */
    private String expandReferenceVariables(String assemblyName, boolean multiline, String text) {
        PotentialReferenceSequenceValue referenceValue = getReferenceValue();
        if(referenceValue == null) {
            return "Reference Sequence not available";
        }

        List<AssemblerInput.ReferenceSequence> refSeqs = referenceValue.getReferenceSequences();

        if (refSeqs.size() > 0) {
            String name = referenceValue.getLabel();
            if(!multiline) {
                String suffix = " (" + refSeqs.size() + " sequences)";
                if (name.length() > suffix.length() && name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                }
            }
            if(refSeqs.size() > 1 && name.length() > 50) {
                name = refSeqs.size() + " sequences";
            }
            if(name.length() > 50 && multiline) {
                name = "&nbsp;<br>" + name;
            }
            assemblyName = assemblyName.replace(REFERENCE_NAME_VARIABLE, name);
        }
        if(assemblyName.contains(READS_NAME_VARIABLE)) {
            assemblyName = replaceVariable(assemblyName, READS_NAME_VARIABLE, filterDocuments(selectedDocuments, refSeqs, false), multiline, text);
        }
        return assemblyName;
    }

    /**
     * Uses the caller's text when given, otherwise a description of the documents.
     */
    private static String replaceVariable(String assemblyName, String variable, List<AnnotatedPluginDocument> annotatedPluginDocuments, boolean multiline, String text) {
        return assemblyName.replace(variable, text != null ? text : describeReads(annotatedPluginDocuments, multiline));
    }

    /**
     * One document: its sample name field if that is a String, else its name, with a line break
     * added in multi-line use when over 50 characters. None: red "No Documents". Several: the
     * common name prefix, dropped if shorter than 3 characters without a space, with the count
     * added in multi-line use; Sample_A1 and Sample_A2 give "Sample" or "Sample (2 documents)".
     * Anything over 50 characters falls back to "N documents".
     */
    private static String describeReads(List<AnnotatedPluginDocument> annotatedPluginDocuments, boolean multiline) {
        if(annotatedPluginDocuments.size() == 1) {
            AnnotatedPluginDocument apd = annotatedPluginDocuments.get(0);
            Object sampleName = apd.getFieldValue(DocumentField.SAMPLE_NAME_FIELD);
            if(sampleName instanceof String) {
                return (String)sampleName;
            }
            String s= apd.getName();
            if(s.length() > 50 && multiline) {
                s += "&nbsp;<br>";
            }
            return s;
        } else if(annotatedPluginDocuments.size() == 0) {
            return "<font color='red'>No Documents</font>";
        } else {
            String count = annotatedPluginDocuments.size() + " documents";
            String prefix = commonNamePrefix(annotatedPluginDocuments.toArray(new AnnotatedPluginDocument[annotatedPluginDocuments.size()]));
            if(prefix.length() < 3 && !prefix.contains(" ")) {
                prefix = "";
            }
            String s;
            if (prefix.isEmpty()) {
                s = count;
            } else {
                s = multiline ? prefix + " (" + count + ")" : prefix;
            }
            if (s.length() > 50) {
                s = count;
            }
            return s;
        }
    }

    /**
     * Describes the reads side of the input on one line: in mapping mode the selected documents
     * minus reference sources, otherwise the whole selection.
     */
    public String describeReferences() {
        if(usesReferenceSequence()) {
            PotentialReferenceSequenceValue value = getReferenceValue();
            return describeReads(filterDocuments(selectedDocuments, value.getReferenceSequences(), false), false);
        } else {
            return describeReads(Arrays.asList(selectedDocuments), false);
        }
    }

    /**
     * Takes the common prefix of all names and returns it whole if it equals the first name.
     * Otherwise trailing letters and digits are cut back, then one trailing space and one trailing
     * character from "_.-.,;/" are removed: Sample_A1 and Sample_A2 give "Sample_A", then
     * "Sample_", then "Sample".
     */
    private static String commonNamePrefix(AnnotatedPluginDocument[] selectedDocuments) {
        if(selectedDocuments.length == 0) {
            return "";
        }
        String prefix = selectedDocuments[0].getName();
        for (int i = 1; i < selectedDocuments.length; i++) {
            AnnotatedPluginDocument selectedDocument = selectedDocuments[i];
            prefix = commonPrefix(prefix, selectedDocument.getName());
        }
        if (prefix.equals(selectedDocuments[0].getName())) return prefix;
        int endIndex = prefix.length() - 1;
        while(endIndex >= 0 && Character.isLetterOrDigit(prefix.charAt(endIndex))) {
            endIndex--;
        }
        prefix = prefix.substring(0, endIndex+1);
        if(prefix.endsWith(" ")) {
            prefix = prefix.substring(0, prefix.length() -1 );
        }
        if(prefix.length() > 1 && "_.-.,;/".indexOf(prefix.charAt(prefix.length() - 1)) >= 0) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix;
    }

    /**
     * Characters shared from the start: "abcx" and "abyz" give "ab".
     */
    private static String commonPrefix(String s1, String s2) {
        int i = 0;
        while(i < s1.length() && i < s2.length() && s1.charAt(i) == s2.charAt(i)) {
            i++;
        }
        return s1.substring(0, i);
    }

    /**
     * Throws IllegalStateException on the server command line. With a subfolder, the name is made
     * file-legal and, if a child folder already uses it ignoring case, " 2", " 3" and so on are
     * tried: existing "Reads" and "reads 2" lead to "Reads 3". Without a subfolder an empty name
     * stays empty, and any other name is made unique against document names and gets a trailing
     * space for placing in front of result names.
     */
    private String getAssemblyNamePrefix() {
        if(Geneious.isServer() && PrivateApiUtilities.isRunningFromGeneiousServerCli()) {
            throw new IllegalStateException("evaluateAssemblyNamePrefixOrFolder should only be called on the Geneious client");
        }
        String name = getAssemblyName();

        if (isInSubfolder()) {
            if(resultsLocation == null) {
                return name;
            }
            name = FileUtilities.getLegalFileName(name, "_");
            List<GeneiousService> allChildren = resultsLocation.getChildServices();
            Set<String> allChildNames = new HashSet<String>();
            for (GeneiousService serv : allChildren) {
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService)serv;
                String folderName = writableDatabaseService.getFolderName();
                allChildNames.add(folderName.toLowerCase());
            }
            String prefixLower = name.toLowerCase();
            if (allChildNames.contains(prefixLower)) {
                int num = 2;
                while (allChildNames.contains(prefixLower + " " + num)) {
                    num++;
                }
                name = name + " " + num;
            }
            return name;
        } else if("".equals(name)) {
            return name;
        } else {
            if(resultsLocation == null) {
                return name + " ";
            }
            return makeUniqueFolderName(name, resultsLocation) + " ";
        }
    }

    /**
     * Browses the location's documents and collects their lower-cased names; a retrieval failure
     * prints the stack trace and carries on with what was collected. If any name starts with the
     * proposed one, " 2", " 3" and so on are appended until none does: with a document "reads
     * assembly contig 1", "Reads Assembly" becomes "Reads Assembly 2".
     */
    private static String makeUniqueFolderName(String proposedName, WritableDatabaseService writableDatabaseService) {
        BasicSearchQuery query = Query.Factory.createBrowseQuery();
        final Set<String> names = new HashSet<String>();
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                names.add(document.getName().toLowerCase());
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                names.add(document.getName().toLowerCase());
            }
        };
        try {
            writableDatabaseService.retrieve(query, callback);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        if(!containsPrefix(names, proposedName.toLowerCase())) {
            return proposedName;
        } else {
            int i = 2;
            String next;
            while(containsPrefix(names, (next = proposedName + " " + i++).toLowerCase()));
            return next;
        }
    }

    /**
     * Returns the value stored by areValuesGoodEnoughToContinue when there is one, so the name and
     * location checks aren't repeated; otherwise computes it now.
     */
    public String getResultsNamePrefixOrFolder() {
        String resultsNamePrefixOrFolder = assemblyNamePrefixOrFolder.getValue();
        if(resultsNamePrefixOrFolder.length() > 0) {
            return resultsNamePrefixOrFolder;
        } else {
            return getAssemblyNamePrefix();
        }
    }

    /**
     * Asks the user to confirm heavy runs, refuses reassembly of data that can't be dissolved,
     * then runs the superclass check and, if that passes, fixes the name prefix or folder and
     * remembers a single reference. Returns false when the user cancels or a check fails.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(usesReferenceSequence()) {
            List<AssemblerInput.ReferenceSequence> referenceSequences = getReferenceSequences();
            // sourceCount is the smaller of the reference count and the reads left after removing
            // references. 20,000 references with 5,000,000 reads give 20,000, over 10,000, so the
            // warning shows with no speed word; over 100,000 it says "very", over 1,000,000
            // "extremely".
            long sequenceCount = numberOfSequences - referenceSequences.size();
            int referenceCount = getReferenceSequences().size();
            long sourceCount = Math.min(referenceCount, sequenceCount);

            if(sourceCount > 10000 && isSaveContigs()) {
                String speed = sourceCount > 1000000 ? "extremely " : sourceCount > 100000 ? "very " : "";
                String message = String.format("<html>Assembly using %,d reference sequences is likely to be " + speed + "slow and may generate up to %,d contigs which can cause Geneious to perform " + speed + "poorly even after the assembly has completed.<br>" +
                        "<br>Alternatively, turning off the option to 'Save Contigs' and instead use 'Save consensus sequences' will improve performance." +
                        "<br>" +
                        "<br>Are you sure you want to continue anyway?</html>", referenceCount, sourceCount);
                if(!Dialogs.showContinueCancelDialog(message, "Too many reference sequences", null, Dialogs.DialogIcon.WARNING)) {
                    return false;
                } else {
                    com.nordedex.geneious.common.b.b.e("Continuing despite warning: " + message);
                }
            }
        }

        else {
            // De novo: the limit is capped at the sequence count when documents were selected. The
            // warning needs saved contigs, a visible limit row, a capped limit over 1,000 and no
            // script: 500,000 sequences with the limit off give 500,000 and the "unlimited"
            // wording, while the default limit of 1,000 gives no warning.
            long limit = getGeneratedContigsLimit();
            if(!noDocumentsSelected) {
                if (limit > numberOfSequences) {
                    limit = numberOfSequences;
                }
            }
            if (isSaveContigs() && (limitGeneratedContigs.isVisible()) && limit > 1000 && !PluginUtilities.isRunningFromScript()) {
                String ordinal;
                if(!limitGeneratedContigs.getValue()) {
                    ordinal = "an unlimited number of";
                } else {
                    ordinal = "up to " +  StringUtilities.commaFormat(limit);
                }

                String s = "<html>Geneious can run into performance issues (even after the assembly completes) if you have hundreds of thousands of stand-alone documents, so saving " + ordinal + " contigs could be problematic.<br>" +
                        "<br>" +
                        "However, you can save an unlimited number of contig consensus sequences without performance issues since these will be collated into a single sequence list document.<br>" +
                        "<br>" +
                        "So we <b>strongly recommend</b> saving all the contig consensus sequences and at most the largest " + StringUtilities.commaFormat(1000L) + " contigs.";
                s += "<br><br>Are you sure you want to continue anyway?</html>";
                if (!Dialogs.showContinueCancelDialog(s, "Too many contigs", null, Dialogs.DialogIcon.WARNING)) {
                    return false;
                } else {
                    com.nordedex.geneious.common.b.b.e("Continuing despite warning: " + s);
                }
            }
        }


        // Reassembly is refused when a selected document has reads mapped to several places or
        // split over locations; the user is told and false returned.
        if(isReassemble() && hasReadsMappedToMultipleLocations()) {
            showReassemblyWarning("mapped to");
            return false;
        }
        if(isReassemble() && hasReadsSplitOverLocations()) {
            showReassemblyWarning("split over");
            return false;
        }

        // The name prefix is evaluated once here and stored for getResultsNamePrefixOrFolder; an
        // empty name is refused only when a remote location is selected.
        boolean areValuesGoodEnoughToContinue = super.areValuesGoodEnoughToContinue();
        if (areValuesGoodEnoughToContinue) {
            String name = getAssemblyNamePrefix();
            if(name.equals("") && getSelectedLocation() != null) {
                Dialogs.showMessageDialog("You must give this assembly a name");
                return false;
            }
            assemblyNamePrefixOrFolder.setValue(name);
        }
        // Remembers a single chosen reference document, so the next chooser keeps it rather than
        // forcing its default entry.
        if(areValuesGoodEnoughToContinue && usesReferenceSequence()) {
            List<AnnotatedPluginDocument> documents = referenceSequenceOption.getDocuments();
            if(documents.size() == 1) {
                Preferences.userNodeForPackage(getClass()).put("Assembly.MostRecentRefSeq", documents.get(0).getURN().toString());
            }
        }
        return areValuesGoodEnoughToContinue;
    }

    private void showReassemblyWarning(String verb) {
        Dialogs.showMessageDialog("This data contains reads " + verb + " multiple locations. " +
                "Geneious doesn't support dissolving this type of data for reassembly. " +
                "To reassemble this data you need to select the original input sequences.", "Can't reassemble reads " + verb + " multiple locations");
    }

    /**
     * True if any selected document's field says some reads map to multiple locations; a missing
     * or non-Boolean field counts as false.
     */
    private boolean hasReadsMappedToMultipleLocations() {
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            Object multipleLocationsObject = selectedDocument.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS);
            boolean multipleLocations = Boolean.TRUE.equals(multipleLocationsObject);
            if(multipleLocations) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only documents with all three Integer fields are checked. A reference index of 0 or more
     * means the contig holds its reference, counted as a sequence but not as a mapped read; fewer
     * distinct reads than that gives true. With 101 sequences and a reference, 98 distinct reads
     * give true and 100 give false.
     */
    private boolean hasReadsSplitOverLocations() {
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            Object mappedReadCountObject = selectedDocument.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS);
            Object totalObject = selectedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object mappedObject = selectedDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            if(totalObject instanceof Integer && mappedReadCountObject instanceof Integer && mappedObject instanceof Integer) {
                boolean mapped = (Integer)mappedObject >= 0;
                int total = (Integer)totalObject;
                int mappedReadCount = (Integer)mappedReadCountObject;
                if(mappedReadCount < total - (mapped ? 1 : 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For types that hide the reference checkbox, changing it here throws IllegalStateException
     * unless tests are running.
     */
    public void setUseReferenceSequence(boolean use) {
        useReferenceSequence.setValue(use);
    }

    DocumentSelectionOption getReferenceSequenceOption() {
        return referenceSequenceOption;
    }

    public void setResultsInSubfolder(boolean inSubfolder) {
        resultsInSubfolder.setValue(inSubfolder);
    }


    /**
     * Writes the template for the mode active at the time of the call.
     */
    public void setAssemblyName(String name) {
        if(usesReferenceSequence()) {
            nameReference.setValue(name);
        } else {
            nameDeNovo.setValue(name);

        }
    }

    /**
     * Sets the consensus checkbox for the mode active at the time of the call.
     */
    public void setGenerateConsensus(boolean generate) {
        if(usesReferenceSequence()) {
            generateConsensusReference.setValue(generate);
        } else {
            generateConsensusDeNovo.setValue(generate);
        }
    }

    /**
     * One registered algorithm: whether it is de novo, its options (empty if getOptions failed)
     * and the message from that failure, which getAssemblerRestriction reports.
     */
    private static class AssemblerEntry {
        boolean deNovo;
        Assembler assembler;
        Options options;
        String errorMessage;

        private AssemblerEntry(boolean deNovo, Assembler assembler, Options options, String errorMessage) {
            this.deNovo = deNovo;
            this.assembler = assembler;
            this.options = options;
            this.errorMessage = errorMessage;
        }
    }
}
