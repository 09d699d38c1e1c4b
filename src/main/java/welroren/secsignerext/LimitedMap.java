package welroren.secsignerext;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map in insertion order that holds at most a fixed number of entries, so
 * that data received from outside (cookies, request parameters) can't grow it
 * without bound. Once it is full, new keys are refused (put returns null and
 * stores nothing); values of keys already present can still be replaced.
 * 
 * @param <K> the key type.
 * @param <V> the value type.
 */
public class LimitedMap<K, V> extends AbstractMap<K, V> {

	/** The number of entries a map made with the no-arg constructor holds. */
	public static final int DEFAULT_MAX_ENTRIES = 100;

	private final LinkedHashMap<K, V> entries;

	private final int maxEntries;

	/** Construct a map that holds at most DEFAULT_MAX_ENTRIES entries. */
	public LimitedMap() {
		this(16, DEFAULT_MAX_ENTRIES);
	}

	/** Construct a map.
	 * 
	 * @param initialCapacity the initial capacity of the map.
	 * @param maxEntries the most entries the map holds.
	 */
	public LimitedMap(int initialCapacity, int maxEntries) {
		this.entries = new LinkedHashMap<K, V>(Math.max(1, Math.min(initialCapacity, maxEntries)));
		this.maxEntries = maxEntries;
	}

	@Override
	public V put(K key, V value) {
		if (!entries.containsKey(key) && entries.size() >= maxEntries) {
			return null;
		}
		return entries.put(key, value);
	}

	@Override
	public V get(Object key) {
		return entries.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	@Override
	public V remove(Object key) {
		return entries.remove(key);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public void clear() {
		entries.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entries.entrySet();
	}
}
