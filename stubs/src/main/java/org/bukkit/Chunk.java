/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();

    int getZ();

    boolean isLoaded();

    boolean addPluginChunkTicket(Plugin plugin);
}
