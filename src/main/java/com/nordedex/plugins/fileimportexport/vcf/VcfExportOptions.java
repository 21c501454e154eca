/*
 * Builds the VCF export dialog: a choice between re-exporting the imported source VCF and
 * generating a new one, a track-name combo box, and a FASTA checkbox. The constructor gathers the
 * track managers of every sequence being exported. It finds tracks holding Polymorphism
 * annotations and tracks holding a source VCF data file, and counts how often each name occurs. A
 * setup failure is stored in errorMessage rather than thrown, and verifyOptionsAreValid reports
 * it. Source export stays enabled only while the selected track has a source file and its name
 * occurs at most once, and a listener rechecks this on every selection change.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.virion.jam.util.SimpleListener;

/**
 * Options for exporting Geneious document to Variant Call Format (VCF).
 */
public class VcfExportOptions extends Options {

    /**
     * Option value names; SOURCE_VCF_OPTION is also the key passed to getTrackDataFile to find a
     * track's source file.
     */
    static final String SOURCE_VCF_OPTION = "sourceVcf";
    static final String NEW_VCF_OPTION = "newVcf";

    /**
     * Positions in the value array built by createExportMethodOption; the listener uses
     * SOURCE_VCF_INDEX to find the value to enable or disable, so the array order must match these
     * constants.
     */
    private static final int SOURCE_VCF_INDEX = 0;
    private static final int NEW_VCF_INDEX = 1;

    /**
     * Set when setup fails and returned by verifyOptionsAreValid; null means the options can be
     * used.
     */
    private String errorMessage;
    private RadioOption<OptionValue> exportMethodOption;
    private ComboBoxOption<OptionValue> trackNameOption;
    private BooleanOption exportSequenceOption;
    /**
     * Holds, for each track name, the count countTracksPerName gives across the exported
     * documents; a count above 1 disables source export.
     */
    private Map<String, Integer> trackOccurrenceCounts = new HashMap<String, Integer>();

    public VcfExportOptions(List<AnnotatedPluginDocument> documentsToExport) {
        this(documentsToExport.toArray(new AnnotatedPluginDocument[documentsToExport.size()]));
    }

