package com.prilenor.redline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns a RunData into the actual diagnosis: which of CPU, RAM, or a specific
 * workload is the constraint at THIS load, with the numbers that say so.
 */
public final class Diagnosis {

    private static final double TICK_BUDGET_MS = 50.0;
    private static final double SPIKE_RATIO = 4.0;
    private static final double RESOURCE_FLOOR_MS_PER_TICK = 2.0;

    // Share of the heap still live after a full collection at which the heap
    // is treated as full.
    private static final double HEAP_LIVE_WARN_PERCENT = 70.0;

    // Share of scheduling periods in which the container hit its CPU quota,
    // above which throttling counts as notable.
    private static final double THROTTLE_NOTABLE_PERCENT = 10.0;

    // Idle contention below this many milliseconds per second is reported but
    // not called out as evidence.
    private static final double CONTENTION_FLOOR_MS_PER_SEC = 2.0;

    // How many runs this JVM has done. Capacity reads low on every run after
    // the first, because the heap still holds what the earlier run left.
    static final AtomicInteger RUNS_THIS_JVM = new AtomicInteger();

    // An fsync p95 at or above this is longer than an entire tick.
    private static final double FSYNC_TICK_BUDGET_MS = TICK_BUDGET_MS;

    // Phases that measure a rate rather than a tick cost.
    private static final Set<String> RATE_PHASES = Set.of("cpu-parallel", "disk-fsync");

    /**
     * HEALTHY and INCONCLUSIVE are reached only when no finding clears its floor.
     */
    public enum Limit { RAM, CPU, WORKLOAD, HEALTHY, INCONCLUSIVE }

    public record Verdict(Limit limit, String headline, List<String> evidence, String action) {}

    /**
     * The half-width is the uncertainty attached to the p95 delta when it is printed as ±.
     */
    private record Cost(String name, double p50Delta, double p95Delta, double p95, double p50,
                        double overBudget, double p95HalfWidth) {
        // Spiky means a meaningful slice of ticks cost far more than the
        // median. A TPS readout cannot see this, which is why it matters.
        boolean spiky() { return p50 > 0 && (p95 / p50) >= SPIKE_RATIO && p95 > 10; }
    }

    private final RunData d;
    private Diagnosis(RunData d) { this.d = d; }

    public static Diagnosis of(RunData d) { return new Diagnosis(d); }

    /**
     * Each non-baseline tick phase is turned into its cost above baseline. When there is no
     * baseline, deltas are taken from zero and equal the raw percentiles. Chunk generation and
     * rate phases are left out.
     */
    private List<Cost> costs() {
        TickSampler.Result base = d.phases.get("baseline");
        double bp50 = base == null ? 0 : base.p(50);
        double bp95 = base == null ? 0 : base.p(95);
        List<Cost> out = new ArrayList<>();
        for (var e : d.phases.entrySet()) {
            String k = e.getKey();
            // Chunk-generation phases are skipped by prefix, so every variant of that name is
            // excluded.
            if (k.equals("baseline") || k.startsWith("chunk-generation")) continue;
            // Rate phases are not tick costs; they are reported from their own
            // figures.
            if (RATE_PHASES.contains(k)) continue;
            TickSampler.Result r = e.getValue();
            // The larger of the spread within this phase and the spread between
            // two warm phases that were measuring the same workload.
            double within = r.pHalfWidth(95);
            Double warm = d.warmP95.get(k);
            // Half the gap between the two warm p95 readings. Example: 30ms against 24ms gives
            // ±3ms.
            double between = warm == null ? 0 : Math.abs(warm - r.p(95)) / 2.0;
            out.add(new Cost(k, r.p(50) - bp50, r.p(95) - bp95, r.p(95),
                             r.p(50), r.overBudgetPercent(), Math.max(within, between)));
        }
        // Sorted highest p95 delta first. verdict() and the report both rely on index 0 being the
        // worst.
        out.sort(Comparator.comparingDouble(Cost::p95Delta).reversed());
        return out;
    }

