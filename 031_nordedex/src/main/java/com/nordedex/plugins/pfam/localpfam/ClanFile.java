/*
 * Names a database "Clans" backed by the file Pfam-C.gz, and returns a ClanParser over the given
 * reader from readRecord.
 */
package com.nordedex.plugins.pfam.localpfam;

import java.io.BufferedReader;
import java.io.IOException;

class ClanFile extends PfamDatabase {
    static final String CLANS_FILE_NAME = "Pfam-C.gz";

    ClanFile() {
        super("Clans", CLANS_FILE_NAME);
    }

    protected StockholmParser readRecord(BufferedReader reader) throws IOException {
        return new ClanParser(reader);
    }
}
