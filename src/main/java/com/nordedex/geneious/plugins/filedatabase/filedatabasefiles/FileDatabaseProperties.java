/*
 * Describes one database file through a properties resource that UpdatingProperties can refresh.
 * Subclasses supply a base name, which fixes the resource filename, the preference prefix and the
 * directory of the local copy. The properties then provide size entries keyed by the database file
 * name. The default copy is read from the classpath via getFileClass, and the updated copy lives
 * in the user data directory.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.geneious.common.updatedProperties.UpdatingProperties;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * a 'properties' class for an actual file 
 */
public abstract class FileDatabaseProperties extends UpdatingProperties {

        /**
         * the base name of the properties file
         */
        protected abstract String getPropertyFileName();

        /**
         * the name of the file itself that we are recording properties about
         */
        protected abstract String getDatabaseFileName();

        /**
         * the number of milliseconds between updates
         */
        @Override
        protected abstract long getDefaultUpdateInterval();

        protected String getFilename() {
            // Example: base name "taxonomy" gives "taxonomy.properties".
            return getPropertyFileName() + ".properties";
        }

        @Override
        protected String getFileLocationOnline() {
            return "http://www.updates.example/assets/"+getFilename();
        }

        @Override
        protected InputStream getDefaultInputStream() {
            String filename = getFilename();
            // The leading "/" makes the lookup start at the classpath root rather than at the
            // class's package.
            InputStream inputStream = getFileClass().getResourceAsStream("/"+filename);
            if(inputStream == null) {
                throw new RuntimeException("Couldn't find inputStream for " + filename);
            }
            return inputStream;
        }

        protected abstract Class<? extends FileDatabaseFile> getFileClass();

        @Override
        protected File getUpdatedFile() {
            List<String> standardPropertiesDirectoryPath = Arrays.asList("resources","standardPlugins",getPropertyFileName(), getFilename());
            // Creates each missing ancestor directory in turn: resources, then
            // resources/standardPlugins, then resources/standardPlugins/<base name>. The subList
            // stops before the filename, so the file itself is not created here.
            for (int i = 1; i < standardPropertiesDirectoryPath.size(); i++) {
                File f = DataDirectory.getFileInUserDataDirectory(StringUtilities.join(File.separator, standardPropertiesDirectoryPath.subList(0,i)));
                if(!f.exists()) {
                    f.mkdir();
                }
            }
            return DataDirectory.getFileInUserDataDirectory(StringUtilities.join(File.separator, standardPropertiesDirectoryPath));
        }
        @Override
        protected String getPreferencePrefix() {
            // The prefix is the upper-cased base name, so "taxonomy" gives "TAXONOMY".
            return getPropertyFileName().toUpperCase();
        }


        /**
         * the size in bytes of the file we are referencing; throws if the properties have no entry for this file
         */
        protected double getSize() {
            // Entries are stored in megabytes under <database file name>_SIZE and converted with a
            // factor of 1,000,000, so "2.5" gives 2,500,000. A missing key is turned into the -1
            // sentinel, so an entry that is literally -1 is rejected the same way. A non-numeric
            // entry fails in Double.valueOf.
            String sizeReferenceString = get(getDatabaseFileName() + "_SIZE");
            double memoryInMegabytes = sizeReferenceString == null ? -1 : Double.valueOf(sizeReferenceString);
            if (memoryInMegabytes == -1) {
                throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName() + ") in the properties");
            }
            return memoryInMegabytes * (double) 1000000;
        }
        protected double getUnzippedSize() {
            // Same conversion and failure rules as getSize, read from the _UNZIPPEDSIZE entry.
            String sizeReferenceString = get(getDatabaseFileName() + "_UNZIPPEDSIZE");
            double memoryInMegabytes = sizeReferenceString == null ? -1 : Double.valueOf(sizeReferenceString);
            if (memoryInMegabytes == -1) {
                throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName() + ") in the properties");
            }
            return memoryInMegabytes * (double) 1000000;
        }
        protected double getZippedSize() {
            // Same again for the _ZIPPEDSIZE entry.
            String sizeReferenceString = get(getDatabaseFileName() + "_ZIPPEDSIZE");
            double memoryInMegabytes = sizeReferenceString == null ? -1 : Double.valueOf(sizeReferenceString);
            if (memoryInMegabytes == -1) {
                throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName() + ") in the properties");
            }
            return memoryInMegabytes * (double) 1000000;
        }

        public abstract double getRemoteSize();

        /**
         * size of the files in bytes
         */
        public abstract double getLocalSize();
}
