package com.nordedex.plugins.fileimportexport.samimporter;

/**
 * One reference section of a SAM/BAM file: the reference name and length from the header, and how
 * many mapped records fall on it.
 */
class SectionInfo {
    final String name;
    final int length;
    int recordCount = 0;
    /** Set once the reference of this section was made blank because no reference source was given. */
    boolean blankReference = false;

    SectionInfo(String name, int length) {
        this.name = name;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public int getRecordCount() {
        return recordCount;
    }
}
