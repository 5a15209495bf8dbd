// Stand-in for Firebase Realtime Database's Query: ordering, range and limit over the children of
// a location in the in-process tree (see Repo), with value and child listeners.
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

public class Query {

    final Repo repo;
    final List<String> path;
    String orderBy;
    boolean hasStart;
    Object start;
    boolean hasEnd;
    Object end;
    int limit;
    boolean limitLast;

    Query(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(repo, path);
        q.orderBy = orderBy;
        q.hasStart = hasStart;
        q.start = start;
        q.hasEnd = hasEnd;
        q.end = end;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    boolean isDefault() {
        return orderBy == null && !hasStart && !hasEnd && limit == 0;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    /**
     * A second orderBy call replaces the first one here, whereas Firebase throws for it.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = Repo.ORDER_BY_KEY;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    /**
     * A limit of 0 means no limit, and a later limit call replaces an earlier one. Firebase throws
     * for a limit below one and for a second limit call.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = true;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addRegistration(new Repo.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addRegistration(new Repo.Registration(this, null, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeRegistrations(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeRegistrations(this, listener);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) {
            return false;
        }
        Query q = (Query) o;
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy)
                && hasStart == q.hasStart && Objects.equals(start, q.start)
                && hasEnd == q.hasEnd && Objects.equals(end, q.end)
                && limit == q.limit && limitLast == q.limitLast;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, orderBy, start, end, limit, limitLast);
    }
}
