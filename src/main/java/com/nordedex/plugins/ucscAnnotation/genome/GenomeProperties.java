/*
 * Reads a key=value properties stream into four optional settings. A key that never appears leaves
 * its field null.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jebl.util.Cancelable;

public class GenomeProperties {

    private String cytobandFile = null;
    private String geneFile = null;
    private String chrAliasFile = null;
    private String sequenceLocation = null;

    GenomeProperties(Cancelable cancelable, InputStream propertiesFileStream) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(propertiesFileStream));
            String line;
            // Cancelling stops reading early, which leaves any keys not yet reached null.
            while ((line = reader.readLine()) != null && ! cancelable.isCanceled()) {
                if(TestGeneious.isRunningTest()) {
                    GeneralUtilities.println("read line [" + line + "]");
                }
                // Only lines that split into exactly two parts are used. "key=a=b" has three parts
                // and "key=" has one (split drops the trailing empty string), so both are skipped.
                // Unknown keys are ignored, and for a repeated key the last value wins.
                String[] split = line.split("=");
                if(split.length != 2) {
                    continue;
                }
                String key = split[0];
                String value = split[1];
                if(key.equals("cytobandFile")) {
                    cytobandFile = value;
                } else if(key.equals("geneFile")) {
                    geneFile = value;
                } else if(key.equals("chrAliasFile")) {
                    chrAliasFile = value;
                } else if(key.equals("sequenceLocation")) {
                    sequenceLocation = value;
                }
            }
        } finally {
            // reader is still null if building it threw. Closing it also closes the given stream.
            if(reader != null) {
                reader.close();
            }
        }
    }

    public String getCytobandFile() {
        return cytobandFile;
    }

    public String getGeneFile() {
        return geneFile;
    }

    public String getChrAliasFile() {
        return chrAliasFile;
    }

    public String getSequenceLocation() {
        return sequenceLocation;
    }
}
