package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.server.ServerProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Shows broadcast messages defined in the server preferences.
 */
public class Broadcasts {
    /**
     * Server keys look like BROADCAST_<name>_<field>. The name is the part before the first
     * underscore, so a name cannot contain underscores.
     */
    public static final String BROADCAST_PREFIX = "BROADCAST_";
    /**
     * Fields with this prefix form a single broadcast under a fixed name, added only if at least
     * one field is present.
     */
    public static final String EMERGENCY_PREFIX = "EMERGENCY_BROADCAST_";

    public static final String BODY_KEY = "BODY";
    public static final String TITLE_KEY = "TITLE";
    public static final String ICON_KEY = "ICON";

    public static final String SHOW_AGAIN_KEY = "SHOWAGAIN";
    public static final String SYSTEM_KEY = "SYSTEM";
    public static final String ARCH_KEY = "ARCH";
    public static final String GENEIOUS_ARCH_KEY = "GENEIOUS-ARCH";
    public static final String VERSIONS_KEY = "VERSIONS";
    public static final String JAVA_VERSIONS_KEY = "JAVA-VERSIONS";
    public static final String SHOW_AFTER_KEY = "SHOWAFTER";
    public static final String HIDE_AFTER_KEY = "HIDEAFTER";

    public static void showBroadcasts() {
        Map<String, String> serverValues = ServerProperties.getInstance().getValues();
        Set<Broadcast> broadcasts = parseBroadcasts(serverValues);
        for (Broadcast broadcast : broadcasts) {
            broadcast.show();
        }
    }

    /**
     * Parses values for broadcasts from a map of String keys and values, where keys of the format
     * "BROADCAST_ABC_BODY" will map to a broadcast called "ABC" where the field "BODY" (see {@link #BODY_KEY}) has the
     * given value. See {@link Broadcast#shouldShow()} for an understanding of how a broadcast is determined to be
     * shown.
     *
     * @param serverPreferences The preferences downloaded from the server.
     * @return The parsed broadcasts.
     */
    public static Set<Broadcast> parseBroadcasts(Map<String, String> serverPreferences) {
        Map<String, String> rawBroadcastValues = serverPreferences.entrySet().stream()
                .filter(e -> e.getKey().startsWith(BROADCAST_PREFIX))
                .collect(Collectors.toMap(e -> e.getKey().substring(BROADCAST_PREFIX.length()), Map.Entry::getValue));
        Set<String> keys = new HashSet<>();
        Set<Broadcast> result = new HashSet<>();
        rawBroadcastValues.keySet().forEach(k -> keys.add(k.split("_")[0]));
        keys.forEach(pre -> {
            Broadcast b = new Broadcast(pre);
            // Keys are matched only by the name prefix. A name that is also the start of another
            // name, such as A and AB, also picks up that other broadcast's fields under names like
            // "B_BODY".
            rawBroadcastValues.entrySet().stream().filter(en -> en.getKey().startsWith(pre))
                    .forEach(en -> b.put(en.getKey().substring(pre.length() + 1), en.getValue()));
            result.add(b);
        });
        Broadcast emergencyBroadcast = new Broadcast("RENAMED-GENEIOUS-PRIME");
        serverPreferences.entrySet().stream().filter(en -> en.getKey().startsWith(EMERGENCY_PREFIX))
                .forEach(en -> emergencyBroadcast.put(en.getKey().substring(EMERGENCY_PREFIX.length()),
                        en.getValue()));
        if(!emergencyBroadcast.values.isEmpty()) {
            result.add(emergencyBroadcast);
        }
        return result;
    }

    public static class Broadcast {

        private HashMap<String, String> values = new HashMap<>();
        private String prefix;
        /**
         * Seen flags are stored in a separate preferences node and persist across sessions.
         */
        private Preferences seenPreferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class).node("emergencyBroadcastsSeen");

        public Broadcast(String prefix) {
            this.prefix = prefix;
        }

        public void put(String k, String v) {
            values.put(k, v);
        }

        public String get(String k) {
            return values.get(k);
        }