    public VcfExportOptions(AnnotatedPluginDocument[] documentsToExport) {

        // A set, so a manager reached from several sequences is scanned only once.
        Set<SequenceTrack.Manager> managers = new HashSet<SequenceTrack.Manager>();

        try {
            for(AnnotatedPluginDocument document : documentsToExport) {
                for(SequenceDocument sequenceDocument : VcfDocumentExporter.getSequenceDocuments(document, false)) {
                    SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequenceDocument);
                    // Sequences without a track manager add nothing.
                    if(manager != null) {
                        managers.add(manager);
                    }
                }
            }
            final Set<String> polyTrackNames = findPolymorphismTrackNames(managers);
            
            List<String> sourceTrackNames = findSourceVcfTrackNames(managers);
            trackOccurrenceCounts = VcfDocumentExporter.countTracksPerName(polyTrackNames, Arrays.asList(documentsToExport));
            // Thrown inside the try so that its message ends up in errorMessage; the options
            // created below then stay unset.
            if(polyTrackNames.isEmpty()) {
                throw new IOException("<html><b>Could not export this set of documents</b><br><br>" +
                        "In order to export in VCF format documents must have at least one track containing variant (polymorphism) annotations.</html>");
            }

            trackNameOption = createTrackNameOption(polyTrackNames, sourceTrackNames);
            if(trackNameOption != null) {
                trackNameOption.setDescription("The track whose annotations should be exported");
            }
            // Source export starts enabled only if the default track has a source VCF file and its
            // name occurs at most once.
            exportMethodOption = createExportMethodOption(trackNameOption != null &&
                    hasSourceVcfTrack(trackNameOption.getValueAsString(), managers) &&
                    trackOccurrenceCounts.get(trackNameOption.getValueAsString()) <= 1);

            if(trackNameOption != null) {
                // Runs again on each track change; a duplicated name disables source export even
                // when a source file exists.
                trackNameOption.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        String selectedTrack = getSelectedTrackName();
                        
                        if(hasSourceVcfTrack(selectedTrack, managers)) {
                            exportMethodOption.getPossibleOptionValues().get(SOURCE_VCF_INDEX).setEnabled(true);
                        } else {
                            exportMethodOption.getPossibleOptionValues().get(SOURCE_VCF_INDEX).setEnabled(false);
                        }
                        if(trackOccurrenceCounts.get(selectedTrack) > 1) {
                            exportMethodOption.getPossibleOptionValues().get(SOURCE_VCF_INDEX).setEnabled(false);
                        }
                    }
                });
            }
            exportSequenceOption = createExportSequenceOption();
        } catch (IOException e) {
            // Keeps a message already set earlier during construction rather than overwriting it.
            if(errorMessage == null){
                errorMessage = e.getMessage();
            }
        }
    }

    /**
     * Collects the names of tracks with at least one Polymorphism annotation across all managers;
     * equal names from different documents merge into one entry.
     */
    private Set<String> findPolymorphismTrackNames(Collection<SequenceTrack.Manager> managers) {
        Set<String> trackNames = new HashSet<String>();
        for (SequenceTrack.Manager manager : managers) {
            List<SequenceTrack> tracks = manager.getTracks();
            for (SequenceTrack track : tracks) {
                if(track.getSequenceAnnotationTypeCount("Polymorphism") > 0) {
                    trackNames.add(track.getName());
                }
            }
        }
        return trackNames;
    }

    /**
     * Collects the names of tracks that hold a source VCF data file; since this is a list, a name
     * appears once for each such track.
     */
    private List<String> findSourceVcfTrackNames(Collection<SequenceTrack.Manager> managers) {
        List<String> trackNames = new ArrayList<String>();
        for (SequenceTrack.Manager manager : managers) {
            List<SequenceTrack> tracks = manager.getTracks();
            for (SequenceTrack track : tracks) {
                if(track.getTrackDataFile(SOURCE_VCF_OPTION) != null) {
                    trackNames.add(track.getName());
                }
            }
        }
        return trackNames;
    }

    /**
     * The new-VCF value is the default, and the source value is disabled when no source file is
     * available.
     */
    private RadioOption<OptionValue> createExportMethodOption(boolean sourceFileAvailable) {
        OptionValue[] optionValues = new OptionValue[]{
                new OptionValue(SOURCE_VCF_OPTION, "Export original source VCF",
                        "<html>Export the VCF file that was imported into Geneious to give the selected document(s).<br> " +
                                "This option will not export any information not present in the original VCF file, " +
                                "or any changes made since importing.<br>" +
                                "<br><b>Note</b>: When exporting the source file for multiple use File->Export->Batch Export instead.</html>", sourceFileAvailable),
                new OptionValue(NEW_VCF_OPTION, "Generate a new VCF",
                        "<html>Generate a new VCF file exporting Geneious' default annotations and qualifiers. " +
                                "<br>If your document contains any other annotations or qualifiers these will be lost.</html>")
        };
        RadioOption<OptionValue> option = addRadioOption("exportMethod", "Export Method:", optionValues, optionValues[NEW_VCF_INDEX], Alignment.VERTICAL_ALIGN);
        option.setDescription("The method to use when exporting the selected document(s) to VCF format");
        if(!sourceFileAvailable) {
            optionValues[SOURCE_VCF_INDEX].setEnabled(false);
        }
        return option;
    }

    /**
     * Values are sorted by name ignoring case, so the alphabetically first track becomes the
     * default; tracks that have a source file get the 'Has source file' description.
     */
    private ComboBoxOption<OptionValue> createTrackNameOption(Set<String> polymorphismTrackNames, Collection<String> sourceTracks) {
        if(polymorphismTrackNames.isEmpty()) {
            errorMessage = "<html><b>Cannot export this set of documents</b><br><br>Could not find tracks to export</html>";
            return null;
        }
        List<OptionValue> trackValues = new ArrayList<OptionValue>();
        for(String trackName : polymorphismTrackNames) {
            trackValues.add(new OptionValue(trackName, trackName, sourceTracks.contains(trackName) ? "Has source file" : ""));
        }
        Collections.sort(trackValues, new Comparator<OptionValue>() {
            @Override
            public int compare(OptionValue o1, OptionValue o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return addComboBoxOption("trackName", "Track to Export:", trackValues, trackValues.get(0));
    }

    private BooleanOption createExportSequenceOption() {
        return addBooleanOption("exportSequence", "Export sequences in FASTA format", false);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Any stored error blocks the export and is shown as the reason.
        if(errorMessage != null) {
            return errorMessage;
        }
        return null;
    }

    @Override
    public String getOptionsHelp() {
        return "<html><h1>Variant Call Format Exporter</h1><h2>Introduction</h2>This exports files from Geneious " +
                "to the <a href=\"http://samtools.github.io/hts-specs/VCFv4.2.pdf\">Variant Call Format (VCF) v4.2 file " +
                "format</a>." +
                "<h2>Options</h2>" +
                "When exporting to VCF the name of the track for export and the export method must be specified." +
                "<h3>Track to export</h3>" +
                "The track name tells Geneious which track from the set of selected documents should be exported. Geneious will export " +
                "the specified track from each sequence. At present only one track name can be exported at a time." +
                "<h3>Export method</h3><ul><li><b>Original Source VCF</b>: When a VCF file is imported into Geneious a " +
                "record to that file will be held (the source file). Selecting 'Original Source VCF' will export the source file " +
                "without modifications. Any modifications since importing the file into Geneious will not be exported e.g., addition, " +
                "deletion, or modification of annotations.<li>" +
                "<b>Generate New VCF</b>: This option exports the annotations from a single track checking against all documents in " +
                "the provided document set. This method only supports the export of Polymorphism type annotations that were produced by " +
                "Geneious, or whose name match the community standards (see the specification for a list of these). Any other annotations may be " +
                "lost during the export process. </li></ul>" +
                "<h3>Limitations</h3>" +
                "<ul><li>The exporter currently only supports the export of single sample variants and variant calls made relative to " +
                "a reference sequence (i.e., not on de novo assemblies).</li>" +
                "<li>Extracted sequences will no longer be associated with their original source VCF file.</li>" +
                "<li>To export the original source file for multiple documents Batch Export must be used. (File->Export->Batch Export).</li></ul>" +
                "</html>";
    }

    /**
     * True if any track with the given name, or any track at all when the name is null, has a
     * source VCF data file.
     */
    private boolean hasSourceVcfTrack(@Nullable String trackName, Collection<SequenceTrack.Manager> managers) {

        for (SequenceTrack.Manager manager : managers) {
            List<SequenceTrack> tracks = manager.getTracks();
            for (SequenceTrack track : tracks) {
                if((trackName == null || track.getName().equals(trackName)) && track.getTrackDataFile(SOURCE_VCF_OPTION) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getSelectedTrackName() {
        // When no track option was created, the stored error message is returned in place of a
        // track name.
        if(trackNameOption == null) {
            return errorMessage;
        }
        return trackNameOption.getValueAsString();
    }

    /**
     * Needs the track option to exist, which holds only when construction found polymorphism
     * tracks.
     */
    public void setSelectedTrackName(String name) {
        trackNameOption.setValue(new OptionValue(name, name));
    }

    public boolean isSourceVcfExport() {
        return SOURCE_VCF_OPTION.equals(exportMethodOption.getValueAsString());
    }

    /**
     * Accepts only SOURCE_VCF_OPTION or NEW_VCF_OPTION, each paired with the label used in
     * createExportMethodOption.
     */
    public void setExportMethod(String method) {
        if(method.equals(NEW_VCF_OPTION)) {
            exportMethodOption.setValue(new OptionValue(method, "Generate a new VCF"));
        } else if (method.equals(SOURCE_VCF_OPTION)) {
            exportMethodOption.setValue(new OptionValue(method, "Export original source VCF"));
        } else {
            throw new IllegalArgumentException("Unknown export method given. Export methods should be either \"" + SOURCE_VCF_OPTION + "\" or \"" + NEW_VCF_OPTION + "\"");
        }
    }
                         
    public void setExportSequence(boolean exportSequence) {
        exportSequenceOption.setValue(exportSequence);
    }

    public RadioOption<OptionValue> getExportMethodOption() {
        return exportMethodOption;
    }

    public ComboBoxOption<OptionValue> getTrackNameOption() {
        return trackNameOption;
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The checkbox is created last in the constructor, so this works only after construction
     * finished without an error.
     */
    public boolean isExportSequence() {
        return (Boolean) exportSequenceOption.getValue();
    }
}
