package net.beltaza.auction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.auction.lib.storage.Storage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The store for {@link AutoBuyWish auto-buy wishes}.
 * <ul>
 *   <li>Without a shared database the wishes live in memory and are written to storage on the
 *       writer; a failed write escalates every following save to a full write until a full one
 *       succeeds.</li>
 *   <li>With a shared database every wish is its own record there and every change is written
 *       through at once.</li>
 *   <li>Notification notes for offline owners live here too, with a cap per owner.</li>
 * </ul>
 */
final class AutoBuyStore {

  private static final String NS = "auction-autobuy";           // namespace: one record per wish
  private static final String NS_META = "auction-autobuy-meta";
  private static final String NS_NOTES = "auction-autobuy-notes"; // one record per owner
  private static final String META_KEY = "state";
  private static final String NEXT_ID = "next-id";

  private static final String F_OWNER = "owner", F_OWNER_NAME = "owner-name", F_ITEM = "item",
      F_MAX_EACH = "max-each", F_AMOUNT = "amount", F_BOUGHT = "bought", F_MODE = "mode",
      F_ENABLED = "enabled", F_CREATED = "created-at";

  /**
   * A notification note queued for an offline owner.
   *
   * @param key    the message key
   * @param values the placeholder values of that key
   */
  record Note(String key, Map<String, String> values) {
  }

  /**
   * What is waiting for an owner who logs in again: the kept notes plus how many older ones were
   * dropped because the cap was reached.
   */
  record Notes(List<Note> lines, int dropped) {
  }

  /** The most notes kept per owner; the oldest lines make room. */
  static final int NOTES_KEPT = 20;

  private static final String F_DROPPED = "dropped";

  private static final String F_PARKED = "parked";

  /** Key prefix of the single-note fields in the shared notes namespace. */
  private static final String NOTE_PREFIX = "n";
  /** Separators of an encoded note: between parts, and between name and value. */
  private static final char SEP_TEIL = '\u0001';
  private static final char SEP_WERT = '\u0002';

  private final Plugin plugin;
  private final Storage storage;
  private final Executor writer;
  private final Map<Long, AutoBuyWish> byId = new TreeMap<>(); // TreeMap: stable, id order
  /** Records the store could not read at load (damaged fields): {@code id -> raw fields}. Kept
   *  untouched and written back untouched - an unreadable record must never be silently deleted. */
  private final Map<String, Map<String, String>> unlesbar = new LinkedHashMap<>();
  private final Set<Long> geaendert = new LinkedHashSet<>();
  private final Set<String> entfernt = new LinkedHashSet<>();
  private final Map<UUID, List<Note>> notes = new LinkedHashMap<>();
  private final Map<UUID, Integer> dropped = new LinkedHashMap<>(); // owner -> notes pushed out unseen
  private final Map<UUID, Integer> parked = new LinkedHashMap<>();  // owner -> parked count
  private final Set<UUID> notesGeaendert = new LinkedHashSet<>();
  private long nextId = 1;
  private volatile boolean writeFailed;

