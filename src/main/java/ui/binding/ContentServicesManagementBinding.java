/*
 * Wraps the content_services_management layout so callers get its add-service button,
 * service-tools button and services RecyclerView as typed fields. Both inflate overloads end in
 * bind. bind looks up each required id under the root in a fixed order. It then either builds the
 * holder or throws, naming the first id it could not find. The root must be a ConstraintLayout,
 * and getRoot returns it for use as a content view.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class ContentServicesManagementBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAddService;

  @NonNull
  public final MaterialButton btnServiceTools;

  @NonNull
  public final RecyclerView availableServicesList;

  private ContentServicesManagementBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAddService, @NonNull MaterialButton btnServiceTools,
      @NonNull RecyclerView rvAvailableServices, @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.btnAddService = btnAddService;
    this.btnServiceTools = btnServiceTools;
    this.availableServicesList = rvAvailableServices;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentServicesManagementBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentServicesManagementBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params from it, but attachment is
    // always deferred. When attachToParent is true the view is added here, so parent must then be
    // non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.content_services_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentServicesManagementBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id on the missing view. For example, if
    // btn_service_tools is absent, the exception names it and rv_available_services is never
    // searched.
    missingId: {
      id = R.id.btn_add_service;
      Button btnAddService = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnAddService == null) {
        break missingId;
      }

      id = R.id.btn_service_tools;
      MaterialButton btnServiceTools = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnServiceTools == null) {
        break missingId;
      }

      id = R.id.rv_available_services;
      RecyclerView rvAvailableServices = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvAvailableServices == null) {
        break missingId;
      }

      // The root cast comes after all three lookups, so a missing child is reported before a root
      // of the wrong type would raise a ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new ContentServicesManagementBinding((ConstraintLayout) rootView, btnAddService,
          btnServiceTools, rvAvailableServices, rootLayout);
    }
    // getResourceName gives the full package:type/entry name of the id, and that name becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
