package cord.chronantivpn.hu.kick;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Runs the join-time checks for one player, as its Bukkit twin does: name, UUID, address, address
 * Json, stored userdata, the Socket check, then the custom kick checks. Each stage starts the next
 * one from a callback on a task's thread, so later stages may run after the player has left.
 */
public class KickMethods {

    private final CreateUserdata CreateUserdata;
    private final AddressLimiterChecker AddressLimiterChecker;
    private final IPChecker IPChecker;
    private final VPNChecker VPNChecker;
    private final JsonFetcher JsonFetcher;
    private final SocketFetcher SocketFetcher;
    private final UuidFetcher UuidFetcher;
    private final RandomUtils RandomUtils;
    private final DiscordNotification DiscordNotification;
    private final CustomKickMethods CustomKickMethods;

    public KickMethods(Main main) {
        if (main == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (AddressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (IPChecker = main.getIPChecker()) == null
                || (VPNChecker = main.getVPNChecker()) == null
                || (JsonFetcher = main.getJsonFetcher()) == null
                || (SocketFetcher = main.getSocketFetcher()) == null
                || (UuidFetcher = main.getUuidFetcher()) == null
                || (RandomUtils = main.getRandomUtils()) == null
                || (DiscordNotification = main.getDiscordNotification()) == null
                || (CustomKickMethods = main.getCustomKickMethods()) == null) {
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    public void handleCheckAntiVPN(ProxiedPlayer user) {
        String name = user.getName();
        if (!UuidFetcher.isValidName(null, name, true)) {
            RandomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        if (!UuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid))) {
            RandomUtils.disconnect(user, "Failed to initiate UUID fetch!");
            return;
        }
    }

    private void handleUuidTasks(ProxiedPlayer user, String name, String uuid) {
        if (UuidFetcher.isUnresolved(uuid)) {
            RandomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        if (!IPChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address))) {
            handleKick(user, name, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }
    }

    private void handleAddressTasks(ProxiedPlayer user, String name, String uuid, String address) {
        String url = JsonFetcher.getWebsiteUrl(address);
        if (!JsonFetcher.getJson(address, 1, url, Json -> handleJsonTasks(user, name, uuid, address, Json))) {
            RandomUtils.disconnect(user, "Failed to initiate Json fetch!");
            return;
        }
    }

    private void handleJsonTasks(ProxiedPlayer user, String name, String uuid, String address, JsonObject Json) {
        String iso = VPNChecker.getIsoCode(Json, address);
        if (IPChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }

        if (!CreateUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, Json))) {
            RandomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            return;
        }
    }

    private void handleUserdataTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, String[] userdata, JsonObject Json) {
        if (Boolean.valueOf(userdata[0])) {
            RandomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name));
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }

        if (VPNChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        if (AddressLimiterChecker.checkAddressCount(address, name)) {
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        if (IPChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        if (JsonFetcher.checkStatus(Json)) {
            if (VPNChecker.checkCHANGE(iso, name, uuid)) {
                handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }

            if (VPNChecker.checkVPN(Json, address)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }

            if (VPNChecker.checkCOUNTRY(iso)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }

        if (!SocketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket))) {
            RandomUtils.disconnect(user, "Failed to initiate Socket fetch!");
            return;
        }
    }

    private void handleSocketTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, boolean checkSocket) {
        if (checkSocket) {
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "SOCKET", true);
            return;
        }

        CustomKickMethods.handleCheckCustomKick(user, name, uuid, address);
    }

    private void handleKick(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        if (user != null && user.isConnected()) {
            DiscordNotification.sendDiscord(mode, name, address, iso);
            sendNotification(name, iso, address, mode, checkNotification);
            RandomUtils.disconnect(user, reason);
        }
    }

    private void handleBlacklist(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        CreateUserdata.automaticUserdataCreate(CreateUserdata.getUserdata(), name, uuid, address, reason);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", AddressLimiterChecker.getName(address));

        RandomUtils.broadcast(notification);
        ConsoleUtils.sendInfo(notification);
    }
}
