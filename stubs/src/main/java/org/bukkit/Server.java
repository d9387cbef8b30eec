/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getViewDistance();

    int getSimulationDistance();

    List<World> getWorlds();

    World getWorld(String name);

    World createWorld(WorldCreator creator);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Durations of the last 100 ticks, in nanoseconds. */
    long[] getTickTimes();
}
