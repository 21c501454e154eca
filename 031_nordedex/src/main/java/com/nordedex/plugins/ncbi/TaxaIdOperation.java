/*
 * Holds one shared static path to a results file.
 */
package com.nordedex.plugins.ncbi;

import java.io.File;

public class TaxaIdOperation {
    public static File resultsFile = new File("C:\\results.txt");
}