    public Verdict verdict() {
        ResourceProbe.Delta load = d.load();
        double gcMs = d.gcMsPerTick("load");
        double thrMs = d.throttleMsPerTick("load");
        List<Cost> cs = costs();

        // Throttling counts as notable from 10% of periods. It only matters here to keep GC time
        // from counting as a RAM finding while the JVM was also quota-starved, because collection
        // then runs slower for want of CPU.
        boolean throttled = load != null && finite(load.throttledPeriodsPercent())
                && load.throttledPeriodsPercent() >= THROTTLE_NOTABLE_PERCENT;
        // RAM is limiting if the heap filled or stayed mostly live, or if the
        // JVM spent real time collecting while NOT quota-starved.
        boolean ramBinding = d.residencyHeapFilled
                || (finite(d.residencyHeapPercent) && d.residencyHeapPercent >= HEAP_LIVE_WARN_PERCENT)
                || (!throttled && load != null && finite(gcMs) && gcMs >= RESOURCE_FLOOR_MS_PER_TICK);
        // Unlike throttled above, this does not check the percent is finite. A NaN percent fails
        // the >= 20 test, so with no quota CPU can only bind through thrMs.
        boolean cpuBinding = load != null
                && ((finite(thrMs) && thrMs >= RESOURCE_FLOOR_MS_PER_TICK)
                    || load.throttledPeriodsPercent() >= 20);

        // Every resource that clears its floor is a finding, in units that can
        // be put on one scale, and they are ordered rather than one being
        // declared winner.
        List<Finding> found = new ArrayList<>();
        if (ramBinding) {
            // A filled heap is given a fixed 50ms, one whole tick budget, so it sorts ahead of any
            // GC or throttle figure below that. Otherwise the GC cost is used, falling back to the
            // floor when it was not measured.
            double magnitude = d.residencyHeapFilled ? TICK_BUDGET_MS
                    : (finite(gcMs) ? gcMs : RESOURCE_FLOOR_MS_PER_TICK);
            found.add(new Finding(Limit.RAM, magnitude, "GC pressure",
                    ramEvidence(load, gcMs, cpuBinding), ramAction(load)));
        }
        if (cpuBinding) {
            found.add(new Finding(Limit.CPU, finite(thrMs) ? thrMs : RESOURCE_FLOOR_MS_PER_TICK,
                    "CPU pressure", cpuEvidence(load, thrMs, ramBinding), cpuAction(load)));
        }
        // A workload is a finding only when its p95 adds more than a fifth of the budget (10ms
        // over baseline). Only the single worst one is considered, since costs() is already sorted
        // by p95 delta, highest first.
        if (!cs.isEmpty() && cs.get(0).p95Delta() > TICK_BUDGET_MS / 5) {
            Cost worst = cs.get(0);
            List<String> wev = new ArrayList<>();
            wev.add(String.format("%s adds %.1f ±%.1fms to p95 tick time, against a 50ms budget.",
                    worst.name(), worst.p95Delta(), worst.p95HalfWidth()));
            if (worst.spiky()) {
                wev.add(String.format("It arrives as spikes: %.1fms median but %.1fms p95. Players "
                        + "feel this as stutter, and a TPS readout will show 20.0 throughout.",
                        worst.p50(), worst.p95()));
            }
            found.add(new Finding(Limit.WORKLOAD, worst.p95Delta(), worst.name(),
                    wev, workloadAction(worst.name())));
        }
        // Findings are ordered by ms per tick, largest first. The first one names the verdict and
        // supplies the action; the rest only add evidence and appear in the headline.
        found.sort(Comparator.comparingDouble(Finding::msPerTick).reversed());

        if (!found.isEmpty()) {
            Finding first = found.get(0);
            List<String> ev = new ArrayList<>();
            for (Finding f : found) ev.addAll(f.evidence());
            // This is added only when a lone resource finding stands. In that case the GC and
            // throttle figures show the other side stayed under its floor.
            if (found.size() == 1 && first.limit() != Limit.WORKLOAD && load != null && finite(gcMs)) {
                ev.add(String.format("Neither the other resource nor any single workload is the "
                        + "constraint: GC cost %.2fms/tick and CPU quota waiting cost at most %.2fms/tick "
                        + "during the same window.",
                        gcMs, finite(thrMs) ? thrMs : 0));
            }
            ev.addAll(contentionEvidence());
            ev.addAll(diskEvidence());
            return new Verdict(first.limit(), headline(found), ev, first.action());
        }
        // Reached only with no findings. An empty cost list means no tick-cost phase produced a
        // result, so HEALTHY would be claimed from nothing.
        if (cs.isEmpty()) {
            return new Verdict(Limit.INCONCLUSIVE, "INCONCLUSIVE",
                    List.of("No workload completed, so there is nothing to draw a conclusion from."),
                    "Re-run. If it keeps happening, the log above says which phase stopped.");
        }
        List<String> ev = new ArrayList<>();
        ev.add(String.format("The heaviest workload only added %.1fms to p95 tick time, against a 50ms budget.",
                cs.get(0).p95Delta()));
        if (load != null && finite(gcMs)) {
            ev.add(String.format("GC cost %.2fms/tick and CPU quota waiting cost at most %.2fms/tick under load.",
                    gcMs, finite(thrMs) ? thrMs : 0));
        }
        ev.addAll(contentionEvidence());
        ev.addAll(diskEvidence());
        // HEALTHY carries a null action. lines() checks for that before printing "What to do".
        return new Verdict(Limit.HEALTHY, "HEALTHY", ev, null);
    }

