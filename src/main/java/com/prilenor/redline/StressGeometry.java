package com.prilenor.redline;

/**
 * Fixed block coordinates for each test site, spread along X so the sites do not share chunks.
 */
public final class StressGeometry {
    /** Main stress site, far out from spawn. */
    public static final int ORIGIN_X = 100_000, ORIGIN_Z = 100_000;
    /** Separate site for the generation tests. */
    public static final int GEN_ORIGIN_X = 132_000, GEN_ORIGIN_Z = 100_000;
    /** Separate site for the warmup. */
    public static final int WARMUP_ORIGIN_X = 140_000, WARMUP_ORIGIN_Z = 100_000;
    /** Its own site for parallel generation. */
    public static final int PARALLEL_GEN_ORIGIN_X = 156_000, PARALLEL_GEN_ORIGIN_Z = 100_000;
    /** Name of the benchmark world. */
    public static final String WORLD_NAME = "redline_bench";
    /**
     * Constants only.
     */
    private StressGeometry() {}
}
