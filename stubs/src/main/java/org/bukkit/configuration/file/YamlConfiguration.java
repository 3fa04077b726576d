// Paper/Bukkit stand-in: a configuration loaded from YAML through SnakeYAML
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) {
        super(map != null ? map : new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        // Malformed YAML throws here, unlike Bukkit, which logs it and gives an empty
        // configuration.
        return new YamlConfiguration(new Yaml().load(reader));
    }

    // A missing file gives an empty configuration
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            return new YamlConfiguration(null);
        }
    }
}
