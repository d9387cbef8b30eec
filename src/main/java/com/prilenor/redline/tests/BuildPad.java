package com.prilenor.redline.tests;

import com.prilenor.redline.StressGeometry;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Builds the square stone slab the tests stand on, a limited number of columns per call,
 * recording every changed block in a {@link BlockRestore}.
 */
final class BuildPad {

    static final int Y = 100;
    /** Air above the floor. */
    private static final int HEADROOM = 4;
    private static final int COLUMNS_PER_TICK = 260; // floor + headroom: 1300 blocks a tick

    private final World world;
    private final int x0;
    private final int z0;
    private final int side;
    private final BlockRestore restore;
    private int cursor;

    /** @param radius half-width of the square pad, in blocks */
    BuildPad(World world, int centreX, int centreZ, int radius, BlockRestore restore) {
        this.world = world;
        this.side = radius * 2 + 1;
        this.x0 = centreX - radius;
        this.z0 = centreZ - radius;
        this.restore = restore;
    }

    /**
     * Build the next slice of the pad (laying the floor, then clearing air above it).
     *
     * @return {@code true} once the whole pad exists
     */
    boolean buildSlice() {
        // Each call does at most 260 columns. A radius of 10 gives a side of 21 and 441 columns,
        // which takes two calls.
        int end = Math.min(side * side, cursor + COLUMNS_PER_TICK);
        while (cursor < end) {
            // The cursor runs row by row: x steps through each row of side columns, then z moves
            // to the next row.
            int x = x0 + (cursor % side);
            int z = z0 + (cursor / side);
            Block floor = world.getBlockAt(x, Y - 1, z);
            // The original block is recorded before it is changed, so teardown can put it back.
            restore.remember(floor);
            // Physics is off so that placing stone does not trigger updates in the blocks around
            // it.
            floor.setType(Material.STONE, false);
            for (int dy = 0; dy < HEADROOM; dy++) {
                Block air = world.getBlockAt(x, Y + dy, z);
                restore.remember(air);
                air.setType(Material.AIR, false);
            }
            cursor++;
        }
        // This stays true on later calls, because cursor never passes side * side.
        return cursor >= side * side;
    }

    /** The location at height {@link #Y}, offset (dx, dz) from the base point at 100000, 100000. */
    static Location on(World w, int dx, int dz) {
        // This ignores the centre given to the constructor, so it only lines up with a pad centred
        // at 100000, 100000.
        return new Location(w, StressGeometry.ORIGIN_X + dx, Y, StressGeometry.ORIGIN_Z + dz);
    }
}
