/*
 * Selectable subscription plan card: a ConstraintLayout that inflates a plan item layout, reads a
 * SKU from its XML attributes, and fills the title, limits and a formatted price from the store's
 * SKU details and the BillingManager edition for that SKU. Touches never reach the children:
 * onInterceptTouchEvent takes them all, onTouchEvent turns a finished tap into performClick, and
 * performClick checks the inner radio button, whose change listener swaps the card's background.
 * Hosts read the state through isChecked and getSKU and can change it with setChecked or
 * setEnabled.
 */
package ar.com.soltator.ezturnscast.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.billing.BillingManager;

import com.android.billingclient.api.SkuDetails;

import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;

import attributes.Styleables;

import ui.binding.PlanTierItemBinding;

public class SubscriptionButton extends ConstraintLayout{
    private PlanTierItemBinding binding;
    /**
     * Empty until bindAttributes reads the attribute; it then serves as the key for both the store
     * lookup and the editions map.
     */
    private String sku = "";

    public SubscriptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindAttributes(context, attrs, 0);
    }

    private void bindAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.subscriptionButton, defStyleAttr, 0);

        //get text from XML
        try
        {
            // Index 2 of the styleable holds the SKU that keys both lookups below.
            sku = attrsArray.getString(2);
            attrsArray.getString(3);
            attrsArray.getString(0);
            attrsArray.getString(1);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if a read throws.
            attrsArray.recycle();
        }

        //inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        binding = PlanTierItemBinding.inflate(inflater);
        View root = binding.getRootView();
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(root);

        //get details from store
        SkuDetails skuDetails = (SkuDetails) UserDataStore.getLocalStore().getSkuDetails().get(sku);
        BillingManager.Edition edition = BillingManager.editions.get(sku);

        //Get the price of the tier
        String price = null;
        // Texts are filled only when the store has a price for this SKU and a matching edition
        // exists; otherwise the inflated defaults remain.
        if (skuDetails != null)
            price = skuDetails.getPrice();

        if (price != null)
        {
            //Attempt to split the price into its numeric and code components
            List<String> segments = splitPrice(price);

            //set some details from the store
            if (edition != null)
            {
                binding.tvTitle.setText(edition.titleRes);
                String caption;
                // The singular caption is used only when both maxima are exactly 1; for example, 1
                // window and 3 services uses the plural form.
                if (edition.maxWindows == 1 && edition.maxServices == 1)
                    caption = context.getString(R.string.sub_maximums_single_placeholder, edition.maxWindows, edition.maxServices);
                else
                    caption = context.getString(R.string.sub_maximums_many_placeholder, edition.maxWindows, edition.maxServices);
                binding.tvCaption.setText(caption);

                Spanned details;
                // FROM_HTML_MODE_LEGACY needs API 24 (N); older versions use the single-argument
                // fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    details = Html.fromHtml(context.getString(R.string.sub_monthly_price_placeholder, segments.get(0), segments.get(1), segments.get(2), segments.get(3)), Html.FROM_HTML_MODE_LEGACY);
                else
                    details = Html.fromHtml(context.getString(R.string.sub_monthly_price_placeholder, segments.get(0), segments.get(1), segments.get(2), segments.get(3)));
                binding.tvDetails.setText(details, TextView.BufferType.SPANNABLE);
            }
        }

        //add listener to radio button
        binding.selectedRadio.setOnCheckedChangeListener((buttonView, isChecked) -> updateSelectionBackground(root, buttonView, isChecked));
    }

    /**
     * Digits and both common separators count as part of the number, so "1.234,56" forms a single
     * numeric run.
     */
    private static boolean isPriceCharacter(char c)
    {
        return Character.isDigit(c) || c=='.' || c==',';
    }

    private static void updateSelectionBackground(View view, CompoundButton buttonView, boolean isChecked)
    {
        // A resource id of 0 clears the background, so an unchecked card has no background.
        int background = isChecked ? R.drawable.bg_selected_subscription_radio_button : 0;
        view.setBackgroundResource(background);
    }

    /**
     * Always returns four strings: text before the number, integer part, fraction part, and text
     * after the number. It splits where the first run of price or non-price characters ends. For
     * example, "$1.99" with '.' as the locale separator splits at 1 and gives ["$", "1", "99",
     * ""], while "1,99 €" with ',' gives ["", "1", "99", "€"].
     */
    private static List<String> splitPrice(String price)
    {
        List<String> segments = new LinkedList<>();
        String trimmed = price.trim();
        boolean temp = isPriceCharacter(trimmed.charAt(0));
        int splitPosition;
        for (splitPosition = 1; splitPosition < trimmed.length(); ++splitPosition)
        {
            if (temp != isPriceCharacter(trimmed.charAt(splitPosition)))
                break;
        }

        if (splitPosition < trimmed.length())
        {
            // The separator comes from the default locale and is escaped with a backslash because
            // split takes a regular expression; only the first two pieces are kept.
            String decimal = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
            String str1;
            String[] pieces;
            if (temp)
            {
                segments.add("");

                str1 = trimmed.substring(0, splitPosition).trim();
                pieces = str1.split("\\"+decimal);
                segments.add(pieces.length > 1 ? pieces[0] : str1);
                segments.add(pieces.length > 1 ? pieces[1] : "");

                segments.add(trimmed.substring(splitPosition).trim());
            }
            else
            {
                segments.add(trimmed.substring(0, splitPosition).trim());

                str1 = trimmed.substring(splitPosition).trim();
                pieces = str1.split("\\"+decimal);
                segments.add(pieces.length > 1 ? pieces[0] : str1);
                segments.add(pieces.length > 1 ? pieces[1] : "");

                segments.add("");
            }
        }
        else
        {
            // With no boundary found, as in "199", the whole text becomes the integer part: ["",
            // "199", "", ""].
            segments.add("");
            segments.add(trimmed);
            segments.add("");
            segments.add("");
        }

        return segments;
    }

    public boolean isChecked()
    {
        return binding.selectedRadio.isChecked();
    }

    public String getSKU()
    {
        return this.sku;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // ACTION_DOWN must return true, or the MOVE and UP events that follow in the gesture are
        // not delivered here.
        boolean handled = true;
        if (event.getAction() != MotionEvent.ACTION_DOWN)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // A finished tap anywhere on the card counts as a click.
                performClick();
            }
            else
            {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Override the performClick since we don't care where in the view the touch
     * occurred we want to check the radio anyway
     */
    @Override
    public boolean performClick() {
        super.performClick();
        // The radio is only ever checked here, never unchecked; unchecking goes through
        // setChecked.
        if (this.isEnabled()) binding.selectedRadio.setChecked(true);
        return true;
    }

    public void setChecked(boolean isChecked)
    {
        binding.selectedRadio.setChecked(isChecked);
    }

    /**
     * Updates the enable state of this button and its children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Children of the inflated root are updated along with the card itself, so the radio and
        // texts also show the disabled look.
        ViewGroup vg = binding.getRootView();
        for (int i = 0; i < vg.getChildCount(); ++i)
        {
            vg.getChildAt(i).setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercept all touch events so the children never handle them
        return true;
    }
}
