// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What the stand-in reads from a plugin.yml. */
record PluginYml(String name, String version, String main, Map<String, Map<?, ?>> commands,
        Map<String, Permission> permissions, List<String> softdepend) {

    /** A declared permission: its default (true, false, op, notop) and its children. */
    record Permission(String name, String byDefault, Map<String, Boolean> children) {

        boolean defaultFor(boolean op) {
            return switch (byDefault) {
                case "true" -> true;
                case "false" -> false;
                case "notop" -> !op;
                default -> op;
            };
        }
    }

    static PluginYml read(InputStream in) throws IOException {
        try (in) {
            Object loaded = new Yaml().load(in);
            // Only name and main are demanded here; Bukkit also refuses a plugin.yml without a
            // version, which this reader turns into the text "null" through String.valueOf.
            if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
                throw new IOException("plugin.yml lacks name or main");
            }
            Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
            if (map.get("commands") instanceof Map<?, ?> section) {
                for (Map.Entry<?, ?> entry : section.entrySet()) {
                    commands.put(String.valueOf(entry.getKey()),
                            entry.getValue() instanceof Map<?, ?> values ? values : Map.of());
                }
            }
            Map<String, Permission> permissions = new LinkedHashMap<>();
            if (map.get("permissions") instanceof Map<?, ?> section) {
                for (Map.Entry<?, ?> entry : section.entrySet()) {
                    Map<?, ?> values = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
                    String node = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                    permissions.put(node, new Permission(node, byDefault(values.get("default")),
                            children(values.get("children"))));
                }
            }
            return new PluginYml(String.valueOf(map.get("name")), String.valueOf(map.get("version")),
                    String.valueOf(map.get("main")), commands, permissions, strings(map.get("softdepend")));
        } catch (RuntimeException e) {
            throw new IOException("plugin.yml cannot be read: " + e.getMessage(), e);
        }
    }

    /** Bukkit's names for a default; a missing one means op. */
    private static String byDefault(Object value) {
        String text = String.valueOf(value).toLowerCase(Locale.ROOT);
        return switch (text) {
            case "true", "false" -> text;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> "notop";
            // Any other value falls to op here, a missing default included; Bukkit also treats a
            // missing default as op but rejects an unrecognised one with an error.
            default -> "op";
        };
    }

    private static Map<String, Boolean> children(Object value) {
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
        } else {
            strings(value).forEach(node -> children.put(node.toLowerCase(Locale.ROOT), true));
        }
        return children;
    }

    static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }
}
