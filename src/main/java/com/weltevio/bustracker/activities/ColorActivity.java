/*
 * Edits the app's five theme colours (dark, light, back dark, back light and text) and previews
 * them. The values live in int fields, filled from the instance state after a recreate or from
 * ThemeHelper on a fresh start. Button taps map through their tags to a ColorSlot and open a
 * ColorPickerDialog with that slot's value, while the menu presets set only dark and light.
 * refreshColors repaints the preview after each change, and the fields are written back to
 * ThemeHelper only when the activity finishes.
 */
package com.weltevio.bustracker.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.dialogs.ColorPickerDialog;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.util.Logs;

public class ColorActivity extends BaseActivity
        implements View.OnClickListener {
    protected Button darkButton;
    protected Button lightButton;
    protected Button backDarkButton;
    protected Button backLightButton;
    protected Button textButton;
    ThemeHelper settings;
    private View scrollView;
    private TextView topText;
    private TextView colorsText;

    /**
     * Working copies of the colours; editing changes these fields, not ThemeHelper.
     */
    int darkColor;
    int lightColor;
    int backDarkColor;
    int backLightColor;
    int textColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_color);

        setTitleResource(StringRes.color_title);

        settings = new ThemeHelper(this);

        scrollView = findViewById(ViewIds.scroll_view);

        darkButton = (Button) findViewById(ViewIds.button_color_dark);
        // These tag strings are matched in onClick; a tag changed here must also change there.
        darkButton.setTag("dark");
        darkButton.setOnClickListener(this);

        lightButton = (Button) findViewById(ViewIds.button_color_light);
        lightButton.setTag("light");
        lightButton.setOnClickListener(this);

        backDarkButton = (Button) findViewById(ViewIds.button_color_back_dark);
        backDarkButton.setTag("back_dark");
        backDarkButton.setOnClickListener(this);

        backLightButton = (Button) findViewById(ViewIds.button_color_back_light);
        backLightButton.setTag("back_light");
        backLightButton.setOnClickListener(this);

        textButton = (Button) findViewById(ViewIds.button_color_text);
        textButton.setTag("text");
        textButton.setOnClickListener(this);

        topText = (TextView) findViewById(ViewIds.text_toptext);
        colorsText = (TextView) findViewById(ViewIds.text_colors);

        Button restoreButton = (Button) findViewById(ViewIds.button_restore);
        restoreButton.setOnClickListener(new RestoreColorsListener(this));

        // Instance state takes precedence over the stored settings, so unsaved edits survive
        // rotation.
        if (savedInstanceState != null) {
            darkColor = savedInstanceState.getInt("darkColor");
            lightColor = savedInstanceState.getInt("lightColor");
            backDarkColor = savedInstanceState.getInt("backDarkColor");
            backLightColor = savedInstanceState.getInt("backLightColor");
            textColor = savedInstanceState.getInt("textColor");
        }
        else {
            loadSavedColors();
        }
        // Runs after either source so the preview matches the loaded values.
        refreshColors();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("darkColor", darkColor);
        outState.putInt("lightColor", lightColor);
        outState.putInt("backDarkColor", backDarkColor);
        outState.putInt("backLightColor", backLightColor);
        outState.putInt("textColor", textColor);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saved only when finishing, not on rotation or going to the background. Unsaved edits are
        // kept in the instance state until then. The toast asks for a restart to apply them.
        if (isFinishing()) {
            Logs.toast(this, StringRes.settings_toast_restart);

            // Save colors.
            settings.setDarkColor(darkColor);
            settings.setLightColor(lightColor);
            settings.setBackDarkColor(backDarkColor);
            settings.setBackLightColor(backLightColor);
            settings.setTextColor(textColor);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.color, menu);
        return super.onCreateOptionsMenu(menu);
    }


    // Preview other themes.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.menu_color_blue) {
            // Blue
            setPresetColors("#0D47A1", "#1E88E5");
        }
        else if (id == ViewIds.menu_color_cyan) {
            // Cyan
            setPresetColors("#006064", "#00ACC1");
        }
        else if (id == ViewIds.menu_color_green) {
            // Green
            setPresetColors("#1B5E20", "#43A047");
        }
        else if (id == ViewIds.menu_color_orange) {
            // Orange
            setPresetColors("#E65100", "#FB8C00");
        }
        else if (id == ViewIds.menu_color_purple) {
            // Purple
            setPresetColors("#4A148C", "#8E24AA");
        }
        else if (id == ViewIds.menu_color_red) {
            // Red
            setPresetColors("#B71C1C", "#E53935");
        }
        else if (id == ViewIds.menu_color_black) {
            // Black
            setPresetColors("#212121", "#757575");
        }

        return super.onOptionsItemSelected(item);
    }


    // Pick color when any button is clicked.
    @Override
    public void onClick(View view) {
        // The tags are Strings set in onCreate; an unknown tag falls through all branches and does
        // nothing.
        String tag = (String) view.getTag();
        if (tag.equals("dark")) {
            pickColor(ColorSlot.Dark);
        }
        else if (tag.equals("light")) {
            pickColor(ColorSlot.Light);
        }
        else if (tag.equals("back_dark")) {
            pickColor(ColorSlot.BackDark);
        }
        else if (tag.equals("back_light")) {
            pickColor(ColorSlot.BackLight);
        }
        else if (tag.equals("text")) {
            pickColor(ColorSlot.Text);
        }
    }


    // Load saved color from preference store.
    final void loadSavedColors() {
        darkColor = settings.getDarkColor();
        lightColor = settings.getLightColor();
        backDarkColor = settings.getBackDarkColor();
        backLightColor = settings.getBackLightColor();
        textColor = settings.getTextColor();
    }


    // Called from #onClick.
    private void pickColor(ColorSlot slot) {
        // Use current value from internal variable.
        int color = 0;
        switch (slot) {
            case Dark:
                color = darkColor;
                break;

            case Light:
                color = lightColor;
                break;

            case BackDark:
                color = backDarkColor;
                break;

            case BackLight:
                color = backLightColor;
                break;

            case Text:
                color = textColor;
                break;
        }

        // The listener is given this activity and the slot being edited.
        ColorPickerDialog dialog = new ColorPickerDialog(this, color, new ColorPickedListener(this, slot));
        dialog.setTitle("Pick a color");
        dialog.show();
    }


    // Called from preset theme OptionsItemSelected event.
    private void setPresetColors(String dark, String light) {
        // Only the dark and light colours change; the background and text colours keep their
        // values.
        darkColor = Color.parseColor(dark);
        lightColor = Color.parseColor(light);
        refreshColors();
    }


    // Update preview panel.
    final void refreshColors() {
        // Only these two buttons are painted; the other three colours appear in the text and
        // through applyColors.
        darkButton.setBackgroundColor(darkColor);
        lightButton.setBackgroundColor(lightColor);

        // toHexString prints the full ARGB int, so an opaque colour such as 0xFF0D47A1 shows as
        // "#FF0D47A1", alpha included.
        String sb = "Dark:  #" + Integer.toHexString(darkColor).toUpperCase()
                + "\nLight: #" + Integer.toHexString(lightColor).toUpperCase()
                + "\nBack 1: #" + Integer.toHexString(backDarkColor).toUpperCase()
                + "\nBack 2: #" + Integer.toHexString(backLightColor).toUpperCase()
                + "\nText: #" + Integer.toHexString(textColor).toUpperCase()
                + "\n";

        topText.setTextColor(textColor);

        colorsText.setText(sb);

        // The two background colours are passed with the scroll view so the preview background
        // follows the edits.
        Logs.applyColors(this, scrollView, backDarkColor, backLightColor);
    }
}
