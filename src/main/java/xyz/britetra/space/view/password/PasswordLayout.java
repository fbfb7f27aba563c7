/*
 * Collects a six-digit numeric code through an invisible EditText and mirrors it into a row of six
 * square TextViews. The constructor adds the 1x1 input first and the cells after it. It then hooks
 * a TextWatcher whose afterTextChanged hands the whole current text to onCodeChanged, which
 * redraws every cell and notifies the listener. Tapping the row focuses the input and asks for the
 * soft keyboard. clearPassword empties the input, which goes through the same watcher path.
 */
package xyz.britetra.space.view.password;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.britetra.space.R;

/**
 * Row of digit cells fed by a hidden numeric input. Every edit is reported, and the code is
 * reported complete once all cells are filled. Cells show a dot for each entered digit.
 */
public class PasswordLayout extends LinearLayout {

    public static final int CODE_LENGTH = 6;

    private final EditText input;
    private final TextView[] cells = new TextView[CODE_LENGTH];
    private PasswordLayoutListener listener;

    public PasswordLayout(Context context) {
        this(context, null);
    }

    public PasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps the text at CODE_LENGTH, so onCodeChanged never sees more than
        // six characters and the completion check can compare with ==.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        input.setBackground(null);
        // Transparent text and no cursor keep the 1x1 input invisible while it still holds focus
        // and receives the keyboard's digits.
        input.setTextColor(Color.TRANSPARENT);
        input.setCursorVisible(false);
        addView(input, new LayoutParams(1, 1));
        int size = getResources().getDimensionPixelSize(R.dimen.dp_40);
        int gap = getResources().getDimensionPixelSize(R.dimen.dp_8);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(getResources().getColor(R.color.black_ff333333));
            cell.setTextSize(18);
            cell.setBackgroundResource(R.drawable.background_code_cell);
            LayoutParams lp = new LayoutParams(size, size);
            // Every cell but the first gets a left gap, so with dp_40 cells and dp_8 gaps the row
            // is six cells plus five gaps wide.
            lp.leftMargin = i == 0 ? 0 : gap;
            addView(cell, lp);
            cells[i] = cell;
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onCodeChanged(s.toString());
            }
        });
        setOnClickListener(v -> showKeyboard());
    }

    private void onCodeChanged(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            // Each pass rewrites all six cells. With code "123", cells 0 to 2 show getCellText's
            // value and cells 3 to 5 are blanked, which also clears trailing cells after a
            // deletion.
            cells[i].setText(i < code.length() ? getCellText(code.charAt(i)) : "");
        }
        if (listener != null) {
            listener.onPasswordChange(code);
            // Completion fires on every change that leaves exactly six characters, after
            // onPasswordChange. With no listener set the cells still update but nothing is
            // reported.
            if (code.length() == CODE_LENGTH) {
                listener.onPasswordComplete(code);
            }
        }
    }

    /**
     * What a cell shows for an entered digit.
     */
    protected String getCellText(char digit) {
        return "\u25CF";
    }

    private void showKeyboard() {
        // Focus comes first so the input is the view the keyboard attaches to when showSoftInput
        // runs.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, 0);
        }
    }

    public void clearPassword() {
        // Setting empty text runs the watcher, blanking all cells and calling onPasswordChange
        // with an empty string.
        input.setText("");
    }

    public void setPwdChangeListener(PasswordLayoutListener listener) {
        this.listener = listener;
    }

    public interface PasswordLayoutListener {
        void onPasswordInvalid();

        void onPasswordComplete(String psw);

        void onPasswordChange(String psw);
    }
}
