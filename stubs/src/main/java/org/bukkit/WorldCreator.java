/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

public class WorldCreator {
    private final String name;
    private WorldType type = WorldType.NORMAL;
    private long seed;
    private boolean generateStructures = true;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }
}
