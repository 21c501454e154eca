/*
 * Builds the first wizard page: name, version, authors, description, plugin type, menu text and
 * position, one executable per platform, and extra bundled files or folders. The option widgets
 * start from pluginData, and a change listener copies every field back into pluginData on each
 * edit. A second listener fires the page's change event so the editor rechecks its buttons.
 * validate reads pluginData rather than the widgets. It checks, in order, that the name is
 * non-empty, that the name is unique unless unchanged, that each executable exists, and that each
 * extra file has a distinct name and exists. It returns the first failure message or null.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditorPage1 extends PluginEditorPage {
    private final Options.ComboBoxOption<PluginTypeOption> typeOption;
    private final Options.FileSelectionOption windowsOption;
    private final Options.FileSelectionOption macOsxOption;
    private final Options.DoubleOption menuPositionOption;
    private Options.FileSelectionOption linuxOption;
    private Options options;
    private Options.StringOption nameOption;
    private final Options.StringOption menuLabelOption;
    private final WrapperPluginData pluginData;
    private final WrapperPluginManager pluginManager;
    private Options.StringOption versionOption;
    private Options.MultipleLineStringOption descriptionOption;
    private Options.StringOption authorsOption;
    private String originalName;


    public WrapperPluginEditorPage1(final WrapperPluginData pluginData, String originalName, WrapperPluginManager pluginManager) {
        super();
        this.pluginData = pluginData;
        this.pluginManager = pluginManager;
        options = new Options(getClass());
        this.originalName = originalName;
        nameOption = options.addStringOption("name", "Plugin Name:", pluginData.getName());
        versionOption = options.addStringOption("version", "Version:", pluginData.getVersion());
        authorsOption = options.addStringOption("authors", "Authors:", pluginData.getAuthors());
        descriptionOption = options.addMultipleLineStringOption("description", "Description:", pluginData.getDescription(), 3, true);
        descriptionOption.setFillHorizontalSpace(true);
        descriptionOption.setDescription("Some short text (as an html fragment without leading and trailing html tags) describing what this plugin does");
        PluginTypeOption treeBuilderOption = new PluginTypeOption(WrapperPluginData.PluginType.TreeBuilder);
        PluginTypeOption readMapperOption = new PluginTypeOption(WrapperPluginData.PluginType.ReadMapper);
        PluginTypeOption alignerOption = new PluginTypeOption(WrapperPluginData.PluginType.Aligner);
        PluginTypeOption assemblerOption = new PluginTypeOption(WrapperPluginData.PluginType.DeNovoAssembler);
        PluginTypeOption sequenceAnnotatorOption = new PluginTypeOption(WrapperPluginData.PluginType.SequenceAnnotator);
        PluginTypeOption generalOperationOption = new PluginTypeOption(WrapperPluginData.PluginType.GeneralOperation);
        List<PluginTypeOption> pluginTypeOptions = Arrays.asList(alignerOption, treeBuilderOption, sequenceAnnotatorOption,
                generalOperationOption, readMapperOption);
        // The combo lists aligner, tree builder, sequence annotator, general operation and read
        // mapper, in that order. If the stored type is none of these, Aligner is preselected.
        PluginTypeOption selectedOption = alignerOption;
        WrapperPluginData.PluginType selected = pluginData.getPluginType();
        // The types are distinct enum values, so at most one entry matches and no break is needed.
        for(PluginTypeOption option : pluginTypeOptions) {
            if(option.pluginType == selected) {
                selectedOption = option;
            }
        }
        typeOption = options.addComboBoxOption("type", "Plugin Type:", pluginTypeOptions, selectedOption);
        typeOption.setDescription("The type of plugin you select here will determine which options are available in the following steps");

        options.beginAlignHorizontally("Menu/Button Text:", false);
        menuLabelOption = options.addStringOption("menuLabel", "", pluginData.getMenuLabel());
        menuLabelOption.setFillHorizontalSpace(true);
        // The value is limited to the range 0 to 1.
        menuPositionOption = options.addDoubleOption("menuPosition", "Menu Position:", pluginData.getMenuPosition(), 0d, 1d);
        menuPositionOption.setPreferredWidth(60);
        menuPositionOption.setDescription("<html><p width=600>A value between 0 and 1 to indicate the position of this item in the menu (or alignment" +
                " toolbar in the case of alignment operations) relative to other items</html>");
        options.endAlignHorizontally();

        Options execOptions = new Options(getClass());
        // Each platform's field starts from that platform's entry in the executables map.
        windowsOption = execOptions.addFileSelectionOption("windows", "Windows:", pluginData.getExecutables().get(Utils.Platform.Windows));
        windowsOption.setSelectionType(JFileChooser.FILES_ONLY);
        macOsxOption = execOptions.addFileSelectionOption("macosx", "Mac OSX:", pluginData.getExecutables().get(Utils.Platform.MacOS));
        macOsxOption.setSelectionType(JFileChooser.FILES_ONLY);
        linuxOption = execOptions.addFileSelectionOption("linux", "Linux:", pluginData.getExecutables().get(Utils.Platform.Linux));
        linuxOption.setSelectionType(JFileChooser.FILES_ONLY);

        Options.LabelOption helpLabel = execOptions.addLabel("<html>While it is optional to bundle the program files with your wrapper it is a good idea to<br>" +
                "bundle them for all platforms to make it easier for other people to use the plugin you create.<br>" +
                "This value may refer to a file in a folder specified in additional files below. For example if<br>" +
                "you added a folder called windows_files below, then the executable could be windows_files/go.exe</html>");
        helpLabel .getComponent().setForeground(Color.GRAY);
        options.addChildOptions("executableOptions", "Bundled Program Files (optional)", "", execOptions);


        Options fileOptions = new Options(getClass());
        List<String> extraFilesWithoutExecutables = pluginData.getAdditionalFiles();

        Options.FileSelectionOption fileSelectionOption = fileOptions.addFileSelectionOption("fileName", "File or Folder:", "");
        fileSelectionOption.setSelectionType(JFileChooser.FILES_AND_DIRECTORIES);
        Options otherFiles = new Options(getClass());
        final Options.MultipleOptions additionalFiles = otherFiles.addMultipleOptions("additionalFiles", fileOptions, false);
        // A row is added only when fewer than i + 1 rows exist, so rows already present are reused
        // first. For example, three files and one existing row add two rows.
        for(int i = 0; i < extraFilesWithoutExecutables.size(); i++) {
            if(additionalFiles.getValues().size() < i + 1) {
                additionalFiles.addValue(false);
            }
            additionalFiles.getValues().get(i).getOption("fileName").setValueFromString(extraFilesWithoutExecutables.get(i));
        }
        Options.LabelOption additionalFilesLabel = otherFiles.addLabel("Geneious will make a copy of these files and folders and include them in the same " +
                "folder as the bundled program file(s)");
        additionalFilesLabel.getComponent().setForeground(Color.GRAY);
        options.addChildOptions("additionalFilesOptions", "Additional Bundled Files (optional)", "", otherFiles);


        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The name is trimmed, so a name of only spaces becomes empty and fails validate.
                pluginData.setName(nameOption.getValue().trim());
                pluginData.setVersion(versionOption.getValue());
                pluginData.setAuthors(authorsOption.getValue());
                pluginData.setDescription(descriptionOption.getValue());
                pluginData.setPluginType(typeOption.getValue().pluginType);
                pluginData.setMenuLabel(menuLabelOption.getValue());
                pluginData.setMenuPosition(menuPositionOption.getValue());
                // Writes into the map returned by getExecutables, so all three platforms are
                // updated on every change.
                pluginData.getExecutables().put(Utils.Platform.Windows, windowsOption.getValue());
                pluginData.getExecutables().put(Utils.Platform.MacOS, macOsxOption.getValue());
                pluginData.getExecutables().put(Utils.Platform.Linux, linuxOption.getValue());
                List<String> files = new ArrayList<String>();
                for(Options option : additionalFiles.getValues()) {
                    String fileName = option.getOption("fileName").getValueAsString();
                    // Rows with no file chosen are dropped, so blank rows never reach pluginData.
                    if(!fileName.isEmpty()) {
                        files.add(fileName);
                    }
                }
                pluginData.setAdditionalFiles(files);
            }
        });
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireChangeEvent();
            }
        });
    }

    /**
     * Holds the enum behind each combo entry. The enum's name is the stored value, and its nice
     * name and description are shown.
     */
    private static class PluginTypeOption extends Options.OptionValue {
        private final WrapperPluginData.PluginType pluginType;

        private PluginTypeOption(WrapperPluginData.PluginType pluginType) {
            super(pluginType.name(), pluginType.getNiceName(), pluginType.getDescription());
            this.pluginType = pluginType;
        }
    }


    @Override
    public JComponent getComponent2() {
        return options.getPanel();
    }

    @Override
    public String validate() {
        if(pluginData.getName().isEmpty()) {
            return "Choose a name for your plugin";
        }
        // The uniqueness check is skipped while the name equals originalName, so an edited plugin
        // doesn't clash with itself.
        if(!pluginData.getName().equals(originalName) && pluginManager.isNameTaken(pluginData.getName())) {
            return "Choose a new name (there is already a plugin with that name)";
        }
        for(String executable : pluginData.getExecutables().values()) {
            // An empty value means no executable for that platform.
            if("".equals(executable)) {
                continue;
            }
            // The path is tried relative to the plugin directory first, then as given.
            File file = new File(pluginData.getPluginDirectory(), executable);
            if(file.isDirectory()) {
                return "Executable " + executable + " must be a file, not a folder";
            }
            File absoluteFile = new File(executable);
            if(!file.exists() && !absoluteFile.exists()) {
                boolean found = false;
                for(String folderString : pluginData.getAdditionalFiles()) {
                    if("".equals(folderString)) {
                        continue;
                    }
                    File folder = new File(folderString);
                    // Fallback for executables inside a bundled folder: when the path starts with
                    // a folder's last name component, the remainder is appended to that folder's
                    // full path. For example, folder "/tmp/windows_files" and executable
                    // "windows_files/go.exe" give "/tmp/windows_files/go.exe".
                    if(folder.isDirectory() && executable.startsWith(folder.getName())) {
                        File file2 = new File(folderString + executable.substring(folder.getName().length()));
                        if (file2.isDirectory()) {
                            return "Executable " + executable + " must be a file, not a folder";
                        }
                        if(file2.exists()) {
                            found = true;
                        }
                    }
                }
                if(!found) {
                    return "Executable " + executable + " does not exist";
                }
            }
        }
        // Names are compared by their last path component in lower case, so "lib" and "/other/LIB"
        // count as duplicates.
        Set<String> usedNames = new HashSet<String>();
        for(String additionalFileString : pluginData.getAdditionalFiles()) {
            if ("".equals(additionalFileString)) {
                continue;
            }
            File extraDirectory = new File(pluginData.getPluginDirectory(), additionalFileString);
            File absoluteFile = new File(additionalFileString);
            if (!usedNames.add(absoluteFile.getName().toLowerCase())) {
                return "Can't have 2 additional files or folders named " + absoluteFile.getName();
            }
            // An extra file passes if it exists either relative to the plugin directory or as
            // given.
            if(!extraDirectory.exists() && !absoluteFile.exists()) {
                return "Extra directory " + additionalFileString + " does not exist";
            }
        }

        // Null tells the editor the page is valid and enables Next and OK.
        return null;
    }
}
