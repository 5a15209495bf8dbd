/*
 * Shows a grid of the letters A to Z, four per row, from which the user picks a service prefix
 * that the confirm button returns to the target fragment. show passes the current prefix and an
 * adding flag as arguments and sets request code 221. onCreateView builds the grid with
 * layoutPrefixGrid, checks the letter matching the original prefix and shares one click listener
 * that leaves only the clicked letter checked. From onResume until onStop, prefixCallback is
 * registered with UserDataStore and disables letters already used by other services.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import app.printing.Callback;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

public class SelectServicePrefixDialog extends DialogFragment implements AppDialogMarker {

    private Button confirmButton;

    /**
     * ID base for prefix views below API 17, where View.generateViewId is not available. Letter
     * index k gets idBase + k, so A is 1000 and Z is 1025.
     */
    private int idBase = 1000;

    String originalPrefix;
    Boolean isAdding;
    /**
     * The lookahead splits between every pair of characters but never at the start, so no empty
     * first element appears. For example, "ABC" gives A, B and C, and the full string gives 26
     * one-letter strings.
     */
    final String[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("(?!^)");
    /**
     * Filled in onCreateView in letter order, and null until then.
     */
    List<CheckedTextView> prefixViews;

    /**
     * Tag and text are both the letter. The tag is what onConfirmClicked returns and what
     * prefixCallback uses to find the view.
     */
    private CheckedTextView createPrefixView(String prefix) {
        CheckedTextView view = new CheckedTextView(getContext());
        view.setTag(prefix);
        view.setText(prefix);

        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }

        // setBackground exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_prefix_check_selector));
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_prefix_check_selector));
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            new ConstraintLayout.LayoutParams(AppUtils.dpToPx(60), AppUtils.dpToPx(60));
        }

        float horMargin = getResources().getDimension(R.dimen.kiosk_button_margin);

        return view;
    }

    /**
     * Returns the last checked view in list order, or null when none is checked. That happens when
     * the original prefix matched no letter and no letter was tapped.
     */
    private CheckedTextView getCheckedView() {
        CheckedTextView checkedView = null;
        for (CheckedTextView view : prefixViews) {
            if (view.isChecked()) {
                checkedView = view;
            }
        }
        return checkedView;
    }

    /**
     * The dialog closes first. Nothing is delivered when there is no target fragment or no letter
     * is checked.
     */
    private void onConfirmClicked(View v) {

        dismiss();

        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {

            Intent data = new Intent();

            CheckedTextView t = getCheckedView();
            if (t != null) {
                data.putExtra("extra_service_prefix", (String) t.getTag());
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, though that addition is then not part of saved state. Nothing is shown when the
     * target has no activity.
     */
    public static void show(Fragment target, String prefix, boolean adding) {
        Fragment dialog = new SelectServicePrefixDialog();
        Bundle args = new Bundle();
        args.putString("original_prefix_key", prefix);
        args.putBoolean("is_adding_key", adding);
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 221);
        final FragmentActivity activity = target.getActivity();
        if (activity != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialog, "SelectServicePrefixFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Creates the views and a ConstraintSet cloned from the layout, but does not add the views.
     * The caller must add each one to the layout before applying the set. With 26 letters, i runs
     * 0, 4, …, 24, and the last row holds only Y and Z because the j + i check skips indexes 26
     * and 27.
     */
    Pair<List<CheckedTextView>, ConstraintSet> layoutPrefixGrid(ConstraintLayout view) {

        // Create constraint set.
        List<CheckedTextView> list = new LinkedList<>();
        ConstraintSet set = new ConstraintSet();
        set.clone(view);

        // Create prefix boxes and add them to the constraint set
        CheckedTextView leftTopView = null, leftView = null;
        for (int i = 0; i < letters.length; i += 4) {
            leftView = null;
            for (int j = 0; j < 4; ++j) {
                if (j + i >= letters.length) {
                    continue;
                }
                CheckedTextView view1 = createPrefixView(letters[j + i]);
                int sdkInt = Build.VERSION.SDK_INT;
                // API 17 and later use generated IDs; older versions use idBase plus the letter's
                // index.
                view1.setId(sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : (idBase + j + i));
                list.add(view1);
                // The max and min height and width each receive twice 16 dp.
                int marginWidth = AppUtils.floatDpToPx(16, getContext()) * 2;
                int marginHeight = AppUtils.floatDpToPx(16, getContext()) * 2;
                // Equal minimum and maximum values pin each box to a fixed square.
                set.constrainMaxHeight(view1.getId(), marginHeight);
                set.constrainMaxWidth(view1.getId(), marginWidth);
                set.constrainMinHeight(view1.getId(), marginHeight);
                set.constrainMinWidth(view1.getId(), marginWidth);
                // Horizontal chain.
                if (j == 0) {
                    // Linking neighbours in both directions forms a horizontal chain across the
                    // row, and the first box anchors to the parent's start.
                    set.connect(view1.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 8);
                } else {
                    set.connect(view1.getId(), ConstraintSet.START, leftView.getId(), ConstraintSet.END, 8);
                    set.connect(leftView.getId(), ConstraintSet.END, view1.getId(), ConstraintSet.START, 8);
                }
                // Vertical chain.
                if (i < 4) {
                    // The first row hangs below the hint text. Each box in a later row attaches
                    // its top to leftTopView, which is the last box of the previous row. So every
                    // box from E to H sits under D, and D's bottom ends up linked to H, because
                    // the last connect wins.
                    set.connect(view1.getId(), ConstraintSet.TOP, R.id.select_service_prefix_hint, ConstraintSet.BOTTOM, 8);
                } else {
                    set.connect(view1.getId(), ConstraintSet.TOP, leftTopView.getId(), ConstraintSet.BOTTOM, 8);
                    set.connect(leftTopView.getId(), ConstraintSet.BOTTOM, view1.getId(), ConstraintSet.TOP, 8);
                }
                // Last item. Remember that.
                leftView = view1;
            }
            // Close the row's horizontal chain at the parent end.
            set.connect(leftView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 8);
            // Remember the leftTop
            leftTopView = leftView;
        }
        // Return view list and constraints.
        return new Pair<>(list, set);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog window.
        setStyle(STYLE_NORMAL, R.style.TitledDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            originalPrefix = args.getString("original_prefix_key");
            isAdding = args.getBoolean("is_adding_key");
        }

        View view = null;

        // The activity may already be gone.
        Activity activity = getActivity();
        if (activity != null) {

            view = activity.getLayoutInflater().inflate(R.layout.dialog_select_service_prefix, container, false);

            if (getDialog() != null) {
                getDialog().setTitle(getString(R.string.select_prefix));
            }

            confirmButton = view.findViewById(R.id.btn_select_service_prefix_ok);
            confirmButton.setOnClickListener((v) -> {
                onConfirmClicked(v);
            });

            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
            }


            // Cast view
            ConstraintLayout v = (ConstraintLayout) view;


            // Layout grid for prefix boxes.
            Pair<List<CheckedTextView>, ConstraintSet> pair = layoutPrefixGrid(v);
            prefixViews = pair.first;
            ConstraintSet set = pair.second;

            // Set checked listener on prefix views
            View.OnClickListener prefixClick = new View.OnClickListener() {
                @Override
                public void onClick(View checkedView) {
                    // For each prefix view...
                    for (CheckedTextView child : prefixViews) {
                        // Only the clicked one stays checked.
                        child.setChecked(child.equals(checkedView));
                    }
                }
            };

            // Views are added before set.applyTo runs, so the constraints can find them. If no
            // letter equals the original prefix, nothing starts checked.
            for (CheckedTextView child : prefixViews) {
                // View added to constraint.
                v.addView(child);
                // Check item matching original prefix.
                if (child.getTag().equals(originalPrefix)) {
                    child.setChecked(true);
                }
                // Set click listener
                child.setOnClickListener(prefixClick);
            }

            // Link the last row with the bottom view.
            set.connect(R.id.btn_select_service_prefix_ok, ConstraintSet.TOP, prefixViews.get(prefixViews.size() - 1).getId(), ConstraintSet.BOTTOM);

            // Apply constraint to view.
            set.applyTo(v);
        }

        return view;
    }

    // Disables prefixes already in use by other services.
    private Callback<Map<String, Map<String, Object>>> prefixCallback = new Callback<Map<String, Map<String, Object>>>() {
        @Override
        public void call(Map<String, Map<String, Object>> prefixMap) {
            // Map keys count as prefixes in use. A letter stays enabled if it is unused, or when
            // editing rather than adding if it is the original prefix, so a service keeps its own
            // letter. The tag lookup works whatever IDs were generated.
            Set<String> set = prefixMap.keySet();
            // getView is null once the view is gone, and then the update is skipped.
            ConstraintLayout layout = (ConstraintLayout) getView();
            if (layout != null) {
                for (String prefix : letters) {
                    CheckedTextView view = (CheckedTextView) layout.findViewWithTag(prefix);
                    if (view != null) {
                        view.setEnabled(!set.contains(prefix) || (
                            !isAdding && prefix.equals(originalPrefix)
                        ));
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removal in onStop. A null UserDataStore.instance skips registration, and no
        // letters are disabled.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addServicesCallback(prefixCallback);
        }
    }

    @Override
    public void onStop() {
        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeServicesCallback(prefixCallback);
        }
        super.onStop();
    }

}
