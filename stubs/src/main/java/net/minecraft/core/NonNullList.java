// Stand-in for Minecraft's NonNullList: a fixed-size list that fills gaps with a default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Object[] items = new Object[size];
        Arrays.fill(items, defaultValue);
        return new NonNullList<>(items);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int index, E value) {
        E old = (E) items[index];
        // Stores null without complaint, unlike Minecraft's NonNullList, which rejects a null
        // element.
        items[index] = value;
        return old;
    }

    @Override
    public int size() {
        return items.length;
    }
}
