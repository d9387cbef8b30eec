/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    BlockData clone();
}
