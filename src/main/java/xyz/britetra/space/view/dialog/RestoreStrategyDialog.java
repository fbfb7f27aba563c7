/*
 * Bottom-sheet dialog that asks how a restore should treat existing data and reports the choice
 * through RestoreStrategyListener. The Builder stores an optional text and a listener; build
 * inflates the layout and wires one close icon and three option buttons. Each click first informs
 * the listener, if one is set, and then dismisses the dialog. The window background is made
 * transparent when the dialog starts.
 */
package xyz.britetra.space.view.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import xyz.britetra.space.R;
import xyz.britetra.space.view.BottomDialog;

public class RestoreStrategyDialog extends BottomDialog {

    public RestoreStrategyDialog(@NonNull Context context) {
        super(context, R.style.BottomDialogTheme, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart so the window exists; clearing the default window background
        // leaves only the inflated layout visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * onSelect gets one of three fixed strings chosen in Builder.build; onCancel fires only from
     * the close icon.
     */
    public interface RestoreStrategyListener {
        void onSelect(String type);

        void onCancel();
    }

    public static class Builder {
        public Context context;
        private String userListText;
        private RestoreStrategyListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUserListText(String userListText) {
            this.userListText = userListText;
            return this;
        }

        public Builder setListener(RestoreStrategyListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog. The click lambdas read the builder's listener field when a
         * click happens, not when build runs, so calling setListener after build still changes who
         * is notified.
         */
        public RestoreStrategyDialog build() {
            RestoreStrategyDialog dialog = new RestoreStrategyDialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.restore_strategy_dialog_layout, null);
            ImageView imgView = view.findViewById(R.id.img_close);
            TextView tvUserList = view.findViewById(R.id.tv_user_list);
            TextView tvReplace = view.findViewById(R.id.btn_replace);
            TextView tvJump = view.findViewById(R.id.btn_jump);
            TextView tvMerge = view.findViewById(R.id.btn_merge);
            // A null or empty text leaves whatever text the layout defines for tv_user_list.
            if (!TextUtils.isEmpty(userListText)) {
                tvUserList.setText(userListText);
            }
            imgView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel();
                }
                // The dialog is dismissed even when no listener is set, so a click always closes
                // it.
                dialog.dismiss();
            });
            tvReplace.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect("replace");
                }
                dialog.dismiss();
            });
            tvJump.setOnClickListener(v -> {
                if (listener != null) {
                    // The button with id btn_jump reports "skip".
                    listener.onSelect("skip");
                }
                dialog.dismiss();
            });
            tvMerge.setOnClickListener(v -> {
                if (listener != null) {
                    // The button with id btn_merge reports "combine".
                    listener.onSelect("combine");
                }
                dialog.dismiss();
            });
            dialog.setContentView(view);
            return dialog;
        }
    }
}
