package cord.chronantivpn.hu.checker;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.config.Configuration;

public class IPChecker {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;

    public IPChecker(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (createUserdata = main.getCreateUserdata()) == null) {
            throw new NullPointerException("IPChecker class failed to load!");
        }
    }

    /**
     * Returns false when there is no address to hand over, so the callback never runs.
     */
    public boolean getHostAddress(final InetSocketAddress socketAddress, final Consumer<String> consumer) {
        if (socketAddress == null || socketAddress.getAddress() == null) {
            return false;
        }
        consumer.accept(socketAddress.getAddress().getHostAddress());
        return true;
    }

    /**
     * True when the text is no usable IPv4 address. With checkMessage the reason goes to sender,
     * or to the console when sender is null.
     */
    public boolean isUnresolved(final CommandSender sender, final String address, final boolean checkBanned, final boolean checkMessage) {
        String error = getError(address, checkBanned);
        if (error != null && checkMessage) {
            error = error.replace("%address%", String.valueOf(address));
            if (sender == null) {
                ConsoleUtils.sendError(error);
            } else {
                randomUtils.sendUser(sender, error);
            }
        }
        return error != null;
    }

    /**
     * The locale text of the first rule the address breaks, or null when it breaks none.
     */
    private String getError(final String address, final boolean checkBanned) {
        if (address == null || address.trim().isEmpty()) {
            return CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS;
        }
        if (address.endsWith(".")) {
            return CacheConf.CANNOT_END_WITH_A_DOT;
        }
        if (address.equals("0.0.0.0")) {
            return CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED;
        }
        List<String> parts = Arrays.asList(address.split("\\."));
        if (parts.size() != 4) {
            return CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS;
        }
        if (!parts.stream().allMatch(part -> part.matches("[0-9]+"))) {
            return CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES;
        }
        // Parsed as a double so that overlong parts cannot overflow.
        if (parts.stream().anyMatch(part -> Double.parseDouble(part) > 255)) {
            return CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN;
        }
        if (parts.stream().anyMatch(part -> part.length() > 1 && part.startsWith("0"))) {
            return CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT;
        }
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
            return CacheConf.INETADDRESS_NOT_FOUND;
        }
        if (!checkBanned) {
            return null;
        }
        if (inetAddress.isMulticastAddress() || address.equals("255.255.255.255")) {
            return CacheConf.THE_IP_ADDRESS_IS_BANNED;
        }
        // Site local: 10/8, 172.16/12 and 192.168/16; link local: 169.254/16.
        if (inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress()) {
            return CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED;
        }
        if (address.startsWith("192.0.2.") || address.startsWith("198.51.100.") || address.startsWith("203.0.113.")) {
            return CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED;
        }
        return null;
    }

    public boolean checkCHANGE(final String address, final String name, final String uuid) {
        return CacheConf.SWITCH_ADDRESS && checkChange(name, uuid, "Address", address);
    }

    /**
     * The first value seen for a uuid is stored in uuid.yml with the username and gives false; a
     * different value later gives true.
     */
    public boolean checkChange(final String name, final String uuid, final String key, final String value) {
        Configuration conf = createUserdata.getUuiddata();
        if (conf == null) {
            return false;
        }
        Object stored = conf.get(uuid + "." + key);
        if (stored != null) {
            return !value.equals(stored);
        }
        conf.set(uuid + ".Username", name);
        conf.set(uuid + "." + key, value);
        createUserdata.saveUuiddata();
        return false;
    }
}
