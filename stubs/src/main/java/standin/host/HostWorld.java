/* Stand-in for a Paper server's world: a plain flat world of loaded chunks, block states, tagged
 * entities and plugin chunk tickets. No game mechanics. */
package standin.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

final class HostWorld implements World {
    static final int MIN_Y = -64, HEIGHT = 384;
    /** The flat generator's top layer: stone below it, air from here up. */
    private static final int GROUND_Y = 64;
    private static final Material[] MATERIALS = Material.values();

    private final String name;
    private final HostServer server;
    private final Map<Long, HostChunk> loaded = new HashMap<>();
    private final Set<Long> generated = new HashSet<>();
    private final Map<HostBlock, HostInventory> hoppers = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private long time;
    private boolean storm;
    private boolean autoSave = true;

    HostWorld(String name, HostServer server) {
        this.name = name;
        this.server = server;
    }

    /** A loaded chunk: its blocks as material ordinals, layer by layer from MIN_Y, and its tickets. */
    final class HostChunk implements Chunk {
        private final int x, z;
        final byte[] blocks = new byte[16 * 16 * HEIGHT];
        final Set<Plugin> tickets = new HashSet<>();

        HostChunk(int x, int z) {
            this.x = x;
            this.z = z;
            Arrays.fill(blocks, 0, 16 * 16 * (GROUND_Y - MIN_Y), (byte) Material.STONE.ordinal());
        }

        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }

        @Override
        public boolean isLoaded() { return loaded.get(key(x, z)) == this; }

        @Override
        public boolean addPluginChunkTicket(Plugin plugin) { return tickets.add(plugin); }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static int index(int x, int y, int z) {
        return ((y - MIN_Y) * 16 + (z & 15)) * 16 + (x & 15);
    }

    Material material(int x, int y, int z) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return Material.AIR;
        return MATERIALS[getChunkAt(x >> 4, z >> 4).blocks[index(x, y, z)]];
    }

    void setMaterial(int x, int y, int z, Material material) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return;
        getChunkAt(x >> 4, z >> 4).blocks[index(x, y, z)] = (byte) material.ordinal();
        if (material != Material.HOPPER) hoppers.remove(new HostBlock(this, x, y, z));
    }

    /** The inventory a hopper block keeps while it stays a hopper. */
    HostInventory hopperInventory(HostBlock block) {
        return hoppers.computeIfAbsent(block, b -> new HostInventory(5));
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z); }

    @Override
    public HostChunk getChunkAt(int x, int z) {
        return loaded.computeIfAbsent(key(x, z), k -> {
            generated.add(k);
            return new HostChunk(x, z);
        });
    }

    /** Completes on the tick thread at the next tick. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.queueChunkLoad(() -> future.complete(gen || isChunkGenerated(x, z) ? getChunkAt(x, z) : null));
        return future;
    }

    @Override
    public boolean isChunkGenerated(int x, int z) { return generated.contains(key(x, z)); }

    @Override
    public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }

    /** A chunk that holds a plugin ticket stays loaded. */
    @Override
    public boolean unloadChunk(int x, int z, boolean save) {
        HostChunk chunk = loaded.get(key(x, z));
        if (chunk == null) return true;
        if (!chunk.tickets.isEmpty()) return false;
        loaded.remove(key(x, z));
        return true;
    }

    @Override
    public void removePluginChunkTickets(Plugin plugin) {
        for (HostChunk chunk : loaded.values()) chunk.tickets.remove(plugin);
    }

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // The location is ignored, since entities here have no position, and every type except
        // ZOMBIE becomes a plain living entity.
        HostEntity entity = type == EntityType.ZOMBIE ? new HostEntity.Zombie(this) : new HostEntity(this);
        entities.add(entity);
        return entity;
    }

    /** Breaks every block within the power's radius when asked to. */
    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        // setFire is ignored and every block in the sphere turns to air whatever its blast
        // resistance, with no drops or damage to entities, unlike Paper's ray-based explosion;
        // power 2.5 scans r = 3 and clears offsets whose squared length is at most 6.25.
        if (!breakBlocks) return true;
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    if (dx * dx + dy * dy + dz * dz <= power * power)
                        setMaterial(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz, Material.AIR);
        return true;
    }

    /**
     * Time and storm are only stored; no day cycle or weather runs here to use them.
     */
    @Override
    public void setTime(long time) { this.time = time; }

    @Override
    public void setStorm(boolean hasStorm) { this.storm = hasStorm; }

    /**
     * Rules are stored and never read: this world has no mob spawning, daylight, weather or random
     * ticks to obey them.
     */
    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule, newValue);
        return true;
    }

    @Override
    public boolean isAutoSave() { return autoSave; }

    @Override
    public void setAutoSave(boolean value) { this.autoSave = value; }
}
