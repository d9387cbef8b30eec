package com.prilenor.redline;

/**
 * Describes the machine running Minecraft, from places the guest can actually see: cgroup limits,
 * heap size, uptime and JVM flags.
 */
public final class Environment {

    private Environment() {
    }

    /** Cached CPU quota in cores; -1 when the guest is not cgroup-limited. */
    private static Double cachedQuota;

    /**
     * Reads the cgroup file once per JVM; the cache is never refreshed, so a quota changed while
     * the server runs is not seen.
     */
    public static double cpuQuotaCores() {
        // Unsynchronized lazy init; two threads racing here would only both read the same file.
        if (cachedQuota == null) {
            cachedQuota = readCpuQuotaCores();
        }
        return cachedQuota;
    }

    private static double readCpuQuotaCores() {
        // Try cgroup v2.
        try {
            // cpu.max holds "quota period", e.g. "200000 100000" means 2.0 cores; "max" as the
            // quota means no limit.
            String s = java.nio.file.Files.readString(java.nio.file.Path.of("/sys/fs/cgroup/cpu.max")).trim();
            String[] parts = s.split("\\s+");
            // A missing file, a cgroup v1 host or a malformed line all fall through to -1 via the
            // catch.
            if (parts[0].equals("max")) return -1;
            return Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
        } catch (Exception ignored) {
        }
        return -1;
    }

    /** -1 when the guest is not memory-limited. */
    private static Long cachedMemLimit;

    /**
     * Cached the same way as the CPU quota; -1 is cached too, so a failed read is not retried.
     */
    public static long memoryLimitBytes() {
        if (cachedMemLimit == null) cachedMemLimit = readMemoryLimitBytes();
        return cachedMemLimit;
    }

    private static long readMemoryLimitBytes() {
        try {
            // memory.max is a plain byte count or the literal "max".
            String s = java.nio.file.Files.readString(java.nio.file.Path.of("/sys/fs/cgroup/memory.max")).trim();
            if (s.equals("max")) return -1;
            return Long.parseLong(s);
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static long maxHeapBytes() {
        return Runtime.getRuntime().maxMemory();
    }

    /** One line describing the machine and the server. */
    public static String describe() {
        double cores = cpuQuotaCores();
        long mem = memoryLimitBytes();
        long heap = maxHeapBytes();
        StringBuilder sb = new StringBuilder();
        sb.append("Redline env: ").append(org.bukkit.Bukkit.getName()).append(' ')
                .append(Platform.mcVersion())
                .append(" · Java ").append(Runtime.version().feature())
                .append(" · heap max ").append(mb(heap)).append("MB");
        // Any non-positive quota, including the -1 sentinel, reads as unlimited.
        if (cores > 0) sb.append(" · cpu quota ").append(String.format("%.2f", cores)).append(" cores");
        else sb.append(" · cpu unlimited");
        if (mem > 0) sb.append(" · container ").append(mb(mem)).append("MB");
        sb.append(" · view ").append(org.bukkit.Bukkit.getViewDistance())
                .append(" · sim ").append(org.bukkit.Bukkit.getSimulationDistance())
                .append(" · plugins ").append(org.bukkit.Bukkit.getPluginManager().getPlugins().length);
        return sb.toString();
    }

    /**
     * Returns a warning when the heap leaves too little headroom inside a container, or null if it is
     * sane or if there is no container limit to compare against.
     */
    public static String heapVsContainerWarning() {
        long mem = memoryLimitBytes();
        long heap = maxHeapBytes();
        if (mem <= 0) return null;
        // Example: a 3584MB heap in a 4096MB container gives 1 - 0.875 = 12.5% headroom, under the
        // 15% line.
        double headroom = 1.0 - ((double) heap / mem);
        if (headroom < 0.15) {
            return String.format(
                    "Heap is %dMB inside a %dMB container (%.0f%% headroom). The JVM needs room outside the heap for metaspace, thread stacks and off-heap buffers — this server risks being OOM-killed under load.",
                    mb(heap), mb(mem), headroom * 100);
        }
        return null;
    }

    private static long mb(long bytes) {
        // Truncates, so anything under 1MB reports as 0.
        return bytes / 1024 / 1024;
    }

    /** Minutes the JVM has been up. */
    public static long uptimeMinutes() {
        return java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() / 60_000;
    }

    /** A warning when run within ten minutes of start, or null once the server has settled. */
    public static String warmupWarning() {
        long up = uptimeMinutes();
        // Uptime is whole minutes rounded down, so this warns until ten full minutes have passed.
        if (up >= 10) return null;
        return String.format("This server started %d minute%s ago. The JVM has not finished compiling its " +
                        "hot paths, so these figures will read slower than the same server measured once it " +
                        "has settled — on our fixture the first run after a restart was up to 40%% out. " +
                        "For numbers you can compare against anything, re-run after about %d minutes of " +
                        "uptime.",
                up, up == 1 ? "" : "s", 10L);
    }

    /** The heap and -XX JVM flags actually in force, space-separated. */
    public static String jvmFlags() {
        StringBuilder sb = new StringBuilder();
        for (String a : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Keep the flags that affect the result; drop noise and anything that could hold a path or
            // a token. This is an allowlist shape — unknown means excluded.
            boolean keep = a.matches("-Xm[snx]\\d+[kKmMgG]?")
                    || a.matches("-XX:[+-]\\w+")
                    || a.matches("-XX:\\w+=[\\w.%]+");
            if (!keep) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(a);
        }
        return sb.toString();
    }
}
