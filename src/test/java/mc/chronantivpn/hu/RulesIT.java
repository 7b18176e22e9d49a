package mc.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.Host;

/**
 * The rules that the joins and commands rest on, on both hosts.
 */
class RulesIT {

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void addressRulesFirstBrokenRuleWins(final String host) throws Exception {
        final String[][] cases = {
            {"1.2.3.", "An address cannot end with a dot: 1.2.3."},
            {"0.0.0.0", "A null address was detected: 0.0.0.0"},
            {"1.2.3", "An address must have four parts: 1.2.3"},
            {"1.2.3.x", "Address parts must be numbers: 1.2.3.x"},
            {"1.2.3.256", "Address parts can only be between 0 and 255: 1.2.3.256"},
            {"1.2.3.04", "The address format is incorrect: 1.2.3.04"},
            {"224.0.0.1", "This address cannot be used: 224.0.0.1"},
            {"255.255.255.255", "This address cannot be used: 255.255.255.255"},
            {"10.1.2.3", "Local addresses cannot be used: 10.1.2.3"},
            {"172.31.0.1", "Local addresses cannot be used: 172.31.0.1"},
            {"192.168.0.1", "Local addresses cannot be used: 192.168.0.1"},
            {"169.254.0.1", "Local addresses cannot be used: 169.254.0.1"},
            {"192.0.2.1", "Test addresses cannot be used: 192.0.2.1"},
            {"198.51.100.1", "Test addresses cannot be used: 198.51.100.1"},
            {"203.0.113.1", "Test addresses cannot be used: 203.0.113.1"},
            {"172.32.0.1", "Address lookup started..."},
            {"127.0.0.2", "Address lookup started..."},
        };
        try (HostRun run = new HostRun(host)) {
            for (String[] check : cases) {
                run.send("ipchecker " + check[0]);
                run.await(check[1]);
            }
            // No argument prints the usage, two arguments the generic error.
            run.send("ipchecker");
            run.await("/ipchecker <address>");
            run.send("ipchecker 127.0.0.2 127.0.0.3");
            run.await("You entered the command incorrectly!");
            run.send("as Steve ipchecker 127.0.0.2");
            run.await("[Steve] You do not have access to this command! (chronantivpn.checker)");
            // Without the banned ranges, as the commands that take a player's address check it.
            run.send("addresslimiter list 10.1.2.3");
            run.await("Address not found: 10.1.2.3");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void nameRules(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // ab has 2 characters and abcdefghijklmnopq 17, one short of and one over the 3 to 16
            // range.
            run.send("blacklist add ab 127.0.0.2");
            run.await("A username is 3 to 16 characters long: ab");
            run.send("blacklist add abcdefghijklmnopq 127.0.0.2");
            run.await("A username is 3 to 16 characters long: abcdefghijklmnopq");
            run.send("blacklist add Ste-ve 127.0.0.2");
            run.await("A username can only hold letters, digits and _: Ste-ve");
            // On join an invalid name is a kick, not a message.
            run.kicked("a!", "127.0.0.2", "Your username is incorrect!");
            // Max_16_chars_ok1 has exactly 16 characters, so the upper bound is inclusive and _ is
            // allowed.
            run.stays("Max_16_chars_ok1", "127.0.0.2");
            // A valid name the profile service does not know gets no entry.
            run.send("blacklist add Nobody 127.0.0.2");
            run.await("The UUID lookup was unsuccessful!");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void addressLimiterKicksTheNameOverMaxCount(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            run.stays("Steve", "127.0.0.2");
            run.stays("Alex", "127.0.0.2");
            run.stays("Notch", "127.0.0.2");
            run.kicked("Jeb", "127.0.0.2", "Too many connections from your address!");
            run.await("Address 127.0.0.2 is used by: Steve, Alex, Notch");
            // A recorded name may rejoin the full address, and Jeb is fine from another address.
            run.stays("Alex", "127.0.0.2");
            run.stays("Jeb", "127.0.0.4");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void lookupFailureAndMissingValues(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // An address the table lacks has no isocode: the country stays unknown.
            run.send("ipchecker 127.0.0.9");
            // A missing isocode is logged but leaves the address passing.
            run.await("Final value 'isocode' is not found!");
            run.await("127.0.0.9 passed the check.");
            // Every /v2/ becomes the profile path, so the address lookup hits a URL the test
            // server answers with 404.
            run.edit("antivpn.yml", "/v2/", "/users/profiles/minecraft/");
            run.reload();
            run.send("ipchecker 127.0.0.2");
            run.await("Unexpected HTTP response code: 404");
            run.await("The lookup failed, please check the console!");
            // Without a usable lookup the VPN and country checks are skipped, not failed.
            run.stays("Steve", "127.0.0.3");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void blacklistLookupTriesNameBeforeAddress(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            run.send("blacklist add Steve 127.0.0.5 First");
            run.await("was added to the blacklist");
            run.send("blacklist add Alex 127.0.0.2 Second");
            run.await("was added to the blacklist");
            Thread.sleep(500);
            // Notch matches no name, so Alex's entry is found by the address.
            run.kicked("Notch", "127.0.0.2", "Second");
            run.await("Notch tried to join, but is on the blacklist.");
            // Steve's name entry wins over Alex's address entry, so the reason is First.
            run.kicked("Steve", "127.0.0.2", "First");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void switchChecks(final String host) throws Exception {
        try (HostRun run = new HostRun(host, "  Isocode: false\nAddress-limiter", "  Isocode: true\nAddress-limiter")) {
            run.stays("Steve", "127.0.0.2");
            run.kicked("Steve", "127.0.0.4", "Your country differs from the one you joined with before!");
            // The stored key is the offline UUID made from the name.
            assertTrue(run.file("data/uuid.yml").contains(Host.offlineUuid("Steve").toString()));
            run.edit("antivpn.yml", "  Address: false", "  Address: true");
            run.reload();
            run.stays("Alex", "127.0.0.2");
            run.stays("Alex", "127.0.0.2");
            // With the address switch on as well, repeated joins from one address pass and a new
            // address is kicked.
            run.kicked("Alex", "127.0.0.4", "Your address differs from the one you joined with before!");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void reloadDropsRemovedExceptions(final String host) throws Exception {
        try (HostRun run = new HostRun(host, "Addresses: []", "Addresses: [127.0.0.3]")) {
            run.stays("Ann", "127.0.0.3");
            run.await("Your address 127.0.0.3 is treated as an exception!");
            run.edit("antivpn.yml", "Addresses: [127.0.0.3]", "Addresses: []");
            run.reload();
            run.kicked("Bob", "127.0.0.3", "VPN and proxy connections are blocked on this server!");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void whitelistKicksOtherCountries(final String host) throws Exception {
        try (HostRun run = new HostRun(host, "  Check: false\n  Isocode:", "  Check: true\n  Isocode:")) {
            run.stays("Steve", "127.0.0.2");
            run.kicked("Alex", "127.0.0.4", "Your country is blocked on this server!");
            run.kicked("Notch", "127.0.0.9", "Your country is blocked on this server!");
            Thread.sleep(500);
            assertTrue(run.file("data/user.yml").contains("Alex"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void openSocketKicks(final String host) throws Exception {
        try (ServerSocket proxy = new ServerSocket()) {
            // Port 0 takes a free port; that port replaces 1080 in the scanned list, so the socket
            // check finds it open on 127.0.0.2.
            proxy.bind(new InetSocketAddress("127.0.0.2", 0));
            try (HostRun run = new HostRun(host, "  - 1080\n", "  - " + proxy.getLocalPort() + "\n")) {
                run.kicked("Steve", "127.0.0.2", "VPN and proxy connections are blocked on this server!");
                run.await("Steve (HU) was kicked: SOCKET");
                run.stays("Alex", "127.0.0.4");
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void customKickEntry(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // Enables the custom kick against the test server: every 'type' becomes 'isocode' and
            // the listed value Hosting becomes US, so an address whose isocode is US is kicked
            // with the entry's unchanged message.
            run.edit("customkick.yml", "Check: false", "Check: true", "https://proxycheck.io/v2/%address%?asn=1", run.web + "/v2/%address%",
                    "type", "isocode", "- Hosting", "- US");
            run.stays("Steve", "127.0.0.2");
            run.kicked("Alex", "127.0.0.4", "You were kicked: Hosting addresses are not allowed.");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bukkit", "bungee"})
    void missingSettingStopsTheServer(final String host) throws Exception {
        try (HostRun run = new HostRun(host)) {
            // Dropping the Header line makes the reload fail and stop the server.
            run.edit("antivpn.yml", "  Header: Security\n", "");
            run.send("antivpn reload");
            run.await("Text 'Header' not found!");
            run.await("Server stopped");
        }
    }
}
