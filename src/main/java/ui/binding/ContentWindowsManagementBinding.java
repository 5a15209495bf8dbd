/*
 * Wraps the content_windows_management layout, exposing its add-window button and windows
 * RecyclerView under the names btnAddWindow and windowsList. The inflate overloads inflate the
 * layout, optionally attach it, and pass it to bind. bind checks three required ids in order and
 * throws a NullPointerException naming the first one missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class ContentWindowsManagementBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAddWindow;

  @NonNull
  public final RecyclerView windowsList;

  private ContentWindowsManagementBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAddWindow, @NonNull RecyclerView rvAvailableWindows,
      @NonNull ConstraintLayout rootLayout, @NonNull AppCompatTextView windowsManagementTitle) {
    this.rootView = rootView;
    this.btnAddWindow = btnAddWindow;
    this.windowsList = rvAvailableWindows;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentWindowsManagementBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentWindowsManagementBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView gives the view layout params from
    // parent while leaving attachment to attachToParent. A true flag with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.content_windows_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentWindowsManagementBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id on the first view that was not found, and later ids are not searched.
    missingId: {
      id = R.id.btn_add_window;
      Button btnAddWindow = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAddWindow == null) {
        break missingId;
      }

      id = R.id.rv_available_windows;
      RecyclerView rvAvailableWindows = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvAvailableWindows == null) {
        break missingId;
      }

      // The root is cast before windows_management_title is looked up. A root that is not a
      // ConstraintLayout therefore fails with ClassCastException even if that title is also
      // missing.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // The title must exist for bind to succeed and is passed to the constructor, but the holder
      // keeps only the button and the list.
      id = R.id.windows_management_title;
      AppCompatTextView windowsManagementTitle = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (windowsManagementTitle == null) {
        break missingId;
      }

      return new ContentWindowsManagementBinding((ConstraintLayout) rootView, btnAddWindow,
          rvAvailableWindows, rootLayout, windowsManagementTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
