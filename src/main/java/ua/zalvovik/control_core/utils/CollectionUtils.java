package ua.zalvovik.control_core.utils;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Finds item in collection matched condition from predicate.
     */
    public static <T> T findItem(Collection<T> src, Predicate<T> predicate) {
        for (T item : src) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Perform some actions for all items in collection
     */
    public static <T> void iterate(Collection<T> src, Action<T> action) {
        for (T item : src) {
            action.run(item);
        }
    }

    public static <T, C extends Collection<T>> C filterItems(C dest, Collection<T> src, Predicate<T> predicate) {
        for (T item : src) {
            if (predicate.test(item)) {
                dest.add(item);
            }
        }
        return dest;
    }

    /**
     * Perform some action if item found in collection.
     * If predicate is null then just perform action for every item in collection
     */
    public static <T> void doIfFound(Collection<T> collection, Predicate<T> predicate, Action<T> action) {
        if (predicate == null) {
            iterate(collection, action);
        } else {
            for (T item : collection) {
                if (predicate.test(item)) {
                    action.run(item);
                }
            }
        }
    }

    /**
     * Performs some action if item not found in collection. The action always receives null.
     * Checking if item found will be stopped as soon as first match occurs.
     * Returns false without performing the action if predicate is null.
     */
    public static <T> boolean doIfNotFound(Collection<T> collection, Predicate<T> predicate, Action<Void> action) {
        if (predicate != null) {
            for (T item : collection) {
                if (predicate.test(item)) {
                    return false;
                }
            }
            action.run(null);
            return true;
        }
        return false;
    }

    /**
     * Perform some action for the first item found in collection.
     */
    public static <T> boolean doIfFoundOnce(Collection<T> collection, Predicate<T> predicate, Action<T> action) {
        for (T item : collection) {
            if (predicate.test(item)) {
                action.run(item);
                return true;
            }
        }
        return false;
    }

    public interface Action<T> {
        void run(T item);
    }

    public interface Predicate<T> {
        boolean test(T t);
    }
}
