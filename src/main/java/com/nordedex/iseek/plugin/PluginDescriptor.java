/*
 * Reads plugin listings from XML elements and builds display and version-selection data from them.
 * PluginDescriptor.parse builds a descriptor whose versions are first filtered to those offering a
 * download for the current platform, and returns null when none do. Each PluginVersion keeps a
 * reference back to its descriptor, which its HTML builders read for name, authors, tags and
 * screenshot. Compatibility checks and the choice of latest version rely on AppDirectories and
 * VersionNumberUtilities. Descriptors and versions compare equal by their text forms.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.VersionNumberUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class PluginDescriptor {
    private final String name;
    private final String className;
    private final String description;
    private final String authors;
    private final List<String> categories;
    private final URL screenshotUrl;
    private final boolean noteWorthy;
    private final boolean payFor;
    private final boolean proOnly;
    private final List<PluginVersion> versions;
    private final Date releaseDate;
    /**
     * Shared parser for release dates; every use locks on it, because a SimpleDateFormat cannot be
     * shared between threads without locking.
     */
    protected static final DateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Versions are parsed first, so a listing with no version for this platform fails early with
     * UnsupportedPlatfromException. A missing name, className, description or authors child, or a
     * missing isNoteWorthy, isProOnly or releaseDate attribute, makes JDOM return null and the
     * constructor throw. Malformed URLs and dates are rethrown unchecked.
     */
    private PluginDescriptor(Element source) throws UnsupportedPlatfromException {
        List<Element> versionList = new ArrayList<Element>(source.getChildren("version"));

        versions = new ArrayList<PluginVersion>();
        //noinspection unchecked
        for (Element e : versionList) {
            try {
                // Versions without a matching download are dropped one by one; this is passed
                // before its fields are set, which works because PluginVersion only stores the
                // reference.
                versions.add(new PluginVersion(e, this));
            } catch (UnsupportedPlatfromException ignore) {}
        }
        if (versions.isEmpty()) throw new UnsupportedPlatfromException();

        name = source.getChild("name").getText();
        className = source.getChild("className").getText();
        description = source.getChild("description").getText();
        authors = source.getChild("authors").getText();

        categories = new ArrayList<String>();
        //noinspection unchecked
        for (Element e : new ArrayList<Element>(source.getChildren("category"))) {
            categories.add(e.getText());
        }

        Element url = source.getChild("screenshotUrl");
        if (url != null) {
            try {
                screenshotUrl = new URL(url.getText());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        } else {
            screenshotUrl = null;
        }

        noteWorthy = Boolean.parseBoolean(source.getAttribute("isNoteWorthy").getValue());
        proOnly = Boolean.parseBoolean(source.getAttribute("isProOnly").getValue());

        // isPayFor is optional and defaults to false.
        Attribute payForAttribute = source.getAttribute("isPayFor");
        if (payForAttribute != null) {
            payFor = Boolean.parseBoolean(payForAttribute.getValue());
        }
        else {
            payFor = false;
        }

        try {
            synchronized(RELEASE_DATE_FORMAT) {
                releaseDate = RELEASE_DATE_FORMAT.parse(source.getAttribute("releaseDate").getValue());
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null only for an unsupported platform; other parse failures still propagate as
     * runtime exceptions.
     */
    static public PluginDescriptor parse(Element element) {
        try {
            return new PluginDescriptor(element);
        } catch (UnsupportedPlatfromException e) {
            return null;
        }
    }

    /**
     * One release of a plugin; construction fails with UnsupportedPlatfromException when no file
     * entry fits the current platform.
     */
    public static class PluginVersion {
        private final String pluginVersion;
        private final String changes;
        private final Date releaseDate;
        private final boolean beta;
        private final URL downloadUrl;
        private final String minimumApiVersion;
        /**
         * The minimum is kept as text and the maximum as a number; isSupported passes each one to
         * its own AppDirectories check.
         */
        private final int maximumApiVersion;
        private final PluginDescriptor plugin;

        private PluginVersion(Element source, PluginDescriptor plugin) throws UnsupportedPlatfromException {
            this.plugin = plugin;
            pluginVersion = source.getAttribute("pluginVersion").getValue();
            try {
                synchronized(RELEASE_DATE_FORMAT) {
                    releaseDate = RELEASE_DATE_FORMAT.parse(source.getAttribute("releaseDate").getValue());
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            minimumApiVersion = source.getAttribute("minimumApiVersion").getValue();
            maximumApiVersion = Integer.parseInt(source.getAttribute("maximumApiVersion").getValue());
            beta = Boolean.parseBoolean(source.getAttribute("isBeta").getValue());
            changes = source.getChild("changes").getText();

            //noinspection unchecked
            List<Element> downloadElements = source.getChildren("file");
            URL downloadUrl = null;
            // Use the first file whose platforms include "All" or the current platform
            downloads: for (Element downloadElement : downloadElements) {
                //noinspection unchecked
                for (Element platformElement : new ArrayList<Element>(downloadElement.getChildren("platform"))) {
                    String platform = platformElement.getText();
                    // Platform names match case-insensitively, and the labeled break leaves both
                    // loops at the first match; so if an earlier file lists only another platform
                    // and a later one lists All, the later file's url is used.
                    if (platform.equalsIgnoreCase("All") || platform.equalsIgnoreCase(EdtUtilities.getCurrentPlatform().toString())) {
                        try {
                            downloadUrl = new URL(downloadElement.getChild("url").getText());
                        } catch (MalformedURLException e) {
                            throw new RuntimeException(e);
                        }
                        break downloads;
                    }
                }
            }
            // A version with no matching file is rejected, and the descriptor skips it.
            if (downloadUrl == null) throw new UnsupportedPlatfromException();
            this.downloadUrl = downloadUrl;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        public String getChanges() {
            return changes;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public boolean isBeta() {
            return beta;
        }

        public URL getDownloadUrl() {
            return downloadUrl;
        }

        public String getMinimumApiVersion() {
            return minimumApiVersion;
        }

        public int getMaximumApiVersion() {
            return maximumApiVersion;
        }

        public PluginDescriptor getPlugin() {
            return plugin;
        }

        public String getSummaryHtml() {
            return buildHtml(false);
        }

        public String getDetailsHtml() {
            return buildHtml(true);
        }

        /**
         * The summary form (includeChanges false) shows authors, description, categories and a
         * screenshot cell; the details form shows the changes text instead and no screenshot. Both
         * forms show name, tags, version and release date.
         */
        private String buildHtml(boolean includeChanges) {
            String image = "";
            if (getPlugin().getScreenshotUrl() != null) {
                image = "<img src=\"" + getPlugin().getScreenshotUrl() + "\" width=\"200\" height=\"140\">";
            }
            String tags = "";
            // The pro-only tag appears only when the running application is not the pro version.
            if (getPlugin().isProOnly() && !License.isProVersion()) {
                tags = " (" + License.proVersionSuffix() + " only)";
            }
            if(getPlugin().isPayFor()) {
                tags += " (requires plugin license)";
            }

            if(isBeta()) {
                tags += " <font color=\"red\">Beta</font>";
            }

            String categoriesText = plugin.getCategoriesText();

            String html = "<html><table><tr><td><b>" + plugin.getName() + "</b>" + tags;
            if (!includeChanges) {
                html += "<br>Authors: " + plugin.getAuthors() + "<br><br></td></tr><tr>";
                html += "<td valign=top>";
                html += plugin.getDescription() + "<br>" + (categoriesText.length() > 0 ? "Categories: " + categoriesText + "<br>" : "");
            } else {
                html += "</td></tr><tr><td valign=top>";
            }
            html += (includeChanges && getChanges().length() > 0 ? "<b>Changes</b>:<br>" + getChanges() + "<br>" : "");
            // A new formatter is made on each call, so the shared RELEASE_DATE_FORMAT and its lock
            // are not involved here.
            html += "<br>Version: " + getPluginVersion() + "<br>" +
                    "Release date: " + new SimpleDateFormat("dd MMM yyyy").format(getReleaseDate()) + "<br>" +
                    "</td>";
            if (!includeChanges) html += "<td valign=top>" + image + "</td>";
            html += "</tr></table></html>";
            return html;
        }

        /**
         * Both the minimum and the maximum API version must be accepted.
         */
        public boolean isSupported() {
            return AppDirectories.supportsMinimumApiVersion(getMinimumApiVersion()) && AppDirectories.supportsMaximumApiVersion(getMaximumApiVersion());
        }

        public String toString() {
            return getPlugin().toString() + " version " + pluginVersion;
        }

        /**
         * Equality uses the toString text, so two versions match when plugin name, authors,
         * description and version string all match; hashCode hashes the same text so the two stay
         * consistent.
         */
        public boolean equals(Object o) {
            if (!(o instanceof PluginVersion)) return false;
            return toString().equals(o.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * One version of a plugin as offered for download: the plugin's description plus that version.
     */
    public static class DownloadablePlugin {
        private final PluginVersion version;

        public DownloadablePlugin(PluginVersion version) {
            this.version = version;
        }

        public PluginVersion getVersion() {
            return version;
        }

        public PluginDescriptor getDescriptor() {
            return version.getPlugin();
        }

        public boolean isBeta() {
            return version.isBeta();
        }

        /**
         * @return html describing the plugin and this version, for a plugin not yet installed
         */
        public String getInfoHtml() {
            return version.getSummaryHtml();
        }

        /**
         * @return html listing this version's changes, for an update of an installed plugin
         */
        public String getUpdateInfoHtml() {
            return version.getDetailsHtml();
        }

        public String toString() {
            return version.toString();
        }

        /**
         * Delegates to the version's equality, so wrappers of equal versions are equal.
         */
        public boolean equals(Object o) {
            return o instanceof DownloadablePlugin && version.equals(((DownloadablePlugin) o).version);
        }

        public int hashCode() {
            return version.hashCode();
        }
    }

    /**
     * Checked signal used only inside this class, raised when no download fits the current
     * platform.
     */
    private static class UnsupportedPlatfromException extends Exception {}

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthors() {
        return authors;
    }


    /**
     * Appends ", " after each category and then drops the last two characters; for example,
     * categories Cloning and Tools give "Cloning, Tools". Returns an empty string when there are
     * none.
     */
    public String getCategoriesText() {
        if (categories.isEmpty()) return "";
        StringBuilder text = new StringBuilder();
        for (String category : categories) {
            text.append(category).append(", ");
        }
        return text.toString().substring(0, text.length() - 2);
    }

    public URL getScreenshotUrl() {
        return screenshotUrl;
    }

    public boolean isNoteWorthy() {
        return noteWorthy;
    }

    /**
     * @return whether the plugin is highlighted as noteworthy (same as {@link #isNoteWorthy()})
     */
    public boolean isExciting() {
        return noteWorthy;
    }

    /**
     * @return the categories as one comma-separated text
     */
    public String getCategories() {
        return getCategoriesText();
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public boolean isPayFor() {
        return payFor;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    /**
     * True if any version passes the beta filter and isSupported; the search stops at the first
     * such version.
     */
    public boolean hasCompatibleVersion(boolean includeBeta) {
        for (PluginVersion version : versions) {
            if (includeBeta || !version.isBeta()) {
                if (version.isSupported()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Among versions passing the same filters, keeps the one VersionNumberUtilities ranks highest.
     * On a tie the earlier version in listing order stays, and null means none qualified.
     */
    public PluginVersion getLatestVersion(boolean includeBeta) {
        PluginVersion bestVersion = null;
        for (PluginVersion version : versions) {
            if (includeBeta || !version.isBeta()) {
                if (version.isSupported()) {
                    if (bestVersion == null ||
                            VersionNumberUtilities.compare(version.getPluginVersion(), bestVersion.getPluginVersion()) > 0) {
                        bestVersion = version;
                    }
                }
            }
        }
        return bestVersion;
    }

    @Override
    public String toString() {
        return name + " by " + authors + ": " + description;
    }

    /**
     * Descriptors are equal when name, authors and description match; versions, categories and
     * flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PluginDescriptor)) return false;
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

}
