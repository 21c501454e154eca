/*
 * Loads the taxon ids listed one per line in the classpath resource /microbial_ids.txt into a set
 * of "taxid:"-prefixed strings.
 */
package com.nordedex.plugins.ncbi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class TaxaNames {

    public static Set readTaxaIds ()
    {
        Set taxaNames = new HashSet();

        BufferedReader fileReader = null;
        try {
            // A missing resource gives an empty set rather than an error; read errors are printed
            // and the ids read so far are returned.
            URL fileURL = TaxaNames.class.getResource("/microbial_ids.txt");
            if (fileURL != null) {
                fileReader = new BufferedReader(new InputStreamReader(fileURL.openStream()));

                String taxaId = fileReader.readLine();
                while (taxaId != null) {

                        String taxaIdWithTag= "taxid:"+taxaId;

                        // skip blank lines
                        if (taxaId.trim().length() > 0) {
                            // Duplicates are reported on standard output and kept once; lines are
                            // not trimmed before tagging, so "123 " gives "taxid:123 ".
                            if (taxaNames.contains(taxaIdWithTag)) {
                                System.out.println("duplicate taxon id = " + taxaIdWithTag);
                            } else {
                                taxaNames.add(taxaIdWithTag);
                            }
                        }
                    taxaId = fileReader.readLine();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Any exception from closing is swallowed, which also covers the case where no
                // reader was opened.
                fileReader.close();
            } catch (Exception e) {}
        }

        return taxaNames;


    }
}
