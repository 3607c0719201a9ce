package net.beltaza.auction.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine Konfigurationsdatei des Plugins.
 *
 * <p>Dateien des Plugins liegen je Sprache unter {@code lang/<SPRACHE>/}; welche
 * Sprache gilt, steht unter {@code language} in der {@code config.yml}, die selbst
 * direkt im Plugin-Ordner liegt.
 *
 * <h3>Zwei Arten von Datei</h3>
 * <ul>
 *   <li><b>{@link #ConfigFile(Plugin, String) Datei des Plugins}</b> - liegt je
 *       Sprache unter {@code lang/<SPRACHE>/}.</li>
 *   <li><b>{@link #shared(Plugin, String) geteilte Datei}</b> - liegt ohne
 *       Sprachordner direkt im Plugin-Ordner.</li>
 * </ul>
 *
 * <p>Mit {@code merge = true} werden Schluessel, die im Jar stehen und in der Datei
 * fehlen, ergaenzt.
 */
public class ConfigFile {

    /** Sprache, wenn in der {@code config.yml} keine gesetzt ist. */
    public static final String DEFAULT_LANGUAGE = "EN";
    /**
     * The language switch always lives in the plugin folder itself, never under lang/.
     */
    private static final String TOGGLE = "config.yml";

    /** Plugin-Name → Sprache, einmal je Serverlauf gelesen. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Welche Hinweise schon gegeben sind - sonst zieht jede Datei denselben Satz. */
    private static final Set<String> gewarnt =
            ConcurrentHashMap.newKeySet();

    /** Meldungen, die pro Plugin nur einmal gefallen dürfen - auch im Reload. */
    private static final Set<String> SCHON_GEMELDET =
            ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;
    /** Beim Lesen fehlgeschlagen: dann wird <b>nichts zurueckgeschrieben</b>, damit
     *  die Datei des Anwenders erhalten bleibt. */
    private boolean kaputt;
    private YamlConfiguration config;

    /**
     * @param path Pfad im Jar und in {@code lang/<LAND>/}: {@code "config.yml"},
     *             {@code "menus/main.yml"}. Nie mit fuehrendem Schraegstrich.
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean withLanguage) {
        this.plugin = plugin;
        this.path = path;
        // Example: path "menus/main.yml" with language DE gives "lang/DE/menus/main.yml". Shared
        // files keep realPath equal to path, which holeAlteDatei relies on. Calling language here
        // may create config.yml.
        this.realPath = withLanguage ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Eine Datei, die nicht je Sprache abgelegt wird, sondern direkt im
     * Plugin-Ordner liegt.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** Die Sprache, die {@code language} in der config.yml verlangt; einmal je
     *  Plugin gelesen. */
    public static String language(Plugin plugin) {
        // Cached per plugin name for the whole server run and never reset here, so a changed
        // language takes effect only after a restart.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File config = new File(plugin.getDataFolder(), TOGGLE);
        // The old language is carried over only when config.yml is first created. An existing
        // config.yml is read as it is.
        if (!config.exists()) {
            plugin.getDataFolder().mkdirs();
            // Die Sprache einer Altversion vor dem Anlegen ermitteln.
            String alt = alteSprache(plugin);
            if (plugin.getResource(TOGGLE) != null) {
                plugin.saveResource(TOGGLE, false);
                if (alt != null) setzeSprache(plugin, config, alt);
            } else {
                // Ohne mitgelieferte config.yml den Standardschalter selbst schreiben.
                schreibeStandardToggle(plugin, config);
                // setzeSprache needs the exact text "language: EN", which the built-in text below
                // contains.
                if (alt != null) setzeSprache(plugin, config, alt);
            }
        }
        String s = YamlConfiguration.loadConfiguration(config).getString("language", DEFAULT_LANGUAGE);
        // Blank or missing becomes EN, and "  de " becomes "DE". Locale.ROOT keeps the
        // upper-casing independent of the server locale.
        return s == null || s.isBlank() ? DEFAULT_LANGUAGE : s.trim().toUpperCase(Locale.ROOT);
    }

    /** Die Sprache aus der {@code settings.yml} einer Altversion, aber nur, wenn
     *  sie nicht {@code EN} ist. Sonst {@code null}. */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;
        String s = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (s == null || s.isBlank()) return null;
        String code = s.trim().toUpperCase(Locale.ROOT);
        // EN is already what a new config.yml says, so there is nothing to carry over.
        return code.equals(DEFAULT_LANGUAGE) ? null : code;
    }

    private static void setzeSprache(Plugin plugin, File config, String sprache) {
        /* Nur die eine Zeile umschreiben, deren Form das Plugin selbst geschrieben hat;
           der Rest der Datei bleibt unberuehrt. */
        try {
            String inhalt = Files.readString(config.toPath(),
                    StandardCharsets.UTF_8);
            // Replaces every exact "language: EN" in the file. If the line is written differently,
            // nothing changes.
            inhalt = inhalt.replace("language: " + DEFAULT_LANGUAGE, "language: " + sprache);
            Files.writeString(config.toPath(), inhalt,
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in " + TOGGLE + " yourself.");
        }
    }

    private static void schreibeStandardToggle(Plugin plugin, File config) {
        // Must keep the line "language: EN" exactly as written, because setzeSprache searches for
        // that text.
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try { Files.writeString(config.toPath(), inhalt,
                StandardCharsets.UTF_8); }
        catch (IOException e) { plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e + " - ich bleibe auf EN."); }
    }

    /** Abschnitte, die der Anwender selbst fuellt; ist einer belegt, wird darin
     *  nichts aus dem Jar ergaenzt. */
    private String[] eigeneAbschnitte = new String[0];

    public ConfigFile load(boolean merge, String... eigene) {
        // A null array counts as no sections. The sections stay set for later load calls on this
        // instance.
        this.eigeneAbschnitte = eigene == null ? new String[0] : eigene;
        return load(merge);
    }

    /** Ob {@code key} einer der Abschnitte ist oder in einem davon liegt. */
    private static boolean gehoertDemKaeufer(String key, Set<String> sections) {
        for (String section : sections) {
            // The dot keeps "shop" from matching "shops.price" while still covering "shop.price".
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    /** Dateien, fuer die in diesem Serverlauf schon ergaenzt und gespeichert wurde. */
    private static final Set<String> SCHON_GESCHRIEBEN =
            ConcurrentHashMap.newKeySet();

    /** Vorhanden und, falls es ein Abschnitt ist, nicht leer. */
    private boolean istBelegt(String key) {
        if (!config.contains(key)) return false;
        ConfigurationSection section = config.getConfigurationSection(key);
        // A plain value counts as filled. An empty section does not, so jar defaults can fill it
        // again.
        return section == null || !section.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> r = new HashSet<>();
        for (String e : eigeneAbschnitte) if (istBelegt(e)) r.add(e);
        return r;
    }

    public ConfigFile load(boolean merge) {
        // Moving an old file comes first, so it is found before a fresh copy is written from the
        // jar.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String src = quelle();
            // Without any jar template no file is created, and the config below stays empty.
            if (src != null) schreibe(src);
        }
        config = new YamlConfiguration();
        // Read anew on every load, so a file fixed since is merged and saved again.
        kaputt = false;
        try {
            // A missing file leaves the config empty instead of throwing.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            // Die Datei bleibt unangetastet; gelesen wird ersatzweise die Vorlage aus dem Jar.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            String src = quelle();
            if (src != null) {
                try (InputStream in = plugin.getResource(src)) {
                    // The jar template is read into memory only. kaputt keeps save from writing it
                    // over the user's file.
                    if (in != null) config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) { /* bleibt leer */ }
            }
        } catch (IOException e) {
            // An unreadable file leaves the config empty, and it is never saved.
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // Merging is skipped for a broken file, since save would refuse to write it anyway.
        if (merge && !kaputt) this.ergaenze();
        return this;
    }

    /** Die Jar-Ressource fuer diese Datei: die Sprachfassung, sonst die EN-Fassung,
     *  sonst der blanke Pfad; {@code null}, wenn es keine gibt. */
    private String quelle() {
        // Order: the language version, then the EN version with a warning once per plugin and
        // language, then the bare path. Example: without "lang/DE/menus/main.yml" in the jar,
        // "lang/EN/menus/main.yml" is used.
        if (plugin.getResource(realPath) != null) return realPath;
        String en = "lang/EN/" + path;
        if (!realPath.equals(en) && plugin.getResource(en) != null) {
            if (gewarnt.add(plugin.getName() + "/" + language(plugin))) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English. "
                        + "Set language: EN in " + TOGGLE + " to silence this.");
            }
            return en;
        }
        return plugin.getResource(path) != null ? path : null;
    }

    private void schreibe(String src) {
        // saveResource only fits when the jar path equals the target. Any other source is copied
        // into the language file.
        if (src.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(src)) {
            // Only reached when the file did not exist, so replacing overwrites nothing of the
            // user's.
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Legt fehlende Schluessel in die bestehende Datei ein - aus der Vorlage dieser
     * Datei und zusaetzlich aus der EN-Fassung.
     */
    private void ergaenze() {
        boolean veraendert = ergaenzeAus(quelle());
        String en = "lang/EN/" + path;
        // A template that already is the EN version is not merged twice. A translation missing
        // keys gets them in English.
        if (!en.equals(quelle())) veraendert |= ergaenzeAus(en);
        // Gemeldet und gespeichert wird nur einmal je Serverlauf.
        boolean einmal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (veraendert && einmal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** @return ob etwas ergaenzt wurde */
    private boolean ergaenzeAus(String src) {
        if (src == null) return false;
        InputStream in = plugin.getResource(src);
        if (in == null) return false;

        YamlConfiguration vorlage = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));

        // In belegten eigenen Abschnitten des Anwenders wird nichts ergaenzt.
        Set<String> belegt = vorhandeneEigeneAbschnitte();

        boolean veraendert = false;
        // getKeys(true) lists nested paths too. Sections are skipped so only leaf values are
        // added, and an existing value is never overwritten.
        for (String key : vorlage.getKeys(true)) {
            if (vorlage.isConfigurationSection(key)) continue;
            if (config.contains(key)) continue;
            // Nothing from the jar is added inside a filled user section, so sections the user
            // built stay as they are.
            if (gehoertDemKaeufer(key, belegt)) continue;
            config.set(key, vorlage.get(key));
            // Die Kommentare der Vorlage mit uebernehmen.
            config.setComments(key, vorlage.getComments(key));
            veraendert = true;
        }
        return veraendert;
    }

    /**
     * Zieht eine Datei, die noch ohne Sprachordner im Plugin-Ordner liegt, nach
     * {@code lang/EN/} um. Liegt dort schon eine, wird einmal gewarnt, dass die
     * alte nicht mehr gelesen wird.
     */
    private void holeAlteDatei() {
        // Geteilte Dateien liegen ohnehin ohne Sprachordner.
        if (realPath.equals(path)) return;

        File altDatei = new File(plugin.getDataFolder(), path);
        if (!altDatei.isFile()) return;
        // The target is always lang/EN, whatever language is set.
        File neuDatei = new File(plugin.getDataFolder(), "lang/EN/" + path);
        // The old file stays where it is and is no longer read.
        if (neuDatei.exists()) {
            // Beide da: die alte Datei wird nicht mehr gelesen; einmal je Serverlauf warnen.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. "
                        + "Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            neuDatei.getParentFile().mkdirs();
            // ATOMIC_MOVE can fail between file systems. The catch below then leaves the old file
            // in place, and load starts from the jar defaults.
            Files.move(altDatei.toPath(), neuDatei.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            // Bei anderer Sprache wird die Datei frisch angelegt; die alte liegt unter lang/EN/.
            if (!"EN".equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in lang/EN/"
                        + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // config is null before load, and this fails early instead.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    /**
     * Schreibt die Datei zurueck - nicht, wenn sie beim Laden einen Fehler hatte.
     */
    public void save() {
        // Writing the in-memory fallback would replace the user's broken file with defaults.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath
                    + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() { return file; }

    public String path() { return path; }
    public String realPath() { return realPath; }
}
