// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to text, in UTF-8. */
public abstract class FileConfiguration extends MemorySection implements Configuration {

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the whole text and closes the reader. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) text.append(line).append('\n');
        }
        loadFromString(text.toString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
