/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    boolean isChunkGenerated(int x, int z);

    Chunk[] getLoadedChunks();

    boolean unloadChunk(int x, int z, boolean save);

    void removePluginChunkTickets(Plugin plugin);

    List<Entity> getEntities();

    Entity spawnEntity(Location location, EntityType type);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);

    void setTime(long time);

    void setStorm(boolean hasStorm);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    boolean isAutoSave();

    void setAutoSave(boolean value);
}
