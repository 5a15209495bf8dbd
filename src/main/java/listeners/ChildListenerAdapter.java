/*
 * Lets a Firebase child listener be built by overriding only the callbacks it needs; any event
 * that is not overridden, cancellation included, is dropped with no effect.
 */
package listeners;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/**
 * Child listener with empty callbacks, so subclasses override only the events they need.
 */
public abstract class ChildListenerAdapter implements ChildEventListener {

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
    }

    /**
     * A subclass that leaves this empty gets no sign when the database cancels the listener, for
     * example after a denied read.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
