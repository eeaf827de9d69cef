/*
 * Groups values under keys, each key holding an insertion-ordered list; add, get and exists
 * synchronize on the backing map, and the constructor flag decides whether an equal value may
 * appear twice in one key's list.
 */
package valriza.progtools.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MapOfLists<K,V> {
    private final HashMap<K, LinkedList<V>> keyToLinkedList = new HashMap<>();
    private final boolean permitDuplicates;

    public Collection<K> keySet() {
        return keyToLinkedList.keySet();
    }

    public MapOfLists(boolean permitDuplicates) {
        this.permitDuplicates = permitDuplicates;
    }

    public void add(K key, V value) {
        synchronized (keyToLinkedList) {
            LinkedList<V> list = keyToLinkedList.computeIfAbsent(key, k -> new LinkedList<>());
            // The duplicate test calls equals on each element of that key's list in turn, so a
            // rejected value leaves the list unchanged.
            if (!permitDuplicates) {
                if (list.contains(value)) {
                    return;
                }
            }
            list.add(value);
        }
    }

    public List<V> get(K key) {
        synchronized (keyToLinkedList) {
            // Null for a key never added; otherwise the stored list itself.
            return keyToLinkedList.get(key);
        }
    }

    public boolean exists(K key, V value) {
        synchronized (keyToLinkedList) {
            LinkedList<V> list = keyToLinkedList.get(key);
            if (list == null) {
                return false;
            }
            return list.contains(value);
        }
    }
}
