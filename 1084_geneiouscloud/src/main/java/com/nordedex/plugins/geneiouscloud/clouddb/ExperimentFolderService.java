/*
 * Represents an experiment folder in the cloud folder tree. Whether an instance is an experiment
 * root is decided only from its id suffix. When a root is initialized it builds two virtual child
 * folders, Clones and Sequences, whose ids are the root's id plus a fixed suffix, and it announces
 * them to the listener. The children have the EXPERIMENT kind, share the root's root id and shared
 * flag, and are not roots, so they create no further children. An experiment icon replaces the
 * inherited one when its resource loads.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.nucleus.rest.model.FolderInfo;

import java.net.URL;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;

/**
 * Experiment folder; an experiment root gets 2 special virtual sub-folders for clone and sequence results.
 */
public class ExperimentFolderService extends GeneiousCloudFolderService {

    public static final String CLONE_RESULT_TYPE = "Clone Result";
    public static final String SEQUENCE_RESULT_TYPE = "Sequence Result";
    /**
     * Both stay null unless this folder is an experiment root that has been initialized.
     */
    private ExperimentFolderService clonesFolder;
    private ExperimentFolderService sequencesFolder;

    //Yes these are 'hard-coded' but as long as this is consistent that is okay.
    public static final String EXPERIMENT_CLONE_SUFFIX = "-clone";
    /**
     * isExperimentRoot depends on these suffixes, so changing them changes which ids count as
     * roots.
     */
    public static final String EXPERIMENT_SEQUENCE_SUFFIX = "-sequence";

    private static Icons experimentIcon;
    static {
        // If the resource is missing, experimentIcon stays null and _getIcons falls back to the
        // superclass icon.
        URL experimentIconResource = GeneiousCloudFolderService.class.getResource("experiment16.png");
        if(experimentIconResource != null) {
            experimentIcon = new Icons(new ImageIcon(experimentIconResource));
        }
    }

    public ExperimentFolderService(FolderInfo folderInfo, @Nullable String overrideName, String rootUniqueId, boolean isShared) {
        super(folderInfo, overrideName, rootUniqueId, isShared);
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // Only roots get children, which keeps the created sub-folders from creating their own.
        if(isExperimentRoot() ) {
            clonesFolder = createSubFolder(SubFolder.CLONES);
            sequencesFolder = createSubFolder(SubFolder.SEQUENCES);
            listener.childServiceAdded(clonesFolder);
            listener.childServiceAdded(sequencesFolder);
        }
    }

    public boolean isExperimentRoot() {
        String id = getCloudFolderId();
        // A null id is never a root; "abc" is a root, while "abc-clone" and "abc-sequence" are
        // not.
        return id != null && !id.endsWith(EXPERIMENT_CLONE_SUFFIX) && !id.endsWith(EXPERIMENT_SEQUENCE_SUFFIX);
    }

    public ExperimentFolderService getClonesFolder(){
        return clonesFolder;
    }

    public ExperimentFolderService getSequencesFolder(){
        return sequencesFolder;
    }

    public enum SubFolder {
        CLONES,
        SEQUENCES
    }

    private static class HackToNotPadlockOverlay{
        public String description = "When this class exists, Geneious will prevent padlock overlay from cloud folders";
    }

    private static String getExperimentCloneFolderId(String experimentFolderId){
        return experimentFolderId + EXPERIMENT_CLONE_SUFFIX;
    }

    private static String getExperimentSequenceFolderId(String experimentFolderId){
        return experimentFolderId + EXPERIMENT_SEQUENCE_SUFFIX;
    }

    /**
     * For a root with id "abc", CLONES yields id "abc-clone" named "Clones", and SEQUENCES yields
     * "abc-sequence" named "Sequences".
     */
    private ExperimentFolderService createSubFolder(SubFolder type){
        FolderInfo info = new FolderInfo();
        String subfolderName;
        switch (type){
            case CLONES:
                info.setId(getExperimentCloneFolderId(getCloudFolderId()));
                subfolderName = "Clones";
                break;
            case SEQUENCES:
                info.setId(getExperimentSequenceFolderId(getCloudFolderId()));
                subfolderName = "Sequences";
                break;
            default:
                throw new IllegalArgumentException("Unknown subfolder type");
        }
        info.setName(subfolderName);
        info.setKind(FolderInfo.KindEnum.EXPERIMENT);

        // The sub-folder takes this folder's root id and shared flag, so it counts as part of the
        // same root.
        return new ExperimentFolderService(info, subfolderName, getRootUniqueId(), isShared());
    }

    @Override
    protected Icons _getIcons() {
        return experimentIcon == null ? super._getIcons() : experimentIcon;
    }
}
