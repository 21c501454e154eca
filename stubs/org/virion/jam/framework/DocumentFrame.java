// Stand-in for org.virion.jam.framework.DocumentFrame (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A frame that shows a document, which can be read from and written to a file. Closing goes
 * through {@link #requestClose()}, which asks {@link #canClose()} first.
 */
public abstract class DocumentFrame extends AbstractFrame {
    private File documentFile;

    protected DocumentFrame() {
    }

    /**
     * Builds the frame's contents.
     */
    protected abstract void initializeComponents();

    /**
     * @return whether the file was read
     */
    protected abstract boolean readFromFile(File file) throws IOException;

    /**
     * @return whether the file was written
     */
    protected abstract boolean writeToFile(File file) throws IOException;

    /**
     * @return whether the frame may be closed now
     */
    public boolean canClose() {
        return true;
    }

    /**
     * Closes the frame if {@link #canClose()} allows.
     *
     * @return whether the frame was closed
     */
    public boolean requestClose() {
        if (!canClose()) {
            return false;
        }
        dispose();
        return true;
    }

    /**
     * Writes the document to its file, asking for one first if it has none.
     *
     * @return whether the document was written
     */
    public boolean doSave() {
        if (documentFile == null) {
            return doSaveAs();
        }
        return write(documentFile);
    }

    /**
     * Asks for a file and writes the document to it.
     *
     * @return whether the document was written
     */
    public boolean doSaveAs() {
        JFileChooser chooser = new JFileChooser();
        if (documentFile != null) {
            chooser.setSelectedFile(documentFile);
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        return write(chooser.getSelectedFile());
    }

    private boolean write(File file) {
        try {
            if (writeToFile(file)) {
                documentFile = file;
                return true;
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not write " + file + ": " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }
}
