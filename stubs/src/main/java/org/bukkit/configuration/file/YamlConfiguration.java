// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML, read and written through SnakeYAML. Mappings become sections, every
 * other value what SnakeYAML's safe constructor makes of it; the comment lines above a key are
 * kept and written back above it.
 */
public class YamlConfiguration extends FileConfiguration {

    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Representer representer;
    private final Constructor constructor;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        dumperOptions.setSplitLines(false);
        loaderOptions.setProcessComments(true);
        // Bukkit also lifts the alias limit for collections to Integer.MAX_VALUE; this stub keeps
        // SnakeYAML's default, so a file with many aliases can fail to load here.
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        representer = new Representer(dumperOptions);
        // Bukkit uses its own constructor and representer, which turn ConfigurationSerializable
        // objects to and from maps with a '==' type key; this plain pair does neither.
        constructor = new Constructor(loaderOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    /** A new configuration read from the file; a missing or unreadable file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // Clearing before the top-level check empties this configuration even when the text then
        // fails as not a map; Bukkit leaves the old values in that case.
        for (String key : getKeys(false)) set(key, null);
        if (node == null) return;
        if (!(node instanceof MappingNode mapping)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            read(mapping, this);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void read(MappingNode mapping, MemorySection section) {
        constructor.flatten(mapping);
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(constructor.construct(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            if (value instanceof MappingNode child) {
                read(child, section.createSection(key));
            } else {
                section.set(key, constructor.construct(value));
            }
            // Bukkit also keeps inline comments and a header and footer; only the block comments
            // above each key are kept here.
            section.setComments(key, commentsOf(tuple.getKeyNode().getBlockComments()));
        }
    }

    private static List<String> commentsOf(List<CommentLine> lines) {
        List<String> comments = new ArrayList<>();
        if (lines == null) return comments;
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                comments.add(null);
            } else {
                String text = line.getValue();
                comments.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return comments;
    }

    @Override
    public String saveToString() {
        MappingNode node = write(this);
        if (node.getValue().isEmpty()) return "";
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? write(child) : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key)));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples,
                tuples.isEmpty() ? DumperOptions.FlowStyle.FLOW : DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> comments) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                lines.add(new CommentLine(null, null, comment.isEmpty() ? "" : " " + comment, CommentType.BLOCK));
            }
        }
        return lines;
    }

    /** SnakeYAML's safe constructor, opened up to build single nodes. */
    private static final class Constructor extends SafeConstructor {

        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }
}
