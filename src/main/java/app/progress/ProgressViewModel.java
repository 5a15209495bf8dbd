/*
 * Drives a timed progress display with two Android CountDownTimers and exposes progress and a
 * state integer as LiveData. start keeps the caller's parameter map, posts state 1 and runs the
 * 20-second fast timer, whose ticks publish the elapsed fraction. startSlowTimer restarts a
 * 5-second timer and posts state 2. When either timer finishes, state goes back to 0. resume
 * restarts the fast timer only while state reads 1, and onCleared cancels both timers.
 */
package app.progress;

import android.os.CountDownTimer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.Map;

import markers.AppDialogMarker;

public class ProgressViewModel extends ViewModel implements AppDialogMarker {
    private final MutableLiveData<Float> fastProgress = new MutableLiveData<>(0.0f);
    private final MutableLiveData<Float> slowProgress = new MutableLiveData<>(0.0f);
    private final MutableLiveData<Integer> state = new MutableLiveData<>();

    /**
     * The interval equals the 5000 ms duration, so ticks are sparse; finishing sets state to 0
     * just as the fast timer does.
     */
    private final CountDownTimer slowTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onFinish() {
            state.setValue(0);
        }

        @Override
        public void onTick(long l) {
            slowProgress.postValue((5000f - l) / 5000f);
        }
    };

    private final CountDownTimer fastTimer = new CountDownTimer(20000, 5) {
        @Override
        public void onFinish() {
            state.setValue(0);
        }

        @Override
        public void onTick(long l) {
            // Posts the elapsed share of 20 seconds: with 15000 ms left, (20000 - 15000) / 20000 =
            // 0.25.
            fastProgress.postValue((20000f - l) / 20000f);
        }
    };

    private Map<String, Object> parameters;
    public void cancelFastTimer(){
        fastTimer.cancel();
    }

    public void reset(){
        fastTimer.cancel();
        // Only the fast timer is cancelled here; a running slow timer keeps going and will set
        // state 0 again when it finishes.
        state.postValue(0);
    }

    public LiveData<Float> getFastProgress(){
        return fastProgress;
    }

    public Map<String, Object> getParameters(){
        return parameters;
    }

    public LiveData<Integer> getState(){
        return state;
    }

    public void resume(){
        fastTimer.cancel();
        // state has no initial value, so this can be null before any start call. The fast timer
        // restarts from the full 20 seconds, not from where it stopped.
        Integer s = state.getValue();
        if(s != null && s.equals(1)){
            fastTimer.start();
        }
    }

    public void start(Map<String, Object> parameters){
        state.postValue(1);
        this.parameters = parameters;
        fastTimer.start();
    }

    public void startSlowTimer() {
        slowTimer.cancel();
        slowTimer.start();
        state.postValue(2);
    }

    @Override
    protected void onCleared() {
        fastTimer.cancel();
        slowTimer.cancel();
        super.onCleared();
    }
}
