/*
 * Constructors take event, query, branch and type arguments, and optionally an owner, but keep
 * none of them.
 */
package app.data;

public class MessageRecord {

    public MessageRecord(String event, String query, Long branchId, String affectedType) {
    }

    public MessageRecord(String event, String query, Long branchId, String affectedType, String eventOwner) {
    }
}
