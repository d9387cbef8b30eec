/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>();
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>();
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>();
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>();
    public static final GameRule<Boolean> DO_TILE_DROPS = new GameRule<>();

    private GameRule() {}
}
