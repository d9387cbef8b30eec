/* Stand-in for a Paper server's block: a position in a world, equal by world and coordinates. */
package standin.host;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;

record HostBlock(HostWorld world, int x, int y, int z) implements Block {

    /** A block's data is its material. */
    record Data(Material material) implements BlockData {
        @Override
        public BlockData clone() { return new Data(material); }
    }

    @Override
    public BlockData getBlockData() { return new Data(world.material(x, y, z)); }

    /**
     * Here and in setType, applyPhysics is ignored: only the stored material changes, with none of
     * the neighbour updates Paper runs.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setMaterial(x, y, z, ((Data) data).material());
    }

    @Override
    public void setType(Material type, boolean applyPhysics) { world.setMaterial(x, y, z, type); }

    @Override
    public Block getRelative(BlockFace face) { return new HostBlock(world, x, y + face.getModY(), z); }

    @Override
    public BlockState getState() { return getState(true); }

    @Override
    public BlockState getState(boolean useSnapshot) {
        if (world.material(x, y, z) != Material.HOPPER) return new BlockState() {};
        HostInventory inventory = world.hopperInventory(this);
        return (Hopper) () -> inventory;
    }
}
