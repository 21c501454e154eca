// Stand-in for com.t4l.win.MaskedFileSystemView (Windows file-chooser helper library; not served by any registry).
package com.t4l.win;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * A FileSystemView over the platform's own that masks shell folders: only real directories can be entered, so
 * archives (zip files) and other shell objects the platform shows as folders are listed as plain files.
 */
public class MaskedFileSystemView extends FileSystemView {
    private final FileSystemView platform = FileSystemView.getFileSystemView();

    @Override
    public File createNewFolder(File containingDir) throws IOException {
        return platform.createNewFolder(containingDir);
    }

    @Override
    public Boolean isTraversable(File f) {
        return f.isDirectory();
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        return platform.getFiles(dir, useFileHiding);
    }

    @Override
    public File[] getRoots() {
        return platform.getRoots();
    }

    @Override
    public File getHomeDirectory() {
        return platform.getHomeDirectory();
    }

    @Override
    public File getDefaultDirectory() {
        return platform.getDefaultDirectory();
    }

    @Override
    public String getSystemDisplayName(File f) {
        return platform.getSystemDisplayName(f);
    }

    @Override
    public Icon getSystemIcon(File f) {
        return platform.getSystemIcon(f);
    }

    @Override
    public boolean isRoot(File f) {
        return platform.isRoot(f);
    }
}
