/*
 * Lets the user enter a logo text and pick a country and a language, keeping them in
 * PreferenceHelper under fixed keys. onCreate fixes the order: layout, services, views, adapters,
 * listeners, restored selections, then a text and size refresh. Choosing a language saves the
 * index, switches the resources' locale, records the index in LanguageUtil and reloads the spinner
 * texts in that language. The finish button stores the logo and replaces this screen with the
 * storage screen.
 */
package xyz.britetra.space;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

import xyz.britetra.space.adapter.SpinnerTextAdapter;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.util.LanguageUtil;
import xyz.britetra.space.util.ScreenUtil;

/**
 * Collects the space logo text, country and language. The logo and the chosen indexes are
 * persisted through PreferenceHelper, and the language is applied at once.
 */
public class BritetraSpaceSettingsActivity extends BritetraSpaceBaseActivity implements View.OnClickListener {
    private InputMethodManager inputMethodManager;
    
    private PreferenceHelper settingsStore;

    private ImageButton backButton;

    private TextView logoTitle;
    private EditText logoInput;
    private TextView logoSuffix;
    private TextView logoHint;

    private Spinner countrySpinner;
    private TextView countrySuffix;
    private TextView countryHint;

    private Spinner languageSpinner;
    private TextView languageSuffix;
    private TextView languageHint;

    private Button finishButton;

    /**
     * Each Spinner reports its initial selection through onItemSelected; these flags skip that
     * first call so that restoring a saved index does not write it back or reload the locale.
     */
    private boolean countryInitialized;
    private SpinnerTextAdapter countryAdapter;

    private boolean languageInitialized;
    private SpinnerTextAdapter languageAdapter;

    @Override
    protected void onLayoutRefresh(boolean calledByDataChange) {
        // A refresh triggered by a data change is skipped while the recorded language index is
        // anything other than 0.
        if (calledByDataChange && LanguageUtil.getLanguageIndex() != 0) {
            return;
        }

        if (logoInput != null) {
            Editable editable = logoInput.getText();
            // The finish button is active only when the logo has a non-whitespace character, so an
            // input of "  " keeps it disabled.
            setButtonEnabled(finishButton,
                    editable != null && !TextUtils.isEmpty(editable.toString()) && !editable.toString().trim().isEmpty());
            // Sizes scale with the value computed on the main screen; for example, 2.88 x 30 gives
            // 86.4 px.
            logoInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 30.0f);
        }

