package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A CreateUserdata class létrehozza a user.yml és uuid.yml fájlokat,
 * valamint betölti a fájlokat és frissíti a felhasználói profilt.
 */
public class CreateUserdata {
    private final Main main; // A Main osztály példánya
    private final RandomUtils randomUtils; // A random módszerekhez használt segédosztály példánya
    private final TaskUtils taskUtils; // A taszk módszerekhez használt segédosztály példánya
    /**
     * usernames, uuids, addresses and reasons are parallel lists. Index i of each belongs to the
     * same entry, so every add, set and remove must touch all four at the same index.
     */
    private final List<String> usernames; // A felhasználónevek listája
    private final List<String> uuids; // A UUID-k listája
    private final List<List<String>> addresses; // Az IP-címek listája listákban
    private final List<String> reasons; // Az okok listája
    private FileConfiguration confUser; // A user.yml fájlkonfigurációja
    private File fileUser; // A user.yml fájl
    private FileConfiguration confUuid; // Az uuid.yml fájlkonfigurációja
    private File fileUuid; // Az uuid.yml fájl

    /**
     * A konstruktor inicializálja az összes szükséges objektumot,
     * és ellenőrzi, hogy a segédosztályok elérhetők.
     *
     * @param main A Main osztály példánya
     */
    public CreateUserdata(Main main) {
        this.main = main;
        // Assigning the final fields inside the condition compiles because every path that skips
        // an assignment throws. A null main or a null helper stops construction.
        if (main == null || (taskUtils = main.getTaskUtils()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CreateUserdata class failed to load!");
        }
        usernames = new ArrayList<>();
        uuids = new ArrayList<>();
        addresses = new ArrayList<>();
        reasons = new ArrayList<>();
    }

    /**
     * Létrehozza a megadott fájlt, ha nem létezik,
     * és a hiányzó mappákat is létrehozza.
     *
     * @param file A létrehozni kívánt fájl
     */
    private void createNewFile(File file) {
        // Missing parent folders are created first, because createNewFile fails without them.
        // Failing to create either one shuts the server down through sendError.
        File fileParent = file.getParentFile();
        String fileParentPath = fileParent.getPath();
        if (!fileParent.exists()) {
            if (fileParent.mkdirs()) {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileParentPath);
            } else {
                sendError("&cError! &eFailed to create folder: &5" + fileParentPath);
            }
        }
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + file.getPath());
                } else {
                    sendError("&cError! &eFailed to create file: &5" + file.getPath());
                }
            } catch (IOException ex) {
                sendError("&cError! &eFailed to create the userdata file: &5" + fileParentPath, ex);
            }
        }
    }

    /**
     * Inicializálja a felhasználói adatokat a konfigurációból.
     */
    public void initializeUserdata() {
        // Requires createUserdata to have run, since getUserdata reads fileUser. Entries are
        // appended, so running this twice lists every entry twice.
        ConfigurationSection conf = getUserdata();
        if (conf == null) {
            return;
        }
        for (String userdata : conf.getKeys(false)) {
            ConfigurationSection section = getSection(conf, userdata);
            if (section == null) {
                continue;
            }
            String username = getText(section, "Username"); // A felhasználó neve
            String uuid = getText(section, "Uuid"); // A UUID értéke
            List<String> address = getTextList(section, "Address"); // Az IP-címek listája
            String reason = getText(section, "Reason"); // Az ok értéke
            // Entries missing any field are skipped so the four lists stay aligned.
            if (username == null || uuid == null || address == null || reason == null) {
                continue;
            }
            usernames.add(username);
            uuids.add(uuid);
            addresses.add(address);
            reasons.add(reason);
        }
    }

    /**
     * Létrehozza vagy betölti a user.yml fájlt,
     * és beállítja a konfigurációt.
     */
    public void createUserdata() {
        // Must run before any other user.yml method, as they all use fileUser and confUser set
        // here. A new, empty file loads as an empty configuration.
        createNewFile(fileUser = new File(main.DATA_FOLDER, "data/user.yml"));
        confUser = YamlConfiguration.loadConfiguration(fileUser);
    }

    /**
     * Létrehozza vagy betölti az uuid.yml fájlt,
     * és beállítja a konfigurációt.
     */
    public void createUuiddata() {
        createNewFile(fileUuid = new File(main.DATA_FOLDER, "data/uuid.yml"));
        confUuid = YamlConfiguration.loadConfiguration(fileUuid);
    }

    /**
     * Újratölti a user.yml fájlt.
     */
    public void reloadUserdata() {
        confUser = YamlConfiguration.loadConfiguration(fileUser);
    }

    /**
     * Újratölti az uuid.yml fájlt.
     */
    public void reloadUuiddata() {
        confUuid = YamlConfiguration.loadConfiguration(fileUuid);
    }

    /**
     * Elmenti a felhasználói adatokat a user.yml fájlba.
     */
    public void saveUserdata() {
        try {
            confUser.save(fileUser);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUser.getPath(), ex);
        }
    }

    /**
     * Elmenti az UUID adatokat az uuid.yml fájlba.
     */
    public void saveUuiddata() {
        try {
            confUuid.save(fileUuid);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUuid.getPath(), ex);
        }
    }

    /**
     * Visszaadja a user.yml fájl konfigurációját.
     *
     * @return A konfigurációs fájl vagy null, ha a fájl nem létezik
     */
    public FileConfiguration getUserdata() {
        // A file deleted after loading counts as an error: the server is shut down and null is
        // returned.
        if (!fileUser.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUser.getPath());
            return null;
        }
        return confUser;
    }

    /**
     * Visszaadja az uuid.yml fájl konfigurációját.
     *
     * @return A konfigurációs fájl vagy null, ha a fájl nem létezik
     */
    public FileConfiguration getUuiddata() {
        if (!fileUuid.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUuid.getPath());
            return null;
        }
        return confUuid;
    }

    /**
     * Lekérdezi az értéket a konfigurációból.
     *
     * @param section A konfigurációs szekció
     * @param text    Az érték nevére vonatkozó kulcsszó
     * @param error   Az esetleges hibaüzenet
     * @param clazz   Az elvárt osztály
     * @return Az érték vagy null, ha nem található vagy nem az elvárt típusú
     */
    private <Value> Value getValue(ConfigurationSection section, String text, String error, Class<Value> clazz) {
        // A missing key returns null without any message. Only a key holding the wrong type
        // reports an error, and sendError then shuts the server down.
        if (!section.isSet(text)) {
            return null;
        }
        Object value = section.get(text); // Az érték
        if (!clazz.isInstance(value)) {
            sendError(error);
            return null;
        }
        return clazz.cast(value);
    }

    /**
     * Filterez a megadott listát, és visszaadja a releváns elemeket.
     *
     * @param list    A szűrendő lista
     * @param element Az elemtípus, amit keresünk
     * @return A szűrt lista
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        // Elements of other types are dropped without error, e.g. ["a", 5] gives ["a"].
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    /**
     * Visszaadja a megadott szekciót a konfigurációból.
     *
     * @param section     A konfigurációs szekció
     * @param sectionName A szekció neve
     * @return A konfigurációs szekció vagy null, ha nem létezik
     */
    public ConfigurationSection getSection(ConfigurationSection section, String sectionName) {
        String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!"; // A hibaüzenet
        return getValue(section, sectionName, error, ConfigurationSection.class);
    }

    /**
     * Visszaadja a szöveget a konfigurációból.
     *
     * @param section A konfigurációs szekció
     * @param text    A szöveg neve
     * @return A szöveg vagy null, ha nem létezik
     */
    public String getText(ConfigurationSection section, String text) {
        String error = "&cError! &eText &6'" + text + "' &eis not a text!"; // A hibaüzenet
        return getValue(section, text, error, String.class);
    }

    /**
     * Visszaadja a szöveglistát a konfigurációból.
     *
     * @param section A konfigurációs szekció
     * @param text    A szöveglista neve
     * @return A szöveglista vagy null, ha nem létezik
     */
    public List<String> getTextList(ConfigurationSection section, String text) {
        String error = "&cError! &eText list &6'" + text + "' &eis not a text list!"; // A hibaüzenet
        List<?> list = getValue(section, text, error, List.class); // A nyers lista
        if (list == null) {
            return null;
        }
        return filterList(list, String.class);
    }

    /**
     * Lekérdezi a felhasználói adatokat UUID vagy userneve alapján.
     *
     * @param identifier Az UUID vagy a felhasználó neve
     * @return {"true", név, UUID, IP-címek, ok}, vagy {"false"}, ha nem található
     */
    public synchronized String[] getUserdata(String identifier) {
        String username = null; // A felhasználó neve
        String uuid = null; // A UUID értéke
        List<String> address = null; // Az IP-címek listája
        String reason = null; // Az ok értéke
        if (usernames.contains(identifier)) {
            int usernameIndex = usernames.indexOf(identifier); // A felhasználó nevének indexe
            if (usernameIndex >= 0) {
                username = usernames.get(usernameIndex);
                uuid = uuids.get(usernameIndex);
                address = addresses.get(usernameIndex);
                reason = reasons.get(usernameIndex);
            }
        }
        // A UUID match is checked second and overwrites a username match. If the identifier is one
        // entry's name and another entry's UUID, the UUID entry is returned.
        if (uuids.contains(identifier)) {
            int uuidIndex = uuids.indexOf(identifier); // A UUID indexe
            if (uuidIndex >= 0) {
                username = usernames.get(uuidIndex);
                uuid = uuids.get(uuidIndex);
                address = addresses.get(uuidIndex);
                reason = reasons.get(uuidIndex);
            }
        }
        if (username == null || uuid == null || address == null || reason == null) {
            return new String[]{"false"};
        }
        // Addresses are joined into one string, e.g. ["a", "b"] becomes "a, b". Element 0 tells
        // callers whether an entry was found.
        return new String[]{"true", username, uuid, String.join(", ", address), reason};
    }

    /**
     * Lekérdezi az okot a feltételek alapján.
     *
     * @param username A felhasználó neve
     * @param uuid     Az UUID
     * @param address  Az IP-cím
     * @return {"true", ok}, vagy {"false", CacheConf.NO_REASON}, ha nem található
     */
    public synchronized String[] getReason(String username, String uuid, String address) {
        // Lookup order is username, then UUID, then address, and the first hit wins. Names and
        // UUIDs are compared case-sensitively, and indexOf returns the first entry with that
        // value.
        String reason = usernames.stream().filter(filterUsername -> filterUsername.equals(username)).findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername))).orElse(null);
        if (reason == null) {
            reason = uuids.stream().filter(filterUuid -> filterUuid.equals(uuid)).findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid))).orElse(null);
        }
        if (reason == null) {
            // An entry matches when its address list contains the given address, e.g. a list of
            // "a" and "b" matches "b".
            reason = addresses.stream().filter(filterAddress -> filterAddress.contains(address)).findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress))).orElse(null);
        }
        if (reason != null) {
            return new String[]{"true", reason};
        }
        return new String[]{"false", CacheConf.NO_REASON};
    }

    /**
     * Aszinkron módon lekérdezi az okot, és a callbacknek adja át.
     *
     * @param username          A felhasználó neve
     * @param uuid              Az UUID
     * @param address           Az IP-cím
     * @param consumer          A callback a felhasználóhoz
     * @param checkSynchronously Ha szinkronizálás szükséges
     * @return true, ha a lekérdezés elindult, false, ha valamelyik paraméter null
     */
    public boolean getReason(String username, String uuid, String address, Consumer<String[]> consumer, boolean checkSynchronously) {
        // Nothing is scheduled when any argument is null, so the callback never runs.
        if (username == null || uuid == null || address == null) {
            return false;
        }
        // The lookup runs off the caller's thread. The result reaches consumer through
        // randomUtils.callback, together with checkSynchronously.
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
        return true;
    }

    /**
     * Visszaadja a fekete listán szereplő felhasználók nevét.
     *
     * @return A fekete listán szereplő felhasználók nevét
     */
    public synchronized String getBlacklist() {
        // Example: names "x" and "y" give "§3x§f, §3y§f.".
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

    /**
     * Beállítja vagy törli a megadott szekció értékeit a konfigurációban.
     *
     * @param section          A konfigurációs szekció
     * @param username         A felhasználó neve
     * @param uuid             Az UUID
     * @param address          Az IP-cím
     * @param reason           Az ok
     * @param checkCreateAndClear A létrehozás és törlés jelzője
     */
    private void setSectionValues(ConfigurationSection section, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        // With the flag false every key is set to null, which removes it from the section.
        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /**
     * Törli a megadott szekció értékeit a konfigurációból.
     *
     * @param conf            A konfiguráció
     * @param username        A felhasználó neve
     * @param uuid            Az UUID
     * @param checkCreateAndClear A létrehozás és törlés jelzője
     */
    private void clearSectionValues(ConfigurationSection conf, String username, String uuid, boolean checkCreateAndClear) {
        // Creating keeps the section; only clearing removes the username key from the root.
        if (checkCreateAndClear) {
            return;
        }
        conf.set(username, null);
    }

    /**
     * Az aktuális listaértékeket módosítja vagy törli.
     *
     * @param username         A felhasználó neve
     * @param uuid             Az UUID
     * @param address          Az IP-cím
     * @param reason           Az ok
     * @param checkCreateAndClear A létrehozás és törlés jelzője
     */
    private void userdataCreateAndClearList(String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        if (usernames.contains(username)) {
            // indexOf finds the first match, so with duplicate names only the first entry is
            // replaced or removed.
            int usernameIndex = usernames.indexOf(username); // A felhasználó nevének indexe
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
            // Clearing a name that is not listed changes nothing.
            if (checkCreateAndClear) {
                usernames.add(username);
                uuids.add(uuid);
                addresses.add(address);
                reasons.add(reason);
            }
        }
    }

    /**
     * Létrehozza vagy törli a felhasználót a konfigurációban és a listákban.
     *
     * @param conf             A konfiguráció
     * @param username         A felhasználó neve
     * @param uuid             Az UUID
     * @param address          Az IP-cím
     * @param reason           Az ok
     * @param checkCreateAndClear A létrehozás és törlés jelzője
     */
    private void userdataCreateAndClear(FileConfiguration conf, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        // The file and list changes run on an async task, so they happen after this method has
        // returned. They hold this object's lock, as the methods here that read or change the
        // lists and the user file after start-up do, since tasks run on several threads at once.
        taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {
                // createSection replaces any section already under this name. Creating therefore
                // rewrites all four keys, and clearing starts from an empty section.
                ConfigurationSection section = conf.createSection(username); // A konfigurációs szekció
                setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
                // When clearing, the whole key for this username is then removed from the root.
                clearSectionValues(conf, username, uuid, checkCreateAndClear);
                userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);
                saveUserdata();
            }
        });
    }

    /**
     * Ha az automatikus opció engedélyezett, a felhasználót hozzáadja a fekete listához.
     *
     * @param conf    A konfiguráció
     * @param username A felhasználó neve
     * @param uuid    Az UUID
     * @param address Az IP-cím
     * @param reason  Az ok
     */
    public void automaticUserdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason) {
        if (CacheConf.AUTOMATIC) {
            userdataCreate(conf, username, uuid, address, reason);
        }
    }

    /**
     * Hozzáadja a felhasználót a fekete listához.
     *
     * @param conf    A konfiguráció
     * @param username A felhasználó neve
     * @param uuid    Az UUID
     * @param address Az IP-cím
     * @param reason  Az ok
     */
    public synchronized void userdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason) {
        // A key that exists but is not a section is reported through sendError, which shuts the
        // server down.
        ConfigurationSection section = getSection(conf, username); // A konfigurációs szekció
        if (section == null) {
            List<String> addresses = new ArrayList<>(); // Az IP-címek listája
            addresses.add(address);
            userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
        } else {
            List<String> addresses = getTextList(section, "Address"); // Az IP-címek listája
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            // An existing entry gains the new address and takes the given uuid and reason. If the
            // address is already listed, nothing changes and the stored reason is kept.
            if (!addresses.contains(address)) {
                addresses.add(address);
                // This path changes the lists and saves on the calling thread, unlike a new entry,
                // which goes through an async task.
                userdataCreateAndClearList(username, uuid, addresses, reason, true);
                // The section takes the same uuid, addresses and reason as the lists.
                section.set("Uuid", uuid);
                section.set("Address", addresses);
                section.set("Reason", reason);
                saveUserdata();
            }
        }
    }

    /**
     * Törli a felhasználót a konfigurációból és a listákból.
     *
     * @param conf     A konfiguráció
     * @param username A felhasználó neve
     * @param uuid     Az UUID
     */
    public void userdataClear(FileConfiguration conf, String username, String uuid) {
        userdataCreateAndClear(conf, username, uuid, null, null, false);
    }

    /**
     * Hibaüzenet küldése a konzolra, majd a szerver leállítása.
     *
     * @param error Az üzenet, amit megjelenít
     * @param ex    Az esetleges kivétel
     */
    private void sendError(String error, Exception ex) {
        // Every error path in this class ends in a server shutdown, including a wrongly typed
        // value read from user.yml.
        ConsoleUtils.sendError(error);
        ex.printStackTrace();
        main.SERVER.shutdown();
    }

    /**
     * Hibaüzenet küldése a konzolra, majd a szerver leállítása.
     *
     * @param error Az üzenet, amit megjelenít
     */
    private void sendError(String error) {
        ConsoleUtils.sendError(error);
        main.SERVER.shutdown();
    }
}
