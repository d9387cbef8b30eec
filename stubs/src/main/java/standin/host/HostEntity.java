/* Stand-in for a Paper server's entities: an armor stand is a living entity, a zombie a mob. Each
 * carries a persistent data container. They have no AI and do not move. */
package standin.host;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

class HostEntity implements LivingEntity {
    private final HostWorld world;
    private final Map<NamespacedKey, PersistentDataType<?, ?>> tags = new HashMap<>();
    private final Map<NamespacedKey, Object> values = new HashMap<>();
    private boolean valid = true;
    private boolean removeWhenFarAway = true;

    HostEntity(HostWorld world) { this.world = world; }

    static final class Zombie extends HostEntity implements Mob {
        private LivingEntity target;
        private boolean aware = true;

        Zombie(HostWorld world) { super(world); }

        @Override
        public void setTarget(LivingEntity target) { this.target = target; }

        @Override
        public LivingEntity getTarget() { return target; }

        @Override
        public void setAware(boolean aware) { this.aware = aware; }
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                tags.put(key, type);
                values.put(key, value);
            }

            @Override
            public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
                return tags.get(key) == type;
            }
        };
    }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public void remove() {
        valid = false;
        world.entities.remove(this);
    }

    /**
     * The flag is stored but nothing reads it, so no entity is ever despawned here, unlike Paper,
     * which may despawn a mob left with it true when no player is near.
     */
    @Override
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
}
