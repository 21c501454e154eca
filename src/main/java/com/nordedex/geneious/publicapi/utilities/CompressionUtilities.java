package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jebl.util.ProgressListener;

/**
 * Recognises files that hold one compressed file (gzip, or a zip archive with a single file in it) and
 * reads their uncompressed contents.
 */
public class CompressionUtilities {

    private CompressionUtilities() {
    }

    /**
     * The kinds of compression that {@link #getCompressedFile(File)} recognises.
     */
    public enum CompressionMethod {
        GZIP(".gz", ".gzip"),
        ZIP(".zip");

        private final String[] possibleExtensions;

        CompressionMethod(String... possibleExtensions) {
            this.possibleExtensions = possibleExtensions;
        }

        /**
         * @return the file name extensions (with their leading dot) used for files compressed this way
         */
        public String[] getPossibleExtensions() {
            return possibleExtensions.clone();
        }

        boolean hasExtension(String fileName) {
            String lowerCaseName = fileName.toLowerCase();
            for (String extension : possibleExtensions) {
                if (lowerCaseName.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return a wrapper for reading the file's uncompressed contents if the file has a gzip extension and
     * gzip header, or is a zip archive holding exactly one file; otherwise null (also when the file cannot
     * be read).
     */
    public static CompressedFileWrapper getCompressedFile(File file) {
        String name = file.getName();
        if (CompressionMethod.GZIP.hasExtension(name)) {
            return hasGzipFileHeader(file) ? new CompressedFileWrapper(file, CompressionMethod.GZIP) : null;
        }
        if (CompressionMethod.ZIP.hasExtension(name)) {
            return countZipFileEntries(file) == 1 ? new CompressedFileWrapper(file, CompressionMethod.ZIP) : null;
        }
        return null;
    }

    /**
     * @return true if the file starts with the two gzip magic bytes; false if not or if it cannot be read
     */
    public static boolean hasGzipFileHeader(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0x1f && in.read() == 0x8b;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the number of files (not directories) in the zip archive, or -1 if it cannot be read as one
     */
    private static int countZipFileEntries(File file) {
        try (ZipFile zipFile = new ZipFile(file)) {
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (!entries.nextElement().isDirectory()) {
                    count++;
                }
            }
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * A file holding one compressed file.
     */
    public static final class CompressedFileWrapper {
        private final File file;
        private final CompressionMethod method;

        private CompressedFileWrapper(File file, CompressionMethod method) {
            this.file = file;
            this.method = method;
        }

        public CompressionMethod getMethod() {
            return method;
        }

        /**
         * Opens the uncompressed contents. Progress is reported as the compressed file is read.
         *
         * @param progressListener receives progress and may cancel the reading
         * @return a stream of the uncompressed contents, which the caller must close
         */
        public InputStream getUncompressedInputStream(ProgressListener progressListener) throws IOException {
            InputStream compressed = new BufferedInputStream(new ProgressInputStream(progressListener, file));
            try {
                if (method == CompressionMethod.GZIP) {
                    return new GZIPInputStream(compressed);
                }
                ZipInputStream zipInputStream = new ZipInputStream(compressed);
                ZipEntry entry;
                do {
                    entry = zipInputStream.getNextEntry();
                } while (entry != null && entry.isDirectory());
                if (entry == null) {
                    throw new IOException("No file found in zip archive " + file.getName());
                }
                return zipInputStream;
            } catch (IOException e) {
                compressed.close();
                throw e;
            }
        }

        /**
         * @return up to the first maxCharacters characters of the uncompressed contents, decoded with the
         * platform's default character set
         */
        public String getFirstUncompressedCharacters(int maxCharacters) throws IOException {
            try (Reader reader = new InputStreamReader(getUncompressedInputStream(ProgressListener.EMPTY))) {
                char[] buffer = new char[maxCharacters];
                int read = 0;
                while (read < maxCharacters) {
                    int n = reader.read(buffer, read, maxCharacters - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(buffer, 0, read);
            }
        }
    }
}
