/*
 * Gathers system details for a support message: the program version, OS name and version, Java
 * version and data model, VM options, a license key hash, the installed plugin names and a dump of
 * running threads. All values are read once, when an instance is constructed, so they show the
 * state at that moment. toString renders them as an HTML bullet list for display, and toElement
 * builds the XML block sent with the message.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.utilities.ThreadDump;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/*
 * Representation of the additional system information included when sending feedback or reporting bugs.
 */
class AdditionalInformation {
    /**
     * Reads the OS name and version from system properties when the object is built.
     */
    private static class OperatingSystemInfo {
        private final String osName = System.getProperty("os.name");
        private final String osVersion = System.getProperty("os.version");

        @Override
        public String toString() {
            // Joined with a space, for example "Linux 5.4".
            return osName + " " + osVersion;
        }

        Element toElement() {
            Element osElement = new Element("os");
            Utils.addTextElement(osElement, "name", osName);
            Utils.addTextElement(osElement, "version", osVersion);
            return osElement;
        }
    }

    /**
     * Holds the Java version and the JVM data model; the data model falls back to "?" when the
     * property is absent.
     */
    private static class JavaInfo {
        private final String javaVersion = System.getProperty("java.version");
        private final String arch = System.getProperty("sun.arch.data.model", "?");

        @Override
        public String toString() {
            // With no data-model property this gives a string such as "<version> (? bit)".
            return javaVersion + " (" + arch + " bit)";
        }

        Element toElement() {
            Element javaElement = new Element("jre");
            Utils.addTextElement(javaElement, "version", javaVersion);
            Utils.addTextElement(javaElement, "arch", arch);
            return javaElement;
        }
    }

    private final String programVersion = BuildInfo.getNameAndVersion();
    private final OperatingSystemInfo systemInfo = new OperatingSystemInfo();
    private final JavaInfo javaInfo = new JavaInfo();
    /**
     * Newlines become spaces so the options stay on one line inside the HTML list item and the XML
     * text.
     */
    private final String vmOptions = com.nordedex.geneious.common.talkback.client.SystemDetails.getVmOptions().replace("\n", " ");
    private final String licenseHash = GeneiousLicenseImplementation.hasLicensee() ? GeneiousLicenseImplementation.getLicenseKeyHash() : null; // no licensee (unlicensed use): no key to identify
    private final List<String> plugins = com.nordedex.geneious.common.privateapi.PluginRegistry.getInstalledPluginNames();
    /**
     * The thread dump is taken at construction, not when the message is sent.
     */
    private final String runningThreads = ThreadDump.getRunningThreads();

    @Override
    public String toString() {
        // The user-facing list only says that plugins and threads are included; their actual
        // values appear only in toElement.
        return "<html><ul>" +
                "<li>" + StringUtilities.join("</li><li>", Arrays.asList(
                    "Program version: " + programVersion,
                    "System: " + systemInfo,
                    "Java: " + javaInfo,
                    "VM Options: " + vmOptions,
                    "License identifier: " + licenseHash,
                    "A list of plugins you have installed",
                    "A list of the currently running Geneious threads"
                )) + "</li></ul></html>";
    }

    Element toElement() {
        Element element = new Element("additionalInformation");
        Utils.addTextElement(element, "nameAndVersion", programVersion);
        element.addContent(systemInfo.toElement());
        element.addContent(javaInfo.toElement());
        Utils.addTextElement(element, "vmOptions", vmOptions);
        // licenseHash is null when there is no licensee.
        Utils.addTextElement(element, "licenseHash", licenseHash);

        // Wraps each installed plugin name in its own "plugin" child of a "plugins" element; an
        // empty list still yields the empty wrapper element.
        Element plugins = new Element("plugins");
        for(String feedbackPlugin : this.plugins) {
            Utils.addTextElement(plugins, "plugin", feedbackPlugin);
        }
        element.addContent(plugins);

        Utils.addTextElement(element, "runningThreads", runningThreads);
        return element;
    }
}
