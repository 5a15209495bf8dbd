/*
 * Creates and binds the video settings screen. inflate builds it from its layout and delegates to
 * bind, which checks fourteen child ids in a fixed order and throws naming the first absent one.
 * The apply button, URL field, paste and volume buttons, thumbnail with its progress bar, and the
 * author and title texts become public fields. The guidelines, logo, input layout and labels must
 * exist but are not exposed. The root is a ScrollView, returned by getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

public final class VideoFragmentBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Most fields here differ from their ids. applyButton comes from btn_video_apply,
   * youtubeUrlInput from et_youtube_url, volumeButton from ib_volume, videoThumbnail from
   * iv_video_thumbnail and thumbnailProgress from pb_video_thumbnail. Search by the id when
   * renaming.
   */
  @NonNull
  public final MaterialButton applyButton;

  @NonNull
  public final TextInputEditText youtubeUrlInput;

  @NonNull
  public final ImageButton ibPaste;

  @NonNull
  public final ImageButton volumeButton;

  @NonNull
  public final ImageView videoThumbnail;

  @NonNull
  public final ProgressBar thumbnailProgress;

  /**
   * Bound from tv_video_author, not tv_video_author_label, which bind checks but this class does
   * not keep. The title text follows the same split between tv_video_title and
   * tv_video_title_label.
   */
  @NonNull
  public final TextView videoAuthorText;

  @NonNull
  public final TextView videoTitleText;

  /**
   * The fourteen views after the root follow bind's lookup order. Pairs of Guidelines,
   * ImageButtons and ImageViews, plus four TextViews, share types, so a swapped argument would
   * compile and bind the wrong view.
   */
  private VideoFragmentBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnVideoApply,
                               @NonNull TextInputEditText etYoutubeUrl,
                               @NonNull Guideline glVideoThumbnailEnd,
                               @NonNull Guideline glVideoThumbnailStart,
                               @NonNull ImageButton ibPaste, @NonNull ImageButton ibVolume,
                               @NonNull ImageView ivVideoThumbnail,
                               @NonNull ImageView ivYoutubeLogo, @NonNull ProgressBar pbVideoThumbnail,
                               @NonNull TextInputLayout tilYoutubeUrl, @NonNull TextView tvVideoAuthor,
                               @NonNull TextView tvVideoAuthorLabel, @NonNull TextView tvVideoTitle,
                               @NonNull TextView tvVideoTitleLabel) {
    this.rootView = rootView;
    this.applyButton = btnVideoApply;
    this.youtubeUrlInput = etYoutubeUrl;
    this.ibPaste = ibPaste;
    this.volumeButton = ibVolume;
    this.videoThumbnail = ivVideoThumbnail;
    this.thumbnailProgress = pbVideoThumbnail;
    this.videoAuthorText = tvVideoAuthor;
    this.videoTitleText = tvVideoTitle;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoFragmentBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params for the ScrollView root
    // without attaching it. The root is added below only on request.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.btn_video_apply;
      // The cast runs before the null check, which is fine because casting null succeeds. A view
      // of the wrong class throws ClassCastException here.
      MaterialButton btnVideoApply = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnVideoApply == null) {
        break missingId;
      }

      id = R.id.et_youtube_url;
      TextInputEditText etYoutubeUrl = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (etYoutubeUrl == null) {
        break missingId;
      }

      id = R.id.gl_video_thumbnail_end;
      Guideline glVideoThumbnailEnd = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glVideoThumbnailEnd == null) {
        break missingId;
      }

      id = R.id.gl_video_thumbnail_start;
      Guideline glVideoThumbnailStart = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glVideoThumbnailStart == null) {
        break missingId;
      }

      id = R.id.ib_paste;
      ImageButton ibPaste = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ibPaste == null) {
        break missingId;
      }

      id = R.id.ib_volume;
      ImageButton ibVolume = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ibVolume == null) {
        break missingId;
      }

      id = R.id.iv_video_thumbnail;
      ImageView ivVideoThumbnail = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivVideoThumbnail == null) {
        break missingId;
      }

      id = R.id.iv_youtube_logo;
      ImageView ivYoutubeLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivYoutubeLogo == null) {
        break missingId;
      }

      id = R.id.pb_video_thumbnail;
      ProgressBar pbVideoThumbnail = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbVideoThumbnail == null) {
        break missingId;
      }

      id = R.id.til_youtube_url;
      TextInputLayout tilYoutubeUrl = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (tilYoutubeUrl == null) {
        break missingId;
      }

      id = R.id.tv_video_author;
      TextView tvVideoAuthor = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVideoAuthor == null) {
        break missingId;
      }

      id = R.id.tv_video_author_label;
      TextView tvVideoAuthorLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVideoAuthorLabel == null) {
        break missingId;
      }

      id = R.id.tv_video_title;
      TextView tvVideoTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTitle == null) {
        break missingId;
      }

      id = R.id.tv_video_title_label;
      TextView tvVideoTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTitleLabel == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all fourteen views are found. A root of another
      // class then throws ClassCastException.
      return new VideoFragmentBinding((ScrollView) rootView, btnVideoApply, etYoutubeUrl,
          glVideoThumbnailEnd, glVideoThumbnailStart, ibPaste, ibVolume, ivVideoThumbnail,
          ivYoutubeLogo, pbVideoThumbnail, tilYoutubeUrl, tvVideoAuthor, tvVideoAuthorLabel,
          tvVideoTitle, tvVideoTitleLabel);
    }
    // Only the first absent id is reported. If both ib_paste and ib_volume are missing, the
    // message names ib_paste, since it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
