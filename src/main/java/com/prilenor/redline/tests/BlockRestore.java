package com.prilenor.redline.tests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Remembers each block's original {@link BlockData} the first time it is touched,
 * so everything changed can be put back afterwards.
 */
final class BlockRestore {

    /**
     * Insertion order is kept so restoreAll can undo changes in reverse of the order blocks were
     * first touched.
     */
    private final Map<Block, BlockData> original = new LinkedHashMap<>();

    /** Remember a block's current state, but only once — the first state is the real one. */
    void remember(Block b) {
        // The data is cloned so that later edits to the block cannot alter the saved state.
        original.putIfAbsent(b, b.getBlockData().clone());
    }

    /** Put everything back, most recently remembered block first. */
    void restoreAll() {
        ArrayList<Block> blocks = new ArrayList<>(original.keySet());
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block b = blocks.get(i);
            // Physics is off so that neighbours do not react to the restored block part-way
            // through.
            b.setBlockData(original.get(b), false);
        }
        original.clear();
    }

    int size() {
        return original.size();
    }
}
