/*
 * Wraps an ArrayList and reports each mutation through Changed as a ListChangedArgs.
 * Single-element edits carry their index and element, while bulk edits report CHANGED with index
 * -1. An event object is built only when the source reports listeners, and removals made through
 * the iterator are reported too.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObservableList<T> implements Iterable<T> {

    private List<T> list = new ArrayList<T>();
    private final ArgEventSource<ListChangedArgs<T>> source = new ArgEventSource<ListChangedArgs<T>>();
    public final ArgEvent<ListChangedArgs<T>> Changed = source.Event;

    public void add(T item) {
        list.add(item);
        // After list.add the new element is last, so size - 1 is its index; adding to an empty
        // list reports index 0.
        fire(ListChangedArgs.Type.ADDED, list.size() - 1, item);
    }

    public boolean remove(T item) {
        // indexOf matches by equals, so only the first equal element is removed and reported; with
        // no match nothing fires and false is returned.
        int index = list.indexOf(item);
        if (index != -1) {
            list.remove(index);
            fire(ListChangedArgs.Type.REMOVED, index, item);
            return true;
        }
        return false;
    }

    public void clear() {
        list.clear();
        // Fires even when the list was already empty, as no size check comes first.
        fire(ListChangedArgs.Type.CHANGED, -1, null);
    }

    public void addAll(Collection<T> source) {
        list.addAll(source);
        fire(ListChangedArgs.Type.CHANGED, -1, null);
    }

    protected void fire(ListChangedArgs.Type type, int index, T obj) {
        if (source.isUsed()) {
            source.fire(new ListChangedArgs<>(this, type, index, obj));
        }
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<T> listIterator = list.iterator();
        // The wrapper remembers the element last returned by next so that remove can name it in
        // the REMOVED event; e.g. after two next calls index is 2 and remove reports index 1.
        return new Iterator<T>() {
            int index = 0;
            T lastElement;
            @Override
            public boolean hasNext() {
                return listIterator.hasNext();
            }

            @Override
            public T next() {
                index++;
                lastElement = listIterator.next();
                return lastElement;
            }

            @Override
            public void remove() {
                listIterator.remove();
                // index counts returned elements, so the removed one sat at index - 1
                index--;
                fire(ListChangedArgs.Type.REMOVED, index, lastElement );
            }
        };
    }
}
