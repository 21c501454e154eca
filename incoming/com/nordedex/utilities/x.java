package com.nordedex.utilities;

import java.io.File;

public class x {

    private x() {
    }

    /**
     * @return the file with the given path
     */
    public static File a(String path) {
        return new File(path);
    }
}
