/*
 * Identifies the server software by probing for marker classes and reads the Minecraft version
 * from the Bukkit version string, then combines both into a Check that says whether Redline may
 * run and, when it may not, gives a message for the admin. The class tests run in a fixed order,
 * so a server carrying several marker classes reports the most specific kind. A spark check sits
 * apart from check() and is asked for separately.
 */
package com.prilenor.redline;

import org.bukkit.Bukkit;

/**
 * What this server is, and whether Redline will run on it.
 *
 * <p>This is checked before anything is measured.
 */
public final class Platform {

    private Platform() {
    }

    public enum Kind {
        PAPER, FOLIA, SPIGOT, CRAFTBUKKIT
    }

    public record Check(boolean supported, Kind kind, String version, String reason) {
    }

    public static Kind kind() {
        // Tested first, so a server that also carries the Paper class is reported as Folia and not
        // Paper.
        if (has("io.papermc.paper.threadedregions.RegionizedServer")) return Kind.FOLIA;
        // Paper forks carry this class too, so they count as Paper.
        if (has("io.papermc.paper.configuration.GlobalConfiguration")) return Kind.PAPER;
        if (has("org.spigotmc.SpigotConfig")) return Kind.SPIGOT;
        return Kind.CRAFTBUKKIT;
    }

    public static String mcVersion() {
        // "1.21.11-R0.1-SNAPSHOT" -> "1.21.11"
        String v = Bukkit.getBukkitVersion();
        // With no dash, or a dash as the first character, the whole string is returned unchanged.
        int dash = v.indexOf('-');
        return dash > 0 ? v.substring(0, dash) : v;
    }

    /** Supported only on Paper (not Folia) running Minecraft 1.21.x. */
    public static Check check() {
        Kind kind = kind();
        String version = mcVersion();
        // Rejections run Folia, then non-Paper, then version, so Folia gets its own message even
        // though the non-Paper test would also reject it.
        if (kind == Kind.FOLIA) {
            return new Check(false, kind, version,
                    "Redline does not support Folia. Folia ticks each region on its own thread, so a "
                            + "single server-wide MSPT figure has no meaning there and every number this "
                            + "tool produces would be wrong. Nothing was changed on your server.");
        }
        if (kind != Kind.PAPER) {
            return new Check(false, kind, version,
                    "Redline needs Paper (or a Paper fork such as Purpur). This server is "
                            + kind.name().toLowerCase() + ", which has neither the tick-time API Redline "
                            + "measures with nor the bundled spark it reads GC data from. Nothing was "
                            + "changed on your server.");
        }
        if (!isSupportedVersion(version)) {
            return new Check(false, kind, version,
                    "Redline supports Minecraft 1.21.x and this server is " + version + ". The thresholds "
                            + "it judges against were measured on 1.21, so running here would produce "
                            + "numbers we cannot stand behind. Nothing was changed on your server.");
        }
        // The reason is null only on this supported path.
        return new Check(true, kind, version, null);
    }

    /** A message when spark is not available, or null when it is. */
    public static String sparkProblem() {
        if (SparkBridge.available()) return null;
        return "Redline reads GC data from spark, which Paper bundles from 1.21 onward, and it is not "
                + "responding on this server. Check that spark has not been disabled.";
    }

    /**
     * Only the first two parts are compared: "1.21" and "1.21.4" pass, "1.20.6" fails, "1" fails
     * on length, and a non-numeric part such as "1.x" fails through the catch.
     */
    static boolean isSupportedVersion(String version) {
        String[] parts = version.split("\\.");
        try {
            return parts.length >= 2 && Integer.parseInt(parts[0]) == 1
                    && Integer.parseInt(parts[1]) == 21;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Any Throwable, including a linkage error while loading, counts as the class being absent.
     */
    private static boolean has(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
