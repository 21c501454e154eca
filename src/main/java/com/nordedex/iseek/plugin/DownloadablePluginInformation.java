package com.nordedex.iseek.plugin;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * One plugin offered on a plugin list (DownloadablePlugins.xml): its id, name and description and
 * the versions that can be downloaded for this platform.
 * <p>
 * Format of an entry: {@code <plugin id=".." exciting="true|false" restricted="true|false">} with children {@code name},
 * {@code description}, optional {@code browserDownloadUrl}, and {@code version} elements with the
 * attributes {@code number}, {@code minimumApiVersion}, {@code maximumApiVersion}, {@code beta} and
 * {@code hidden}, the children {@code summary}, {@code updateSummary} and {@code changes}, and
 * {@code file} elements each holding a {@code url} and the {@code platform}s it is for ("All" for
 * every platform).
 */
public class DownloadablePluginInformation {
    private final String pluginId;
    private final String name;
    private final String description;
    private final boolean exciting;
    private final boolean custom;
    private boolean restricted;
    private final URL browserDownloadUrl;
    private final List<PluginVersion> versions = new ArrayList<PluginVersion>();

    private DownloadablePluginInformation(String pluginId, String name, String description, boolean exciting, boolean custom, URL browserDownloadUrl) {
        this.pluginId = pluginId;
        this.name = name;
        this.description = description;
        this.exciting = exciting;
        this.custom = custom;
        this.browserDownloadUrl = browserDownloadUrl;
    }

    /**
     * @param custom true if the entry comes from a custom (non-official) plugin list
     * @return the plugin, or null if the entry is incomplete or has no version for this platform
     */
    public static DownloadablePluginInformation fromXml(Element element, boolean custom) {
        String pluginId = element.getAttributeValue("id");
        String name = element.getChildTextTrim("name");
        if (pluginId == null || name == null) {
            return null;
        }
        URL browserDownloadUrl;
        try {
            String browserUrl = element.getChildTextTrim("browserDownloadUrl");
            browserDownloadUrl = browserUrl == null || browserUrl.isEmpty() ? null : new URL(browserUrl);
        } catch (MalformedURLException e) {
            return null;
        }
        String description = element.getChildText("description");
        DownloadablePluginInformation plugin = new DownloadablePluginInformation(pluginId, name, description == null ? "" : description,
                Boolean.parseBoolean(element.getAttributeValue("exciting")), custom, browserDownloadUrl);
        plugin.restricted = Boolean.parseBoolean(element.getAttributeValue("restricted"));
        for (Object child : element.getChildren("version")) {
            PluginVersion version = plugin.parseVersion((Element) child);
            if (version != null) {
                plugin.versions.add(version);
            }
        }
        if (plugin.versions.isEmpty()) {
            return null;
        }
        // latest first
        Collections.sort(plugin.versions, (a, b) -> VersionNumberUtilities.compare(b.getVersion(), a.getVersion()));
        return plugin;
    }

