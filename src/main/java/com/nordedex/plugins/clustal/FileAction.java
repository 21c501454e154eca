package com.nordedex.plugins.clustal;

/**
 * Something the user can do when an external program file could not be run, such as locating
 * the program or reading how to install it. Its label is shown as a button in the error dialog.
 */
public abstract class FileAction {

    protected final String programName;
    protected final String fileName;

    /**
     * @param programName the program's display name
     * @param fileName    the name of the program's executable file
     */
    public FileAction(String programName, String fileName) {
        this.programName = programName;
        this.fileName = fileName;
    }

    /**
     * @return the text of this action's button
     */
    public abstract String getLabel();

    /**
     * Carries out the action.
     */
    public abstract void perform();

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Tells the user how to install the program by hand.
     */
    public abstract static class ManualInstall extends FileAction {

        public ManualInstall(String programName, String fileName) {
            super(programName, fileName);
        }

        @Override
        public String getLabel() {
            return "Install " + programName + " manually";
        }
    }
}
