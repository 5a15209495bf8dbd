/*
 * Reports the result of the combined call write issued by DirectCallWriter. On success, it posts a
 * MessageRecord to the default EventBus when notifyEvent is set, then hands the called number to
 * onSuccess. On failure, onFailure receives the DatabaseError code. Null callbacks are skipped.
 */
package ar.com.soltator.ezturnscast.utils;

import ar.com.soltator.ezturnscast.database.VisitorEvent;

import app.data.MessageRecord;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import org.greenrobot.eventbus.EventBus;

class DirectCallCompletion implements DatabaseReference.CompletionListener {

    final DirectCallWriter writer;
    final VisitorEvent visitorEvent;

    DirectCallCompletion(DirectCallWriter writer, VisitorEvent visitorEvent) {
        this.writer = writer;
        this.visitorEvent = visitorEvent;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error != null)
            error.toString();

        if (error == null) {
            // The visitor id is included only when the write was for a matched visitor.
            if (writer.notifyEvent)
                EventBus.getDefault().post(new MessageRecord(writer.accountId,
                        writer.serviceId,
                        writer.number,
                        visitorEvent != null? visitorEvent.id : null));
            if (writer.onSuccess != null)
                writer.onSuccess.call(writer.number);
        } else {
            if (writer.onFailure != null)
                writer.onFailure.call(error.getCode());
        }
    }
}
