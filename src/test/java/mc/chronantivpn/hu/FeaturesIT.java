/*
 * Drives the packaged plugin end to end on both hosts: each test opens a fresh HostRun, types
 * console lines and matches the lines the host prints or the files under plugins/Security. Because
 * send moves the read mark, every await matches only output since the latest command, so an
 * expected line must follow the command that causes it. A short sleep before reading a data file
 * gives the plugin time to write it.
 */
package mc.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.Host;

/**
 * The start, a join and each command, once, on the Bukkit host and on the BungeeCord host.
 */
class FeaturesIT {

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void startWritesTheFiles(final String host) throws Exception {
        // try-with-resources kills the host process even when an assertion fails.
        try (HostRun run = new HostRun(host)) {
            for (String file : new String[]{"antivpn.yml", "locale/en.yml", "customkick.yml", "data/user.yml", "data/uuid.yml"}) {
                // The file name doubles as the assertion message, so a failure names the missing
                // file.
                assertTrue(Files.exists(run.folder.resolve("plugins/Security/" + file)), file);
            }
            assertTrue(run.file("locale/en.yml").contains("Blocked-on-the-server-vpn"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void joinKicksAndBlacklistsAProxy(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // Steve's address is expected to pass every check, so he is online to receive the
            // notice about Bob, whose address the lookup flags as a VPN.
            run.stays("Steve", "127.0.0.2");
            run.kicked("Bob", "127.0.0.3", "VPN and proxy connections are blocked on this server!");
            run.await("[Steve] [»] Bob (NL) was kicked: VPN");
            // The webhook body printed by the test web server must list Reason first and place
            // Address right before Country.
            run.await("Webhook: {\"embeds\":[{\"title\":\"Security\",\"fields\":[{\"name\":\"Reason\",\"value\":\"VPN\"");
            run.await("{\"name\":\"Address\",\"value\":\"127.0.0.3\",\"inline\":true},{\"name\":\"Country\",\"value\":\"NL\"");
            Thread.sleep(500);
            // Only the kicked player is written to user.yml; Steve stayed and must not appear.
            assertTrue(run.file("data/user.yml").contains("Bob"));
            assertFalse(run.file("data/user.yml").contains("Steve"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void blacklistAddCheckListRemove(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // Alex is a player without the permission; the refusal names the missing node.
            run.send("as Alex blacklist list");
            run.await("[Alex] You do not have access to this command! (chronantivpn.blacklist.help)");
            run.send("blacklist add Steve");
            run.await("You entered the command incorrectly!");
            // Everything after the address forms the reason, spaces included.
            run.send("blacklist add Steve 127.0.0.5 Cheating on the server");
            run.await("Steve (127.0.0.5) was added to the blacklist: Cheating on the server");
            Thread.sleep(500);
            run.send("blacklist check Steve");
            run.await("Name: Steve UUID: " + Host.offlineUuid("Steve") + " Address: 127.0.0.5 Reason: Cheating on the server");
            run.send("blacklist list");
            run.await("On the blacklist: Steve.");
            // The blacklisted name is kicked with its stored reason even from another address.
            run.kicked("Steve", "127.0.0.2", "Cheating on the server");
            run.send("blacklist remove Steve");
            run.await("Steve was removed from the blacklist.");
            Thread.sleep(500);
            run.send("blacklist list");
            run.await("No one is on the blacklist.");
            assertFalse(run.file("data/user.yml").contains("Steve"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void addressLimiterListAndClear(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            run.stays("Steve", "127.0.0.2");
            run.send("addresslimiter list 127.0.0.2");
            run.await("Address 127.0.0.2 is used by: Steve");
            run.send("addresslimiter clear 127.0.0.2");
            run.await("Address data cleared: 127.0.0.2");
            run.send("addresslimiter list 127.0.0.2");
            run.await("Address not found: 127.0.0.2");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void ipCheckerChecksAnAddress(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            run.send("ipchecker 127.0.0.3");
            run.await("Address lookup started...");
            run.await("127.0.0.3 failed the check.");
            run.await("Socket check started...");
            run.await("127.0.0.3 passed the check.");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void reloadReadsTheChangedSettings(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // edit fails if the exact text is absent, so this pins the default layout of the
            // Address-limiter section.
            run.edit("antivpn.yml", "Address-limiter:\n  Check: true", "Address-limiter:\n  Check: false");
            run.reload();
            run.send("addresslimiter list 127.0.0.2");
            run.await("The address limiter is disabled!");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void tabCompletesTheCommands(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            run.stays("Steve", "127.0.0.2");
            // The trailing space makes the last argument empty, so every option is offered.
            run.send("tab antivpn ");
            run.await("Tab: reload");
            run.send("tab blacklist ");
            run.await("Tab: add, check, list, remove");
            run.send("tab blacklist check ");
            // Steve is online but not blacklisted, so these are online player names.
            run.await("Tab: Steve");
            run.send("tab addresslimiter ");
            run.await("Tab: clear, list");
            run.send("tab ipchecker ");
            run.await("Tab: 127.0.0.2");
        }
    }
}
