package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.entity.Player;

/**
 * Runs the join-time checks for one player in this order: name, UUID, address, address Json,
 * stored userdata, the Socket check, then the custom kick checks. Each stage starts the next one
 * from a callback, so later stages may run after the player has already left.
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
        // Every final field is assigned inside this condition. The chain stops at the first null
        // dependency and the constructor throws, so a built instance never holds a null
        // collaborator. If this is split into separate statements, each final field must still be
        // assigned on every path that does not throw.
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
     * Starts checking the player's username.
     *
     * @param user Player.
     */
    public void handleCheckAntiVPN(Player user) {
        String name = user.getName();
        // An invalid name is rejected before any lookup is started.
        if (!uuidFetcher.isValidName(null, name, true)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        // A false return is handled as a UUID fetch that failed to start, and the player is
        // disconnected.
        if (!uuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid), true)) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
            return;
        }
    }

    /**
     * Checks the fetched UUID, then resolves the player's address.
     *
     * @param user Player.
     * @param name Player username.
     * @param uuid Player UUID.
     */
    private void handleUuidTasks(Player user, String name, String uuid) {
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address), true)) {
            // No address is known yet, so this kick reports UNKNOWN for both the address and the
            // country.
            handleKick(user, name, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }
    }

    /**
     * Start Json, here we search for the player's country and information about the address.
     *
     * @param user    Player.
     * @param name    Player username.
     * @param uuid    Player UUID.
     * @param address Player address.
     */
    private void handleAddressTasks(Player user, String name, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);
        if (!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(user, name, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
            return;
        }
    }

    /**
     * We start values related to country and additional checks here.
     *
     * @param user    Player.
     * @param name    Player username.
     * @param uuid    Player UUID.
     * @param address Player address.
     * @param json    Address JsonObject.
     */
    private void handleJsonTasks(Player user, String name, String uuid, String address, JsonObject json) {
        // The country code is read before the unresolved check, so that kick can still report a
        // country.
        String iso = vpnChecker.getIsoCode(json, address);
        if (ipChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }

        if (!createUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            return;
        }
    }

    /**
     * We start checking here. If none of the checks removed the player, the Socket check will be started.
     *
     * @param user     Player.
     * @param name     Player username.
     * @param uuid     Player UUID.
     * @param address  Player address.
     * @param iso      Player address country.
     * @param userdata Userdata.
     * @param json     Address JsonObject.
     */
    private void handleUserdataTasks(Player user, String name, String uuid, String address, String iso, String[] userdata, JsonObject json) {
        // Boolean.valueOf is true only for "true" in any letter case; anything else, including
        // null, counts as not blacklisted. A stored blacklisted user is kicked with the saved
        // reason from userdata[1], and the broadcast goes out before the kick.
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name), false);
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }

        // An exception address ends the chain here. No limiter, change, VPN, country, Socket or
        // custom check runs for it.
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        // Limiter kicks pass false, so the notification uses the address limiter message. The
        // player is only kicked, not blacklisted.
        if (addressLimiterChecker.checkAddressCount(address, name)) {
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // Address and country changes only kick. Unlike VPN, country and Socket hits, they are not
        // written to the blacklist.
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // The country change, VPN and country checks need a Json that checkStatus accepts. When it
        // rejects the Json, the flow goes straight to the Socket check.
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

        // Reached only when every earlier check let the player through.
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket), true)) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
            return;
        }
    }

    /**
     * Blacklists the player if the Socket check detected a proxy, otherwise runs the custom kick checks.
     *
     * @param user        Player.
     * @param name        Player username.
     * @param uuid        Player UUID.
     * @param address     Player address.
     * @param iso         Player address country.
     * @param checkSocket Result of the Socket check.
     */
    private void handleSocketTasks(Player user, String name, String uuid, String address, String iso, boolean checkSocket) {
        if (checkSocket) {
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "SOCKET", true);
            return;
        }

        // Custom kick checks run only when the Socket check found nothing.
        customKickMethods.handleCheckCustomKick(user, name, uuid, address);
    }

    /**
     * The method is creates a notification for players and kicks them from the server.
     *
     * @param user               Player.
     * @param name               Player username.
     * @param uuid               Player UUID.
     * @param address            Player address.
     * @param iso                Player address country.
     * @param reason             Kick reason.
     * @param mode               The methods used for kicking.
     * @param checkNotification  Whether to send the anti-VPN notification instead of the address limiter one.
     */
    private void handleKick(Player user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // The player may have left while the lookups were running. A null or offline player gets
        // no Discord message, broadcast or kick.
        if (user != null && user.isOnline()) {
            discordNotification.sendDiscord(mode, name, address, iso);
            sendNotification(name, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    /**
     * The method is creates a notification for players, adds them to the blacklist and kicks them from the server.
     *
     * @param user               Player.
     * @param name               Player username.
     * @param uuid               Player UUID.
     * @param address            Player address.
     * @param iso                Player address country.
     * @param reason             Kick reason.
     * @param mode               The methods used for kicking.
     * @param checkNotification  Whether to send the anti-VPN notification instead of the address limiter one.
     */
    private void handleBlacklist(Player user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // The userdata entry is written before the online check in handleKick, so a player who has
        // already left is still recorded.
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    /**
     * Sends the notification to players and the console.
     *
     * @param name              Player username.
     * @param iso               Player address country.
     * @param address           Player address.
     * @param mode              The methods used for kicking.
     * @param checkNotification Whether to send the anti-VPN notification instead of the address limiter one.
     */
    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        // true selects the anti-VPN template, filled with the user, country and mode. false
        // selects the limiter template, filled with the address and the names from
        // addressLimiterChecker.getName.
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));

        // The same text goes to the players and to the console.
        randomUtils.broadcast(notification, false);
        ConsoleUtils.sendInfo(notification);
    }
}
