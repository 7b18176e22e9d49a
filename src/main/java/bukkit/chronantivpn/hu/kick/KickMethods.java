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
        // Every final field is assigned inside this condition. The chain stops at the first null
        // dependency and the constructor throws, so a built instance never holds a null
        // collaborator. If this is split into separate statements, each final field must still be
        // assigned on every path that does not throw.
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

    /**
     * Starts checking the player's username.
     *
     * @param user Player.
     */
    public void handleCheckAntiVPN(Player user) {
        String name = user.getName();
        // An invalid name is rejected before any lookup is started.
        if (!UuidFetcher.isValidName(null, name, true)) {
            RandomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        // A false return is handled as a UUID fetch that failed to start, and the player is
        // disconnected.
        if (!UuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid), true)) {
            RandomUtils.disconnect(user, "Failed to initiate UUID fetch!");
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
        if (UuidFetcher.isUnresolved(uuid)) {
            RandomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        if (!IPChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address), true)) {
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
        String url = JsonFetcher.getWebsiteUrl(address);
        if (!JsonFetcher.getJson(address, 1, url, Json -> handleJsonTasks(user, name, uuid, address, Json), true)) {
            RandomUtils.disconnect(user, "Failed to initiate Json fetch!");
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
     * @param Json    Address JsonObject.
     */
    private void handleJsonTasks(Player user, String name, String uuid, String address, JsonObject Json) {
        // The country code is read before the unresolved check, so that kick can still report a
        // country.
        String iso = VPNChecker.getIsoCode(Json, address);
        if (IPChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }

        if (!CreateUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, Json), true)) {
            RandomUtils.disconnect(user, "Failed to initiate Reason fetch!");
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
     * @param Json     Address JsonObject.
     */
    private void handleUserdataTasks(Player user, String name, String uuid, String address, String iso, String[] userdata, JsonObject Json) {
        // Boolean.valueOf is true only for "true" in any letter case; anything else, including
        // null, counts as not blacklisted. A stored blacklisted user is kicked with the saved
        // reason from userdata[1], and the broadcast goes out before the kick.
        if (Boolean.valueOf(userdata[0])) {
            RandomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name), false);
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }

        // An exception address ends the chain here. No limiter, change, VPN, country, Socket or
        // custom check runs for it.
        if (VPNChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        // Limiter kicks pass false, so the notification uses the address limiter message. The
        // player is only kicked, not blacklisted.
        if (AddressLimiterChecker.checkAddressCount(address, name)) {
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // Address and country changes only kick. Unlike VPN, country and Socket hits, they are not
        // written to the blacklist.
        if (IPChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // The country change, VPN and country checks need a Json that checkStatus accepts. When it
        // rejects the Json, the flow goes straight to the Socket check.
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

        // Reached only when every earlier check let the player through.
        if (!SocketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket), true)) {
            RandomUtils.disconnect(user, "Failed to initiate Socket fetch!");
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
        CustomKickMethods.handleCheckCustomKick(user, name, uuid, address);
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
            DiscordNotification.sendDiscord(mode, name, address, iso);
            sendNotification(name, iso, address, mode, checkNotification);
            RandomUtils.disconnect(user, reason);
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
        CreateUserdata.automaticUserdataCreate(CreateUserdata.getUserdata(), name, uuid, address, reason);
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
        // AddressLimiterChecker.getName.
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", AddressLimiterChecker.getName(address));

        // The same text goes to the players and to the console.
        RandomUtils.broadcast(notification, false);
        ConsoleUtils.sendInfo(notification);
    }
}
