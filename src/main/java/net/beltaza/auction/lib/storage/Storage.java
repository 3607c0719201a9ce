package net.beltaza.auction.lib.storage;

import java.util.Map;

/**
 * A store of records: per namespace, per key, a map of field names to values. Field names may
 * contain dots and come back exactly as written. Failures surface as RuntimeException.
 */
public interface Storage {

    /** The fields of one record; an empty map when it does not exist. */
    Map<String, String> read(String ns, String key);

    /** Every record of a namespace, by key. */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the whole record with these fields. */
    void write(String ns, String key, Map<String, String> fields);

    void delete(String ns, String key);

    /** Makes every write so far durable. */
    void flush();

    void close();
}