    // One resource that the evidence supports, in units that are comparable
    // with every other thing measured here: milliseconds of tick time per tick.
    private record Finding(Limit limit, double msPerTick, String name,
                           List<String> evidence, String action) {}

    // The worst finding names the verdict; the rest are listed alongside it.
    private static String headline(List<Finding> found) {
        // found is never empty here. verdict() calls this only after checking that.
        Finding first = found.get(0);
        String head = switch (first.limit()) {
            case WORKLOAD -> "WORKLOAD-LIMITED: " + first.name();
            // RAM and CPU are shown by enum name, as in "RAM-LIMITED". Only a workload names
            // itself in the headline.
            default -> first.limit().name() + "-LIMITED";
        };
        if (found.size() == 1) return head;
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < found.size(); i++) rest.add(found.get(i).name());
        // The extra findings read as "A", or "A, B and C" when there are several.
        String joined = rest.size() == 1 ? rest.get(0)
                : String.join(", ", rest.subList(0, rest.size() - 1)) + " and "
                + rest.get(rest.size() - 1);
        return head + " (with " + joined + " alongside it)";
    }

    // A number about something that is not this server, phrased so that
    // nobody reads a fact about this server into it.
    private List<String> contentionEvidence() {
        double c = d.idleContentionMsPerSecond();
        // Below 2ms per second nothing is added to the verdict evidence. resourceLines() still
        // prints the figure.
        if (!finite(c) || c < CONTENTION_FLOOR_MS_PER_SEC) return List.of();
        return List.of(String.format(
                "Separately: while this server sat idle, its threads spent %.0fms of every second "
                + "waiting for a CPU that its own quota does not account for — something else on the "
                + "machine was competing for it during this run. That is normal on shared hardware and "
                + "it moves with the time of day, so it means little on its own; re-run at two other "
                + "times before reading anything into it.", c));
    }

    private List<String> diskEvidence() {
        double p95 = d.disk("fsyncP95Ms");
        // Disk is called out only when the fsync p95 reaches a whole 50ms tick.
        if (!finite(p95) || p95 < FSYNC_TICK_BUDGET_MS) return List.of();
        return List.of(String.format(
                "Separately: this server's disk took %.0fms at p95 to make a single write durable, which "
                + "is longer than an entire tick. Saving a world is many such writes, so autosave is likely "
                + "to be visible to players here. This was a few seconds of writing, so it measures the "
                + "disk's burst behaviour and not what it sustains.", p95));
    }

    private List<String> ramEvidence(ResourceProbe.Delta load, double gcMs, boolean cpuAlsoBinding) {
        List<String> ev = new ArrayList<>();
        // The heap share is floored to a multiple of five so that it never overstates what was
        // measured. Example: 73.8% is printed as 70%.
        if (finite(d.residencyHeapPercent)) {
            // The live share is rounded down to a multiple of five and set
            // against the threshold it is judged by.
            ev.add(String.format("Holding %d chunks of world resident — roughly %.1f players' worth at this "
                    + "server's view distance of %d — left over %.0f%% of the %dMB heap live after a full "
                    + "collection, against a %.0f%% threshold.",
                    d.residencyChunks, d.residencyAsPlayers, d.viewDistance,
                    Math.floor(d.residencyHeapPercent / 5) * 5,
                    d.heapMaxBytes / (1024 * 1024), HEAP_LIVE_WARN_PERCENT));
        }
        if (d.residencyHeapFilled) {
            ev.add(String.format("It stopped there because the heap was full, not because the test was: "
                    + "%d of %d chunks. So this server's practical world capacity is about %.1f players "
                    + "at view distance %d, and beyond that it is trading chunks in and out of memory or "
                    + "heading for an out-of-memory kill.",
                    d.residencyChunks, d.residencyTargetChunks, d.residencyAsPlayers, d.viewDistance));
        }
        if (load != null && finite(gcMs)) {
            ev.add(String.format("Collection cost %.2fms of every tick under load (%d collections over %.0fs).",
                    gcMs, load.gcCount(), load.wallMs() / 1000.0));
        }
        // Reassurance about CPU is given only below THROTTLE_NOTABLE_PERCENT throttled periods,
        // and only when CPU is not itself a finding.
        if (!cpuAlsoBinding && load != null && finite(load.throttledPeriodsPercent())
                && load.throttledPeriodsPercent() < THROTTLE_NOTABLE_PERCENT) {
            ev.add(String.format("CPU was not the constraint here: the container hit its quota in only %.1f%% of scheduling periods.",
                    load.throttledPeriodsPercent()));
        }
        return ev;
    }

    private List<String> cpuEvidence(ResourceProbe.Delta load, double thrMs, boolean ramAlsoBinding) {
        List<String> ev = new ArrayList<>();
        // Called only when cpuBinding holds, which guarantees load is non-null.
        ev.add(String.format("The container hit its CPU quota in %.1f%% of scheduling periods under load. "
                + "Across its threads it spent %.0fms of every wall-clock second stopped, waiting for CPU it had already spent.",
                load.throttledPeriodsPercent(), load.throttledMsPerSecond()));
        double quota = Environment.cpuQuotaCores();
        // A quota of zero or less is taken to mean no CPU quota is set.
        ev.add(quota > 0
                ? String.format("It used %.2f of the %.2f cores it is allowed (%.0f%% of its CPU quota).",
                        load.cpuCoresUsed(), quota, load.cpuPercentOfQuota())
                : String.format("It used %.2f cores. This server has no CPU quota set, so there is no "
                        + "allowance to compare that against.", load.cpuCoresUsed()));
        // Worded so that it cannot be read as the host having a problem.
        ev.add("This is a CPU quota being enforced, which is normal: anything running in a container "
                + "has one, whether that is a rented server, a Docker container on your own machine, "
                + "or a systemd slice. It is not evidence of a fault or of overselling.");
        if (!ramAlsoBinding && finite(d.residencyHeapPercent)) {
            ev.add(String.format("RAM was not the constraint here: holding %d chunks resident left only "
                    + "%.0f%% of the heap live, and collection cost %.2fms/tick.",
                    d.residencyChunks, d.residencyHeapPercent, d.gcMsPerTick("load")));
        }
        return ev;
    }

    private String ramAction(ResourceProbe.Delta load) {
        String heapWarn = Environment.heapVsContainerWarning();
        // A heap/container conflict takes priority over the residency advice.
        if (heapWarn != null) {
            // The heap setting conflicts with the container, so raising it is
            // not the fix.
            return "Do not raise -Xmx before fixing this: " + heapWarn;
        }
        // The repair depends on which kind of RAM is short. If the world does
        // not fit, the lever is the view distance. If it fits and the
        // collector is still burning time, the heap is being churned.
        if (d.residencyHeapFilled || (finite(d.residencyHeapPercent)
                && d.residencyHeapPercent >= HEAP_LIVE_WARN_PERCENT)) {
            // Never drops below 4, so a view distance already at 4 or 5 is suggested as 4 and the
            // saving shown can be zero or negative.
            int cut = Math.max(4, d.viewDistance - 2);
            // Fraction of residency saved, from the area of a square of chunks (2r+1 wide).
            // Example: view distance 10 cut to 8 gives 100 - 100*289/441, roughly 34%.
            double savedPct = 100.0 - 100.0
                    * (sq(cut * 2 + 1)) / (sq(d.viewDistance * 2 + 1));
            return String.format("Lower view-distance first — it is the cheapest change and it scales the "
                    + "memory each player costs by its square. Going from %d to %d would cut world "
                    + "residency by roughly %.0f%%. If you need the distance, the heap has to grow instead; "
                    + "more CPU will not help this.", d.viewDistance, cut, savedPct);
        }
        return "The heap is large enough to hold the world but is being churned. Look for what allocates "
                + "hard every tick — an entity or item farm, or a plugin scanning inventories on a timer. "
                + "The per-plugin scan above is where to start.";
    }

    /**
     * Plain square, used for the side of the chunk square.
     */
    private static double sq(double v) { return v * v; }

    private String cpuAction(ResourceProbe.Delta load) {
        // Deliberately not "more RAM": more heap does nothing for single-thread
        // CPU saturation.
        return "You are using all the CPU this server is allowed. Either reduce single-thread work "
                + "(view-distance, simulation-distance, mob caps, redstone clocks) or raise its CPU "
                + "limit — a bigger quota, or faster hardware. More RAM will not change this.";
    }

    private String workloadAction(String name) {
        return switch (name) {
            case "entity-ai" -> "Mob AI and pathfinding are the most expensive thing running. This is "
                    + "single-thread CPU work: more RAM will not change it. Lower mob-spawn limits, or "
                    + "find the farm responsible.";
            case "hoppers" -> "Hopper item movement is the most expensive thing running — a storage "
                    + "system is taxing every tick whether or not anyone is online. Fewer hoppers, or "
                    + "hopper-minecart alternatives, is the cheapest fix in Minecraft.";
            case "redstone" -> "Redstone update cascades are the most expensive thing running. Something "
                    + "is clocking constantly. This is CPU work, not RAM.";
            case "explosions" -> "Explosion physics are the most expensive thing running, which is "
                    + "unusual outside heavy TNT use and points at low single-thread CPU rather than a "
                    + "gameplay cause.";
            default -> "Reduce that workload, or move to hardware with more single-thread speed.";
        };
    }

    public List<String> lines() {
        List<String> out = new ArrayList<>();
        TickSampler.Result base = d.phases.get("baseline");
        List<Cost> cs = costs();
        // verdict() runs costs() again, so the cost list is built twice per report.
        Verdict v = verdict();

        if (d.warmupWarning != null) {
            out.add("NOTE: " + d.warmupWarning);
            out.add("");
        }

        // The verdict first, and most of it.
        out.add("VERDICT: " + v.headline());
        for (String e : v.evidence()) out.add("  " + e);
        if (v.action() != null) {
            out.add("");
            out.add("What to do: " + v.action());
        }
        out.add("");
        if (base != null) {
            out.add(String.format("Idle tick cost: %.1fms p50, %.1f ±%.1fms p95 — %.0f%% of the 50ms "
                    + "budget free at rest.",
                    base.p(50), base.p(95), base.pHalfWidth(95),
                    Math.max(0, (1.0 - base.p(95) / TICK_BUDGET_MS) * 100)));
        }

        out.add("");
        out.add("What costs this server the most under load, worst first:");
        for (Cost c : cs) {
            out.add(String.format("  %-16s p95 +%5.1f ±%.1fms  (median +%.1fms)%s%s",
                    c.name(), c.p95Delta(), c.p95HalfWidth(), c.p50Delta(),
                    c.spiky() ? "  SPIKY" : "",
                    c.overBudget() > 0 ? String.format("  %.0f%% of ticks over budget", c.overBudget()) : ""));
        }

        out.addAll(pluginLines());
        out.addAll(resourceLines());

        return out;
    }

    // Which plugins cost tick time while the server sits idle. Plugins seen
    // below the scan's resolution are listed by name only, without a figure.
    public List<String> pluginLines() {
        List<String> out = new ArrayList<>();
        out.add("");
        if (d.pluginCosts.isEmpty()) {
            out.add(String.format("Per-plugin tick cost: nothing above %.2fms/tick, which is all this "
                    + "scan could resolve (%d samples).", d.pluginScanResolutionMs, d.pluginScanSamples));
        } else {
            out.add("Which plugins cost tick time while the server sits idle:");
            for (PluginProfiler.PluginCost p : d.pluginCosts) {
                out.add(String.format("  %-20s %.2fms/tick  (%.1f%% of %d samples)",
                        p.plugin(), p.msPerTick(), p.percentOfSamples(), d.pluginScanSamples));
            }
            out.add(String.format("  Anything under %.2fms/tick is below this scan's resolution and is "
                    + "not reported as zero.", d.pluginScanResolutionMs));
        }
        if (!d.pluginsBelowFloor.isEmpty()) {
            out.add("  Seen but under the floor: " + String.join(", ", d.pluginsBelowFloor));
        }
        return out;
    }

    private List<String> resourceLines() {
        List<String> out = new ArrayList<>();
        ResourceProbe.Delta load = d.load();
        // Without a load delta, no resource section is printed at all, including residency, disk
        // and capacity.
        if (load == null) return out;
        out.add("");
        double quotaCores = Environment.cpuQuotaCores();
        StringBuilder loadLine = new StringBuilder(String.format(
                "Under load: GC %.2fms/tick (%d collections) · CPU %.2f",
                d.gcMsPerTick("load"), load.gcCount(), load.cpuCoresUsed()));
        loadLine.append(quotaCores > 0 ? String.format(" of %.2f cores", quotaCores) : " cores");
        // A non-finite throttle percent is read as the server having no CPU quota.
        if (finite(load.throttledPeriodsPercent())) {
            loadLine.append(String.format(" · quota reached in %.1f%% of periods",
                    load.throttledPeriodsPercent()));
        } else {
            loadLine.append(" · no CPU quota on this server");
        }
        out.add(loadLine.toString());
        if (finite(d.residencyHeapPercent)) {
            // The figure says whether the heap actually stopped the test.
            String reading = d.residencyHeapFilled
                    ? String.format("the heap filled at %d of %d chunks", d.residencyChunks, d.residencyTargetChunks)
                    : (d.residencyHeapPercent >= HEAP_LIVE_WARN_PERCENT
                       ? String.format("it held them, but that left over %.0f%% of the heap live — past the "
                               + "%.0f%% this tool treats as full", Math.floor(d.residencyHeapPercent / 5) * 5,
                               HEAP_LIVE_WARN_PERCENT)
                       : "it held them with room to spare");
            out.add(String.format(
                    "World residency: %d chunks (about %.1f players' worth at view distance %d) — %s.",
                    d.residencyChunks, d.residencyAsPlayers, d.viewDistance, reading));
        }
        // Both figures from the same measurement, so their ratio is the
        // parallelism the threads actually found.
        double one = d.extras.getOrDefault("cpu-parallel.singleThreadMops", -1.0);
        double all = d.extras.getOrDefault("cpu-parallel.allThreadMops", -1.0);
        if (one > 0 && all > 0) {
            out.add(String.format(
                    "CPU: %.0f Mops/s on one thread, %.0f across %d threads (%.1fx). The tick runs on "
                    + "one thread, so the first number is what sets tick speed and the second is what "
                    + "everything else gets.",
                    one, all, d.extras.getOrDefault("cpu-parallel.threads", 0.0).intValue(),
                    d.extras.getOrDefault("cpu-parallel.speedup", 0.0)));
        }
        if (d.residencyCapacityChunks > 0) {
            out.add(String.format(
                    "World capacity: this heap holds roughly %,d chunks resident (about %.0f players' "
                    + "worth at view distance %d).",
                    d.residencyCapacityChunks, d.residencyCapacityPlayers, d.viewDistance));
            // Counts above 1 mean an earlier run in this JVM left heap behind, so the capacity
            // figure is flagged as low.
            if (RUNS_THIS_JVM.get() > 1) {
                out.add(String.format(
                        "  That is run %d since this server started, and capacity reads low after the "
                        + "first — the heap still holds what the earlier run left. Restart before "
                        + "comparing this figure with another server, or with your own before-and-after.",
                        RUNS_THIS_JVM.get()));
            }
        }
        // Only when both fsync figures were measured.
        double fp50 = d.disk("fsyncP50Ms");
        double fp95 = d.disk("fsyncP95Ms");
        if (finite(fp50) && finite(fp95)) {
            out.add(String.format(
                    "Disk: %.2fms to make a %.0fKB write durable (p50), %.2fms at p95, over %.0f "
                    + "writes. This is the write Minecraft waits on when it saves a chunk. Burst "
                    + "behaviour over a few seconds, not sustained throughput.",
                    fp50, d.disk("blockKB"), fp95, d.disk("writes")));
        }
        // Contention from outside this server, worded according to whether it
        // cleared the floor.
        double contention = d.idleContentionMsPerSecond();
        if (finite(contention)) {
            out.add(String.format(
                    "Idle CPU contention: %.2fms of every second waiting for a CPU this container's "
                    + "own quota does not account for%s",
                    contention, contention < CONTENTION_FLOOR_MS_PER_SEC
                            ? " — nothing outside this server was competing for it during this run."
                            : ". Something else on the machine was competing for it. Re-run at two "
                              + "other times of day before reading anything into that."));
        }
        String heap = Environment.heapVsContainerWarning();
        if (heap != null) out.add("Also: " + heap);
        double quota = Environment.cpuQuotaCores();
        // A warning is given for quotas under 2 cores only. Zero or less means no quota and is
        // skipped.
        if (quota > 0 && quota < 2.0) {
            out.add(String.format("Also: this server is capped at %.2f CPU cores. Minecraft ticks on "
                    + "one thread, so below ~2 cores there is nothing left for chunk I/O and GC to run "
                    + "alongside the tick loop.", quota));
        }
        return out;
    }

    /**
     * Rejects NaN and both infinities. Missing measurements appear to be carried as NaN, and every
     * comparison gates on this first.
     */
    private static boolean finite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}
