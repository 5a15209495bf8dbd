package ar.com.soltator.ezturnscast.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * EditText which prevents any selection of text
 * - when user double taps it, this doesn't select any text
 * - when selection is performed programmatically, it isn't shown
 */
public class UnselectableEditText extends TextInputEditText {
    public UnselectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the cursor at the end of the text.
     *
     * @param selectionStart The start offset of the selected region. Or the new
     *                       position of the cursor if there is no selection.
     * @param selectionEnd   The end offset of the selected region. Or the new
     *                       position of the cursor if there is no selection.
     */
    @Override
    public void onSelectionChanged(int selectionStart, int selectionEnd) {
        // Any caret or range not at the end is replaced by a caret at the end. setSelection calls
        // this method again with both offsets equal to the length, and that call reaches super.
        CharSequence text = getText();
        // When getText() is null, the requested offsets pass through to super unchanged.
        if (text != null && (selectionStart != text.length() || selectionEnd != text.length())) {
            setSelection(text.length(), text.length());
        } else {
            super.onSelectionChanged(selectionStart, selectionEnd);
        }
    }
}
