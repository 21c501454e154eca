package com.nordedex.utilities;

import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The options in a launcher ".vmoptions" file, one per line; blank lines and lines starting with '#'
 * are skipped. The file is read each time it is iterated.
 */
public class VmOptionsFileReader implements Iterable<String> {

    private final File file;

    public VmOptionsFileReader(File file) {
        this.file = file;
    }

    /**
     * @throws RuntimeIOException if the file cannot be read
     */
    @Override
    public Iterator<String> iterator() {
        List<String> options = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String option = line.trim();
                if (!option.isEmpty() && !option.startsWith("#")) {
                    options.add(option);
                }
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
        return options.iterator();
    }
}
