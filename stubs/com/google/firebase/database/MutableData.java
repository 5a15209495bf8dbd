// Stand-in for Firebase Realtime Database's MutableData: the value a transaction handler reads
// and replaces in the in-process tree.
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Repo.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(Repo.toJava(node), valueType);
    }

    public void setValue(Object value) {
        node = Repo.toNode(ClassMapper.serialize(value), System.currentTimeMillis());
    }
}
