package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Runs the checks of customkick.yml: each entry with Check true fetches its Url and kicks the
 * player when the value at Path matches one of Values.
 */
public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final RandomUtils randomUtils;

    public CustomKickMethods(final Main main) {
        if (main == null || (createConf = main.getCreateConf()) == null || (jsonFetcher = main.getJsonFetcher()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }
    }

    public void handleCheckCustomKick(final Player user, final String name, final String uuid, final String address) {
        FileConfiguration conf = createConf.getConf("/customkick.yml");
        if (conf == null) {
            return;
        }
        int position = 0;
        for (String entry : conf.getKeys(false)) {
            // The cache indexes 0 and 1 belong to the UUID and address lookups.
            final int index = 2 + position++;
            ConfigurationSection section = createConf.getSection(conf, entry);
            if (section == null || !Boolean.TRUE.equals(createConf.getBoolean(section, "Check"))) {
                continue;
            }
            // Read as it is: colour translation would turn "&k" of a query into a section sign.
            String url = fill(String.valueOf(section.get("Url")), name, uuid, address);
            String[] path = createConf.getTextList(section, "Path").stream().map(key -> fill(key, name, uuid, address)).toArray(String[]::new);
            String[] values = createConf.getTextList(section, "Values").toArray(new String[0]);
            String reason = createConf.getText(section, "Reason");
            jsonFetcher.getJson(address, index, url, json -> {
                if (!jsonFetcher.checkJson(json, path, values, true) && user.isOnline()) {
                    randomUtils.disconnect(user, CacheConf.CUSTOM_KICK.replace("%reason%", reason));
                    ConsoleUtils.sendInfo("&8[&3»&8] &fUser &b" + name + " &fwas kicked by the custom check &b'" + entry + "'&f!");
                }
            }, true);
        }
    }

    private String fill(final String text, final String name, final String uuid, final String address) {
        return text.replace("%address%", address).replace("%name%", name).replace("%uuid%", uuid);
    }
}
