// Stand-in for the MDDialog library's confirmation dialog (not served by any registry): built over
// an android.app.AlertDialog whose buttons call the app's View.OnClickListener and then dismiss it.
package cn.carbs.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class MDDialog {

    private final AlertDialog dialog;
    private final Integer primaryTextColor;
    private final int widthMaxDp;

    private MDDialog(AlertDialog dialog, Integer primaryTextColor, int widthMaxDp) {
        this.dialog = dialog;
        this.primaryTextColor = primaryTextColor;
        this.widthMaxDp = widthMaxDp;
    }

    public void show() {
        dialog.show();
        if (primaryTextColor != null) {
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
            for (int w : which) {
                Button button = dialog.getButton(w);
                if (button != null) {
                    button.setTextColor(primaryTextColor);
                }
            }
        }
        Window window = dialog.getWindow();
        if (widthMaxDp > 0 && window != null) {
            float density = dialog.getContext().getResources().getDisplayMetrics().density;
            int maxPx = (int) (widthMaxDp * density);
            if (dialog.getContext().getResources().getDisplayMetrics().widthPixels > maxPx) {
                window.setLayout(maxPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private String[] messages;
        private String title;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private Integer primaryTextColor;
        private int widthMaxDp;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessages(String[] messages) {
            this.messages = messages;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPrimaryTextColor(int color) {
            this.primaryTextColor = color;
            return this;
        }

        public Builder setWidthMaxDp(int widthMaxDp) {
            this.widthMaxDp = widthMaxDp;
            return this;
        }

        public MDDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            if (messages != null) {
                builder.setMessage(TextUtils.join("\n", messages));
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, forward(positiveListener));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, forward(negativeListener));
            }
            return new MDDialog(builder.create(), primaryTextColor, widthMaxDp);
        }

        // The AlertDialog dismisses itself after calling this.
        private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (listener != null) {
                        listener.onClick(((AlertDialog) dialogInterface).getButton(which));
                    }
                }
            };
        }
    }
}
