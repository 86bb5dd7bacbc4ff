/*
 * Static helpers over collections and JQ promises. Mapping (with or without the element index),
 * joining, filtering, searching, intersection and reduction run synchronously on the caller's
 * thread. sequence instead chains promise-returning work so that each step starts only after the
 * previous one resolves. Predicate, the function interfaces and AccumulatorFunction are the
 * callback shapes these helpers accept.
 */
package com.selrinia.cm.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class CollectionUtils {
    private CollectionUtils() {}

    public interface MapFunction<IE, OE> {
        OE run(IE element, int index);
    }

    public interface UnaryFunction<IE, OE> {
        OE run(IE element);
    }

    public static <IE, OE> List<OE> map(Collection<IE> in, UnaryFunction<IE, OE> func) {
        return map(in, new ArrayList<>(), func);
    }

    /**
     * Chosen over the Collection overload when the function also takes an index, which is the
     * element's position in the list.
     */
    public static <IE, OE> List<OE> map(List<IE> in, MapFunction<IE, OE> func) {
        return map(in, new ArrayList<>(), func);
    }

    public static <IE, OE, OC extends Collection<OE>> OC map(Collection<IE> in, OC out, UnaryFunction<IE, OE> func) {
        for (IE element : in) {
            out.add(func.run(element));
        }

        return out;
    }

    public static <IE, OE, OC extends Collection<OE>> OC map(List<IE> in, OC out, MapFunction<IE, OE> func) {
        for (int i = 0, n = in.size(); i < n; ++i) {
            out.add(func.run(in.get(i), i));
        }

        return out;
    }

    /**
     * The separator goes only between elements, so [a, b, c] with ", " gives "a, b, c", and an
     * empty collection gives "".
     */
    public static <E> String join(Collection<E> collection, String separator) {
        boolean separate = false;
        StringBuilder stringBuilder = new StringBuilder();
        for (E elem : collection) {
            if (separate) {
                stringBuilder.append(separator);
            } else {
                separate = true;
            }
            stringBuilder.append(elem);
        }
        return stringBuilder.toString();
    }

    public static <IE, OE> Promise<List<OE>> sequence(final List<IE> in, final UnaryFunction<IE, Future<OE>> func) {
        // Results are collected here in input order as each step resolves.
        final List<OE> out = new ArrayList<>(in.size());

        Promise<OE> promise = JQ.resolve(null);
        // Runs in.size()+1 steps. Step k stores the result of step k-1 and then starts item k, and
        // the extra last step only stores the final result and returns null. An empty list runs a
        // single step that stores nothing.
        for (int i = 0; i <= in.size(); i++) {
            final int step = i;

            promise = promise.then(new Promise.OnFulfilledCallback<OE, OE>() {
                @Override
                public Future<OE> onFulfilled(OE lastResult) throws Exception {
                    if (step > 0) out.add(lastResult);
                    if (step < in.size()) {
                        return func.run(in.get(step));
                    } else return null;
                }
            });
        }

        // Resolves with the filled list once the last step has finished.
        return promise.then(new Promise.OnFulfilledCallback<OE, List<OE>>() {
            @Override
            public Future<List<OE>> onFulfilled(OE lastResult) throws Exception {
                return Value.wrap(out);
            }
        });
    }

    /**
     * The collection's iterator must support remove.
     */
    public static <T> void removeNulls(Iterable<T> collection) {
        Iterator<T> each = collection.iterator();

        while (each.hasNext()) {
            T elem = each.next();
            if (elem == null) {
                each.remove();
            }
        }
    }

    public interface Predicate<E> {
        boolean test(E elem);
    }

    @NonNull
    public static <E> Predicate<E> not(final Predicate<E> predicate) {
        return elem -> !predicate.test(elem);
    }

    public static <E, OC extends Collection<? super E>> OC filter(Collection<E> collection, OC collectionOut, Predicate<? super E> predicate) {
        for (E elem : collection) {
            if (predicate.test(elem)) {
                collectionOut.add(elem);
            }
        }

        return collectionOut;
    }

    /**
     * Null is returned both when nothing matches and when the matching element is itself null.
     */
    public static <E> E find(Collection<E> collection, Predicate<? super E> predicate) {
        for (E elem : collection) {
            if (predicate.test(elem)) {
                return elem;
            }
        }

        return null;
    }

    public static <E> boolean every(Collection<E> collection, Predicate<E> predicate) {
        // True for an empty collection.
        return find(collection, not(predicate)) == null;
    }

    public static <E> boolean some(Collection<E> collection, Predicate<E> predicate) {
        return find(collection, predicate) != null;
    }

    @SafeVarargs
    public static <E, C extends Collection<E>> C intersection(C result, Collection<E>... collections) {
        // Copied into a LinkedList so the first entry can be removed without touching the caller's
        // array.
        List<Collection<E>> list = new LinkedList<>(Arrays.asList(collections));

        if (!list.isEmpty()) {
            for (E candidate : list.remove(0)) {
                if (every(list, e -> e.contains(candidate))) {
                    result.add(candidate);
                }
            }
        }

        return result;
    }

    @SafeVarargs
    public static <E, C extends Collection<E>> boolean intersects(Collection<E>... collections) {
        return !intersection(new ArrayList<>(), collections).isEmpty();
    }

    public static <E> E reduce(List<E> values, AccumulatorFunction<E, E> function) {
        // Starts from the first element and folds in the rest, so an empty list fails in get(0).
        // [1,2,3] with addition goes 1, then 3, then 6.
        return reduce(values, function, values.get(0), 1);
    }

    public static <E, R> R reduce(List<E> values, AccumulatorFunction<E, R> function, R defaultValue) {
        // Folds every element starting from defaultValue, so an empty list returns defaultValue.
        return reduce(values, function, defaultValue, 0);
    }

    private static <E, R> R reduce(List<E> values, AccumulatorFunction<E, R> function, R defaultValue, int startIndex) {
        R ret = defaultValue;

        for (int i = startIndex, n = values.size(); i < n; ++i) {
            E elem = values.get(i);
            ret = function.accumulate(ret, elem);
        }
        return ret;
    }

    public interface AccumulatorFunction<E, R> {
       R accumulate(R accumulator, E element);
    }
}
