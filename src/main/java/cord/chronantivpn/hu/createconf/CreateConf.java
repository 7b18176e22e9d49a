/*
 * Copies the bundled settings files into the plugin folder when they are absent, and reads
 * antivpn.yml and the chosen locale file into static CacheConf fields. checkValidConf drives the
 * load. It uses createConf to make a file, getConf to parse it, and the typed getters, all built
 * on getValue, to pull each key. Every lookup failure is logged through RandomUtils with
 * checkShutdown set. Any exception during the load stops the proxy.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Creates the settings files from the bundled resources and reads them into CacheConf.
 */
public class CreateConf {

    private final Main main;
    private final RandomUtils randomUtils;

    public CreateConf(final Main main) {
        // main is assigned first, then RandomUtils is read from it. Main must therefore build
        // RandomUtils before this class.
        if (main == null || (this.randomUtils = (this.main = main).getRandomUtils()) == null) {
            throw new NullPointerException("CreateConf class failed to load!");
        }
    }

    /**
     * Creates missing folders and the file; an existing file is never touched. With checkClone the
     * new file is filled from the bundled resource of the same path.
     */
    public void createConf(final String filePath, final boolean checkClone) {
        // Paths start with a slash, such as "/antivpn.yml". Here it lands under DATA_FOLDER, and
        // getResourceAsStream below treats the same text as a classpath-root path.
        final File file = new File(main.DATA_FOLDER, filePath);
        final String fileAllPath = file.getPath();
        final File fileParent = file.getParentFile();
        // A failed mkdirs is only reported; the method still goes on to try creating the file.
        if (!fileParent.exists()) {
            if (fileParent.mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileParent.getPath());
            } else {
                randomUtils.sendError("&cError! &eFailed to create folder: &5" + fileParent.getPath(), true);
            }
        }
        if (!file.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime, which is
                // reported as a creation failure.
                if (file.createNewFile()) {
                    if (checkClone) {
                        try (final InputStream resourceStream = main.CLASS.getResourceAsStream(filePath)) {
                            if (resourceStream != null) {
                                // REPLACE_EXISTING is required because createNewFile has already
                                // made an empty file at this path; without it Files.copy would
                                // throw FileAlreadyExistsException.
                                Files.copy(resourceStream, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                                ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                            } else {
                                // The empty file created above stays in place. Because existing
                                // files are skipped, later runs do not clone it again.
                                randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, true);
                            }
                        } catch (IOException ex) {
                            // try-with-resources closes the resource stream on both success and
                            // failure.
                            randomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                        }
                    } else {
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                    }
                } else {
                    randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, true);
                }
            } catch (IOException ex) {
                randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, ex, true);
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public Configuration getConf(final String filePath) {
        final File file = new File(main.DATA_FOLDER, filePath);
        final String fileAllPath = file.getPath();
        if (!file.exists()) {
            randomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, true);
            return null;
        }
        try {
            // Parsed as YAML on each call; nothing is cached in this class.
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, ex, true);
            return null;
        }
    }

    /**
     * Logs and returns null both when the key is absent and when it holds another type.
     */
    private <Value> Value getValue(final Configuration section, final String text, final String initialError, final String secondError, final Class<Value> clazz) {
        // The contains check separates a missing key from a key of the wrong type, so each case
        // gets its own message.
        if (!section.contains(text)) {
            // Whether this stops the proxy depends on CacheConf.SERVER_SHUTDOWN at that moment,
            // and checkValidConf itself sets that value partway through.
            randomUtils.sendError(initialError, true);
            return null;
        }
        final Object value = section.get(text);
        // Example: "Max-count: '5'" loads as a String, so getInt fails this Integer check and logs
        // secondError.
        if (!clazz.isInstance(value)) {
            randomUtils.sendError(secondError, true);
            return null;
        }
        return clazz.cast(value);
    }

    /**
     * Drops elements of the wrong type without logging. A null list throws.
     */
    private <Element> List<Element> filterList(final List<?> list, final Class<Element> element) {
        // Example: [1, "a", 2] filtered for Integer gives [1, 2].
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    public Configuration getSection(final Configuration section, final String sectionName) {
        final String initialError = "&cError! &eSection &5'" + sectionName + "' &enot found!";
        final String secondError = "&cError! &eSection &5'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, initialError, secondError, Configuration.class);
    }

    public String getText(final Configuration section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        // The value is colour-translated after reading, so "&" codes in the YAML become formatting
        // in the stored text.
        return ColorUtils.getTranslateAlternateColorCodes(getValue(section, text, initialError, secondError, String.class));
    }

    public List<String> getTextList(final Configuration section, final String text) {
        final String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";
        // For a missing or non-list key, getValue logs and returns null, and filterList then
        // throws. Inside checkValidConf, that reaches the catch and stops the proxy.
        return filterList(getValue(section, text, initialError, secondError, List.class), String.class);
    }

    public Integer getInt(final Configuration section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        return getValue(section, text, initialError, secondError, Integer.class);
    }

    public List<Integer> getIntList(final Configuration section, final String text) {
        final String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";
        return filterList(getValue(section, text, initialError, secondError, List.class), Integer.class);
    }

    public Boolean getBoolean(final Configuration section, final String text) {
        final String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    /**
     * Loads antivpn.yml first, as the locale file's path depends on CacheConf.LOCALE. Any exception
     * in here stops the proxy.
     */
    public void checkValidConf() {
        // One try covers both files, so the first exception skips every later key, including
        // customkick.yml creation.
        try {
            final String confPath = "/antivpn.yml";
            createConf(confPath, true);
            final Configuration file = getConf(confPath);
            // When antivpn.yml cannot be loaded, LOCALE keeps whatever value CacheConf already
            // held, and the locale path below is built from it.
            if (file != null) {
                CacheConf.LOCALE = getText(file, "Locale");
                // A missing section yields null, and the next getText call on it throws, which
                // ends the load through the catch.
                Configuration section = getSection(file, "AntiVPN");
                CacheConf.CODE = getText(section, "Code");
                section = getSection(file, "Exception");
                CacheConf.EXCEPTION = getTextList(section, "Addresses");
                section = getSection(file, "Blacklist-mode");
                CacheConf.AUTOMATIC = getBoolean(section, "Automatic");
                CacheConf.SOCKETS = getIntList(section, "Sockets");
                section = getSection(file, "Whitelist-mode");
                CacheConf.ISOCODE_CHECK = getBoolean(section, "Check");
                CacheConf.ISOCODE = getTextList(section, "Isocode");
                section = getSection(file, "Switch-check");
                CacheConf.SWITCH_ADDRESS = getBoolean(section, "Address");
                CacheConf.SWITCH_ISOCODE = getBoolean(section, "Isocode");
                section = getSection(file, "Address-limiter");
                CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(section, "Check");
                // Read here, but used at check time by AddressLimiterChecker as the number of
                // names allowed per address.
                CacheConf.MAX_COUNT = getInt(section, "Max-count");
                section = getSection(file, "Run-task-error");
                CacheConf.SERVER_SHUTDOWN = getBoolean(section, "Server-shutdown");
                section = getSection(file, "Json-fetcher");
                CacheConf.SET_USE_CACHES = getBoolean(section, "Set-use-caches");
                CacheConf.SET_CONNECT_TIMEOUT = getInt(section, "Set-connect-timeout");
                CacheConf.SET_READ_TIMEOUT = getInt(section, "Set-read-timeout");
                CacheConf.SEND_CONSOLE_ERROR = getBoolean(section, "Send-console-error");
                CacheConf.WEBSITE_URL = getText(section, "Website-url");
                CacheConf.UUID_URL = getText(section, "Uuid-url");
                section = getSection(file, "Socket-fetcher");
                CacheConf.SET_SOCKET_TIMEOUT = getInt(section, "Set-socket-timeout");
                section = getSection(file, "Discord-webhook");
                CacheConf.URL = getText(section, "Url");
                CacheConf.HEADER = getText(section, "Header");
                CacheConf.FOOTER = getText(section, "Footer");
                // Nested inside Discord-webhook, so it is read from section, not from the file
                // root.
                final Configuration notifications = getSection(section, "Notifications");
                // By position: 0 Reason, 1 User, 2 Address, 3 Iso, 4 Server.
                CacheConf.NOTIFICATIONS = new String[] {
                    getText(notifications, "Reason"),
                    getText(notifications, "User"),
                    getText(notifications, "Address"),
                    getText(notifications, "Iso"),
                    getText(notifications, "Server")
                };
                section = getSection(file, "Placeholder");
                CacheConf.UNKNOWN = getText(section, "Unknown");
                CacheConf.SERVER = getText(section, "Server");
                CacheConf.CONSOLE = getText(section, "Console");
            }
            // For example, Locale "en" gives "/locale/en.yml", both for the file in the data
            // folder and for the bundled resource.
            final String localePath = "/locale/" + CacheConf.LOCALE + ".yml";
            createConf(localePath, true);
            final Configuration locale = getConf(localePath);
            if (locale != null) {
                CacheConf.FAILED_TO_RETRIEVE_UUID = getText(locale, "Failed-to-retrieve-uuid");
                CacheConf.NULL_ADDRESS_DETECTED = getText(locale, "Null-address-detected");
                CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(locale, "Failed-to-deceive-the-address");
                CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(locale, "Blocked-on-the-server-isocode");
                CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(locale, "Blocked-on-the-server-vpn");
                CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(locale, "Excessive-connections-detected-from-this-address");
                CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(locale, "Failed-to-deceive-the-isocode");
                CacheConf.INCORRECT_USERNAME = getText(locale, "Incorrect-username");
                CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS = getText(locale, "You-didn-t-enter-an-IP-address");
                CacheConf.CANNOT_END_WITH_A_DOT = getText(locale, "Cannot-end-with-a-dot");
                CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED = getText(locale, "A-null-IP-address-was-detected");
                CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS = getText(locale, "IP-address-must-include-four-sections");
                CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN = getText(locale, "IP-addresses-can-have-values-between");
                CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES = getText(locale, "IP-addresses-must-consist-of-numerical-values");
                CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT = getText(locale, "IP-address-format-is-incorrect");
                CacheConf.INETADDRESS_NOT_FOUND = getText(locale, "InetAddress-not-found");
                CacheConf.THE_IP_ADDRESS_IS_BANNED = getText(locale, "The-IP-address-is-banned");
                CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED = getText(locale, "The-local-IP-address-is-banned");
                CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED = getText(locale, "The-test-IP-address-is-banned");
                CacheConf.ADDRESS_LIMITER_NOTIFICATION = getText(locale, "Address-limiter-notification");
                CacheConf.ANTI_VPN_NOTIFICATION = getText(locale, "AntiVPN-notification");
                CacheConf.CONNECTION_UNSUCCESSFUL = getText(locale, "Connection-unsuccessful");
                CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE = getText(locale, "You-cannot-send-commands-from-the-console");
                CacheConf.JSON_DATA_RETRIEVAL_STARTED = getText(locale, "Json-data-retrieval-started");
                CacheConf.SOCKET_DATA_RETRIEVAL_STARTED = getText(locale, "Socket-data-retrieval-started");
                CacheConf.CHECKER_HELP = getText(locale, "Checker-help");
                CacheConf.PLEASE_CHECK_THE_CONSOLE = getText(locale, "Please-check-the-console");
                CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND = getText(locale, "You-do-not-have-access-to-this-command");
                CacheConf.UUID_DATA_RETRIEVAL_STARTED = getText(locale, "Uuid-data-retrieval-started");
                CacheConf.ADDED_TO_THE_BLACKLIST = getText(locale, "Added-to-the-blacklist");
                CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Added-to-the-blacklist-because-of-them");
                CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL = getText(locale, "The-retrieval-of-the-uuid-was-unsuccessful");
                CacheConf.REMOVED_TO_THE_BLACKLIST = getText(locale, "Removed-to-the-blacklist");
                CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Removed-to-the-blacklist-because-of-them");
                CacheConf.USER_IS_NOT_ON_THE_BLACKLIST = getText(locale, "User-is-not-on-the-blacklist");
                CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY = getText(locale, "You-entered-the-command-incorrectly");
                CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = getText(locale, "Username-cannot-contain-special-characters");
                CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY = getText(locale, "Username-cannot-be-null-or-empty");
                CacheConf.YOUR_USERNAME_SIZE_IS_INVALID = getText(locale, "Your-username-size-is-invalid");
                CacheConf.NO_ONE_IS_ON_THE_BLACKLIST = getText(locale, "No-one-is-on-the-blacklist");
                CacheConf.ON_THE_BLACKLIST = getText(locale, "On-the-blacklist");
                CacheConf.NO_REASON = getText(locale, "No-reason");
                CacheConf.ADDRESS_DATA_CLEARED = getText(locale, "Address-data-cleared");
                CacheConf.ADDRESS_NOT_FOUND = getText(locale, "Address-not-found");
                CacheConf.ADDRESS_LIMITER_DISABLED = getText(locale, "Address-limiter-disabled");
                CacheConf.RELOAD_SUCCESSFULLY = getText(locale, "Reload-successfully");
                CacheConf.RELOAD_HELP = getText(locale, "Reload-help");
                CacheConf.ADDRESS_LIMITER_HELP = getText(locale, "Address-limiter-help");
                CacheConf.BLACKLIST_DATA_RETRIEVAL = getText(locale, "Blacklist-data-retrieval");
                CacheConf.BLACKLIST_HELP = getText(locale, "Blacklist-help");
                CacheConf.USER_CHECK_SUCCESSFUL = getText(locale, "User-check-successful");
                CacheConf.USER_CHECK_UNSUCCESSFUL = getText(locale, "User-check-unsuccessful");
                CacheConf.CUSTOM_KICK = getText(locale, "Custom-kick");
            }
            // Only made sure to exist here; its entries are read elsewhere when a check runs.
            createConf("/customkick.yml", true);
        } catch (Exception ex) {
            // The proxy is stopped first, then the notice is printed, and the stack trace comes
            // last.
            main.getShutdownUtils().shutdown();
            main.errorConsole();
            ex.printStackTrace();
        }
    }
}
