/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, CHEST, HOPPER, REDSTONE_WIRE, REDSTONE_BLOCK
}
