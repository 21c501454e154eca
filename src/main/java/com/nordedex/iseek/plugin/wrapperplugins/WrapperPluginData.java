package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Everything that defines a wrapper plugin: its name and description, the program it runs on each
 * platform and the files bundled with it, the command line and the options offered, how inputs are
 * exported and how outputs are imported. It is stored as XML in the plugin folder
 * ({@link WrapperPluginManager#DESCRIPTOR_FILE_NAME}).
 */
public class WrapperPluginData {
    /**
     * Version of the descriptor format written by this code; descriptors written by later versions
     * are not edited here.
     */
    static final int FORMAT_VERSION = 1;
    static final String ROOT_ELEMENT_NAME = "wrapperPlugin";
    static final String DEFAULT_COMMAND_LINE = CommandLineTemplate.OTHER_OPTIONS_TOKEN + " " + CommandLineTemplate.INPUT_FILES_TOKEN;
    private static final List<Utils.Platform> EXECUTABLE_PLATFORMS = Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux);

    /**
     * What the plugin does, which decides where it appears and how it is run.
     */
    public enum PluginType {
        Aligner("Aligner", "Aligns sequences; appears with the other alignment operations"),
        TreeBuilder("Tree Builder", "Builds a tree from an alignment; appears with the other tree building operations"),
        SequenceAnnotator("Sequence Annotator", "Annotates sequences; results are added to the selected sequences"),
        GeneralOperation("General Operation", "Any other operation; appears in the Tools menu"),
        ReadMapper("Read Mapper", "Maps reads to reference sequences"),
        DeNovoAssembler("De Novo Assembler", "Assembles reads without a reference sequence");

        private final String niceName;
        private final String description;

        PluginType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        public String getNiceName() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * One result file the program writes and how it is imported.
     */
    public static class OutputSpec {
        /**
         * Name of the result document; "[inputNames]" is replaced with the names of the inputs.
         */
        public final String name;
        /**
         * Name of the file in the working directory.
         */
        public final String fileName;
        /**
         * Unique id of the importer, or "autoDetect".
         */
        public final String importerName;
        /**
         * XML of the importer's option values, or empty for its defaults.
         */
        public final String importerOptions;

        public OutputSpec(String name, String fileName, String importerName, String importerOptions) {
            this.name = name;
            this.fileName = fileName;
            this.importerName = importerName;
            this.importerOptions = importerOptions == null ? "" : importerOptions;
        }

        Element toXml() {
            Element element = new Element("output");
            element.addContent(new Element("name").setText(name));
            element.addContent(new Element("fileName").setText(fileName));
            element.addContent(new Element("importer").setText(importerName));
            element.addContent(new Element("importerOptions").setText(importerOptions));
            return element;
        }

        static OutputSpec fromXml(Element element) {
            return new OutputSpec(element.getChildText("name"), element.getChildText("fileName"),
                    element.getChildText("importer"), element.getChildText("importerOptions"));
        }
    }

    /**
     * An environment variable set when the program runs on the given platforms. "[pluginPath]" in
     * the value is replaced with the plugin folder; a variable named path extends the search path.
     */
    public static class EnvironmentVariable {
        public final String name;
        public final String value;
        public final List<Utils.Platform> platforms;

        public EnvironmentVariable(String name, String value, List<Utils.Platform> platforms) {
            this.name = name;
            this.value = value;
            this.platforms = new ArrayList<Utils.Platform>(platforms);
        }

        Element toXml() {
            Element element = new Element("variable");
            element.addContent(new Element("name").setText(name));
            element.addContent(new Element("value").setText(value));
            for (Utils.Platform platform : platforms) {
                element.addContent(new Element("platform").setText(platform.name()));
            }
            return element;
        }

        static EnvironmentVariable fromXml(Element element) {
            List<Utils.Platform> platforms = new ArrayList<Utils.Platform>();
            for (Object child : element.getChildren("platform")) {
                platforms.add(Utils.Platform.valueOf(((Element) child).getText()));
            }
            return new EnvironmentVariable(element.getChildText("name"), element.getChildText("value"), platforms);
        }
    }

    private File pluginDirectory;
    private String folderName;
    private int formatVersion = FORMAT_VERSION;
    private String name = "";
    private String version = "1.0";
    private String authors = "";
    private String description = "";
    private PluginType pluginType = PluginType.Aligner;
    private String menuLabel = "";
    private double menuPosition = 0.5;
    private String minimumApiVersion = Geneious.getApiVersion();
    private final Map<Utils.Platform, String> executables = new EnumMap<Utils.Platform, String>(Utils.Platform.class);
    private List<String> additionalFiles = new ArrayList<String>();
    /**
     * Each file reference of this plugin (executable or additional file) to the name of its copy in
     * the plugin folder.
     */
    private Map<String, String> fileNameMap = new LinkedHashMap<String, String>();
    private String commandLine = DEFAULT_COMMAND_LINE;
    private List<OptionFlags> optionDefinitions = new ArrayList<OptionFlags>();
    private boolean acceptsNucleotides = true;
    private boolean acceptsProteins = true;
    private boolean inputIsAlignment = false;
    private int minimumInputs = 1;
    private int maximumInputs = Integer.MAX_VALUE;
    private String exporterName = "fasta";
    private String exporterOptions = "";
    private boolean splitPerSequence = false;
    private List<OutputSpec> outputs = new ArrayList<OutputSpec>();
    private boolean addOutputNote = true;
    private List<EnvironmentVariable> environmentVariables = new ArrayList<EnvironmentVariable>();
    private List<String> pathSubdirectories = new ArrayList<String>();

    /**
     * A new, empty plugin that has no folder yet.
     */
    public WrapperPluginData() {
        for (Utils.Platform platform : EXECUTABLE_PLATFORMS) {
            executables.put(platform, "");
        }
    }

    /**
     * Reads the descriptor file of a plugin.
     *
     * @param pluginDirectory the folder holding the plugin's files
     */
    public WrapperPluginData(File pluginDirectory, File descriptorFile) throws DocumentOperationException {
        this(pluginDirectory, readDescriptor(descriptorFile));
    }

    /**
     * @param pluginDirectory the folder holding the plugin's files
     * @param xml             as written by {@link #toXml()}
     */
    public WrapperPluginData(File pluginDirectory, Element xml) throws DocumentOperationException {
        this();
        this.pluginDirectory = pluginDirectory;
        try {
            fromXml(xml);
        } catch (XMLSerializationException | IllegalArgumentException | NullPointerException e) {
            throw new DocumentOperationException("Invalid wrapper plugin descriptor in " + pluginDirectory + ": " + e.getMessage(), e);
        }
    }

    private static Element readDescriptor(File descriptorFile) throws DocumentOperationException {
        try {
            return new SAXBuilder().build(descriptorFile).getRootElement();
        } catch (JDOMException | IOException e) {
            throw new DocumentOperationException("Failed to read " + descriptorFile + ": " + e.getMessage(), e);
        }
    }

    // ----- XML

    public Element toXml() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.setAttribute("formatVersion", Integer.toString(formatVersion));
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("version").setText(version));
        root.addContent(new Element("authors").setText(authors));
        root.addContent(new Element("description").setText(description));
        root.addContent(new Element("type").setText(pluginType.name()));
        root.addContent(new Element("menuLabel").setText(menuLabel));
        root.addContent(new Element("menuPosition").setText(Double.toString(menuPosition)));
        root.addContent(new Element("minimumApiVersion").setText(minimumApiVersion));

        Element executablesElement = new Element("executables");
        for (Map.Entry<Utils.Platform, String> entry : executables.entrySet()) {
            Element executable = new Element("executable");
            executable.setAttribute("platform", entry.getKey().name());
            executable.setText(entry.getValue() == null ? "" : entry.getValue());
            executablesElement.addContent(executable);
        }
        root.addContent(executablesElement);
        root.addContent(stringListToXml("additionalFiles", "file", additionalFiles));
        Element fileNames = new Element("fileNameMap");
        for (Map.Entry<String, String> entry : fileNameMap.entrySet()) {
            Element file = new Element("file");
            file.setAttribute("reference", entry.getKey());
            file.setText(entry.getValue());
            fileNames.addContent(file);
        }
        root.addContent(fileNames);

        root.addContent(new Element("commandLine").setText(commandLine));
        Element optionsElement = new Element("options");
        for (OptionFlags definition : optionDefinitions) {
            optionsElement.addContent(definition.toXml());
        }
        root.addContent(optionsElement);

        Element input = new Element("input");
        input.addContent(new Element("nucleotide").setText(Boolean.toString(acceptsNucleotides)));
        input.addContent(new Element("protein").setText(Boolean.toString(acceptsProteins)));
        input.addContent(new Element("alignment").setText(Boolean.toString(inputIsAlignment)));
        input.addContent(new Element("minimum").setText(Integer.toString(minimumInputs)));
        input.addContent(new Element("maximum").setText(Integer.toString(maximumInputs)));
        input.addContent(new Element("exporter").setText(exporterName));
        input.addContent(new Element("exporterOptions").setText(exporterOptions));
        input.addContent(new Element("splitPerSequence").setText(Boolean.toString(splitPerSequence)));
        root.addContent(input);

        Element outputsElement = new Element("outputs");
        for (OutputSpec output : outputs) {
            outputsElement.addContent(output.toXml());
        }
        root.addContent(outputsElement);
        root.addContent(new Element("addOutputNote").setText(Boolean.toString(addOutputNote)));

        Element environment = new Element("environment");
        for (EnvironmentVariable variable : environmentVariables) {
            environment.addContent(variable.toXml());
        }
        root.addContent(environment);
        root.addContent(stringListToXml("pathSubdirectories", "directory", pathSubdirectories));
        return root;
    }

    private void fromXml(Element root) throws XMLSerializationException {
        if (!ROOT_ELEMENT_NAME.equals(root.getName())) {
            throw new XMLSerializationException("Expected <" + ROOT_ELEMENT_NAME + "> but found <" + root.getName() + ">");
        }
        String format = root.getAttributeValue("formatVersion");
        formatVersion = format == null ? FORMAT_VERSION : Integer.parseInt(format);
        name = root.getChildTextTrim("name");
        version = textOr(root, "version", version);
        authors = textOr(root, "authors", "");
        description = textOr(root, "description", "");
        pluginType = PluginType.valueOf(root.getChildText("type"));
        menuLabel = textOr(root, "menuLabel", "");
        menuPosition = Double.parseDouble(textOr(root, "menuPosition", "0.5"));
        minimumApiVersion = textOr(root, "minimumApiVersion", minimumApiVersion);

        Element executablesElement = root.getChild("executables");
        if (executablesElement != null) {
            for (Object child : executablesElement.getChildren("executable")) {
                Element executable = (Element) child;
                executables.put(Utils.Platform.valueOf(executable.getAttributeValue("platform")), executable.getText());
            }
        }
        additionalFiles = stringListFromXml(root.getChild("additionalFiles"));
        fileNameMap = new LinkedHashMap<String, String>();
        Element fileNames = root.getChild("fileNameMap");
        if (fileNames != null) {
            for (Object child : fileNames.getChildren("file")) {
                Element file = (Element) child;
                fileNameMap.put(file.getAttributeValue("reference"), file.getText());
            }
        }

        commandLine = textOr(root, "commandLine", DEFAULT_COMMAND_LINE);
        optionDefinitions = new ArrayList<OptionFlags>();
        Element optionsElement = root.getChild("options");
        if (optionsElement != null) {
            for (Object child : optionsElement.getChildren(OptionFlags.ELEMENT_NAME)) {
                optionDefinitions.add(OptionFlags.fromXml((Element) child));
            }
        }

        Element input = root.getChild("input");
        if (input != null) {
            acceptsNucleotides = Boolean.parseBoolean(textOr(input, "nucleotide", "true"));
            acceptsProteins = Boolean.parseBoolean(textOr(input, "protein", "true"));
            inputIsAlignment = Boolean.parseBoolean(textOr(input, "alignment", "false"));
            minimumInputs = Integer.parseInt(textOr(input, "minimum", "1"));
            maximumInputs = Integer.parseInt(textOr(input, "maximum", Integer.toString(Integer.MAX_VALUE)));
            exporterName = textOr(input, "exporter", exporterName);
            exporterOptions = textOr(input, "exporterOptions", "");
            splitPerSequence = Boolean.parseBoolean(textOr(input, "splitPerSequence", "false"));
        }

        outputs = new ArrayList<OutputSpec>();
        Element outputsElement = root.getChild("outputs");
        if (outputsElement != null) {
            for (Object child : outputsElement.getChildren("output")) {
                outputs.add(OutputSpec.fromXml((Element) child));
            }
        }
        addOutputNote = Boolean.parseBoolean(textOr(root, "addOutputNote", "true"));

        environmentVariables = new ArrayList<EnvironmentVariable>();
        Element environment = root.getChild("environment");
        if (environment != null) {
            for (Object child : environment.getChildren("variable")) {
                environmentVariables.add(EnvironmentVariable.fromXml((Element) child));
            }
        }
        pathSubdirectories = stringListFromXml(root.getChild("pathSubdirectories"));
    }

    private static String textOr(Element element, String childName, String defaultText) {
        String text = element.getChildText(childName);
        return text == null ? defaultText : text;
    }

    private static Element stringListToXml(String elementName, String itemName, List<String> values) {
        Element element = new Element(elementName);
        for (String value : values) {
            element.addContent(new Element(itemName).setText(value));
        }
        return element;
    }

    private static List<String> stringListFromXml(Element element) {
        List<String> values = new ArrayList<String>();
        if (element != null) {
            for (Object child : element.getChildren()) {
                values.add(((Element) child).getText());
            }
        }
        return values;
    }

    /**
     * @return the plugin as XML, from which a copy of it is created
     */
    public Element getCreationInfo() {
        return toXml();
    }

    /**
     * @return false when the descriptor was written by a later version in a format this version
     *         might not keep intact
     */
    public boolean isEditableInThisVersion() {
        return formatVersion <= FORMAT_VERSION;
    }

    // ----- saving

    /**
     * Copies the bundled files that are not in the folder yet into folder, makes every file
     * reference relative to it and writes the descriptor there. Afterwards folder is this
     * plugin's directory.
     */
    void saveTo(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create folder " + folder);
        }
        Map<String, String> newFileNameMap = new LinkedHashMap<String, String>();
        List<String> newAdditionalFiles = new ArrayList<String>();
        for (String file : additionalFiles) {
            if (!file.isEmpty()) {
                newAdditionalFiles.add(copyIntoFolder(file, folder, newFileNameMap));
            }
        }
        for (Map.Entry<Utils.Platform, String> entry : executables.entrySet()) {
            String executable = entry.getValue();
            if (executable == null || executable.isEmpty()) {
                continue;
            }
            // an executable inside a bundled folder is already there
            if (!new File(executable).isAbsolute() && new File(folder, executable).isFile()) {
                continue;
            }
            entry.setValue(copyIntoFolder(executable, folder, newFileNameMap));
        }
        additionalFiles = newAdditionalFiles;
        fileNameMap = newFileNameMap;
        pluginDirectory = folder;

        Document document = new Document(toXml());
        try (OutputStream out = new FileOutputStream(new File(folder, WrapperPluginManager.DESCRIPTOR_FILE_NAME))) {
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
        }
    }

    /**
     * @return the name of the copy of the referenced file in folder
     */
    private String copyIntoFolder(String reference, File folder, Map<String, String> newFileNameMap) throws IOException {
        File source = resolveFile(reference);
        if (source == null) {
            throw new IOException("Can't find file " + reference);
        }
        String fileName = source.getName();
        File target = new File(folder, fileName);
        if (!target.getCanonicalFile().equals(source.getCanonicalFile())) {
            if (source.isDirectory()) {
                FileUtilities.copyDirectory(source, target, true, ProgressListener.EMPTY);
            } else {
                FileUtilities.copyFile(source, target, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                if (source.canExecute()) {
                    target.setExecutable(true);
                }
            }
        }
        newFileNameMap.put(fileName, fileName);
        return fileName;
    }

    /**
     * Finds a referenced file: its cached copy in the plugin folder, the reference relative to the
     * plugin folder, a file of the same name there, or the reference as a path of its own.
     *
     * @return the file, or null if none of these exists
     */
    File resolveFile(String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        List<File> candidates = new ArrayList<File>();
        if (pluginDirectory != null) {
            String cached = fileNameMap.get(reference);
            if (cached != null) {
                candidates.add(new File(pluginDirectory, cached));
            }
            if (!new File(reference).isAbsolute()) {
                candidates.add(new File(pluginDirectory, reference));
            }
            candidates.add(new File(pluginDirectory, new File(reference).getName()));
        }
        candidates.add(new File(reference));
        for (File candidate : candidates) {
            if (candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Forgets which files were already copied into the plugin folder, so they are all copied again
     * when the plugin is next saved (to a new folder).
     */
    public void clearCachedFiles() {
        fileNameMap.clear();
    }

    /**
     * @return each file reference of the plugin to the name of its copy in the plugin folder
     */
    public Map<String, String> getFileNameMap() {
        return fileNameMap;
    }

    // ----- folder

    public File getPluginDirectory() {
        return pluginDirectory;
    }

    public File getFolder() {
        return pluginDirectory;
    }

    public File getPluginFolder() {
        return pluginDirectory;
    }

    /**
     * @return the name of the folder the plugin is saved in: the one set, or else the plugin name
     */
    String getFolderName() {
        return folderName != null ? folderName : name;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    // ----- description

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMinimumApiVersion() {
        return minimumApiVersion;
    }

    /**
     * @return the id of the plugin's operation
     */
    public String getId() {
        return "WrapperPlugin_" + name;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public PluginType getType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    /**
     * @return the operation category matching the plugin type
     */
    public GeneiousActionOptions.Category getCategory() {
        switch (pluginType) {
            case Aligner:
                return GeneiousActionOptions.Category.Alignment;
            case TreeBuilder:
                return GeneiousActionOptions.Category.TreeBuilding;
            default:
                return GeneiousActionOptions.Category.None;
        }
    }

    public String getMenuLabel() {
        return menuLabel;
    }

    public void setMenuLabel(String menuLabel) {
        this.menuLabel = menuLabel;
    }

    public double getMenuPosition() {
        return menuPosition;
    }

    public void setMenuPosition(Double menuPosition) {
        this.menuPosition = menuPosition;
    }

    /**
     * @return the position of the operation in its menu
     */
    public double getMenuLocation() {
        return menuPosition;
    }

    /**
     * @return the name the operation is shown under: the menu text, or the plugin name if none
     */
    public String getOperationName() {
        return menuLabel == null || menuLabel.trim().isEmpty() ? name : menuLabel;
    }

    // ----- program and files

    /**
     * @return the program to run on each platform, as a path relative to the plugin folder (or, until
     *         saved, as chosen by the user); empty when not bundled. The map is live.
     */
    public Map<Utils.Platform, String> getExecutables() {
        return executables;
    }

    /**
     * @return the program configured for each platform
     */
    public Map<Utils.Platform, String> getPlatformCommands() {
        return Collections.unmodifiableMap(executables);
    }

    public List<String> getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(List<String> additionalFiles) {
        this.additionalFiles = new ArrayList<String>(additionalFiles);
    }

    /**
     * @return subfolders of the plugin folder that are added to the search path when the program runs
     */
    public List<String> getPathSubdirectories() {
        return pathSubdirectories;
    }

    public void setPathSubdirectories(List<String> pathSubdirectories) {
        this.pathSubdirectories = new ArrayList<String>(pathSubdirectories);
    }

    public List<EnvironmentVariable> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(List<EnvironmentVariable> environmentVariables) {
        this.environmentVariables = new ArrayList<EnvironmentVariable>(environmentVariables);
    }

    /**
     * @return the program to run on this computer: the bundled one if there is one, otherwise the
     *         configured name as it is; empty when none is configured
     */
    String getDefaultExecutablePath() {
        String executable = executables.get(Utils.getPlatform());
        if (executable == null || executable.isEmpty()) {
            return "";
        }
        File file = resolveFile(executable);
        return file != null ? file.getAbsolutePath() : executable;
    }

    // ----- command line and options

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public CommandLineTemplate getCommandLineTemplate() {
        return new CommandLineTemplate(commandLine, name);
    }

    List<OptionFlags> getOptionDefinitions() {
        return optionDefinitions;
    }

    void setOptionDefinitions(List<OptionFlags> optionDefinitions) {
        this.optionDefinitions = new ArrayList<OptionFlags>(optionDefinitions);
    }

    /**
     * @return for each option (by name) the text put between its switch and its value
     */
    public Map<String, String> getVariables() {
        Map<String, String> separators = new HashMap<String, String>();
        for (OptionFlags definition : optionDefinitions) {
            separators.put(definition.getCommandLineSwitch(), definition.definitionOptions.nameValueSeparator);
        }
        return separators;
    }

    /**
     * @return the options for running the plugin on the documents
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return createOptions(getAlphabet(documents == null ? new AnnotatedPluginDocument[0] : documents));
    }

    /**
     * @param alphabet the alphabet of the input, or null to include the options of every alphabet
     */
    WrapperPluginOptions createOptions(SequenceDocument.Alphabet alphabet) {
        return new WrapperPluginOptions(this, alphabet);
    }

    /**
     * @return the alphabet of the first sequence found in the documents, NUCLEOTIDE if none is
     *         found, or null when there are no documents
     */
    public static SequenceDocument.Alphabet getAlphabet(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        if (documents.length == 0) {
            return null;
        }
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentType.isNucleotideSequence(document)) {
                return SequenceDocument.Alphabet.NUCLEOTIDE;
            }
            if (DocumentType.isAminoAcidSequence(document)) {
                return SequenceDocument.Alphabet.PROTEIN;
            }
            if (DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
                if (alignment.getNumberOfSequences() > 0) {
                    return SequenceUtilities.getAlphabet(alignment.getSequence(0));
                }
            } else if (DocumentType.isSequenceList(document)) {
                PluginDocument list = document.getDocument();
                if (!((SequenceListDocument) list).getNucleotideSequences().isEmpty()) {
                    return SequenceDocument.Alphabet.NUCLEOTIDE;
                }
                if (!((SequenceListDocument) list).getAminoAcidSequences().isEmpty()) {
                    return SequenceDocument.Alphabet.PROTEIN;
                }
            }
        }
        return SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    // ----- input

    public boolean acceptsNucleotides() {
        return acceptsNucleotides;
    }

    public void setAcceptsNucleotides(boolean acceptsNucleotides) {
        this.acceptsNucleotides = acceptsNucleotides;
    }

    public boolean acceptsProteins() {
        return acceptsProteins;
    }

    public void setAcceptsProteins(boolean acceptsProteins) {
        this.acceptsProteins = acceptsProteins;
    }

    public boolean isInputAlignment() {
        return inputIsAlignment;
    }

    public void setInputAlignment(boolean inputIsAlignment) {
        this.inputIsAlignment = inputIsAlignment;
    }

    public int getMinimumInputs() {
        return minimumInputs;
    }

    public int getMaximumInputs() {
        return maximumInputs;
    }

    public void setInputCounts(int minimumInputs, int maximumInputs) {
        this.minimumInputs = minimumInputs;
        this.maximumInputs = maximumInputs;
    }

    /**
     * @return which documents the operation runs on: aligners take two or more sequences, tree
     *         builders one alignment, and other types what was configured
     */
    public List<DocumentSelectionSignature> getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
        switch (pluginType) {
            case Aligner:
                if (acceptsNucleotides) {
                    signatures.add(DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE));
                }
                if (acceptsProteins) {
                    signatures.add(DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE));
                }
                break;
            case TreeBuilder:
                if (acceptsNucleotides) {
                    signatures.add(DocumentSelectionSignature.forNucleotideAlignment(1, 1));
                }
                if (acceptsProteins) {
                    signatures.add(DocumentSelectionSignature.forProteinAlignment(1, 1));
                }
                break;
            default:
                if (acceptsNucleotides) {
                    signatures.add(inputIsAlignment ? DocumentSelectionSignature.forNucleotideAlignment(minimumInputs, maximumInputs)
                            : DocumentSelectionSignature.forNucleotideSequences(minimumInputs, maximumInputs));
                }
                if (acceptsProteins) {
                    signatures.add(inputIsAlignment ? DocumentSelectionSignature.forProteinAlignment(minimumInputs, maximumInputs)
                            : DocumentSelectionSignature.forProteinSequences(minimumInputs, maximumInputs));
                }
        }
        return signatures;
    }

    public String getExporterName() {
        return exporterName;
    }

    public void setExporterName(String exporterName) {
        this.exporterName = exporterName;
    }

    /**
     * @return the exporter writing the input files, or null if it is not available
     */
    public DocumentFileExporter getExporter() {
        return PluginUtilities.getDocumentFileExporter(exporterName);
    }

    /**
     * @return XML of the exporter's option values; empty for its defaults
     */
    public String getExporterOptions() {
        return exporterOptions;
    }

    public void setExporterOptions(String exporterOptions) {
        this.exporterOptions = exporterOptions == null ? "" : exporterOptions;
    }

    /**
     * @return the exporter's options with the configured values
     */
    public Options getExportOptions() throws DocumentOperationException {
        DocumentFileExporter exporter = getExporter();
        Options options = exporter == null ? null : exporter.getOptions(new AnnotatedPluginDocument[0]);
        if (options == null) {
            options = new Options(WrapperPluginData.class);
        }
        if (!exporterOptions.trim().isEmpty()) {
            try {
                options.valuesFromXML(new SAXBuilder().build(new StringReader(exporterOptions)).getRootElement());
            } catch (JDOMException | IOException e) {
                throw new DocumentOperationException("Invalid options for exporter " + exporterName + ": " + e.getMessage(), e);
            }
        }
        return options;
    }

    /**
     * @return true if each sequence is exported to a file of its own
     */
    public boolean isSplitPerSequence() {
        return splitPerSequence;
    }

    public void setSplitPerSequence(boolean splitPerSequence) {
        this.splitPerSequence = splitPerSequence;
    }

    // ----- output

    public List<OutputSpec> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputSpec> outputs) {
        this.outputs = new ArrayList<OutputSpec>(outputs);
    }

    /**
     * @return true if what the program printed is added as a note to the first result
     */
    public boolean shouldAddOutputNote() {
        return addOutputNote;
    }

    public void setAddOutputNote(boolean addOutputNote) {
        this.addOutputNote = addOutputNote;
    }

    ExecutionLog createExecutionLog(ProgressListener progressListener, File workingDirectory) {
        return new ExecutionLog(progressListener, workingDirectory);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The options of one run: the program to run, the options the plugin defines and any further
     * arguments the user wants to pass.
     */
    public static class WrapperPluginOptions extends Options {
        private static final String EXECUTABLE = "executable";
        private static final String PLUGIN_OPTIONS = "pluginOptions";
        private static final String ADDITIONAL_ARGUMENTS = "additionalArguments";

        private final WrapperPluginData pluginData;
        private final FileSelectionOption executableOption;
        private final Options pluginOptions;
        private final StringOption additionalArgumentsOption;

        WrapperPluginOptions(WrapperPluginData pluginData, SequenceDocument.Alphabet alphabet) {
            super(WrapperPluginOptions.class, pluginData.getId());
            this.pluginData = pluginData;
            executableOption = addFileSelectionOption(EXECUTABLE, pluginData.getName() + " program:", pluginData.getDefaultExecutablePath());
            executableOption.setDescription("The program that is run");
            pluginOptions = addChildOptions(PLUGIN_OPTIONS, "", "", buildPluginOptions(pluginData, alphabet));
            additionalArgumentsOption = addStringOption(ADDITIONAL_ARGUMENTS, "Additional command line arguments:", "");
            additionalArgumentsOption.setAdvanced(true);
            additionalArgumentsOption.setDescription("Further arguments passed to the program with the options above");
        }

        /**
         * Creates the options the plugin defines that apply to the alphabet on this platform. An
         * option with a section goes into a box of that name; options sharing a row id are shown
         * in one row; an option with dependents enables them only while it has the given value.
         */
        private static Options buildPluginOptions(WrapperPluginData pluginData, SequenceDocument.Alphabet alphabet) {
            Options options = new Options(WrapperPluginOptions.class, pluginData.getId() + "." + PLUGIN_OPTIONS);
            Utils.Platform platform = Utils.getPlatform();
            List<OptionFlags> available = new ArrayList<OptionFlags>();
            for (OptionFlags definition : pluginData.getOptionDefinitions()) {
                if (definition.isAvailable(alphabet, platform)) {
                    available.add(definition);
                }
            }

            Map<String, Options> sections = new LinkedHashMap<String, Options>();
            Map<String, Options.Option> optionsBySwitch = new HashMap<String, Options.Option>();
            for (List<OptionFlags> row : groupRows(available)) {
                String sectionName = row.get(0).definitionOptions.sectionName;
                Options target = options;
                if (!sectionName.isEmpty()) {
                    target = sections.get(sectionName);
                    if (target == null) {
                        target = options.addChildOptions("section" + sections.size(), sectionName, "");
                        sections.put(sectionName, target);
                    }
                }
                boolean alignRow = !row.get(0).definitionOptions.rowId.isEmpty();
                if (alignRow) {
                    target.beginAlignHorizontally();
                }
                for (OptionFlags definition : row) {
                    optionsBySwitch.put(definition.getCommandLineSwitch(), definition.addToOptions(target));
                }
                if (alignRow) {
                    target.endAlignHorizontally();
                }
            }
            addDependents(available, optionsBySwitch);
            return options;
        }

        /**
         * @return the definitions in order, where those with the same section and row id follow the
         *         first of them as one row; every other definition is a row of its own
         */
        private static List<List<OptionFlags>> groupRows(List<OptionFlags> definitions) {
            List<List<OptionFlags>> rows = new ArrayList<List<OptionFlags>>();
            Map<String, List<OptionFlags>> rowsById = new HashMap<String, List<OptionFlags>>();
            for (OptionFlags definition : definitions) {
                String rowId = definition.definitionOptions.rowId;
                if (rowId.isEmpty()) {
                    rows.add(Collections.singletonList(definition));
                    continue;
                }
                String key = definition.definitionOptions.sectionName + "\n" + rowId;
                List<OptionFlags> row = rowsById.get(key);
                if (row == null) {
                    row = new ArrayList<OptionFlags>();
                    rowsById.put(key, row);
                    rows.add(row);
                }
                row.add(definition);
            }
            return rows;
        }

        private static class Condition {
            final Options.Option master;
            final String value;
            final boolean mustNotMatch;

            Condition(Options.Option master, String value, boolean mustNotMatch) {
                this.master = master;
                this.value = value;
                this.mustNotMatch = mustNotMatch;
            }

            boolean holds() {
                return matches(master.getValueAsString(), value) != mustNotMatch;
            }

            private static boolean matches(String actual, String expected) {
                if (actual.equals(expected)) {
                    return true;
                }
                try {
                    return Double.parseDouble(actual.trim()) == Double.parseDouble(expected.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }

        private static void addDependents(List<OptionFlags> definitions, Map<String, Options.Option> optionsBySwitch) {
            Map<Options.Option, List<Condition>> conditions = new LinkedHashMap<Options.Option, List<Condition>>();
            for (OptionFlags definition : definitions) {
                Options.Option master = optionsBySwitch.get(definition.getCommandLineSwitch());
                for (Map.Entry<String, String> entry : definition.definitionOptions.getDependents().entrySet()) {
                    Options.Option dependent = optionsBySwitch.get(entry.getKey());
                    if (master == null || dependent == null) {
                        continue;
                    }
                    String value = entry.getValue();
                    boolean mustNotMatch = value.startsWith(OptionCreationOptions.DEPENDENT_IS_NOT_PREFIX);
                    if (mustNotMatch) {
                        value = value.substring(OptionCreationOptions.DEPENDENT_IS_NOT_PREFIX.length());
                    }
                    List<Condition> list = conditions.get(dependent);
                    if (list == null) {
                        list = new ArrayList<Condition>();
                        conditions.put(dependent, list);
                    }
                    list.add(new Condition(master, value, mustNotMatch));
                }
            }
            for (Map.Entry<Options.Option, List<Condition>> entry : conditions.entrySet()) {
                final Options.Option dependent = entry.getKey();
                final List<Condition> list = entry.getValue();
                org.virion.jam.util.SimpleListener update = new org.virion.jam.util.SimpleListener() {
                    public void objectChanged() {
                        boolean enabled = true;
                        for (Condition condition : list) {
                            enabled &= condition.holds();
                        }
                        dependent.setEnabled(enabled);
                    }
                };
                for (Condition condition : list) {
                    condition.master.addChangeListener(update);
                }
                update.objectChanged();
            }
        }

        /**
         * @return the program to run: the chosen file, taken relative to the plugin folder when it
         *         is there
         */
        public File getExecutable() {
            String path = executableOption.getValue();
            File file = pluginData.resolveFile(path);
            return file != null ? file : new File(path);
        }

        /**
         * @return the further arguments for an input of the alphabet
         */
        public String getArgumentString(SequenceDocument.Alphabet alphabet) {
            return additionalArgumentsOption.getValue();
        }

        /**
         * @return the options defined by the plugin, which are turned into command line arguments
         */
        public Options getPluginOptions() {
            return pluginOptions;
        }
    }
}
