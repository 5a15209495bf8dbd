/*
 * Runs UserDataStore requests and mirrors the outcome of the latest one into a state LiveData: 0
 * before any request, 1 while one runs or after it fails, and 2 after it succeeds. Both start
 * methods replace pendingTask, and their listeners drop completions of any other task, so a late
 * older request can't overwrite a newer one's state.
 */
package app.progress;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

public class TaskStatusViewModel extends ViewModel {

    private final MutableLiveData<Integer> state = new MutableLiveData<>();
    /**
     * Compared by reference in the listeners to tell the latest request apart from older ones.
     */
    private Task<Object> pendingTask;

    public TaskStatusViewModel() {
        state.setValue(0);
    }

    public LiveData<Integer> getState() {
        return state;
    }

    /**
     * Each call replaces pendingTask; a listener on an earlier task stays attached but no longer
     * sets state when that task finishes.
     */
    public void startDefaultCheck() {
        state.setValue(1);
        pendingTask = UserDataStore.instance.sendRefreshCommand();

        pendingTask.addOnCompleteListener(new OnCompleteListener<Object>() {
            @Override
            public void onComplete(Task<Object> task) {
                if (task != pendingTask) return;
                state.setValue(task.isSuccessful()? 2: 1);
            }
        });
    }

    public void startCheck(String language, int gender) {
        state.setValue(1);
        pendingTask = UserDataStore.instance.setVoiceLanguageAndGender(language,
                gender);
        pendingTask.addOnCompleteListener(new OnCompleteListener<Object>() {
            @Override
            public void onComplete(Task<Object> task) {
                // This uses the same latest-task guard; a failed request leaves state at 1, the
                // same value shown while running.
                if (task != pendingTask) return;
                state.setValue(task.isSuccessful()? 2: 1);
            }
        });
    }


}
