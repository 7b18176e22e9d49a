package bukkit.chronantivpn.hu.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * Keeps, in memory only, the names that joined from each address.
 */
public class AddressLimiterChecker {

    private final Map<String, List<String>> addresses = new ConcurrentHashMap<>();

    /**
     * True when the address already holds MAX_COUNT other names; the name is then not recorded.
     */
    public boolean checkAddressCount(final String address, final String name) {
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            return false;
        }
        List<String> names = addresses.computeIfAbsent(address, key -> new ArrayList<>());
        if (names.contains(name)) {
            return false;
        }
        if (names.size() >= CacheConf.MAX_COUNT) {
            return true;
        }
        names.add(name);
        return false;
    }

    public String getName(final String address) {
        return String.join(", ", addresses.getOrDefault(address, List.of()));
    }

    public boolean checkContainsAddress(final String address) {
        return addresses.containsKey(address);
    }

    public void clearAddressCount(final String address) {
        addresses.remove(address);
    }
}
