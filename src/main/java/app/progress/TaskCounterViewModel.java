/*
 * Counts background Tasks started against UserDataStore and publishes a pending state as LiveData.
 * Each start method sets state 1, increments pendingCount once and attaches the shared
 * completionListener. That listener decrements the count and publishes a final state once the
 * count reaches zero. startAllTasks and startAllTasksSync build one task per key of the services
 * data map and combine them with Tasks.whenAll, so the counter rises by one per combined task, not
 * per key. Both return null and leave the state untouched when there is no services data.
 */
package app.progress;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TaskCounterViewModel extends ViewModel {

    private final MutableLiveData<Integer> pendingState = new MutableLiveData<>();
    /**
     * Started operations whose completion has not yet been seen; it is changed only by the start
     * methods and onTaskComplete.
     */
    private int pendingCount = 0;
    /**
     * Added without an executor, so Play services runs it on the main thread, where setValue is
     * allowed.
     */
    private final OnCompleteListener<Void> completionListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            onTaskComplete(task);
        }
    };

    public TaskCounterViewModel() {
        // Observers see 0 before any operation starts.
        pendingState.setValue(0);
    }

    private void onTaskComplete(Task task) {
        // Clamped at zero so that an extra completion can't make the count negative. With two
        // operations running, the first completion leaves 1 and publishes nothing; the second
        // publishes.
        if (--pendingCount < 1) {
            pendingCount = 0;
            pendingState.setValue(task.isComplete()? 2: 1);
        }
    }

    public Task<Void> startAllTasks() {
        Task<Void> rc;
        Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
        if (servicesData != null) {
            pendingState.setValue(1);
            Set<String> keys = servicesData.keySet();
            String key;
            Collection<Task<Void>> tasks = new
                    LinkedList<Task<Void>>();
            for(Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                key = i.next();
                tasks.add(UserDataStore.instance.ignoreServiceBefore(key));
            }
            // whenAll completes once every task in the collection has completed and fails if any
            // of them fails; an empty key set gives an already completed task.
            rc = Tasks.whenAll(tasks);
            pendingCount++;
            rc.addOnCompleteListener(completionListener);
        }else {
            rc = null;
        }
        return rc;
    }

    public Task<Void> startTask(String key) {
        // Starting a single task moves state to 1 even if a bulk operation is still counted; the
        // final state comes only when both have completed.
        pendingState.setValue(1);
        Task<Void> rc = UserDataStore.instance.ignoreServiceBefore(key);
        pendingCount++;
        rc.addOnCompleteListener(completionListener);
        return rc;
    }

    /**
     *
     * @return 0: no operation in progress,
     *         1: operation started
     *         2: all operations completed
     */
    public LiveData<Integer> getPendingState() {return pendingState;}

    public Task<Void> startAllTasksSync() {
        Task<Void> rc;
        Map<String, Map<String, Object>> servicesData = UserDataStore.instance.getServicesData();
        Task<Void> task;
        if (servicesData != null) {
            pendingState.setValue(1);
            Set<String> keys = servicesData.keySet();
            String key;
            Collection<Task<Void>> tasks = new
                    LinkedList<>();
            for(Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                key = i.next();
                // For check-in enabled services the customer count is set to the customer next
                // number; for the others, the service count is set to the service next number.
                if (UserDataStore.instance.isCheckInEnabled(key)){
                    task = UserDataStore.instance.setCustomerCount(key,
                            UserDataStore.instance.getCustomerNextNumber(key));
                }else {
                    task = UserDataStore.instance.setServiceCount(key,
                            UserDataStore.instance.getServiceNextNumber(key));
                }
                tasks.add(task);
            }
            rc = Tasks.whenAll(tasks);
            pendingCount++;
            rc.addOnCompleteListener(completionListener);
        }else {
            rc = null;
        }
        return rc;
    }
}
