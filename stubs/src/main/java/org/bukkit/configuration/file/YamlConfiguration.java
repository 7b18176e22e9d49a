// Stand-in for the Bukkit API: only the members this project uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing, empty or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration conf = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            load(conf, new Yaml().load(reader));
        } catch (FileNotFoundException ignored) {
        } catch (Exception ex) {
            System.err.println("Cannot load " + file + ": " + ex);
        }
        return conf;
    }

    private static void load(ConfigurationSection section, Object data) {
        // A top level that is not a map is dropped silently here, whereas Bukkit reports it as an
        // invalid configuration and logs the error.
        if (data instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value instanceof Map) {
                    load(section.createSection(String.valueOf(key)), value);
                } else {
                    section.set(String.valueOf(key), value);
                }
            });
        }
    }

    private static Map<String, Object> dump(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection sub ? dump(sub) : value);
        }
        return map;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> map = dump(this);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }
}
