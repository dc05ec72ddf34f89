/*
 * Describes one ObservableList change: the list, the kind of change, the index and the element
 * involved.
 */
package com.bellavio.helpers.binding;

public class ListChangedArgs<T> {
    public enum Type {
        /**
         * ObservableList sends CHANGED for clear and addAll with index -1 and a null object, since
         * no single position describes them.
         */
        ADDED, REMOVED, CHANGED
    }

    private ObservableList<T> list;
    private Type type;
    private int index;
    private T object;

    public ListChangedArgs(ObservableList<T> list, Type type, int index, T object) {
        this.list = list;
        this.type = type;
        this.index = index;
        this.object = object;
    }

    public ObservableList<T> getList() {
        return list;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public T getObject() {
        return object;
    }
}