    /**
     * @return the version, or null if it is incomplete or has no download for this platform
     */
    private PluginVersion parseVersion(Element element) {
        String number = element.getAttributeValue("number");
        String minimumApiVersion = element.getAttributeValue("minimumApiVersion");
        String maximumApiVersion = element.getAttributeValue("maximumApiVersion");
        if (number == null || minimumApiVersion == null || maximumApiVersion == null) {
            return null;
        }
        URL downloadUrl = null;
        String platform = Utils.getPlatform().name();
        files:
        for (Object fileChild : element.getChildren("file")) {
            Element file = (Element) fileChild;
            for (Object platformChild : file.getChildren("platform")) {
                String filePlatform = ((Element) platformChild).getTextTrim();
                if (filePlatform.equalsIgnoreCase("All") || filePlatform.equalsIgnoreCase(platform)) {
                    try {
                        downloadUrl = new URL(file.getChildTextTrim("url"));
                    } catch (MalformedURLException e) {
                        return null;
                    }
                    break files;
                }
            }
        }
        if (downloadUrl == null) {
            return null;
        }
        try {
            return new PluginVersion(number, minimumApiVersion, Integer.parseInt(maximumApiVersion.trim()),
                    Boolean.parseBoolean(element.getAttributeValue("beta")), Boolean.parseBoolean(element.getAttributeValue("hidden")),
                    textOf(element, "summary"), textOf(element, "updateSummary"), textOf(element, "changes"), downloadUrl);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String textOf(Element element, String childName) {
        String text = element.getChildText(childName);
        return text == null ? "" : text;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return true if the plugin is one of the note-worthy ones announced even to users who only
     *         want to hear about those
     */
    public boolean isExciting() {
        return exciting;
    }

    /**
     * @return true if the plugin only works with a purchased (Pro) licence
     */
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * @return true if the plugin comes from a custom plugin list
     */
    public boolean isCustom() {
        return custom;
    }

    /**
     * @return the page the plugin must be downloaded from with a web browser, or null if it can be
     *         downloaded directly
     */
    public URL getBrowserDownloadUrl() {
        return browserDownloadUrl;
    }

    /**
     * @param includeBeta whether beta versions count
     * @return true if a version runs with this version of the application
     */
    public boolean isCompatible(boolean includeBeta) {
        for (PluginVersion version : versions) {
            if ((includeBeta || !version.isBeta()) && version.isSupported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The primary version is the latest supported release. The secondary version is the latest
     * supported beta if it is newer than that, otherwise the primary version.
     *
     * @param secondary          true for the secondary version
     * @param betaWhenNoRelease  true to use the latest beta as the primary version of a plugin that
     *                           has no supported release
     * @return the version, or null if there is none
     */
    public PluginVersion getPluginVersion(boolean secondary, boolean betaWhenNoRelease) {
        PluginVersion release = null;
        PluginVersion beta = null;
        for (PluginVersion version : versions) {
            if (!version.isSupported()) {
                continue;
            }
            if (version.isBeta()) {
                if (beta == null) {
                    beta = version;
                }
            } else if (release == null) {
                release = version;
            }
        }
        PluginVersion primary = release != null ? release : (betaWhenNoRelease ? beta : null);
        if (!secondary) {
            return primary;
        }
        if (beta != null && (release == null || VersionNumberUtilities.compare(beta.getVersion(), release.getVersion()) > 0)) {
            return beta;
        }
        return primary;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * One downloadable version of the plugin.
     */
    public class PluginVersion {
        private final String version;
        private final String minimumApiVersion;
        private final int maximumApiVersion;
        private final boolean beta;
        private final boolean hidden;
        private final String summary;
        private final String updateSummary;
        private final String changes;
        private final URL downloadUrl;

        private PluginVersion(String version, String minimumApiVersion, int maximumApiVersion, boolean beta, boolean hidden,
                              String summary, String updateSummary, String changes, URL downloadUrl) {
            this.version = version;
            this.minimumApiVersion = minimumApiVersion;
            this.maximumApiVersion = maximumApiVersion;
            this.beta = beta;
            this.hidden = hidden;
            this.summary = summary;
            this.updateSummary = updateSummary;
            this.changes = changes;
            this.downloadUrl = downloadUrl;
        }

        public DownloadablePluginInformation getPluginInformation() {
            return DownloadablePluginInformation.this;
        }

        public String getVersion() {
            return version;
        }

        public boolean isBeta() {
            return beta;
        }

        /**
         * @return true if this version is not announced to users who don't have the plugin
         */
        public boolean isHidden() {
            return hidden;
        }

        public URL getDownloadUrl() {
            return downloadUrl;
        }

        /**
         * @return true if this version runs with this version of the application
         */
        public boolean isSupported() {
            try {
                return LoadPlugins.isMinimumApiVersionSupported(minimumApiVersion) && LoadPlugins.isMaximumApiVersionSupported(maximumApiVersion);
            } catch (IllegalArgumentException e) {
                // a minimum API version that is not of the form x.y
                return false;
            }
        }

        /**
         * @return html describing the plugin, for announcing it
         */
        public String getSummary() {
            return summary.isEmpty() ? getDescription() : summary;
        }

        /**
         * @return html describing what this version changes, for announcing it as an update
         */
        public String getUpdateSummary() {
            return updateSummary.isEmpty() ? getUpdateDescription() : updateSummary;
        }

        /**
         * @return html with the plugin's name, version and description
         */
        public String getDescription() {
            return "<html><b>" + name + "</b> " + version + (beta ? " (beta)" : "") + "<br><br>" + description + "</html>";
        }

        /**
         * @return html with the plugin's name, version and the changes in this version
         */
        public String getUpdateDescription() {
            return "<html><b>" + name + "</b> " + version + (beta ? " (beta)" : "") + "<br><br>"
                    + (changes.isEmpty() ? description : changes) + "</html>";
        }

        @Override
        public String toString() {
            return name + " " + version;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PluginVersion && toString().equals(o.toString())
                    && pluginId.equals(((PluginVersion) o).getPluginInformation().getPluginId());
        }

        @Override
        public int hashCode() {
            return (pluginId + " " + version).hashCode();
        }
    }
}