        public String getPrefix() {
            return prefix;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            Broadcast broadcast = (Broadcast) o;
            return values.equals(broadcast.values) && prefix.equals(broadcast.prefix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(values, prefix);
        }

        /**
         * Figures out whether a broadcast should be shown to the user or not.  A broadcast must have a value in the
         * {@link #BODY_KEY} or it won't be shown.  If this broadcast has been seen by the user in the past, then it
         * won't be shown.  Next, if the OS does not meet the requirements determined by {@link #SYSTEM_KEY}, then it
         * won't be shown.
         * Next, processor architecture won't be shown if it does not meet the requirements specified by {@link #ARCH_KEY}.
         * Next, Geneious version won't be shown if it does not match any of the versions specified by {@link #VERSIONS_KEY}.
         * Next, of there is and existing value in {@link #SHOW_AFTER_KEY} and the current time is before the time given
         * by that field, then it won't be shown.  If the current time is after the value for {@link #HIDE_AFTER_KEY},
         * then it won't be shown.
         *
         * @return {@code true} if this broadcast should be shown to the user.
         */
        public boolean shouldShow() {
            if(values.isEmpty()) {
                return false;
            }
            String bodyText = get(BODY_KEY);
            if(bodyText == null) {
                return false;
            }

            // Seen flags are keyed by text trimmed to 80 characters, so two broadcasts that share
            // a prefix that long count as one.
            bodyText = StringUtilities.trimToLength(bodyText, 80, false);

            String title = getTrimmedPrefix();
            // A broadcast counts as seen if either its body or its name was marked earlier. Only
            // the name is ever written by show().
            boolean hasBeenSeen = seenPreferences.getBoolean(bodyText, false) || seenPreferences.getBoolean(title, false);
            if(hasBeenSeen) {
                return false;
            }
            String system = values.get(SYSTEM_KEY);
            // Filters use substring tests, so a value like "MAC,WIN" matches both systems. A
            // missing value matches every system.
            boolean systemFits = system == null || (SystemUtilities.isLinux() && system.contains("LINUX")) || (SystemUtilities.isMac() && system.contains("MAC")) || (SystemUtilities.isWindows() && system.contains("WIN"));

            if(!systemFits) {
                return false;
            }

            String arch = values.get(ARCH_KEY);
            boolean archFits = arch == null || (SystemUtilities.is64BitOS() && (arch.contains("64"))) || (!SystemUtilities.is64BitOS() && arch.contains("32"));

            if(!archFits) {
                return false;
            }

            String geneiousArch = values.get(GENEIOUS_ARCH_KEY);
            boolean geneiousArchFits = geneiousArch == null || (SystemUtilities.is64BitVM() && (geneiousArch.contains("64"))) || (!SystemUtilities.is64BitVM() && geneiousArch.contains("32"));

            if(!geneiousArchFits) {
                return false;
            }

            String javaVersions = values.get(JAVA_VERSIONS_KEY);
            // Only Java 8 through 11 and later are recognised. The Java 8 case needs "1.8", and a
            // value of "11" also contains "1".
            boolean javaVersionsFit = javaVersions == null || (SystemUtilities.isJava11OrLater() && javaVersions.contains("11")) || (SystemUtilities.isJava10OrLater() && !SystemUtilities.isJava11OrLater() && javaVersions.contains("10")) || (SystemUtilities.isJava9OrLater() && !SystemUtilities.isJava10OrLater() && javaVersions.contains("9")) || (SystemUtilities.isJava8OrLater() && !SystemUtilities.isJava9OrLater() && javaVersions.contains("1.8"));

            if(!javaVersionsFit) {
                return false;
            }

            // How exact the version match must be depends on the number of dots in the first
            // listed version. For example, "11" compares the major number, "11.0" the major
            // version, and "11.0.5" the full version. Four or more parts match anything.
            String versions = values.get(VERSIONS_KEY);
            int versionResolution = 0;
            if(versions != null) {
                String versionString = versions.split(",")[0];
                String[] versionDecomposed = versionString.split("\\.");
                versionResolution = versionDecomposed.length;
            }

            boolean versionsMatch = true;
            switch (versionResolution) {
                case 0:
                    versionsMatch = true;  //no versions specified
                    break;
                case 1:
                    versionsMatch = versions.contains(String.valueOf(AppBuild.getMajorVersionNumber()));
                    break;
                case 2:
                    versionsMatch = versions.contains(Geneious.getMajorVersion().toString());
                    break;
                case 3:
                    versionsMatch = versions.contains(Geneious.getVersion());
                    break;
                default:
                    break;
            }
            
            if(!versionsMatch) {
                return false;
            }

            // Both time bounds are epoch milliseconds, and values that cannot be parsed are
            // ignored. showafter hides the broadcast up to and including that instant, and
            // hideafter hides it once that instant has passed.
            long now = SystemUtilities.currentTimeMillis();
            
            String showAfterString = values.get(SHOW_AFTER_KEY);
            boolean tooEarly;
            try {
                tooEarly = (showAfterString != null && Long.valueOf(showAfterString) >= now);
            } catch (NumberFormatException e) {
                tooEarly = false;
            }
            if (tooEarly) {
                return false;
            }
            String hideAfterString = values.get(HIDE_AFTER_KEY);
            boolean tooLate;
            try {
                tooLate = (hideAfterString != null && Long.valueOf(hideAfterString) < now);
            }
            catch (NumberFormatException e) {
                tooLate = false;
            }
            if (tooLate) {
                return false;
            }
            return true;
        }

        public void show() {
            if(shouldShow()) {
                String title = get(TITLE_KEY);
                if(title == null) {
                    title = "";
                }
                Dialogs.DialogIcon icon = Dialogs.DialogIcon.INFORMATION;
                String iconString = get(ICON_KEY);
                if(iconString != null) {
                    switch (iconString.toUpperCase()) {
                        case "WARNING":
                            icon = Dialogs.DialogIcon.WARNING;
                            break;
                        case "NONE":
                            icon = Dialogs.DialogIcon.NO_ICON;
                            break;
                        default:
                            break;

                    }
                }

                String showAgainText = get(SHOW_AGAIN_KEY);
                String trimmedTitle = getTrimmedPrefix();

                // Without "show again" text the dialog is shown once and marked seen at once. With
                // that text it is marked seen only when the dialog's own preference was stored,
                // which happens when the user ticks the box.
                if (showAgainText == null || showAgainText.isEmpty()) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, icon), get(BODY_KEY));
                    seenPreferences.putBoolean(trimmedTitle, true);
                } else {
                    Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, icon),
                            get(BODY_KEY), BROADCAST_PREFIX + trimmedTitle, showAgainText);
                    String s = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs").get(BROADCAST_PREFIX + trimmedTitle, null);
                    if (s != null) {
                        seenPreferences.putBoolean(trimmedTitle, true);
                    }
                }
            }
        }

        private String getTrimmedPrefix() {
            return StringUtilities.trimToLength(getPrefix(), 80, false);
        }
    }
}
