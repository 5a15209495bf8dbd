/*
 * Screen for choosing a video by link. Every edit to the link field extracts a video id, then
 * loads a thumbnail with Picasso and fetches title and author through DownloadTextService, whose
 * JSON reply comes back through a ResultReceiver. The thumbnailLoaded flag, set by the image
 * callbacks, gates the download button together with a check against the id already held by
 * UserDataStore. While started, the fragment listens to UserDataStore for id and option changes
 * and to EventBus for dialog results, and it drops both listeners in onStop. The typed link and
 * the warning flag survive recreation through the saved-state bundle.
 */
package app.videoinput;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.services.DownloadTextService;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import app.data.TimestampedCount;
import app.dialogs.SubscriptionDialog;
import app.printing.Callback;

import com.google.android.material.slider.Slider;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import imaging.ImageLoadCallback;

import markers.AppDialogMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ui.binding.VideoFragmentBinding;
import ui.binding.VolumePopupBinding;

/**
 * Lets the user enter or paste a video link, previews its thumbnail, title and author, and on
 * download hands the video id to UserDataStore. A popup slider edits the "videoVolume" option.
 */
public class YoutubeLinkFragment extends Fragment
        implements AppDialogMarker {
    /**
     * Set in onCreateView. Every UI method here dereferences it, so they only work once the view
     * has been inflated.
     */
    private VideoFragmentBinding mainBinding;
    /**
     * Binding of the volume popup's content, which holds the slider that refreshVolume writes to.
     */
    private VolumePopupBinding popupBinding;
    /**
     * True only after the current thumbnail has finished loading. It is cleared on a load error or
     * when the text has no extractable id, and both onDownloadClick and updateDownloadButton
     * require it.
     */
    private boolean thumbnailLoaded = false;
    /**
     * Set when the warning dialog reports its confirming result, and kept in the saved state under
     * "warning_shown".
     */
    private boolean warningShown = false;

    /**
     * Mirrors the first non-null id of the pair into the input as a watch URL, or clears the input
     * when both are null. For example, (null, "abc") writes the URL ending in v=abc. Writing the
     * text fires the TextWatcher, which reloads the preview.
     */
    private final Callback<Pair<String, String>> urlCallback
            = videoIds -> {
                // The tag is set in onCreateView when the text came from saved state. The first
                // callback after that clears the tag and leaves the restored text alone, and later
                // callbacks are applied normally.
                boolean restored = "restored_youtube_url_flag".equals(
                        YoutubeLinkFragment.this.mainBinding.youtubeUrlInput
                                .getTag());

                if (restored) {
                    // called on screen rotations and needs to be ignored
                    YoutubeLinkFragment.this.mainBinding.youtubeUrlInput.setTag(null);
                    return;
                }

                String videoId = videoIds.first != null ? videoIds.first
                        : videoIds.second != null ? videoIds.second : null;

                YoutubeLinkFragment.this.mainBinding.youtubeUrlInput.setText(
                        videoId != null
                                ? ("https://www.youtube.com/watch?v=" + videoId) : "");
            };

    /**
     * The map passed in is not read; the volume is always re-read from UserDataStore.
     */
    private final Callback<Map<String, Object>> infoCallback
            = volumeInfo -> refreshVolume(volumeInfo);

    /**
     * A programmatic setValue reaches onVolumeChanged with fromUser false, so refreshing the
     * slider here never writes the option back to the store.
     */
    private void refreshVolume(Map<String, Object> videoInfo) {
        int volume = UserDataStore.instance.getVideoVolume();
        popupBinding.slider.setValue(volume);
    }

    /**
     * Only user drags are persisted, as an int truncated from the float (42.7 stores 42). Nothing
     * is saved while UserDataStore has no instance.
     */
    private static void onVolumeChanged(Slider slider,
            float value, boolean fromUser) {
        if (fromUser && UserDataStore.instance != null)
            UserDataStore.instance.setOption("videoVolume",
                                            (int)value);
    }

    private static void dismissPopup(PopupWindow window, View view) {
        window.dismiss();
    }

    /**
     * The popup always anchors below the volume button, whichever view was clicked.
     */
    private void showVolumePopup(PopupWindow window, View view) {
        window.showAsDropDown(mainBinding.volumeButton);
    }

    /**
     * A user without any SKU gets the subscription dialog instead. The cast throws if the host
     * activity is not an AppCompatActivity.
     */
    private void onDownloadClick(View view) {
        if (UserDataStore.getLocalStore().hasAnySku()) {
            if (thumbnailLoaded) startDownload();   // else button should be disabled
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null)
                SubscriptionDialog.show((AppCompatActivity)activity);
        }
    }

    private static void onDownloadFinished(Boolean found) {
        // nothing to do once the video id has been handed over
    }

    /**
     * Re-extracts the id from the current text instead of caching one, so it hands over whatever
     * the field holds now. Text without an id, or a missing store instance, does nothing.
     */
    private void startDownload() {
        Editable text = mainBinding.youtubeUrlInput.getText();

        if (text != null) {
            String videoId = AppUtils.extractVideoId(text.toString());
            if (videoId != null)
                if (UserDataStore.instance != null)
                    UserDataStore.instance.setYtVideoId(videoId,
                            YoutubeLinkFragment::onDownloadFinished);
        }
    }

    /**
     * Delivered on the main thread while the fragment is registered between onStart and onStop.
     * Only an event with this exact timestamp and a count of zero starts the download; all others
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfirmationDialogResultEvent(TimestampedCount result) {
        // answer to the download warning dialog
        if (result.getTimestamp() == 830478L &&
                result.getCount() == 0) {
            warningShown = true;
            startDownload();
        }
    }

    /**
     * Resets the preview to the placeholder state and then recomputes the button. Callers clear
     * thumbnailLoaded first, so the button always ends disabled.
     */
    private void showUnavailable() {
        mainBinding.videoThumbnail.setScaleType(
                ImageView.ScaleType.CENTER);
        mainBinding.videoThumbnail.setImageResource(
                R.drawable.ic_video_box_off);
        mainBinding.volumeButton.setVisibility(
                View.GONE);
        mainBinding.videoTitleText.setText(R.string.not_available);
        mainBinding.videoAuthorText.setText(R.string.not_available);
        updateDownloadButton();
    }

    private void onPasteClick(View view) {
        pasteFromClipboard();
    }

    /**
     * Each step checks for null, so no context, no clipboard service, no clip, or an item without
     * text leaves the field unchanged. Only the first clip item is read, and setting the text
     * fires the TextWatcher just like typing.
     */
    private void pasteFromClipboard() {
        Context context = getContext();

        if (context != null) {
            ClipboardManager clipboard
                    = (ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);

            if (clipboard != null) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null) {
                        CharSequence text = item.getText();
                        if (text != null)
                            mainBinding.youtubeUrlInput.setText(text);
                    }
                }
            }
        }
    }

    /**
     * Enabled only when the thumbnail has loaded, the text yields an id, and that id differs from
     * the first id held by the store. With no store instance, any loaded id enables it. For
     * example, if the store holds "abc" and the field shows the same video, the button stays
     * disabled.
     */
    private void updateDownloadButton() {
        boolean enabled = false;

        Editable text = mainBinding.youtubeUrlInput.getText();
        if (thumbnailLoaded) {
            if (text != null) {
                String videoId = AppUtils.extractVideoId(text.toString());
                if (videoId != null)
                    enabled = UserDataStore.instance == null || !videoId.equals(
                            UserDataStore.instance.getYtVideoIds().first);
            }
        }

        mainBinding.applyButton.setEnabled(enabled);
    }

    /**
     * Starts two independent requests: the text fetch fills title and author whenever it replies,
     * and Picasso loads the thumbnail.
     */
    private void loadVideoPreview(String videoId) {

        fetchVideoInfo(videoId, info -> {
            // Values come straight from the parsed JSON. A missing key leaves the previous text in
            // place.
            Object title = info.get("title");
            if (title != null)
                mainBinding.videoTitleText.setText((String)title);

            Object author = info.get("author_name");
            if (author != null)
                mainBinding.videoAuthorText.setText((String)author);
        });

        // Clears the old image and shows the spinner before the load; both image callbacks hide
        // the spinner again.
        mainBinding.videoThumbnail.setImageDrawable(null);
        mainBinding.videoThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainBinding.thumbnailProgress.setVisibility(View.VISIBLE);

        Picasso.get().load("https://img.youtube.com/vi/" + videoId +
                "/hqdefault.jpg")
                .into(mainBinding.videoThumbnail, new ImageLoadCallback() {
                    // Success shows the volume button and re-evaluates the download button now
                    // that thumbnailLoaded is true.
                    @Override
                    public void onSuccess() {
                        thumbnailLoaded = true;
                        mainBinding.thumbnailProgress.setVisibility(View.GONE);
                        mainBinding.volumeButton.setVisibility(View.VISIBLE);
                        updateDownloadButton();
                    }
                    @Override
                    public void onError(Exception e) {
                        thumbnailLoaded = false;
                        showUnavailable();
                        mainBinding.thumbnailProgress.setVisibility(View.GONE);
                        updateDownloadButton();
                    }
                });
    }

    /**
     * Returns without a request when the fragment is not attached to an activity. The receiver's
     * Handler is bound to the calling thread's looper, so onReceiveResult runs on that thread.
     */
    private void fetchVideoInfo(String videoId,
            final Callback<Map<String, Object>> callback)
    {
        Activity lifecycleActivity = getActivity();
        if (lifecycleActivity == null) return;

        ResultReceiver mockVideoInfoReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, @Nullable Bundle resultData) {
                // Result code 1 carries the body under "result". It is copied key by key into a
                // map whose values keep their JSON types, such as String, Number or a nested
                // JSONObject. Any other code shows a toast if the fragment still has a context.
                if (resultCode == 1) {
                    String string = resultData.getString("result");
                    if (string != null) try {
                        JSONObject json = new JSONObject(string);
                        Map<String, Object> map = new HashMap<>();
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = json.get(key);
                            map.put(key, value);
                        }
                        if (callback != null)
                            callback.call(map);
                    }
                    catch (JSONException x) { /* malformed response is ignored */ }
                }
                else if (getContext() != null)
                    Toast.makeText(getContext(), "Error retrieving video info",
                            Toast.LENGTH_LONG).show();
            }
        };

        // The watch URL is passed as the url parameter, and format=json asks for the JSON body
        // parsed above.
        String url = "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" +
                videoId + "&format=json";

        // The explicit class sends the intent to DownloadTextService; ACTION_SYNC only serves as
        // the action string.
        Intent intent = new Intent(Intent.ACTION_SYNC, null,
                getContext(), DownloadTextService.class);
        intent.putExtra("url", url);
        intent.putExtra("receiver", mockVideoInfoReceiver);

        lifecycleActivity.startService(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as thumbnailLoaded
        // and warningShown keep their values while the view is rebuilt. The bindings are replaced
        // in each onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public android.view.View onCreateView(
            @NonNull android.view.LayoutInflater inflater,
            @Nullable android.view.ViewGroup container,
            @Nullable android.os.Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainBinding = VideoFragmentBinding.inflate(
                getLayoutInflater(), container, false);

        ScrollView contentView = mainBinding.getRoot();

        // The popup is rebuilt with each view and is captured only by the listeners below, so it
        // is not a field.
        PopupWindow popupWindow = new PopupWindow(requireContext());
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupBinding = VolumePopupBinding.inflate(getLayoutInflater(),
                container, false);

        popupWindow.setContentView(popupBinding.getRoot());
        // A touch outside the popup dismisses it, and so does a click on its content.
        popupWindow.setOutsideTouchable(true);

        popupWindow.getContentView().setOnClickListener(
                view -> dismissPopup(popupWindow, view));

        popupBinding.slider.addOnChangeListener(
                YoutubeLinkFragment::onVolumeChanged);

        mainBinding.volumeButton.setOnClickListener(
                view -> showVolumePopup(popupWindow, view));

        mainBinding.ibPaste.setOnClickListener(
                view -> onPasteClick(view));

        // Fires on every change, including setText from paste, from the store callback and from
        // state restore, so each path refreshes the preview the same way.
        mainBinding.youtubeUrlInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String url = s.toString();
                        String videoId = AppUtils.extractVideoId(url);
                        if (videoId != null) {
                            loadVideoPreview(videoId);
                        }
                        else  {
                            // Text without an id clears the loaded flag before the placeholder
                            // view, so the button is disabled.
                            thumbnailLoaded = false;
                            showUnavailable();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

        mainBinding.applyButton.setOnClickListener(
                view -> onDownloadClick(view));

        // Restoring the text fires the TextWatcher and reloads the preview. The tag set afterwards
        // marks the text so urlCallback skips it once.
        if (savedInstanceState != null) {
            warningShown = savedInstanceState
                    .getBoolean("warning_shown", false);
            String url = savedInstanceState
                    .getString("youtube_url");
            if (url != null) {
                mainBinding.youtubeUrlInput.setText(url);
                mainBinding.youtubeUrlInput.setTag("restored_youtube_url_flag");
            }
        }

        return contentView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the link text as a plain string, which onCreateView puts back and tags.
        outState.putBoolean("warning_shown", warningShown);
        Editable text = mainBinding.youtubeUrlInput.getText();
        if (text != null) {
            String url = text.toString();
            outState.putString("youtube_url", url);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration pairs with removal in onStop, and both sides skip the store when its
        // instance is null.
        if (UserDataStore.instance != null) {
            UserDataStore.instance.addYtVideoCallback(urlCallback);
            UserDataStore.instance.addOptionsCallback(infoCallback);
        }

        // Registering lets onConfirmationDialogResultEvent receive events. onStop unregisters
        // first, the reverse of the order used here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        if (UserDataStore.instance != null) {
            UserDataStore.instance.removeYtVideoCallback(urlCallback);
            UserDataStore.instance.removeOptionsCallback(infoCallback);
        }

        super.onStop();
    }
}
