/*
 * Wraps the dialog_speak_v2 layout, whose root is a CoordinatorLayout, not the ConstraintLayout
 * used by its sibling holders. It exposes the send button, close button, microphone image, record
 * layout, navigation rail, history list, timer text and a ViewSwitcher between the main screens.
 * bind checks eleven ids in a fixed order and throws naming the first one absent. The progress
 * bar, status text and inner layout must be present but are not exposed.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigationrail.NavigationRailView;

import androidx.viewbinding.ViewBindings;

public final class DialogSpeakV2Binding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnAnnouncementSend;

  @NonNull
  public final ImageButton ibCloseAnnouncement;

  @NonNull
  public final ImageView micImage;

  @NonNull
  public final ConstraintLayout childRecordLayout;

  @NonNull
  public final NavigationRailView menuView;

  @NonNull
  public final RecyclerView historyList;

  @NonNull
  public final TextView tvAnnouncementTimer;

  @NonNull
  public final ViewSwitcher mainSwitcher;

  /**
   * Several fields are renamed from their parameters: ivAnnouncementMic becomes micImage,
   * lyChildRecord becomes childRecordLayout, nrvMenu becomes menuView, rvHistory becomes
   * historyList and vsMain becomes mainSwitcher. lyDialogAnnouncement, innerLayout, pbAnnouncement
   * and tvAnnouncementStatus are accepted but not stored.
   */
  private DialogSpeakV2Binding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnAnnouncementSend, @NonNull CoordinatorLayout lyDialogAnnouncement,
      @NonNull ImageButton ibCloseAnnouncement, @NonNull ImageView ivAnnouncementMic,
      @NonNull ConstraintLayout lyChildRecord, @NonNull ConstraintLayout innerLayout,
      @NonNull NavigationRailView nrvMenu, @NonNull ProgressBar pbAnnouncement,
      @NonNull RecyclerView rvHistory, @NonNull TextView tvAnnouncementStatus,
      @NonNull TextView tvAnnouncementTimer, @NonNull ViewSwitcher vsMain) {
    this.rootView = rootView;
    this.btnAnnouncementSend = btnAnnouncementSend;
    this.ibCloseAnnouncement = ibCloseAnnouncement;
    this.micImage = ivAnnouncementMic;
    this.childRecordLayout = lyChildRecord;
    this.menuView = nrvMenu;
    this.historyList = rvHistory;
    this.tvAnnouncementTimer = tvAnnouncementTimer;
    this.mainSwitcher = vsMain;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeakV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeakV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false, and addView runs only when attachToParent is
    // true. In that case parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_speak_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeakV2Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The send button is checked before anything else, so when it is missing the
      // NullPointerException comes first, ahead of any root type problem.
      id = R.id.btn_announcement_send;
      MaterialButton btnAnnouncementSend = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnAnnouncementSend == null) {
        break missingId;
      }

      // The root is cast as soon as the first lookup succeeds. A root that is not a
      // CoordinatorLayout throws ClassCastException here, before the remaining ten ids are
      // searched.
      CoordinatorLayout lyDialogAnnouncement = (CoordinatorLayout) rootView;

      id = R.id.ib_close_announcement;
      ImageButton ibCloseAnnouncement = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ibCloseAnnouncement == null) {
        break missingId;
      }

      id = R.id.iv_announcement_mic;
      ImageView ivAnnouncementMic = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivAnnouncementMic == null) {
        break missingId;
      }

      id = R.id.ly_child_record;
      ConstraintLayout lyChildRecord = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (lyChildRecord == null) {
        break missingId;
      }

      // ly_inner is required but is not kept on the holder. Removing it from the layout makes bind
      // throw, even though nothing outside reads it.
      id = R.id.ly_inner;
      ConstraintLayout innerLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (innerLayout == null) {
        break missingId;
      }

      id = R.id.nrv_menu;
      NavigationRailView nrvMenu = (NavigationRailView) ViewBindings.findChildViewById(rootView, id);
      if (nrvMenu == null) {
        break missingId;
      }

      // pb_announcement is looked up only to enforce its presence; a missing progress bar stops
      // bind here.
      id = R.id.pb_announcement;
      ProgressBar pbAnnouncement = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbAnnouncement == null) {
        break missingId;
      }

      id = R.id.rv_history;
      RecyclerView rvHistory = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvHistory == null) {
        break missingId;
      }

      id = R.id.tv_announcement_status;
      TextView tvAnnouncementStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAnnouncementStatus == null) {
        break missingId;
      }

      id = R.id.tv_announcement_timer;
      TextView tvAnnouncementTimer = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAnnouncementTimer == null) {
        break missingId;
      }

      id = R.id.vs_main;
      ViewSwitcher vsMain = (ViewSwitcher) ViewBindings.findChildViewById(rootView, id);
      if (vsMain == null) {
        break missingId;
      }

      // The root is passed twice: once as rootView for getRoot and once as lyDialogAnnouncement.
      return new DialogSpeakV2Binding((CoordinatorLayout) rootView, btnAnnouncementSend,
          lyDialogAnnouncement, ibCloseAnnouncement, ivAnnouncementMic, lyChildRecord, innerLayout,
          nrvMenu, pbAnnouncement, rvHistory, tvAnnouncementStatus, tvAnnouncementTimer, vsMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
