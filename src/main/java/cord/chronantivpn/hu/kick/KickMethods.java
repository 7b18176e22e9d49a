/*
 * Chains the join checks through callbacks: handleCheckAntiVPN, then handleUuidTasks,
 * handleAddressTasks, handleJsonTasks, handleUserdataTasks, handleSocketTasks and finally
 * CustomKickMethods. When a stage cannot start its lookup, its method returns false and the player
 * is disconnected with a fixed text. The first check that matches ends the chain. handleKick
 * notifies and disconnects; handleBlacklist also stores a userdata entry first. The checks read
 * shared state from CreateUserdata, the checkers and CacheConf.
 */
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

    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final CustomKickMethods customKickMethods;

    public KickMethods(Main main) {
        if (main == null
                || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null
                || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null
                || (randomUtils = main.getRandomUtils()) == null
                || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null) {
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * This is the entry point from the join listener. The name is checked before any lookup, so an
     * invalid name causes no network work. Errors go to the console because sender is null and
     * checkConsole is true.
     */
    public void handleCheckAntiVPN(ProxiedPlayer user) {
        String name = user.getName();
        if (!uuidFetcher.isValidName(null, name, true)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        // getOnlineUuid calls back before returning, so the next stage starts on this same thread.
        // It returns false only for a null player.
        if (!uuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid))) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
            return;
        }
    }

    private void handleUuidTasks(ProxiedPlayer user, String name, String uuid) {
        // A null or UNKNOWN UUID ends the chain with a plain disconnect: no notification and no
        // blacklist entry.
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address))) {
            // No address is known, so UNKNOWN fills both the address and the country code in the
            // Discord message and the broadcast.
            handleKick(user, name, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }
    }

    private void handleAddressTasks(ProxiedPlayer user, String name, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);
        // Index 1 is the slot for the address lookup. Custom checks number their own slots from 2.
        if (!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(user, name, uuid, address, json))) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
            return;
        }
    }

    private void handleJsonTasks(ProxiedPlayer user, String name, String uuid, String address, JsonObject json) {
        // The country code is read before the unresolved test so that even this kick can report
        // it.
        String iso = vpnChecker.getIsoCode(json, address);
        if (ipChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }

        if (!createUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, json))) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            return;
        }
    }

    private void handleUserdataTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, String[] userdata, JsonObject json) {
        // userdata[0] holds a flag as text and userdata[1] is passed on as the reason.
        // Boolean.valueOf gives true only for "true", ignoring case, so null or any other text
        // means the entry does not block the player.
        if (Boolean.valueOf(userdata[0])) {
            // This goes to every online player, before the kick.
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name));
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }

        // An exception address ends the chain here and the player stays. The limiter, address
        // change, VPN, country, socket and custom checks are all skipped.
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        // A limiter kick passes false for checkNotification. The notification then lists the names
        // sharing the address instead of the country and mode, and nothing is blacklisted.
        if (addressLimiterChecker.checkAddressCount(address, name)) {
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // A changed address is kicked without storing userdata.
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // The country change, VPN and country checks run only when checkStatus accepts the answer.
        // Otherwise the chain goes straight on to the socket probe.
        if (jsonFetcher.checkStatus(json)) {
            if (vpnChecker.checkCHANGE(iso, name, uuid)) {
                handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }

            if (vpnChecker.checkVPN(json, address)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }

            if (vpnChecker.checkCOUNTRY(iso)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }

        // Reached only when no earlier check returned. The result comes back on a task's thread.
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket))) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
            return;
        }
    }

    private void handleSocketTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, boolean checkSocket) {
        // An open proxy port is blacklisted with the VPN reason but reported under the mode
        // SOCKET.
        if (checkSocket) {
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "SOCKET", true);
            return;
        }

        // This is the last stage. It schedules its own fetches and kicks from their callbacks.
        customKickMethods.handleCheckCustomKick(user, name, uuid, address);
    }

    private void handleKick(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // The connected test keeps late callbacks harmless: a player who already left gets no
        // Discord message, broadcast or disconnect. handleBlacklist writes userdata before this
        // test, so its entry is kept even then.
        if (user != null && user.isConnected()) {
            discordNotification.sendDiscord(mode, name, address, iso);
            sendNotification(name, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    private void handleBlacklist(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        // True selects the text with user, country code and mode, for example mode "VPN". False
        // selects the limiter text with the address and the names from
        // addressLimiterChecker.getName.
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));

        randomUtils.broadcast(notification);
        // broadcast reaches players only, so the console receives its own copy.
        ConsoleUtils.sendInfo(notification);
    }
}
