/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit.command;

public abstract class Command {
    /**
     * Drops the name, which Bukkit's Command stores and returns from getName.
     */
    protected Command(String name) {}
}
