package mc.chronantivpn.hu.utils;

/**
 * Holds one value together with the time it was stored, so callers can drop it once it is too old.
 */
public class CacheUtils<Value> {

    private static final long LIFETIME = 10 * 60 * 1000L;

    private final Value value;
    private final long created;

    public CacheUtils(final Value value) {
        this.value = value;
        this.created = System.currentTimeMillis();
    }

    public Value getValue() {
        return value;
    }

    public boolean isExpiration() {
        return System.currentTimeMillis() - created > LIFETIME;
    }
}