  /** The shared network database; null when the wishes are kept in memory and local storage. */
  private final NetworkSync netSync;
  /** Ids of wishes removed through this store, with the time of removal. Oldest-first, capped hard. */
  private final Map<Long, Long> gone = new LinkedHashMap<>(16, 0.75f, false) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Long> e) {
      return size() > 10_000;
    }
  };

  static final String ID_KIND = "wish";

  AutoBuyStore(Plugin plugin, Storage storage, Executor writer) {
    this(plugin, storage, writer, null);
  }

  AutoBuyStore(Plugin plugin, Storage storage, Executor writer, NetworkSync netSync) {
    this.plugin = plugin;
    this.storage = storage;
    this.writer = writer;
    this.netSync = netSync;
  }

  /** True when the shared network database backs the wishes. */
  boolean network() {
    return netSync != null;
  }

  synchronized AutoBuyWish byId(long id) {
    return byId.get(id);
  }

  /** An owner's own wishes, in id order. */
  synchronized List<AutoBuyWish> of(UUID owner) {
    List<AutoBuyWish> list = new ArrayList<>();
    for (AutoBuyWish w : byId.values()) {
      if (w.owner().equals(owner)) {
        list.add(w);
      }
    }
    return list;
  }

  synchronized int countOf(UUID owner) {
    int n = 0;
    for (AutoBuyWish w : byId.values()) {
      if (w.owner().equals(owner)) {
        n++;
      }
    }
    return n;
  }

  /** All enabled wishes with open amount. */
  synchronized List<AutoBuyWish> active() {
    List<AutoBuyWish> list = new ArrayList<>();
    for (AutoBuyWish w : byId.values()) {
      if (w.enabled() && w.remaining() > 0) {
        list.add(w);
      }
    }
    return list;
  }

  synchronized int size() {
    return byId.size();
  }

  /**
   * Defines a new wish. With the shared database it is written there before returning; otherwise it
   * is marked for the next save.
   *
   * @param item the template; it is stored in its comparison form with a count of one.
   * @throws IllegalStateException when the shared database could not store the wish.
   */
  AutoBuyWish add(UUID owner, String ownerName, ItemStack item, double maxEach, int amount) {
    ItemStack stored = AutoBuyWish.vergleichsform(item).clone();
    stored.setAmount(1);
    String encoded = ItemCodec.encode(stored);
    if (netSync != null) {
      long id = netSync.takeId(ID_KIND);
      AutoBuyWish wish = new AutoBuyWish(id, owner, ownerName, stored, encoded, maxEach, amount, 0,
          AutoBuyWish.Mode.EXACT, true, System.currentTimeMillis());
      try {
        netSync.insert(NS, String.valueOf(id), felder(wish), "W:" + id);
      } catch (java.sql.SQLException e) {
        throw new IllegalStateException(
            "Could not store auto-buy wish #" + id + " in the shared database: " + e.getMessage(),
            e);
      }
      synchronized (this) {
        byId.put(id, wish);
      }
      return wish;
    }
    synchronized (this) {
      AutoBuyWish wish = new AutoBuyWish(nextId++, owner, ownerName, stored, encoded, maxEach,
          amount, 0, AutoBuyWish.Mode.EXACT, true, System.currentTimeMillis());
      byId.put(wish.id(), wish);
      geaendert.add(wish.id());
      return wish;
    }
  }

  synchronized boolean remove(long id) {
    if (netSync != null) {
      int removed;
      try {
        removed = netSync.tx(cx -> {
          int n = netSync.deleteRecord(cx, NS, String.valueOf(id));
          if (n > 0) {
            netSync.pointer(cx, "W:" + id);
          }
          return n;
        });
      } catch (java.sql.SQLException e) {
        netSync.warn("could not delete auto-buy wish #" + id + ": " + e.getMessage());
        return false;
      }
      byId.remove(id);
      gone.put(id, System.currentTimeMillis());
      return removed > 0;
    }
    if (byId.remove(id) == null) {
      return false;
    }
    geaendert.remove(id);
    entfernt.add(String.valueOf(id));
    return true;
  }

  /**
   * Writes ONE wish field in its own short tx. Returns false when the write failed or the wish no
   * longer exists.
   */
  private boolean netSet(AutoBuyWish w, String feld, String wert) {
    final String id = String.valueOf(w.id());
    int n;
    try {
      n = netSync.tx(cx -> {
        int k = netSync.updateRow(cx, NS, id, feld, wert);
        if (k > 0) {
          netSync.pointer(cx, "W:" + id);
        }
        return k;
      });
    } catch (java.sql.SQLException e) {
      netSync.warn("could not change auto-buy wish #" + id + ": " + e.getMessage());
      return false; // no local change either
    }
    if (n == 0) {
      // zero rows = deleted elsewhere: drop it here too
      byId.remove(w.id());
      gone.put(w.id(), System.currentTimeMillis());
      return false;
    }
    return true;
  }

  synchronized boolean setMaxEach(AutoBuyWish w, double maxEach) {
    if (byId.get(w.id()) != w) {
      return false;
    }
    if (netSync != null && !netSet(w, F_MAX_EACH, String.valueOf(maxEach))) {
      return false;
    }
    w.maxEach(maxEach);
    geaendert.add(w.id());
    return true;
  }

  synchronized boolean setAmount(AutoBuyWish w, int amount) {
    if (byId.get(w.id()) != w) {
      return false;
    }
    if (netSync != null) {
      final String id = String.valueOf(w.id());
      int[] out = new int[] {-1, -1}; // {new amount, bought}
      try {
        netSync.tx(cx -> {
          Map<String, String> fields = netSync.read(cx, NS, id);
          if (fields.isEmpty()) {
            return null; // already gone
          }
          int bought = (int) Math.max(0, zahl(fields.get(F_BOUGHT), 0));
          int neu = Math.max(amount, bought);
          if (netSync.updateRow(cx, NS, id, F_AMOUNT, String.valueOf(neu)) > 0) {
            netSync.pointer(cx, "W:" + id);
            out[0] = neu;
            out[1] = bought;
          }
          return null;
        });
      } catch (java.sql.SQLException e) {
        netSync.warn("could not change auto-buy wish #" + id + ": " + e.getMessage());
        return false;
      }
      if (out[0] < 0) {
        byId.remove(w.id());
        gone.put(w.id(), System.currentTimeMillis());
        return false;
      }
      w.bought(out[1]);
      w.amount(out[0]);
      return true;
    }
    // never set the wanted amount below what was already bought in
    w.amount(Math.max(amount, w.bought()));
    geaendert.add(w.id());
    return true;
  }

  synchronized boolean setMode(AutoBuyWish w, AutoBuyWish.Mode mode) {
    if (byId.get(w.id()) != w) {
      return false;
    }
    if (netSync != null && !netSet(w, F_MODE, mode.id())) {
      return false;
    }
    w.mode(mode);
    geaendert.add(w.id());
    return true;
  }

  synchronized boolean setEnabled(AutoBuyWish w, boolean enabled) {
    if (byId.get(w.id()) != w) {
      return false;
    }
    if (netSync != null && !netSet(w, F_ENABLED, String.valueOf(enabled))) {
      return false;
    }
    w.enabled(enabled);
    geaendert.add(w.id());
    return true;
  }

  /**
   * Counts {@code count} pieces as bought in the shared database, under ONE re-read. Returns true
   * when the reservation was made. The CAS on {@code bought} makes sure a concurrent change is never
   * stomped: if the value changed meanwhile, nothing is reserved.
   */
  synchronized boolean reserve(AutoBuyWish w, int count) {
    final String id = String.valueOf(w.id());
    int[] out = new int[] {-1, -1, -1}; // {new bought, amount, bought before}
    try {
      netSync.tx(cx -> {
        Map<String, String> fields = netSync.read(cx, NS, id);
        if (fields.isEmpty()) {
          return null; // already gone remotely
        }
        String alt = fields.get(F_BOUGHT);
        int bought = (int) Math.max(0, zahl(alt, 0));
        int amount = (int) zahl(fields.get(F_AMOUNT), 0);
        out[1] = amount;
        out[2] = bought;
        if (!"false".equalsIgnoreCase(fields.get(F_ENABLED)) && alt != null && amount - bought >= count) {
          if (netSync.casRow(cx, NS, id, F_BOUGHT, alt, String.valueOf(bought + count)) == 1) {
            netSync.pointer(cx, "W:" + id);
            out[0] = bought + count;
          }
          // changed remotely -> out[0] stays -1
        }
        return null;
      });
    } catch (java.sql.SQLException e) {
      netSync.warn("could not reserve on auto-buy wish #" + id + ": " + e.getMessage());
      return false;
    }
    if (out[1] < 0) {
      byId.remove(w.id());
      gone.put(w.id(), System.currentTimeMillis());
      return false;
    }
    w.amount(out[1]);
    w.bought(out[0] >= 0 ? out[0] : out[2]); // final value, or the freshest bought we saw
    return out[0] >= 0;                       // false = nothing reserved (changed, off or not enough open)
  }

  /**
   * Undoes a reservation: subtracts {@code zurueck} from the fresh {@code bought} value, floored at
   * zero, through a CAS that is retried a few times when the value changed meanwhile.
   */
  synchronized void unreserve(AutoBuyWish w, int zurueck) {
    final String id = String.valueOf(w.id());
    for (int attempt = 0; attempt < 5; attempt++) {
      int[] out = new int[] {-2};
      try {
        netSync.tx(cx -> {
          String alt = netSync.read(cx, NS, id).get(F_BOUGHT);
          if (alt == null) {
            out[0] = -1; // already gone remotely
            return null;
          }
          int neu = Math.max(0, (int) Math.max(0, zahl(alt, 0)) - zurueck);
          if (netSync.casRow(cx, NS, id, F_BOUGHT, alt, String.valueOf(neu)) == 1) {
            netSync.pointer(cx, "W:" + id);
            out[0] = neu;
          }
          return null;
        });
      } catch (java.sql.SQLException e) {
        netSync.warn("could not undo a reservation on auto-buy wish #" + id + ": " + e.getMessage());
        break;
      }
      if (out[0] >= 0) {
        w.bought(out[0]);
        return;
      }
      if (out[0] == -1) {
        return; // gone remotely
      }
      // changed remotely -> retry against the fresh value
    }
    // The reservation could not be undone: it stays counted as bought.
    plugin.getLogger().warning("Auto-buy wish #" + id + " keeps " + zurueck
        + " pieces counted as bought although that purchase was undone - its owner can raise the"
        + " amount by hand.");
  }

  /**
   * Removes a wish that has reached its desired {@code amount} (remaining <= 0). Returns true when it
   * was removed (false for a still-open wish).
   */
  synchronized boolean completeIfDone(AutoBuyWish w) {
    if (w.remaining() > 0) {
      return false;
    }
    return remove(w.id());
  }

  private static Map<String, String> felder(AutoBuyWish w) {
    Map<String, String> f = new LinkedHashMap<>();
    f.put(F_OWNER, w.owner().toString());
    f.put(F_OWNER_NAME, w.ownerName());
    f.put(F_ITEM, w.encoded());
    f.put(F_MAX_EACH, String.valueOf(w.maxEach()));
    f.put(F_AMOUNT, String.valueOf(w.amount()));
    f.put(F_BOUGHT, String.valueOf(w.bought()));
    f.put(F_MODE, w.mode().id());
    f.put(F_ENABLED, String.valueOf(w.enabled()));
    f.put(F_CREATED, String.valueOf(w.createdAt()));
    return f;
  }

  /** {@code null} when the fields do not make a usable wish. */
  private static AutoBuyWish lies(long id, Map<String, String> fields) {
    UUID owner;
    try {
      owner = UUID.fromString(fields.getOrDefault(F_OWNER, ""));
    } catch (IllegalArgumentException e) {
      return null;
    }
    String encoded = fields.get(F_ITEM);
    ItemStack template = ItemCodec.decode(encoded);
    double maxEach = zahl(fields.get(F_MAX_EACH), 0.0);
    int amount = (int) zahl(fields.get(F_AMOUNT), 0);
    if (template == null || maxEach <= 0.0 || !Double.isFinite(maxEach) || amount < 1) {
      return null;
    }
    return new AutoBuyWish(id, owner, fields.getOrDefault(F_OWNER_NAME, "?"), template, encoded,
        maxEach, amount, (int) Math.max(0, zahl(fields.get(F_BOUGHT), 0)),
        AutoBuyWish.Mode.byId(fields.get(F_MODE)), !"false".equalsIgnoreCase(fields.getOrDefault(F_ENABLED, "true")),
        zahl(fields.get(F_CREATED), 0));
  }

  /**
   * Applies the named wish records of the shared database onto the local map: an empty record removes
   * the wish, an unreadable one is left alone, a known wish takes over the stored values and an
   * unknown one is added. A wish removed here while this runs is not brought back.
   */
  void netApply(Collection<String> names) throws java.sql.SQLException {
    long now = System.currentTimeMillis();
    Map<String, Map<String, String>> recs = netSync.records(NS, names);
    for (Map.Entry<String, Map<String, String>> e : recs.entrySet()) {
      long key;
      try {
        key = Long.parseLong(e.getKey());
      } catch (NumberFormatException ex) {
        continue; // malformed name - left alone
      }
      netSync.noteId(ID_KIND, key);
      Map<String, String> f = e.getValue();
      AutoBuyWish parsed = f.isEmpty() ? null : lies(key, f);
      synchronized (this) {
        // removed here after this apply started: the read may predate that removal
        Long removedAt = gone.get(key);
        if (removedAt != null && removedAt > now) {
          continue;
        }
        if (f.isEmpty()) {
          // gone remotely (or already removed here)
          byId.remove(key);
          gone.put(key, now);
        } else if (parsed == null) {
          // unreadable record: left alone
        } else {
          AutoBuyWish w = byId.get(key);
          if (w == null) {
            gone.remove(key);
            byId.put(key, parsed);
          } else {
            w.maxEach(parsed.maxEach());
            w.amount(parsed.amount());
            w.bought(parsed.bought());
            w.mode(parsed.mode());
            w.enabled(parsed.enabled());
          }
        }
      }
    }
  }

  /** Credits {@code amount} purchased pieces; true once the wish hit its amount and was removed. */
  synchronized boolean recordPurchase(AutoBuyWish w, int amount) {
    w.bought(w.bought() + amount);
    if (w.remaining() <= 0) {
      remove(w.id());
      return true;
    }
    if (byId.get(w.id()) == w) {
      geaendert.add(w.id());
    }
    return false;
  }

  // ---- notes for offline owners ------------------------------------------------------------------

  /**
   * Queues a note for an owner. With the shared database it is written there asynchronously;
   * otherwise it is kept here (capped at {@link #NOTES_KEPT}) together with {@code parkedCount}.
   */
  synchronized void addNote(UUID owner, Note note, int parkedCount) {
    if (netSync != null) {
      String encoded = kodiere(note);
      netSync.async(() -> {
        try {
          netSync.tx(cx -> {
            netSync.insertRow(cx, NS_NOTES, owner.toString(), netSync.uniqueKey(NOTE_PREFIX), encoded);
            netSync.pointer(cx, "N:" + owner);
            return null;
          });
        } catch (java.sql.SQLException e) {
          netSync.warn("could not store an auto-buy note for " + owner + ": " + e.getMessage());
        }
      });
      return;
    }
    List<Note> list = notes.computeIfAbsent(owner, k -> new ArrayList<>());
    list.add(note);
    while (list.size() > NOTES_KEPT) {
      list.remove(0);
      dropped.merge(owner, 1, Integer::sum);
    }
    if (parkedCount > 0) {
      parked.merge(owner, parkedCount, Integer::sum);
    }
    notesGeaendert.add(owner);
  }

  /** Whether notes may be waiting; always true with the shared database. */
  synchronized boolean hasNotes(UUID owner) {
    if (netSync != null) {
      return true;
    }
    return notes.containsKey(owner) || dropped.containsKey(owner);
  }

  synchronized int takeParked(UUID owner) {
    if (netSync != null) {
      return 0;
    }
    Integer count = parked.remove(owner);
    if (count == null) {
      return 0;
    }
    notesGeaendert.add(owner);
    return count;
  }

  /** Takes the waiting notes of an owner, or {@code null} when there are none. */
  synchronized Notes takeNotes(UUID owner) {
    if (netSync != null) {
      return takeNotesNet(owner);
    }
    List<Note> list = notes.remove(owner);
    Integer droppedCount = dropped.remove(owner);
    if (list == null && droppedCount == null) {
      return null;
    }
    notesGeaendert.add(owner);
    return new Notes(list == null ? List.of() : list, droppedCount == null ? 0 : droppedCount);
  }

  /**
   * Takes the notes of an owner from the shared database. Each note is only taken when this server
   * deleted its row, so a note is handed out once. Fields in the older indexed layout are read too.
   */
  private Notes takeNotesNet(UUID owner) {
    String ownerKey = owner.toString();
    Map<String, String> record;
    try {
      record = netSync.record(NS_NOTES, ownerKey);
    } catch (java.sql.SQLException e) {
      netSync.warn("could not read auto-buy notes of " + owner + ": " + e.getMessage());
      return null;
    }
    if (record.isEmpty()) {
      return null;
    }
    List<String> noteKeys = new ArrayList<>();
    Map<String, String> legacyFields = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : record.entrySet()) {
      if (e.getKey().startsWith(NOTE_PREFIX)) {
        noteKeys.add(e.getKey());
        continue;
      }
      legacyFields.put(e.getKey(), e.getValue());
    }
    List<Note> lines = new ArrayList<>();
    int droppedCount = 0;
    try {
      if (!legacyFields.isEmpty() && netSync.tx(cx -> {
        int n = 0;
        for (String field : legacyFields.keySet()) {
          n += netSync.deleteRow(cx, NS_NOTES, ownerKey, field);
        }
        return n;
      }) > 0) {
        Legacy legacy = liesAlt(legacyFields);
        lines.addAll(legacy.lines());
        droppedCount += legacy.dropped();
      }
      noteKeys.sort(String::compareTo);
      for (String noteKey : noteKeys) {
        if (netSync.deleteRow(NS_NOTES, ownerKey, noteKey) == 1) {
          Note note = dekodiere(record.get(noteKey));
          if (note != null) {
            lines.add(note);
          }
        }
      }
    } catch (java.sql.SQLException e) {
      netSync.warn("could not take auto-buy notes of " + owner + ": " + e.getMessage());
    }
    while (lines.size() > NOTES_KEPT) {
      lines.remove(0);
      droppedCount++;
    }
    if (lines.isEmpty() && droppedCount == 0) {
      return null;
    }
    return new Notes(lines, droppedCount);
  }

  private record Legacy(List<Note> lines, int dropped) {
  }

  /** Reads notes in the indexed layout ({@code 0000.key}, {@code 0000.v.<name>}, {@code dropped}). */
  private static Legacy liesAlt(Map<String, String> fields) {
    Map<String, Map<String, String>> values = new TreeMap<>();
    Map<String, String> keys = new TreeMap<>();
    for (Map.Entry<String, String> e : fields.entrySet()) {
      String name = e.getKey();
      int dot = name.indexOf('.');
      if (dot <= 0) {
        continue;
      }
      String index = name.substring(0, dot);
      String rest = name.substring(dot + 1);
      if (rest.equals("key")) {
        keys.put(index, e.getValue());
        continue;
      }
      if (rest.startsWith("v.")) {
        values.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(rest.substring(2), e.getValue());
      }
    }
    List<Note> lines = new ArrayList<>();
    for (Map.Entry<String, String> e : keys.entrySet()) {
      lines.add(new Note(e.getValue(), Map.copyOf(values.getOrDefault(e.getKey(), Map.of()))));
    }
    return new Legacy(lines, (int) zahl(fields.get(F_DROPPED), 0));
  }

  /** One note as one string: the key, then for each value SEP_TEIL name SEP_WERT value. */
  private static String kodiere(Note note) {
    StringBuilder sb = new StringBuilder(note.key());
    note.values().forEach((name, value) -> sb.append(SEP_TEIL).append(name).append(SEP_WERT)
        .append(value == null ? "" : value.replace(SEP_TEIL, ' ').replace(SEP_WERT, ' ')));
    return sb.toString();
  }

  private static Note dekodiere(String encoded) {
    if (encoded == null || encoded.isEmpty()) {
      return null;
    }
    String[] parts = encoded.split(String.valueOf(SEP_TEIL), -1);
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 1; i < parts.length; i++) {
      int sep = parts[i].indexOf(SEP_WERT);
      if (sep > 0) {
        values.put(parts[i].substring(0, sep), parts[i].substring(sep + 1));
      }
    }
    return new Note(parts[0], Map.copyOf(values));
  }

  // ---- load / save -------------------------------------------------------------------------------

  synchronized void load() {
    byId.clear();
    unlesbar.clear();
    geaendert.clear();
    entfernt.clear();
    notes.clear();
    dropped.clear();
    parked.clear();
    notesGeaendert.clear();
    nextId = 1;
    long storedNext = zahl(storage.read(NS_META, META_KEY).get(NEXT_ID), 1L);
    for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS).entrySet()) {
      Map<String, String> f = e.getValue();
      long id;
      UUID owner;
      try {
        id = Long.parseLong(e.getKey());
        owner = UUID.fromString(f.getOrDefault(F_OWNER, ""));
      } catch (IllegalArgumentException ex) {
        unlesbar.put(e.getKey(), new LinkedHashMap<>(f));
        continue;
      }
      String encoded = f.get(F_ITEM);
      ItemStack template = ItemCodec.decode(encoded);
      double maxEach = zahl(f.get(F_MAX_EACH), 0.0);
      int amount = (int) zahl(f.get(F_AMOUNT), 0);
      if (template != null && maxEach > 0.0 && Double.isFinite(maxEach) && amount >= 1) {
        AutoBuyWish wish = new AutoBuyWish(id, owner, f.getOrDefault(F_OWNER_NAME, "?"), template,
            encoded, maxEach, amount, (int) Math.max(0, zahl(f.get(F_BOUGHT), 0)),
            AutoBuyWish.Mode.byId(f.get(F_MODE)), !"false".equalsIgnoreCase(f.getOrDefault(F_ENABLED, "true")),
            zahl(f.get(F_CREATED), 0));
        byId.put(id, wish);
        nextId = Math.max(nextId, id + 1);
        if (netSync != null) {
          netSync.noteId(ID_KIND, id);
        }
        continue;
      }
      unlesbar.put(e.getKey(), new LinkedHashMap<>(f));
    }
    nextId = Math.max(nextId, storedNext);
    if (netSync != null) {
      netSync.noteId(ID_KIND, nextId - 1);
      if (!byId.isEmpty() || !unlesbar.isEmpty()) {
        plugin.getLogger().info("Loaded " + byId.size() + " auto-buy wishes (shared through the database).");
      }
      return;
    }
    for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS_NOTES).entrySet()) {
      UUID owner;
      try {
        owner = UUID.fromString(e.getKey());
      } catch (IllegalArgumentException ex) {
        continue;
      }
      liesNotizen(owner, e.getValue());
    }
    if (!byId.isEmpty() || !unlesbar.isEmpty()) {
      plugin.getLogger().info("Loaded " + byId.size() + " auto-buy wishes"
          + (unlesbar.isEmpty() ? ""
              : " (" + unlesbar.size() + " unreadable - kept untouched, never deleted, never used)")
          + ".");
    }
  }

  /** Reads one owner's stored notes, dropped and parked counts into memory. */
  private void liesNotizen(UUID owner, Map<String, String> fields) {
    Map<String, Map<String, String>> values = new TreeMap<>();
    Map<String, String> keys = new TreeMap<>();
    for (Map.Entry<String, String> e : fields.entrySet()) {
      String name = e.getKey();
      int dot = name.indexOf('.');
      if (dot <= 0) {
        continue;
      }
      String index = name.substring(0, dot);
      String rest = name.substring(dot + 1);
      if (rest.equals("key")) {
        keys.put(index, e.getValue());
        continue;
      }
      if (rest.startsWith("v.")) {
        values.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(rest.substring(2), e.getValue());
      }
    }
    List<Note> lines = new ArrayList<>();
    for (Map.Entry<String, String> e : keys.entrySet()) {
      lines.add(new Note(e.getValue(), Map.copyOf(values.getOrDefault(e.getKey(), Map.of()))));
    }
    if (!lines.isEmpty()) {
      notes.put(owner, lines);
    }
    int droppedCount = (int) zahl(fields.get(F_DROPPED), 0);
    if (droppedCount > 0) {
      dropped.put(owner, droppedCount);
    }
    int parkedCount = (int) zahl(fields.get(F_PARKED), 0);
    if (parkedCount > 0) {
      parked.put(owner, parkedCount);
    }
  }

  private static long zahl(String s, long fallback) {
    if (s == null || s.isEmpty()) {
      return fallback;
    }
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static double zahl(String s, double fallback) {
    if (s == null || s.isEmpty()) {
      return fallback;
    }
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Writes the changes since the last save (or everything when {@code full} is set or the last write
   * failed). Runs on the writer, or at once when {@code sync} is set. Does nothing with the shared
   * database, which is written through directly.
   */
  void save(boolean full, boolean sync) {
    if (netSync != null) {
      return;
    }
    synchronized (this) {
      if (writeFailed) {
        full = true;
      }
      if (!full && geaendert.isEmpty() && entfernt.isEmpty() && notesGeaendert.isEmpty()) {
        return;
      }
      Map<String, Map<String, String>> wishes = new LinkedHashMap<>();
      for (Long id : full ? byId.keySet() : geaendert) {
        AutoBuyWish w = byId.get(id);
        if (w == null) {
          continue;
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put(F_OWNER, w.owner().toString());
        f.put(F_OWNER_NAME, w.ownerName());
        f.put(F_ITEM, w.encoded());
        f.put(F_MAX_EACH, String.valueOf(w.maxEach()));
        f.put(F_AMOUNT, String.valueOf(w.amount()));
        f.put(F_BOUGHT, String.valueOf(w.bought()));
        f.put(F_MODE, w.mode().id());
        f.put(F_ENABLED, String.valueOf(w.enabled()));
        f.put(F_CREATED, String.valueOf(w.createdAt()));
        wishes.put(String.valueOf(id), f);
      }
      if (full) {
        unlesbar.forEach((id, raw) -> wishes.put(id, new LinkedHashMap<>(raw)));
      }
      List<String> removed = new ArrayList<>(entfernt);
      Set<UUID> owners = new LinkedHashSet<>(notesGeaendert);
      if (full) {
        owners.addAll(notes.keySet());
        owners.addAll(dropped.keySet());
        owners.addAll(parked.keySet());
      }
      Map<String, Map<String, String>> noteRecords = new LinkedHashMap<>();
      List<String> noteDeletes = new ArrayList<>();
      for (UUID owner : owners) {
        Map<String, String> f = new LinkedHashMap<>();
        int i = 0;
        for (Note note : notes.getOrDefault(owner, List.of())) {
          String index = String.format("%04d", i++);
          f.put(index + ".key", note.key());
          note.values().forEach((name, value) -> f.put(index + ".v." + name, value));
        }
        int droppedCount = dropped.getOrDefault(owner, 0);
        if (droppedCount > 0) {
          f.put(F_DROPPED, String.valueOf(droppedCount));
        }
        int parkedCount = parked.getOrDefault(owner, 0);
        if (parkedCount > 0) {
          f.put(F_PARKED, String.valueOf(parkedCount));
        }
        if (f.isEmpty()) {
          noteDeletes.add(owner.toString());
          continue;
        }
        noteRecords.put(owner.toString(), f);
      }
      Map<String, String> meta = new LinkedHashMap<>();
      meta.put(NEXT_ID, String.valueOf(nextId));
      geaendert.clear();
      entfernt.clear();
      notesGeaendert.clear();
      boolean alles = full;
      Runnable write = () -> schreibe(wishes, removed, noteRecords, noteDeletes, meta, alles);
      if (sync) {
        write.run();
        return;
      }
      try {
        writer.execute(write);
      } catch (RejectedExecutionException e) {
        writeFailed = true;
        behalte(removed, noteDeletes);
      }
    }
  }

  private void schreibe(Map<String, Map<String, String>> wishes, List<String> removed,
      Map<String, Map<String, String>> noteRecords, List<String> noteDeletes, Map<String, String> meta,
      boolean alles) {
    try {
      removed.forEach(id -> storage.delete(NS, id));
      wishes.forEach((id, f) -> storage.write(NS, id, f));
      noteDeletes.forEach(owner -> storage.delete(NS_NOTES, owner));
      noteRecords.forEach((owner, f) -> storage.write(NS_NOTES, owner, f));
      storage.write(NS_META, META_KEY, meta);
      storage.flush();
      // only a full write also holds what an earlier failed write held
      if (alles) {
        writeFailed = false;
      }
    } catch (RuntimeException e) {
      writeFailed = true;
      behalte(removed, noteDeletes);
      plugin.getLogger().log(Level.SEVERE, "Could not save auto-buy wishes - will retry on the next save", e);
    }
  }

  /** Keeps the deletes of a write that failed for the next save; full writes never delete. */
  private synchronized void behalte(List<String> removed, List<String> noteDeletes) {
    entfernt.addAll(removed);
    noteDeletes.forEach(owner -> notesGeaendert.add(UUID.fromString(owner)));
  }
}
