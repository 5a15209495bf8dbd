/*
 * Feeds a spinner with USB devices plus an extra "not available" entry at position 0, so spinner
 * position p shows device p - 1. The adapter is also its own selection listener: picking a device
 * records its vendor and product ids, and picking position 0 clears them. selectDevice maps a
 * stored id pair back to a spinner index for restoring a selection.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.soltator.ezturnscast.R;

import java.util.List;
import java.util.Locale;

public class UsbDeviceAdapter extends ArrayAdapter<UsbDevice>
    implements AdapterView.OnItemSelectedListener {
  private final Context context;
  private final List<UsbDevice> devices;
  private final int layoutResId;
  /**
   * Vendor id and product id of the chosen device, or null when the placeholder is chosen.
   */
  private Pair<Integer, Integer> selectedDevice;

  public UsbDeviceAdapter(Context context, int layoutResourceId, List<UsbDevice> objects) {
    super(context, layoutResourceId, objects);

    this.context = context;
    this.layoutResId = layoutResourceId;
    this.devices = objects;
  }

  /**
   * In the drop-down the placeholder is collapsed to zero height, so it takes no space in the open
   * list but still shows in the closed spinner.
   */
  private View createPlaceholderView(boolean collapsed) {
    TextView itemView = new TextView(getContext());
    itemView.setText(R.string.not_available);
    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    itemView.setTypeface(itemView.getTypeface(), Typeface.BOLD);
    int padding = 2 * context.getResources().getDimensionPixelSize(R.dimen.action_button_padding);
    itemView.setPadding(padding, padding, padding, padding);
    if (collapsed) {
      itemView.setHeight(0);
    }
    return itemView;
  }

  /**
   * Recursively concatenates value count times, for example repeat("0", 2) gives "00". Zero or
   * negative counts give "".
   */
  public static String repeat(String value, int count) {
    if (count <= 0) {
      return "";
    } else {
      return value + repeat(value, count - 1);
    }
  }

  public View createDeviceView(int position, View convertView, ViewGroup parent) {
    // A new view is inflated on every call, and convertView is not reused.
    View view = LayoutInflater.from(context).inflate(layoutResId, null);
    int padding = 2 * context.getResources().getDimensionPixelSize(R.dimen.action_button_padding);
    view.setPadding(padding, padding, padding, padding);
    TextView textView1 = view.findViewById(android.R.id.text1);
    TextView textView2 = (TextView) view.findViewById(android.R.id.text2);

    // Shifts by one to skip the placeholder at position 0.
    UsbDevice item = devices.get(position - 1);
    // The product name needs API 21 (Lollipop) or later. Older versions show the device name
    // instead.
    textView1.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        ? item.getProductName() : item.getDeviceName());
    // Formats each id as upper-case hex padded to four digits, for example vendor id 424 becomes
    // "1A8" and then "01A8". Longer values are not truncated because repeat gets a negative count.
    String vendorId = Integer.toString(item.getVendorId(), 16).toUpperCase(Locale.ROOT);
    vendorId = repeat("0", 4 - vendorId.length()) + vendorId;
    String productId = Integer.toString(item.getProductId(), 16).toUpperCase(Locale.ROOT);
    productId = repeat("0", 4 - productId.length()) + productId;
    textView2.setText(vendorId.concat(":" + productId));
    return view;
  }

  public Pair<Integer, Integer> getSelectedDevice() {
    return selectedDevice;
  }

  /**
   * Stores the pair even when nothing matches. It returns the spinner index (list index + 1) of
   * the last device whose ids both match, or -1 for null or no match.
   */
  public int selectDevice(Pair<Integer, Integer> selectedDevice) {
    int selectedIndex = -1;
    this.selectedDevice = selectedDevice;
    if (selectedDevice != null) {
      for (int i = 0; i < devices.size(); i++) {
        UsbDevice device = devices.get(i);
        if (device.getVendorId() == selectedDevice.first
            && device.getProductId() == selectedDevice.second) {
          selectedIndex = i + 1;
        }
      }
    }
    return selectedIndex;
  }

  @Override public int getCount() {
    // Adds one for the placeholder row at position 0.
    return super.getCount() + 1;
  }

  @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (position == 0) {
      return createPlaceholderView(true);
    } else {
      return createDeviceView(position, convertView, parent);
    }
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    if (position == 0) {
      return createPlaceholderView(false);
    } else {
      return createDeviceView(position, convertView, parent);
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    // Position 0 is the placeholder and clears the selection. Any other position selects the
    // device at position - 1.
    if (position > 0) {
      UsbDevice item = devices.get(position - 1);
      selectDevice(new Pair<>(item.getVendorId(), item.getProductId()));
    } else {
      selectDevice(null);
    }
  }

  @Override public void onNothingSelected(AdapterView<?> adapterView) {
  }
}
