package base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's dialog fragments that build their content in onCreateView. The flag given to
 * the constructor says whether back presses and outside taps may close the dialog; subclasses can
 * still change it later with setCancelable.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * A cancelable dialog.
     */
    public BaseDialogFragment() {
        this(true);
    }

    /**
     * With false, only the dialog's own controls close it.
     */
    public BaseDialogFragment(boolean cancelable) {
        super();
        setCancelable(cancelable);
    }

    /**
     * The activity this dialog is attached to, or null before attach and after detach.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
