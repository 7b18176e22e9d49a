/*
 * Keeps a blacklist of players in a YAML file, data/user.yml under main.DATA_FOLDER, and mirrors
 * it in four lists that share one index per player: username, uuid, address list and reason.
 * createUserdata must run first, since every later user-file method uses fileUser and confUser;
 * initializeUserdata then fills the lists from the loaded file. Lookups read the lists under this
 * object's lock, while userdataCreate and userdataClear change both the YAML section and the lists
 * and then save. Every reported error also calls shutdownUtils.shutdown. A second file,
 * data/uuid.yml, has its own create, reload, save and getter methods.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class CreateUserdata {

    private final Main main;
    private final ShutdownUtils shutdownUtils;
    private final TaskUtils taskUtils;

    /**
     * Index i in each of these four lists describes the same player; every add, set and remove
     * here touches all four at the same index, which keeps them aligned.
     */
    private final List<String> usernames;
    private final List<String> uuids;
    private final List<List<String>> addresses;
    private final List<String> reasons;

    private final ConfigurationProvider confProvider;

    /**
     * Both stay null until createUserdata runs, so reload, save and getUserdata called earlier
     * would fail on them.
     */
    private Configuration confUser;
    private File fileUser;
    private Configuration confUuid;
    private File fileUuid;

    /**
     * Throws NullPointerException unless main and both of its utilities are present; the lists
     * start empty and are filled by initializeUserdata.
     */
    public CreateUserdata(final Main main) {
        this.main = main;
        if (main != null) {
            this.taskUtils = main.getTaskUtils();
            this.shutdownUtils = main.getShutdownUtils();
            if (taskUtils != null && shutdownUtils != null) {
                this.usernames = new ArrayList<>();
                this.uuids = new ArrayList<>();
                this.addresses = new ArrayList<>();
                this.reasons = new ArrayList<>();

                this.confProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
                return;
            }
        }
        throw new NullPointerException("CreateUserdata class failed to load!");
    }

    /**
     * Creates the parent folders and then the file only when they are missing, so an existing file
     * is never truncated; any failure is reported and triggers a shutdown.
     */
    private void createNewFile(final File file) {
        final File fileParent = file.getParentFile();
        final String fileAllPath = file.getPath();
        if (!fileParent.exists()) {
            if (fileParent.mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileParent.getPath());
            } else {
                sendError("&cError! &eFailed to create folder: &5" + fileParent.getPath());
            }
        }
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                } else {
                    sendError("&cError! &eFailed to create file: &5" + fileAllPath);
                }
            } catch (IOException exception) {
                sendError("&cError! &eFailed to create the userdata file: &5" + fileAllPath, exception);
            }
        }
    }

    /**
     * Loads players into the lists from the top-level keys of the user file. An entry that lacks
     * any of the four fields is skipped quietly, while a field of the wrong type is reported and
     * triggers a shutdown. Entries are appended without checking for duplicates.
     */
    public void initializeUserdata() {
        final Configuration conf = getUserdata();
        if (conf != null) {
            // Each top-level key is a username, the key under which userdataCreate and
            // userdataClear write and remove a player's section.
            for (final String userdata : conf.getKeys()) {
                final Configuration section = getSection(conf, userdata);
                if (section != null) {
                    final String username = getText(section, "Username");
                    final String uuid = getText(section, "Uuid");
                    final List<String> address = getTextList(section, "Address");
                    final String reason = getText(section, "Reason");
                    if (username != null && uuid != null && address != null && reason != null) {
                        usernames.add(username);
                        uuids.add(uuid);
                        addresses.add(address);
                        reasons.add(reason);
                    }
                }
            }
        }
    }

    public void createUserdata() {
        this.fileUser = new File(main.DATA_FOLDER, "data/user.yml");
        createNewFile(fileUser);
        // If loading fails, confUser becomes null after the error and shutdown.
        confUser = getConf(fileUser, "&cError! &eThe userdata file cannot be loaded: &5" + fileUser.getPath());
    }

    public void createUuiddata() {
        this.fileUuid = new File(main.DATA_FOLDER, "data/uuid.yml");
        createNewFile(fileUuid);
        confUuid = getConf(fileUuid, "&cError! &eThe userdata file cannot be loaded: &5" + fileUuid.getPath());
    }

    /**
     * Replaces the in-memory config with a fresh read from disk; the lists are left as they were.
     */
    public void reloadUserdata() {
        confUser = getConf(fileUser, "&cError! &eThe userdata file cannot be reloaded: &5" + fileUser.getPath());
    }

    public void reloadUuiddata() {
        confUuid = getConf(fileUuid, "&cError! &eThe userdata file cannot be reloaded: &5" + fileUuid.getPath());
    }

    /**
     * Writes the in-memory confUser, including the section changes made by userdataCreate, over
     * fileUser.
     */
    public void saveUserdata() {
        try {
            confProvider.save(confUser, fileUser);
        } catch (IOException exception) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUser.getPath(), exception);
        }
    }

    public void saveUuiddata() {
        try {
            confProvider.save(confUuid, fileUuid);
        } catch (IOException exception) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUuid.getPath(), exception);
        }
    }

    /**
     * Returns the config held in memory rather than rereading it, and returns null (with an error
     * and shutdown) if the file has been deleted since loading.
     */
    public Configuration getUserdata() {
        if (!fileUser.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUser.getPath());
            return null;
        }
        return confUser;
    }

    public Configuration getUuiddata() {
        if (!fileUuid.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUuid.getPath());
            return null;
        }
        return confUuid;
    }

    public Configuration getConf(final File file, final String error) {
        try {
            return confProvider.load(file);
        } catch (IOException exception) {
            sendError(error, exception);
            return null;
        }
    }

    /**
     * A missing key gives null quietly; a present key of another type is reported, triggers a
     * shutdown and also gives null. For example, "Uuid: 5" loads as a number, so getText returns
     * null for it.
     */
    private <Value> Value getValue(final Configuration section, final String text, final String error, final Class<Value> clazz) {
        if (!section.contains(text)) {
            return null;
        }
        final Object value = section.get(text);
        if (!clazz.isInstance(value)) {
            sendError(error);
            return null;
        }
        return clazz.cast(value);
    }

    private <Element> List<Element> filterList(final List<?> list, final Class<Element> element) {
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    public Configuration getSection(final Configuration section, final String sectionName) {
        final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, Configuration.class);
    }

    public String getText(final Configuration section, final String text) {
        final String error = "&cError! &eText &6'" + text + "' &eis not a text!";
        return getValue(section, text, error, String.class);
    }

    public List<String> getTextList(final Configuration section, final String text) {
        final String error = "&cError! &eText list &6'" + text + "' &eis not a text list!";
        final List<?> list = getValue(section, text, error, List.class);
        // Null only when the key is missing or is not a list; a list with no strings gives an
        // empty list.
        return list == null ? null : filterList(list, String.class);
    }

    /**
     * The identifier may be a username or a uuid. The uuid match is checked second, so it
     * overrides a username match: if the identifier equals username 0 and uuid 2, entry 2 is
     * returned. The result is {"true", username, uuid, "addr1, addr2", reason}, or {"false"} when
     * nothing matched or a field is null.
     */
    public synchronized String[] getUserdata(final String identifier) {
        String username = null;
        String uuid = null;
        List<String> address = null;
        String reason = null;
        if (usernames.contains(identifier)) {
            int usernameIndex = usernames.indexOf(identifier);
            if (usernameIndex >= 0) {
                username = usernames.get(usernameIndex);
                uuid = uuids.get(usernameIndex);
                address = addresses.get(usernameIndex);
                reason = reasons.get(usernameIndex);
            }
        }
        if (uuids.contains(identifier)) {
            int uuidIndex = uuids.indexOf(identifier);
            if (uuidIndex >= 0) {
                username = usernames.get(uuidIndex);
                uuid = uuids.get(uuidIndex);
                address = addresses.get(uuidIndex);
                reason = reasons.get(uuidIndex);
            }
        }
        if (username != null && uuid != null && address != null && reason != null) {
            return new String[]{"true", username, uuid, String.join(", ", address), reason};
        } else {
            return new String[]{"false"};
        }
    }

    /**
     * Matches by username first, then by uuid, then by the first address list that contains the
     * address, each time taking the first match in list order. Returns {"true", reason}, or
     * {"false", CacheConf.NO_REASON} when none match.
     */
    public synchronized String[] getReason(final String username, final String uuid, final String address) {
        String reason = usernames.stream()
            .filter(filterUsername -> filterUsername.equals(username))
            .findFirst()
            .map(filterUsername -> reasons.get(usernames.indexOf(filterUsername)))
            .orElse(null);
        if (reason == null) {
            reason = uuids.stream()
                .filter(filterUuid -> filterUuid.equals(uuid))
                .findFirst()
                .map(filterUuid -> reasons.get(uuids.indexOf(filterUuid)))
                .orElse(null);
        }
        if (reason == null) {
            reason = addresses.stream()
                .filter(filterAddress -> filterAddress.contains(address))
                .findFirst()
                .map(filterAddress -> reasons.get(addresses.indexOf(filterAddress)))
                .orElse(null);
        }
        if (reason != null) {
            return new String[]{"true", reason};
        } else {
            return new String[]{"false", CacheConf.NO_REASON};
        }
    }

    /**
     * Schedules nothing and returns false if any of the three values is null; otherwise the
     * consumer receives the result on the task thread, not on the caller's thread.
     */
    public boolean getReason(final String username, final String uuid, final String address, final Consumer<String[]> consumer) {
        if (username != null && uuid != null && address != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getReason(username, uuid, address)));
            return true;
        }
        return false;
    }

    public synchronized String getBlacklist() {
        // Section-sign colour codes; usernames [a, b] give "§3a§f, §3b§f.".
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

    /**
     * With the flag set, all four fields are written; when clearing, all four are set to null.
     */
    private void setSectionValues(final Configuration section, final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /**
     * When clearing, removes the whole username key from the top level, so no emptied section is
     * left behind.
     */
    private void clearSectionValues(final Configuration conf, final String username, final String uuid, final boolean checkCreateAndClear) {
        if (!checkCreateAndClear) conf.set(username, null);
    }

    /**
     * Finds the player by username only. Creating either overwrites that index or appends a new
     * entry, and clearing an unknown username does nothing. remove receives an int here, so it
     * removes by position in all four lists.
     */
    private void userdataCreateAndClearList(final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        if (usernames.contains(username)) {
            int usernameIndex = usernames.indexOf(username);
            if (checkCreateAndClear) {
                usernames.set(usernameIndex, username);
                uuids.set(usernameIndex, uuid);
                addresses.set(usernameIndex, address);
                reasons.set(usernameIndex, reason);
            } else {
                usernames.remove(usernameIndex);
                uuids.remove(usernameIndex);
                addresses.remove(usernameIndex);
                reasons.remove(usernameIndex);
            }
        } else {
            if (checkCreateAndClear) {
                usernames.add(username);
                uuids.add(uuid);
                addresses.add(address);
                reasons.add(reason);
            }
        }
    }

    /**
     * Runs on another thread. It writes or clears the section, updates the lists, then saves the
     * user file, in that order, holding this object's lock as the methods here that read or change
     * the lists and the user file after start-up do, since tasks run on several threads at once.
     */
    private void userdataCreateAndClear(final Configuration conf, final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {
                final Configuration section = conf.getSection(username);
                setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
                clearSectionValues(conf, username, uuid, checkCreateAndClear);
                userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);
                saveUserdata();
            }
        });
    }

    /**
     * Does nothing unless CacheConf.AUTOMATIC is set.
     */
    public void automaticUserdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason) {
        if (CacheConf.AUTOMATIC) userdataCreate(conf, username, uuid, address, reason);
    }

    /**
     * A new username gets a one-element address list and is written asynchronously. For a known
     * username, only an unseen address is appended, and the lists, section and file then take it
     * with the given uuid and reason on the calling thread. A known key that is not a section has
     * already been reported, with a shutdown, by getSection.
     */
    public synchronized void userdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason) {
        if (!conf.contains(username)) {
            final List<String> addresses = new ArrayList<>();
            addresses.add(address);
            userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
        } else {
            final Configuration section = getSection(conf, username);
            if (section == null) return;
            List<String> addresses = getTextList(section, "Address");
            // A section without an Address list starts an empty one, so the address becomes its
            // first entry.
            if (addresses == null) addresses = new ArrayList<>();
            if (!addresses.contains(address)) {
                addresses.add(address);
                userdataCreateAndClearList(username, uuid, addresses, reason, true);
                section.set("Uuid", uuid);
                section.set("Address", addresses);
                section.set("Reason", reason);
                saveUserdata();
            }
        }
    }

    /**
     * Clearing passes a null address and reason. The asynchronous task then nulls the fields,
     * drops the username key and the list entry found by username, and saves the file.
     */
    public void userdataClear(final Configuration conf, final String username, final String uuid) {
        userdataCreateAndClear(conf, username, uuid, null, null, false);
    }

    /**
     * Every error reported in this class, including a wrongly typed value, ends in
     * shutdownUtils.shutdown.
     */
    private void sendError(final String error, final Exception exception) {
        ConsoleUtils.sendError(error);
        exception.printStackTrace();
        shutdownUtils.shutdown();
    }

    private void sendError(final String error) {
        ConsoleUtils.sendError(error);
        shutdownUtils.shutdown();
    }
}
