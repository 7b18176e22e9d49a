/*
 * Creates, loads, saves and reads YAML configuration files under the plugin's data folder, and
 * fills the static fields of CacheConf from them. checkValidConf drives the flow: createConf
 * copies a bundled default out of the jar when a file is absent, getConf loads the file, and the
 * typed getters pull each key through getValue. getValue reports a missing or wrongly typed key
 * and returns null instead of throwing. The main file is read first because its Locale value picks
 * which locale file is loaded next.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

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

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateConf {
    
    /**
     * Supplies DATA_FOLDER for on-disk paths, CLASS for bundled resources and SERVER for the
     * shutdown on failure.
     */
    private final Main main;
    /**
     * Every error report in this class goes through this helper, while success messages go to
     * ConsoleUtils.
     */
    private final RandomUtils randomUtils;

    public CreateConf(final Main main) {
        // Both final fields are assigned inside the condition. A null main short-circuits before
        // getRandomUtils is called, and either null ends in the same NullPointerException.
        if (main == null || (this.randomUtils = (this.main = main).getRandomUtils()) == null) {
            throw new NullPointerException("CreateConf class failed to load!");
        }
    }
    
    /**
     * Makes sure filePath exists under the data folder, creating parent folders first. With
     * checkClone set, it fills the new file from the jar resource of the same path. Failures are
     * reported and never thrown, so callers carry on and must rely on getConf to notice a missing
     * file.
     */
    public void createConf(final String filePath, final boolean checkClone) {
        // filePath is relative to the data folder and starts with a slash, for example
        // "/antivpn.yml" or "/locale/en.yml".
        File file = new File(main.DATA_FOLDER, filePath);
        String fileAllPath = file.getPath();
        File fileParent = file.getParentFile();
        // Nested paths such as "/locale/en.yml" need their folder made before the file can be
        // created. A failed mkdirs is only reported, and the method continues.
        if (!fileParent.exists()) {
            if (fileParent.mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileParent.getPath());
            } else {
                randomUtils.sendError("&cError! &eFailed to create folder: &5" + fileParent.getPath(), true);
            }
        }
        // An existing file is never touched, so a server owner's edits survive every reload;
        // defaults are written only for absent files.
        if (!file.exists()) {
            try {
                // createNewFile returns false when the file appeared between the exists check and
                // this call.
                if (file.createNewFile()) {
                    if (checkClone) {
                        // The same filePath is used as the classpath resource name, and its
                        // leading slash makes it absolute within the jar. Try-with-resources
                        // closes the stream even when the copy fails.
                        try (final InputStream resourceStream = main.CLASS.getResourceAsStream(filePath)) {
                            if (resourceStream != null) {
                                // REPLACE_EXISTING is required because createNewFile has already
                                // made an empty file; without it Files.copy would throw
                                // FileAlreadyExistsException.
                                Files.copy(resourceStream, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                                ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                            } else {
                                // The empty file created above stays on disk, and because it now
                                // exists later calls will not try the copy again.
                                randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, true);
                            }
                        } catch (IOException ex) {
                            randomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                        }
                    } else {
                        // Without checkClone the result is an empty file.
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
     * Writes conf to the same data-folder-relative path that getConf reads. An IOException is
     * reported and swallowed, so the caller cannot tell whether the save happened.
     */
    public void saveConf(final String filePath, final FileConfiguration conf) {
        File file = new File(main.DATA_FOLDER, filePath);
        try {
            conf.save(file);
        } catch (IOException ex) {
            randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
        }
    }
    
    /**
     * Returns the parsed file or null after reporting the problem, so every caller must null-check
     * the result, as checkValidConf does.
     */
    public FileConfiguration getConf(final String filePath) {
        File file = new File(main.DATA_FOLDER, filePath);
        String fileAllPath = file.getPath();
        if (!file.exists()) {
            randomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, true);
            return null;
        }
        FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
        if (conf == null) {
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, true);
            return null;
        }
        return conf;
    }
    
    /**
     * Shared lookup for the typed getters. An unset key sends initialError and a value of the
     * wrong type sends secondError; both return null. For example, "Check: yes" loaded as a String
     * fails the Boolean check and yields null with secondError.
     */
    private <Value> Value getValue(final ConfigurationSection section, final String text, final String initialError, final String secondError, final Class<Value> clazz) {
        if (!section.isSet(text)) {
            randomUtils.sendError(initialError, true);
            return null;
        }
        Object value = section.get(text);
        if (!clazz.isInstance(value)) {
            randomUtils.sendError(secondError, true);
            return null;
        }
        return clazz.cast(value);
    }
    
    /**
     * Returns a new list keeping only elements of the requested type, in their original order. For
     * example, [1, "a", 3] filtered for Integer gives [1, 3]. The stream call needs a non-null
     * list.
     */
    private <Element> List<Element> filterList(final List<?> list, final Class<Element> element) {
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }
    
    /**
     * Returns the nested section or null; a plain value stored under the name counts as "is not a
     * section".
     */
    public ConfigurationSection getSection(final ConfigurationSection section, final String sectionName) {
        final String initialError = "&cError! &eSection &5'" + sectionName + "' &enot found!";
        final String secondError = "&cError! &eSection &5'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, initialError, secondError, ConfigurationSection.class);
    }
    
    /**
     * A missing or non-String value reaches the colour translation as null.
     */
    public String getText(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        String value = getValue(section, text, initialError, secondError, String.class);
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }
    
    /**
     * Non-String entries are dropped silently rather than reported. A missing key passes null to
     * filterList, which then throws.
     */
    public List<String> getTextList(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, String.class);
    }
    
    /**
     * Only values held as Integer pass. A key such as "Max-count: 3.5" loads as a Double and
     * returns null.
     */
    public Integer getInt(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";
        return getValue(section, text, initialError, secondError, Integer.class);
    }
    
    public List<Integer> getIntList(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, Integer.class);
    }
    
    /**
     * Returns a boxed Boolean that is null on failure, so unboxing it at a call site would throw.
     */
    public Boolean getBoolean(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        final String secondError = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }
    
    /**
     * Loads antivpn.yml, then the locale file it names, into CacheConf, and creates
     * customkick.yml. Any exception thrown along the way ends in the catch below, which shuts the
     * server down.
     */
    public void checkValidConf() {
        try {
            String confPath = "/antivpn.yml";
            createConf(confPath, true);
            FileConfiguration file = getConf(confPath);
            // When getConf returned null, every field in this block keeps its previous value,
            // including LOCALE.
            if (file != null) {
                CacheConf.LOCALE = getText(file, "Locale");
                {
                    // Each block reads one top-level section into a scoped subFile. If getSection
                    // returns null, the reads inside call isSet on null and throw, which reaches
                    // the catch below.
                    ConfigurationSection subFile = getSection(file, "AntiVPN");
                    {
                        CacheConf.CODE = getText(subFile, "Code");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Exception");
                    {
                        // Entries that are not Strings are dropped from the list.
                        CacheConf.EXCEPTION = getTextList(subFile, "Addresses");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Blacklist-mode");
                    {
                        CacheConf.AUTOMATIC = getBoolean(subFile, "Automatic");
                        // Entries that are not Integers, for example a quoted "25565", are dropped
                        // rather than reported.
                        CacheConf.SOCKETS = getIntList(subFile, "Sockets");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Whitelist-mode");
                    {
                        CacheConf.ISOCODE_CHECK = getBoolean(subFile, "Check");
                        // Isocode entries are kept as strings in file order.
                        CacheConf.ISOCODE = getTextList(subFile, "Isocode");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Switch-check");
                    {
                        CacheConf.SWITCH_ADDRESS = getBoolean(subFile, "Address");
                        CacheConf.SWITCH_ISOCODE = getBoolean(subFile, "Isocode");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Address-limiter");
                    {
                        CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(subFile, "Check");
                        // A missing or non-Integer Max-count leaves MAX_COUNT null.
                        CacheConf.MAX_COUNT = getInt(subFile, "Max-count");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Run-task-error");
                    {
                        CacheConf.SERVER_SHUTDOWN = getBoolean(subFile, "Server-shutdown");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Json-fetcher");
                    {
                        CacheConf.SET_USE_CACHES = getBoolean(subFile, "Set-use-caches");
                        // Both timeouts must be stored as whole numbers to pass the Integer check.
                        CacheConf.SET_CONNECT_TIMEOUT = getInt(subFile, "Set-connect-timeout");
                        CacheConf.SET_READ_TIMEOUT = getInt(subFile, "Set-read-timeout");
                        CacheConf.SEND_CONSOLE_ERROR = getBoolean(subFile, "Send-console-error");
                        CacheConf.WEBSITE_URL = getText(subFile, "Website-url");
                        CacheConf.UUID_URL = getText(subFile, "Uuid-url");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Socket-fetcher");
                    {
                        CacheConf.SET_SOCKET_TIMEOUT = getInt(subFile, "Set-socket-timeout");
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Discord-webhook");
                    {
                        CacheConf.URL = getText(subFile, "Url");
                        CacheConf.HEADER = getText(subFile, "Header");
                        CacheConf.FOOTER = getText(subFile, "Footer");
                        {
                            // Notifications is a subsection of Discord-webhook, so it is looked up
                            // on subFile and not on the root.
                            ConfigurationSection subSubFile = getSection(subFile, "Notifications");
                            {
                                // The array order is fixed: index 0 Reason, 1 User, 2 Address, 3
                                // Iso and 4 Server. Readers of NOTIFICATIONS depend on these
                                // positions.
                                CacheConf.NOTIFICATIONS = new String[] {
                                    getText(subSubFile, "Reason"),
                                    getText(subSubFile, "User"),
                                    getText(subSubFile, "Address"),
                                    getText(subSubFile, "Iso"),
                                    getText(subSubFile, "Server")
                                };
                            }
                        }
                    }
                }
                {
                    ConfigurationSection subFile = getSection(file, "Placeholder");
                    {
                        CacheConf.UNKNOWN = getText(subFile, "Unknown");
                        CacheConf.SERVER = getText(subFile, "Server");
                        CacheConf.CONSOLE = getText(subFile, "Console");
                    }
                }
            }
            // Built from the LOCALE just read, so "Locale: en" gives "/locale/en.yml". If the main
            // file failed to load, the path uses whatever LOCALE held before.
            String localePath = "/locale/" + CacheConf.LOCALE + ".yml";
            // A missing locale file is cloned from the jar resource of the same name; a locale
            // with no bundled resource leaves an empty file.
            createConf(localePath, true);
            FileConfiguration locale = getConf(localePath);
            // Every locale message is read as colour-translated text from the root of the file,
            // with no sections.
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
            // customkick.yml is only created from its default here and is not loaded by this
            // method.
            final String customKickPath = "/customkick.yml";
            createConf(customKickPath, true);
        } catch (Exception ex) {
            // The shutdown is requested before the console error and stack trace are printed, and
            // the exception is not rethrown.
            main.SERVER.shutdown();
            main.errorConsole();
            ex.printStackTrace();
        }
    }

}
