/*
 * Lets the user choose the printer connection (none, Bluetooth, network, serial or USB) and writes
 * the choice into Settings. The connection spinner's position, 0 to 4, picks the panel shown in
 * printerSettingsFlipper. The same index is what onSaveClicked switches on and stores as the
 * connection type. onViewCreated fills the network, USB, serial and connection controls from
 * Settings, while onResume rebuilds the Bluetooth list from bonded devices each time the dialog
 * comes to the front. OK validates the active panel and saves only if it passes, and explicit
 * dismissals notify the target fragment or activity through DialogDismissListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.BluetoothHelper;
import helpers.UsbDeviceScanner;

import java.util.List;
import java.util.Locale;

import markers.AppDialogMarker;

import listeners.DialogDismissListener;

import app.adapters.PrinterConnectionAdapter;
import app.adapters.UsbDeviceAdapter;

import ui.binding.PrinterSelectDialogBinding;

public class SelectPrinterDialog extends DialogFragment implements AppDialogMarker {

    // Application and User Settings
    private Settings settings;
    /**
     * Bonded Bluetooth devices as (name, MAC) pairs; the spinner shows them after a leading null
     * row, so spinner position p maps to index p - 1 here.
     */
    private List<Pair<String, String>> printerList;
    private ArrayAdapter<Pair<String, String>> adapter;
    /**
     * Starts as the saved MAC and then follows the Bluetooth spinner; null means no printer is
     * chosen.
     */
    private String selectedMac;
    private PrinterConnectionAdapter connectionAdapter;
    /**
     * Set only by a Bluetooth spinner selection; while it is null, saving Bluetooth leaves the
     * stored MAC and name untouched.
     */
    private String selectedName = null;
    private PrinterSelectDialogBinding binding;

    // Adapter for handling USB devices
    private UsbDeviceAdapter usbAdapter;

    // Find the position of the selected item
    private int findSelectedPosition() {
        // Returns an index into printerList, not into the spinner. It gives -1 when the list is
        // null or no MAC matches, and the last match if a MAC repeats, since the loop never stops
        // early. Example: with [(A, m1), (B, m2)] and selectedMac m2 it returns 1, which is
        // spinner position 2.
        int index = -1;                                       // No pair selected
        if (printerList != null) {
            for (int i = 0; i < printerList.size(); i++) {
                Pair<String, String> pair = printerList.get(i);
                if (pair.second.equals(selectedMac)) {
                    index = i;                                 // Found pair
                }
            }
        }
        return index;
    }

    /**
     * Each serial setting is stored as a position in its string array, not as the value itself.
     * These setSelection calls restore it, so the arrays' order must stay fixed for saved settings
     * to keep their meaning. All four spinners follow the same pattern.
     */
    private void populateSerialSpinners() {
        Context context = getContext();
        // Bauds:
        ArrayAdapter<CharSequence> bauds = ArrayAdapter.createFromResource(context,
                R.array.printer_serial_bauds_array, android.R.layout.simple_spinner_dropdown_item);
        bauds.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        binding.serialPrinterSettings.baudSpinner.setAdapter(bauds);
        binding.serialPrinterSettings.baudSpinner.setPrompt(context.getString(R.string.baud_rate));
        binding.serialPrinterSettings.baudSpinner.setSelection(settings.getPrinterSerialBauds());
        // Bits:
        ArrayAdapter<CharSequence> bits = ArrayAdapter.createFromResource(context,
                R.array.printer_serial_bits_array, android.R.layout.simple_spinner_dropdown_item);
        bits.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        binding.serialPrinterSettings.bitsSpinner.setAdapter(bits);
        binding.serialPrinterSettings.bitsSpinner.setPrompt(context.getString(R.string.bits));
        binding.serialPrinterSettings.bitsSpinner.setSelection(settings.getPrinterSerialBits());
        // Parity:
        ArrayAdapter<CharSequence> parity = ArrayAdapter.createFromResource(context,
                R.array.printer_serial_parity_array, android.R.layout.simple_spinner_dropdown_item);
        parity.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        binding.serialPrinterSettings.paritySpinner.setAdapter(parity);
        binding.serialPrinterSettings.paritySpinner.setPrompt(context.getString(R.string.parity));
        binding.serialPrinterSettings.paritySpinner.setSelection(settings.getPrinterSerialParity());
        // Stop bits:
        ArrayAdapter<CharSequence> stopBits = ArrayAdapter.createFromResource(context,
                R.array.printer_serial_stop_bits_array, android.R.layout.simple_spinner_dropdown_item);
        stopBits.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        binding.serialPrinterSettings.stopBitsSpinner.setAdapter(stopBits);
        binding.serialPrinterSettings.stopBitsSpinner.setPrompt(context.getString(R.string.stop_bits));
        binding.serialPrinterSettings.stopBitsSpinner.setSelection(settings.getPrinterSerialStopBits());
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Validates and writes only the panel for the selected connection type. The connection type
     * itself is stored, and the dialog closed, only when that branch set shouldSave; any failed
     * check leaves the dialog open.
     */
    private void onSaveClicked(View view) {
        boolean shouldSave = false;

        // User has saved their changes, apply accordingly.
        switch (binding.printerConnectionSpinner.getSelectedItemPosition()) {
            case 0: { // None
                shouldSave = true;
                break;
            }
            case 1: { // Bluetooth
                if (selectedMac == null) {
                    Toast.makeText(getContext(), ar.com.soltator.ezturnscast.R.string.no_bluetooth_printer_selected, Toast.LENGTH_LONG).show();
                }
                else {
                    // Selected MAC is not among the paired devices, inform of this.
                    if (findSelectedPosition() < 0) {
                        Toast.makeText(getContext(), ar.com.soltator.ezturnscast.R.string.no_bluetooth_printer_selected, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // With no spinner selection in this session, the stored MAC and name are
                        // kept and only the connection type is saved.
                        if (selectedName != null) {
                            settings.setPrinterMac(selectedMac);
                            settings.setPrinterName(selectedName);
                        }
                        shouldSave = true;
                    }
                }
                break;
            }

            case 2: { // Network
                // Get and apply IP address and port.
                final String ipStr = binding.networkPrinterSettings.ipAddressEdit.getText().toString();
                // An invalid address marks the field with an error. A port that is not a number,
                // or falls outside 1 to 65535, just leaves the dialog open without a message.
                // Example: "9100" is saved, while "70000" and "abc" are not.
                if (AppUtils.isValidIp(ipStr)) {
                    final String printerIp = AppUtils.normalizeIp(ipStr);  // Normalize IP string
                    try {
                        final int printerIpPort = Integer.parseInt(binding.networkPrinterSettings.portEdit.getText().toString());
                        // Validate IP Port number.
                        if (printerIpPort <= 0 || printerIpPort > 65535) {

                        }
                        else {
                            shouldSave = true;
                            // The address is stored in its normalized form, not as typed.
                            settings.setPrinterIpAddress(printerIp);
                            settings.setPrinterPortNumber(printerIpPort);
                        }
                    } catch (NumberFormatException e) {
                        // Invalid port number.
                    }
                }
                else {
                    binding.networkPrinterSettings.ipAddressEdit.setError(getString(R.string.invalid_ip_error));
                }
                break;
            }

            case 3: { // Serial
                // Serial always passes; the four spinner positions are saved as they are.
                shouldSave = true;
                settings.setPrinterSerialBauds(binding.serialPrinterSettings.baudSpinner.getSelectedItemPosition());
                settings.setPrinterSerialBits(binding.serialPrinterSettings.bitsSpinner.getSelectedItemPosition());
                settings.setPrinterSerialParity(binding.serialPrinterSettings.paritySpinner.getSelectedItemPosition());
                settings.setPrinterSerialStopBits(binding.serialPrinterSettings.stopBitsSpinner.getSelectedItemPosition());
                break;
            }

            case 4: {// USB
                // The USB adapter is also the spinner's item listener, so it tracks the current
                // pick; null means no device is selected.
                Pair<Integer,Integer> vidPid = usbAdapter.getSelectedDevice();
                if (vidPid != null){
                    settings.setPrinterUsbVidPid(vidPid);
                    shouldSave = true;
                }
                else {
                    Toast.makeText(getContext(), R.string.no_printer, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        if (shouldSave) {
            // Stores the spinner position, so positions 0 to 4 must keep the order None,
            // Bluetooth, Network, Serial, USB used by the switch above.
            settings.setPrinterConnectionType(binding.printerConnectionSpinner.getSelectedItemPosition());
            dismiss();
        }
    }

    private void setupPrinterList() {
        // Rebuilt on every onResume, so devices paired through the Bluetooth settings link show up
        // when the user comes back.
        printerList = BluetoothHelper.getInstance().listBondedDevices();
        if (printerList != null) {
            // Rows show name and MAC on two lines, or the text_none label for the null 'None' row;
            // the drop-down reuses the same view.
            adapter = new ArrayAdapter<Pair<String, String>>(getContext(), R.layout.simple_unselectable_list_item_2, R.id.text1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View list_item = convertView;
                    // Rows may be recycled, and every branch below sets all three visibilities, so
                    // a reused row never keeps the previous row's state.
                    if (null == list_item) {
                        LayoutInflater oInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        list_item = oInflater.inflate(R.layout.simple_unselectable_list_item_2, null);
                    }

                    Pair<String, String> item = getItem(position);

                    TextView textViewNone = (TextView) list_item.findViewById(R.id.text_none);
                    TextView textView1 = (TextView) list_item.findViewById(R.id.text1);
                    TextView textView2 = (TextView) list_item.findViewById(R.id.text2);

                    // Check for empty 'none' list item
                    if (item == null) {
                        textView1.setVisibility(View.INVISIBLE);
                        textView2.setVisibility(View.INVISIBLE);
                        textViewNone.setVisibility(View.VISIBLE);
                    } else {
                        textViewNone.setVisibility(View.INVISIBLE);
                        textView1.setVisibility(View.VISIBLE);
                        textView2.setVisibility(View.VISIBLE);
                        textView1.setText(item.first);       // Name
                        textView2.setText(item.second);      // MAC
                        textView2.setTextColor(ContextCompat.getColor(getContext(), R.color.Gray));
                    }

                    return list_item;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return getView(position, convertView, parent); // Use getView to display the item in the popup
                }
            };

            adapter.add(null);          // First row is empty, used for 'None'
            adapter.addAll(printerList);
            adapter.setDropDownViewResource(R.layout.simple_unselectable_list_item_2);
            binding.bluetoothPrinterSettings.printerSpinner.setAdapter(adapter);

            // Runs after onViewCreated has loaded selectedMac from Settings, so the saved printer
            // is preselected; the spinner's listener then fills selectedName.
            int position = findSelectedPosition();
            if (position != -1) {
                binding.bluetoothPrinterSettings.printerSpinner.setSelection(position + 1);     // Offset for "none" entry
            }
        }
        else {
            // No paired device list available.
            adapter = null;
            // Without an adapter the spinner is empty, so no Bluetooth printer can be picked and
            // saving Bluetooth reports that none is selected.
            binding.bluetoothPrinterSettings.printerSpinner.setAdapter(adapter);
        }
        binding.bluetoothPrinterSettings.printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 0 is the 'None' row and clears both fields.
                if (position > 0) {
                    selectedMac = printerList.get(position - 1).second;         // Printer list offset for "none" entry
                    selectedName = printerList.get(position - 1).first;
                }
                else {
                    selectedMac = null;
                    selectedName = null;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The caller becomes the target fragment and receives onDialogDismissed if it implements
     * DialogDismissListener. Nothing is shown when the fragment has no activity.
     */
    public static void showDialog(Fragment callingFragment) {
        // Get reference to calling activity
        final FragmentActivity activity = callingFragment.getActivity();
        if (activity != null) {
            final SelectPrinterDialog dialog = new SelectPrinterDialog();
            dialog.setTargetFragment(callingFragment, 0);
            dialog.show(activity.getSupportFragmentManager(), "SelectPrinterFragment");
        }
    }

    @Override
    public void dismiss() {
        // Only explicit dismiss() calls reach this code: Cancel, a successful save, or missing
        // settings. dismissAllowingStateLoss, used for a locked connection type, bypasses it and
        // notifies no one.
        super.dismiss();
        FragmentActivity activity = getActivity();
        final Fragment targetFragment = getTargetFragment();
        // Notify the target fragment, or else the activity, that the dialog was dismissed.
        if (targetFragment instanceof DialogDismissListener) {
            ((DialogDismissListener) targetFragment).onDialogDismissed(getDialog());
        }
        else if (activity instanceof DialogDismissListener) {
            ((DialogDismissListener) activity).onDialogDismissed(getDialog());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are fetched here, before onViewCreated, which closes the dialog if this is
        // null.
        settings = Settings.instance;

        // Cleanup layout
        Dialog hostDialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, so the title and rounded
        // background apply only in dialog mode.
        if (hostDialog != null) {
            hostDialog.setTitle(getString(R.string.select_printer));
            if (hostDialog.getWindow() != null) {
                hostDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
            }
        }

        // Inflate the layout for this fragment
        binding = PrinterSelectDialogBinding.inflate(getLayoutInflater());
        return  binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupPrinterList();
    }

    @Override
    public void onStop() {
        // connectionAdapter is still null if onViewCreated returned early because settings were
        // missing.
        if (connectionAdapter != null) {
            connectionAdapter.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (settings == null) {
            // No settings available, close the dialog.
            dismiss();
            return;
        }

        final Context context = requireContext();

        // Bluetooth 'Settings' link
        selectedMac = settings.getPrinterMAC();
        ClickableSpan openBluetoothSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openBluetoothSettings(getActivity());
            }
        };
        // Turns the hint text into a link that opens the system Bluetooth settings, where a
        // printer can be paired.
        AppUtils.applyLinkSpans(binding.bluetoothPrinterSettings.hintText,
                new ClickableSpan[] { openBluetoothSpan });

        // Get saved IP and port settings and populate edit fields.
        binding.networkPrinterSettings.ipAddressEdit.setText(settings.getPrinterIPAddress());
        binding.networkPrinterSettings.portEdit.setText(String.format(Locale.getDefault(), "%d", settings.getPrinterPortNumber()));

        //Init the usb adapter
        List<UsbDevice> allDevices = UsbDeviceScanner.listDevices(requireContext());
        usbAdapter = new UsbDeviceAdapter(context, android.R.layout.two_line_list_item, allDevices);
        usbAdapter.setDropDownViewResource(android.R.layout.two_line_list_item);
        binding.usbPrinterSettings.usbSpinner.setAdapter(usbAdapter);
        binding.usbPrinterSettings.usbSpinner.setPrompt(context.getString(R.string.usb));
        binding.usbPrinterSettings.usbSpinner.setOnItemSelectedListener(usbAdapter);

        Pair<Integer, Integer> vidPid = settings.getPrinterUsbVidPid();
        if (vidPid != null){
            // selectDevice returns the spinner index matching the saved vendor and product IDs.
            int index = usbAdapter.selectDevice(vidPid);
            binding.usbPrinterSettings.usbSpinner.setSelection(index);
        }
        // Select printer connection type
        connectionAdapter = new PrinterConnectionAdapter(getActivity(), UserDataStore.getLocalStore());
        binding.printerConnectionSpinner.setAdapter(connectionAdapter);
        binding.printerConnectionSpinner.setPrompt(getContext().getString(R.string.connection));
        binding.printerConnectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a locked type closes the dialog without saving and calls
                // ActivityUtils.openSubscription instead of showing a panel.
                if (connectionAdapter.isTypeLocked(position)) {
                    dismissAllowingStateLoss();
                    ActivityUtils.openSubscription((AppCompatActivity) requireActivity());
                }
                else {
                    // Each position shows the flipper child with the same index.
                    switch (position) {
                        case 0: // None
                            binding.printerSettingsFlipper.setDisplayedChild(0);
                            break;
                        case 1: // Bluetooth
                            binding.printerSettingsFlipper.setDisplayedChild(1);
                            break;
                        case 2: // Network
                            binding.printerSettingsFlipper.setDisplayedChild(2);
                            break;
                        case 3: // Serial
                            binding.printerSettingsFlipper.setDisplayedChild(3);
                            break;
                        case 4: // USB
                            binding.printerSettingsFlipper.setDisplayedChild(4);
                            break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Set after the listener is attached, so the saved type's panel is shown; if that type is
        // now locked, the listener closes the dialog instead.
        binding.printerConnectionSpinner.setSelection(settings.getPrinterConnectionType());


        // Needs binding inflated and settings non-null, both guaranteed by this point.
        populateSerialSpinners();

        // OK & Cancel buttons
        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        binding.okButton.setOnClickListener(this::onSaveClicked);
    }

};
