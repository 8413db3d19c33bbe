/*
 * Keeps a bounded history: the overridden add, addLast and addAll append through LinkedList and
 * then call trim, which removes from the front until the size is back within capacity. Parcelling
 * writes the capacity before the elements, and the Creator reads them back in that same order,
 * refilling through addAll so the restored list obeys the same bound.
 */
package com.alvoria.phone.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A list that holds at most capacity entries: adding beyond that drops the oldest (first) ones.
 * Parcelable so it can travel in a Bundle; its elements must then be Parcelable or Serializable.
 */
public class FixSizeLinkedList<T> extends LinkedList<T> implements Parcelable {
    public final int capacity;

    public FixSizeLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(T t) {
        super.add(t);
        // With capacity 3 holding a, b, c, adding d leaves b, c, d; a capacity of 0 empties the
        // list after each add.
        trim();
        return true;
    }

    @Override
    public void addLast(T t) {
        super.addLast(t);
        trim();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = super.addAll(c);
        trim();
        return changed;
    }

    public boolean isFull() {
        return size() >= capacity;
    }

    private void trim() {
        while (size() > capacity) {
            removeFirst();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The capacity goes first because createFromParcel reads it first, to build the list
        // before reading the elements.
        dest.writeInt(capacity);
        dest.writeList(this);
    }

    public static final Creator<FixSizeLinkedList> CREATOR = new Creator<FixSizeLinkedList>() {
        @Override
        @SuppressWarnings("unchecked")
        public FixSizeLinkedList createFromParcel(Parcel source) {
            FixSizeLinkedList list = new FixSizeLinkedList(source.readInt());
            ArrayList items = new ArrayList();
            source.readList(items, FixSizeLinkedList.class.getClassLoader());
            // Going through addAll trims again, so the restored list never holds more than the
            // written capacity.
            list.addAll(items);
            return list;
        }

        @Override
        public FixSizeLinkedList[] newArray(int size) {
            return new FixSizeLinkedList[size];
        }
    };
}