        if (logoTitle != null) {
            logoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 24.0f);
            logoTitle.setText(R.string.space_exclusive_logo);
        }

        if (logoSuffix != null) {
            logoSuffix.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 30.0f);
            logoSuffix.setText(R.string.uuid_caps);
        }

        if (logoHint != null) {
            logoHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 13.0f);
            logoHint.setText(R.string.space_exclusive_logo_hint);
        }

        if (countrySuffix != null) {
            countrySuffix.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 24.0f);
            countrySuffix.setText(R.string.respective_country);
        }

        if (countryHint != null) {
            countryHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 13.0f);
            countryHint.setText(R.string.respective_country_hint);
        }

        if (languageSuffix != null) {
            languageSuffix.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 24.0f);
            languageSuffix.setText(R.string.choose_language);
        }

        if (languageHint != null) {
            languageHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 13.0f);
            languageHint.setText(R.string.choose_language_hint);
        }

        if (finishButton != null) {
            finishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 16.0f);
            finishButton.setText(R.string.finish_settings_enter_space);
        }
    }

    private void init() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        settingsStore = PreferenceHelper.getInstance(getApplicationContext());

        countryInitialized = false;
        languageInitialized = false;
    }

    private void bindViews() {
        backButton = findViewById(R.id.britetra_back);

        logoTitle = findViewById(R.id.britetra_space_exclusive_logo_title);
        logoInput = findViewById(R.id.britetra_space_exclusive_logo_input);
        logoSuffix = findViewById(R.id.britetra_space_exclusive_logo_suffix);
        logoHint = findViewById(R.id.britetra_space_exclusive_logo_hint);

        countrySpinner = findViewById(R.id.britetra_respective_country);
        countrySuffix = findViewById(R.id.britetra_respective_country_suffix);
        countryHint = findViewById(R.id.britetra_respective_country_hint);

        languageSpinner = findViewById(R.id.britetra_choose_language);
        languageSuffix = findViewById(R.id.britetra_choose_language_suffix);
        languageHint = findViewById(R.id.britetra_choose_language_hint);

        finishButton = findViewById(R.id.britetra_finish_settings);
    }

    /**
     * A missing key is written as 0. A stored null also reads as 0, which selects the first entry.
     */
    private void restoreSelections() {
        int index = 0;
        if (settingsStore.containsKey("respective_country_index")) {
            Integer temp = settingsStore.getInt("respective_country_index");
            index = temp == null ? 0 : temp;
        } else {
            settingsStore.setInt("respective_country_index", index, true);
        }
        countrySpinner.setSelection(index);

        index = 0;
        if (settingsStore.containsKey("choose_language_index")) {
            Integer temp = settingsStore.getInt("choose_language_index");
            index = temp == null ? 0 : temp;
        } else {
            settingsStore.setInt("choose_language_index", index, true);
        }
        languageSpinner.setSelection(index);

        // index holds the language index at this point, so the saved language is applied as soon
        // as the screen is created.
        applyLocale(index);
    }

    /**
     * Must run before restoreSelections, because setSelection needs an adapter that already holds
     * the items.
     */
    private void setupAdapters() {
        countryAdapter = new SpinnerTextAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.respective_country));
        countrySpinner.setAdapter(countryAdapter);

        languageAdapter = new SpinnerTextAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.choose_language));
        languageSpinner.setAdapter(languageAdapter);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        logoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state follows every edit, including the one made by the trimming
                // below.
                setButtonEnabled(finishButton, s != null && !s.toString().trim().isEmpty());
                // Only the characters just inserted, from start to start + count, are searched for
                // a newline. The text is then cut at its last newline. Since setText triggers this
                // method again, a pasted "a\nb\n" becomes "a\nb" and then "a", so only the text
                // before the first newline is kept.
                if (s != null && s.toString().substring(start, start + count).contains("\n")) {
                    hideKeyboard();
                    String text = s.toString();
                    int pos = text.lastIndexOf("\n");
                    if (pos >= 0) {
                        if (pos == 0) {
                            logoInput.setText("");
                        } else {
                            logoInput.setText(text.substring(0, pos));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Country changes are written with false as the third argument, while the language
                // and logo writes use true.
                if (countryInitialized) {
                    settingsStore.setInt("respective_country_index", position, false);
                } else {
                    countryInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (languageInitialized) {
                    // The locale must change before the string arrays are read again, so that the
                    // spinners and the layout texts come out in the newly chosen language.
                    settingsStore.setInt("choose_language_index", position, true);
                    applyLocale(position);
                    // Reload spinner texts in the new language.
                    countryAdapter.updateItems(
                            getResources().getStringArray(R.array.respective_country));
                    languageAdapter.updateItems(
                            getResources().getStringArray(R.array.choose_language));
                    // Layout refresh.
                    onLayoutRefresh(false);
                } else {
                    languageInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Index 1 selects Locale.CHINA and index 2 selects Locale.US; any other index uses the device
     * default. The resources' configuration is changed in place and the index is recorded in
     * LanguageUtil, which onLayoutRefresh checks.
     */
    private void applyLocale(int index) {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }
        Configuration configuration = getResources().getConfiguration();
        if (configuration != null) {
            Locale newLocale = null;
            switch (index) {
                case 1:
                    newLocale = Locale.CHINA;
                    break;
                case 2:
                    newLocale = Locale.US;
                    break;
                default:
                    newLocale = Locale.getDefault();
                    break;
            }
            if (newLocale != null) {
                configuration.locale = newLocale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                // Static record.
                LanguageUtil.setLanguageIndex(index);
            }
        }
    }

    /**
     * Only clickability and the background colour change; the button stays enabled as a view, so
     * the colour is the visible state.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        if (button != null) {
            button.setClickable(enabled);
            button.setBackgroundColor(getResources().getColor(enabled ? R.color.blue_76ff : R.color.gray_df));
        }
    }

    private void hideKeyboard() {
        if (inputMethodManager != null) {
            // Find the view which has focus.
            View view = getCurrentFocus();
            if (view != null) {
                // Hide keyboard.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate main UI.
        setContentView(R.layout.space_settings_main);
        // Do something for initialization.
        init();
        // Gather views.
        bindViews();
        // Initialize adapters.
        setupAdapters();
        // Set event listeners.
        setListeners();
        // Set pre-selections.
        restoreSelections();
        // Layout.
        onLayoutRefresh(false);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Back does not save the logo text, but spinner choices were already stored when they
            // were selected.
            case R.id.britetra_back:
                finish();
                break;
            case R.id.britetra_finish_settings:
                // The logo is kept with the other settings. This screen finishes after starting
                // the storage screen, so Back from there does not return here.
                settingsStore.setString("space_exclusive_logo", logoInput.getText().toString(), true);
                Intent intent = new Intent(BritetraSpaceSettingsActivity.this, BritetraSpaceStorageActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
