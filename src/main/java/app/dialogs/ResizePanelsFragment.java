/*
 * Lets the user drag two separators across a sample display to set the left and right panel widths
 * as fractions of the drag area. showResizePanels passes the starting fractions and a target
 * fragment, and onCreate reads them. onViewCreated finds the views, installs the drag listeners
 * and registers settingsCallback, and onStart places the separators after the first layout pass.
 * Each separator's position is kept as a constraint margin from its own edge; OK converts both
 * margins back to fractions and hands them to the target fragment's onActivityResult.
 * settingsCallback restyles the sample from the stored options and is removed in onStop.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import java.util.Map;

public class ResizePanelsFragment extends DialogFragment {
	private TextView callsTitle;
	private TextView recentNumber;
	private View numberDivider;
	private TextView earlierNumber;
	private TextView waitingListTitle;
	private TextView waitingNumber;
	private View waitingDivider;
	private ConstraintLayout dragArea;
	private View rightSeparator;
	private View leftSeparator;
	/**
	 * Starting fractions read in onCreate and applied once in onStart; drags change only the
	 * margins, never these fields.
	 */
	private float leftPercent;
	private float rightPercent;
	private ImageView weather1;
	private ImageView weather2;
	private ImageView weather3;

	/**
	 * Each call restyles the sample from the current UserDataStore values rather than from the
	 * options map it receives.
	 */
	private final app.printing.Callback<Map<String, Object>> settingsCallback = new app.printing.Callback<Map<String, Object>>() {
		@Override
		public void call(Map<String, Object> options) {
			boolean showWaitingList = UserDataStore.instance.isWaitingListShown();
			leftSeparator.setVisibility(showWaitingList ? View.VISIBLE : View.GONE);

			int backgroundColor = Color.parseColor(UserDataStore.instance.getThemeColor());
			int textColor = Color.parseColor(UserDataStore.instance.getFontColor());
			// Card color is derived from the background, and the title and divider color from the
			// text color, so both follow the configured theme.
			int cardColor = AppUtils.getContrastColor(backgroundColor);
			int dividerColor = AppUtils.getContrastColor(textColor);
			dragArea.setBackgroundColor(backgroundColor);
			callsTitle.setBackgroundColor(cardColor);
			waitingListTitle.setBackgroundColor(cardColor);
			recentNumber.setBackgroundColor(cardColor);
			waitingNumber.setBackgroundColor(cardColor);
			numberDivider.setBackgroundColor(dividerColor);
			waitingDivider.setBackgroundColor(dividerColor);
			callsTitle.setTextColor(dividerColor);
			waitingListTitle.setTextColor(dividerColor);
			recentNumber.setTextColor(textColor);
			waitingNumber.setTextColor(textColor);
			earlierNumber.setTextColor(textColor);
			ImageViewCompat.setImageTintList(weather1, ColorStateList.valueOf(textColor));
			ImageViewCompat.setImageTintList(weather2, ColorStateList.valueOf(textColor));
			ImageViewCompat.setImageTintList(weather3, ColorStateList.valueOf(textColor));

			boolean showWeather = UserDataStore.instance.isWeatherDisplayed();
			weather1.setVisibility(showWeather ? View.VISIBLE : View.GONE);
			weather2.setVisibility(showWeather ? View.VISIBLE : View.GONE);
			weather3.setVisibility(showWeather ? View.VISIBLE : View.GONE);

			// The gallery sample sits above the weather row only while the weather is shown
			ConstraintSet constraints = new ConstraintSet();
			// Cloning copies the current constraints, so applying the set changes only the
			// gallery's bottom connection.
			constraints.clone(dragArea);
			if(showWeather) {
				constraints.connect(R.id.iv_sample_gallery, ConstraintSet.BOTTOM, R.id.sp_weather, ConstraintSet.TOP);
			}else{
				constraints.connect(R.id.iv_sample_gallery, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
			}

			constraints.applyTo(dragArea);
		}
	};

	public ResizePanelsFragment() {
	}

	/**
	 * Turns each margin back into the fraction onStart used: (margin + half the separator width) /
	 * drag-area width. With a 1000 px area, a 20 px separator and a left margin of 190, the left
	 * result is 200 / 1000 = 0.2; the right one is measured the same way from the right edge.
	 */
	private void returnResult(View button) {
		ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) leftSeparator.getLayoutParams();
		float leftPanelWidth = (leftParams.leftMargin + leftSeparator.getMeasuredWidth() / 2.f) / dragArea.getMeasuredWidth();
		ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams) rightSeparator.getLayoutParams();
		float rightPanelWidth = (rightParams.rightMargin + rightSeparator.getMeasuredWidth() / 2.f) / dragArea.getMeasuredWidth();

		Intent data = new Intent("dialog_result_action");
		data.putExtra("left_percent", leftPanelWidth);
		data.putExtra("right_percent", rightPanelWidth);

		// The dialog is dismissed first, then the Intent goes to the target with result code 1 and
		// the request code set in showResizePanels.
		dismiss();

		getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
	}

	/**
	 * Sets both START and LEFT so the margin applies whichever of the two the layout constrains
	 * the separator to.
	 */
	private void placeLeftSeparator(View separator, int leftMargin) {
		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(dragArea);
		constraints.setMargin(separator.getId(), ConstraintSet.START, leftMargin);
		constraints.setMargin(separator.getId(), ConstraintSet.LEFT, leftMargin);
		constraints.applyTo(dragArea);
	}

	/**
	 * Mirror of placeLeftSeparator using the END and RIGHT margins.
	 */
	private void placeRightSeparator(View separator, int rightMargin) {
		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(dragArea);
		constraints.setMargin(separator.getId(), ConstraintSet.END, rightMargin);
		constraints.setMargin(separator.getId(), ConstraintSet.RIGHT, rightMargin);
		constraints.applyTo(dragArea);
	}

	/**
	 * The target receives the result in onActivityResult through setTargetFragment; the fractions
	 * travel under the same keys returnResult uses.
	 */
	public static void showResizePanels(final Fragment target, float leftPercent, float rightPercent) {
		Fragment resizePanelsFragment = new ResizePanelsFragment();

		Bundle args = new Bundle();
		args.putFloat("left_percent", leftPercent);
		args.putFloat("right_percent", rightPercent);
		resizePanelsFragment.setArguments(args);

		resizePanelsFragment.setTargetFragment(target, 44013);

		FragmentActivity activity = target.getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(resizePanelsFragment, "ResizePanelsFragment");
		// Allowing state loss keeps the commit from failing if the activity has already saved its
		// state.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.TitledDialog);
		Bundle args = getArguments();
		if(args != null) {
			// A missing value falls back to 0.2 for the left panel and 0.3 for the right.
			leftPercent = args.getFloat("left_percent", 0.2f);
			rightPercent = args.getFloat("right_percent", 0.3f);
		}else{
			leftPercent = 0.2f;
			rightPercent = 0.3f;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if(dialog != null) {
			dialog.setTitle(R.string.panels_width);
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
			}
		}
		return inflater.inflate(R.layout.dialog_resize_panels, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewTreeObserver orientationObserver = dragArea.getViewTreeObserver();
		if (orientationObserver.isAlive()) {
			// Position the separators once the drag area has been measured
			orientationObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int viewWidth = dragArea.getMeasuredWidth();
					ViewTreeObserver orientationObserver = dragArea.getViewTreeObserver();
					if (orientationObserver.isAlive()) {
						if (Build.VERSION.SDK_INT < 16) {
							// Removes itself on the first call so the separators are placed only
							// once, from the first measured width; the older method name serves
							// API levels below 16.
							orientationObserver.removeGlobalOnLayoutListener(this);
						} else {
							orientationObserver.removeOnGlobalLayoutListener(this);
						}
					}
					// Margin = width × fraction − half the separator width, which puts the
					// separator's center at the fraction: 1000 × 0.2 − 10 = 190 places the center
					// at 200.
					placeLeftSeparator(leftSeparator, (int) (viewWidth * leftPercent) - leftSeparator.getMeasuredWidth() / 2);
					placeRightSeparator(rightSeparator, (int) (viewWidth * rightPercent) - rightSeparator.getMeasuredWidth() / 2);
				}
			});
		}
	}

	@Override
	public void onStop() {
		if(UserDataStore.instance != null){
			// Pairs with the registration in onViewCreated so the callback stops restyling these
			// views once the dialog stops.
			UserDataStore.instance.removeOptionsCallback(settingsCallback);
		}
		super.onStop();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dragArea = view.findViewById(R.id.cl_drag_area);
		leftSeparator = view.findViewById(R.id.iv_left_separator);
		rightSeparator = view.findViewById(R.id.iv_right_separator);
		callsTitle = view.findViewById(R.id.tv_sample_calls_title);
		recentNumber = view.findViewById(R.id.tv_sample_recent_number);
		earlierNumber = view.findViewById(R.id.tv_sample_earlier_number);
		numberDivider = view.findViewById(R.id.vw_sample_number_divider);
		waitingListTitle = view.findViewById(R.id.tv_sample_waiting_list_title);
		waitingNumber = view.findViewById(R.id.tv_sample_waiting_number);
		waitingDivider = view.findViewById(R.id.vw_sample_waiting_divider);
		weather1 = view.findViewById(R.id.iv_weather1);
		weather2 = view.findViewById(R.id.iv_weather2);
		weather3 = view.findViewById(R.id.iv_weather3);

		View okButton = view.findViewById(R.id.btn_resize_panel_ok);
		leftSeparator.setOnTouchListener(new View.OnTouchListener() {
			private int startOffset;
			private int minX;
			private int maxX;
			private int maxOffset;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int viewWidth = leftSeparator.getMeasuredWidth();
				int x =  (int) event.getRawX();
				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
						// Keeps the gap between finger and margin so the separator moves with the
						// finger instead of jumping to it.
						startOffset = x - lParams.leftMargin;
						int containerWidth = dragArea.getMeasuredWidth();
						ConstraintLayout.LayoutParams rightSeparatorParams = (ConstraintLayout.LayoutParams) rightSeparator.getLayoutParams();
						int rightSeparatorWidth = rightSeparatorParams.rightMargin + rightSeparator.getMeasuredWidth() / 2;
						// These margin limits keep the separator's center between 10% and 50% of
						// the area: for 1000 px and a 20 px separator, 90 and 490.
						minX = (int) (containerWidth * 0.1f - viewWidth / 2.f);
						maxX = (int) (containerWidth * 0.50f - viewWidth / 2.f);
						int rightSeparatorMax = (int) (containerWidth * 0.3f);
						// Keep room for the middle panel between both separators
						maxOffset = containerWidth - rightSeparatorWidth - rightSeparatorMax - viewWidth / 2;
						break;
					case MotionEvent.ACTION_MOVE:
						// minX and maxX are applied first and maxOffset last, so maxOffset wins
						// whenever it is lower than minX.
						int offset = Math.min(Math.min(Math.max(x - startOffset, minX), maxX), maxOffset);
						placeLeftSeparator(view, offset);
						break;
				}
				// Consuming every event keeps the following move events coming to this listener.
				return true;
			}
		});

		rightSeparator.setOnTouchListener(new View.OnTouchListener() {
			private int startOffset;
			private int minX;
			private int maxX;
			private int maxOffset;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int viewWidth = leftSeparator.getMeasuredWidth();
				int containerWidth = dragArea.getMeasuredWidth();
				// Measured from the right edge of the drag area
				int x =  containerWidth - (int) event.getRawX();
				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
						// Same grip offset as the left listener, taken against the right margin.
						startOffset = x - lParams.rightMargin;
						containerWidth = dragArea.getMeasuredWidth();
						ConstraintLayout.LayoutParams leftSeparatorParams = (ConstraintLayout.LayoutParams) leftSeparator.getLayoutParams();
						int leftSeparatorWidth = leftSeparatorParams.leftMargin + leftSeparator.getMeasuredWidth() / 2;
						minX = (int) (containerWidth * 0.10f - viewWidth / 2.f);
						maxX = (int) (containerWidth * 0.50f - viewWidth / 2.f);
						int leftSeparatorMax = (int) (containerWidth * 0.3f);
						// Mirrors the left listener, keeping the right center at least 30% of the
						// width from the left separator's center.
						maxOffset = containerWidth - leftSeparatorWidth - leftSeparatorMax - viewWidth / 2;
						break;
					case MotionEvent.ACTION_MOVE:
						int offset = Math.min(Math.min(Math.max(x - startOffset, minX), maxX), maxOffset);
						placeRightSeparator(view, offset);
						break;
				}
				return true;
			}
		});

		// returnResult is reached only from OK; other ways of closing the dialog send nothing
		// back.
		okButton.setOnClickListener(this::returnResult);

		if(UserDataStore.instance != null){
			// Skipped when UserDataStore has no instance, leaving the sample with its layout
			// styling.
			UserDataStore.instance.addOptionsCallback(settingsCallback);
		}
	}
}
