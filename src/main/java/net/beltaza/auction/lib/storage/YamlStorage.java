package net.beltaza.auction.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * One YAML file per namespace: {@code <folder>/<ns>.yml}, each record a map of its fields.
 * SnakeYAML is used directly, so field names with dots stay as they are. Changes stay in memory
 * until {@link #flush()}.
 */
public final class YamlStorage implements Storage {

    private final File folder;
    private final Yaml yaml;
    /** The namespaces read so far: key -> record as read or written (a record is a map). */
    private final Map<String, Map<String, Object>> loaded = new HashMap<>();
    private final Set<String> dirty = new LinkedHashSet<>();

    public YamlStorage(File folder) {
        this.folder = folder;
        LoaderOptions loaderOptions = new LoaderOptions();
        // Large stores (many shulker boxes) pass SnakeYAML's default size limit.
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        this.yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions),
                dumperOptions, loaderOptions);
    }

    private File file(String ns) {
        return new File(folder, ns + ".yml");
    }

    /** The records of a namespace, read from its file on first use. A file that cannot be read throws. */
    private Map<String, Object> records(String ns) {
        Map<String, Object> records = loaded.get(ns);
        if (records != null) return records;
        records = new LinkedHashMap<>();
        File file = file(ns);
        if (file.exists()) {
            Object root;
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                root = yaml.load(in);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
            if (root != null && !(root instanceof Map)) {
                throw new IllegalStateException(file + " does not hold a map of records");
            }
            if (root != null) {
                // Entries that are not records are kept as they are and written back unchanged.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                    records.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        loaded.put(ns, records);
        return records;
    }

    @Override
    public synchronized Map<String, String> read(String ns, String key) {
        return fields(records(ns).get(key));
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : records(ns).entrySet()) {
            if (entry.getValue() instanceof Map) all.put(entry.getKey(), fields(entry.getValue()));
        }
        return all;
    }

    /** A copy of a record's fields as text; anything that is not a record gives an empty map. */
    private static Map<String, String> fields(Object record) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (record instanceof Map<?, ?> map) {
            map.forEach((name, value) -> fields.put(String.valueOf(name),
                    value == null ? null : String.valueOf(value)));
        }
        return fields;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> fields) {
        records(ns).put(key, new LinkedHashMap<>(fields));
        dirty.add(ns);
    }

    @Override
    public synchronized void delete(String ns, String key) {
        if (records(ns).remove(key) != null) dirty.add(ns);
    }

    @Override
    public synchronized void flush() {
        for (Iterator<String> it = dirty.iterator(); it.hasNext(); ) {
            String ns = it.next();
            File file = file(ns);
            File temp = new File(folder, ns + ".yml.tmp");
            try {
                Files.createDirectories(folder.toPath());
                try (Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                    yaml.dump(loaded.get(ns), out);
                }
                try {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // The namespace stays dirty, so the next flush tries again.
                throw new UncheckedIOException("Could not write " + file + ": " + e.getMessage(), e);
            }
            it.remove();
        }
    }

    @Override
    public synchronized void close() {
        flush();
    }
}
