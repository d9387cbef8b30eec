/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    void setType(Material type, boolean applyPhysics);

    Block getRelative(BlockFace face);

    BlockState getState();

    BlockState getState(boolean useSnapshot);
}
