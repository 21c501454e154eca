/*
 * Reads Custom BLAST install settings from the "customBlast" property file, and chooses which
 * entries name the download for the running platform. A static initializer creates exactly one
 * Windows or Unix subclass instance when the class loads, and getInstance returns it. On Windows
 * one name serves as zipped name, unzipped name and file name. On other platforms the keys carry a
 * prefix built from OS family and JVM data model, such as "Linux_64_ZIPPEDNAME".
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.utilities.Utils;

abstract class LocalBlastProperties extends FileDatabaseProperties {
    @Override
    protected String getPropertyFileName() {
        return "customBlast";
    }

    protected long getDefaultUpdateInterval() {
        // In milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        return 86400000;    //1 day
    }

    protected abstract String getZippedName();

    protected abstract String getUnzippedName();

    /**
     * Private, so only the two nested subclasses can extend it.
     */
    private LocalBlastProperties() {
    }

    private static LocalBlastProperties instance;
    static {
    // The platform is checked once here; the chosen variant stays for the life of the class.
    instance = Utils.getPlatform().equals(Utils.Platform.Windows) ? new WindowsLocalBlastProperties() : new UnixLocalBlastProperties();
    }
    static LocalBlastProperties getInstance() {
        return instance;
    }

    String getDomain() {
        return get("BLAST_DOMAIN");
    }

    String getDirectory() {
        return get("BLAST_DIRECTORY");
    }

    String getVersion() {
        return get("BLAST_VERSION");
    }


    private static class WindowsLocalBlastProperties extends LocalBlastProperties {

        private WindowsLocalBlastProperties() {
            super();
        }

        @Override
        protected String getDatabaseFileName() {
            // The key includes the JVM data model, for example "Windows_64_NAME" on a 64-bit JVM.
            return get("Windows_" + System.getProperty("sun.arch.data.model") + "_NAME");
        }

        @Override
        protected Class<? extends FileDatabaseFile> getFileClass() {
            return BlastInstallFile.class;
        }

        /**
         * Both remote and local size report the same value.
         */
        public double getRemoteSize() {
            return getSize();
        }

        public double getLocalSize() {
            return getSize();
        }

        @Override
        protected String getZippedName() {
            return getDatabaseFileName();
        }

        @Override
        protected String getUnzippedName() {
            return getDatabaseFileName();
        }
    }

    private static class UnixLocalBlastProperties extends LocalBlastProperties {

        private UnixLocalBlastProperties() {
        }

        /**
         * Both Solaris variants share the "Solaris" prefix. Any platform not listed throws
         * IllegalStateException here, at the first name lookup rather than at construction.
         */
        private String getPlatformPrefix() {
            String platformName;
            switch(Utils.getPlatform()) {
                case SolarisSparc:
                case SolarisX86:
                    platformName = "Solaris";
                    break;
                case Linux:
                    platformName = "Linux";
                    break;
                case MacOS:
                    platformName = "MacOS";
                    break;
                default:
                    throw new IllegalStateException("Unspported operating system");
            }
            platformName += "_" + System.getProperty("sun.arch.data.model");
            return platformName;
        }

        @Override
        protected Class<? extends FileDatabaseFile> getFileClass() {
            return BlastInstallFile.class;
        }

        @Override
        protected String getZippedName() {
            return get(getPlatformPrefix() + "_ZIPPEDNAME");
        }

        @Override
        protected String getUnzippedName() {
            return get(getPlatformPrefix() + "_UNZIPPEDNAME");
        }

        @Override
        protected String getDatabaseFileName() {
            // The database file name is the zipped name, so the file tracked by the database is
            // the archive.
            return get(getPlatformPrefix() + "_ZIPPEDNAME");
        }

        /**
         * Remote size is the archive's size, while local size is the unpacked size.
         */
        public double getRemoteSize() {
            return getZippedSize();
        }

        public double getLocalSize() {
            return getUnzippedSize();
        }
    }
}
