/*
 * Builds a themed dialog from resources looked up by name at run time. Builder collects a title,
 * either a message or a custom view, and up to two button texts, each with a DialogInterface
 * listener. create() resolves the style, layout and view ids in the app's own package, inflates
 * the layout, fills it and hides each button that has no text. A click on a shown button goes to
 * its listener together with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Setters called
 * after create() don't affect a dialog that has already been built.
 */
package com.welnoria.fire.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnoria.fire.utils.LoggerTool;

/**
 * create() uses the theme constructor and passes the style id it resolved; a style id of 0 leaves
 * the platform's default dialog theme in place.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Every field stays null until its setter runs, and create() reads them as they are at that
     * moment, so setters can be called in any order.
     */
    public static class Builder {

        private static final String TAG = "Builder";

        private Context context;
        private String title;
        private String message;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The cast relies on getText returning a String, as it does for a string resource
            // without styling markup; the other int overloads rely on the same thing.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Calling this again replaces both the text and the listener. A null listener still shows
         * the button but gives it no click handler.
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * The layout must contain views named cyhd_title, cyhd_positiveButton, cyhd_negativeButton
         * and cyhd_message, plus a LinearLayout named cyhd_content. The casts below assume exactly
         * those view types.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme

            int style = 0;
            int layoutId = 0;
            int textTitleId = 0;
            int textPositiveId = 0;
            int textNegativeId = 0;
            int textMessageId = 0;
            int contentViewId = 0;
            try {
                // getIdentifier returns 0 for a name it cannot find. A style of 0 falls back to
                // the default theme, but a layout id of 0 makes inflate throw. Every view id must
                // resolve for the lookups below to find their views.
                style = context.getApplicationContext().getResources().getIdentifier("Dialog","style", context.getPackageName());
                layoutId = context.getApplicationContext().getResources().getIdentifier("cyhd_dialog_custom_layout","layout", context.getPackageName());
                textTitleId = context.getApplicationContext().getResources().getIdentifier("cyhd_title","id", context.getPackageName());
                textPositiveId = context.getApplicationContext().getResources().getIdentifier("cyhd_positiveButton","id", context.getPackageName());
                textNegativeId = context.getApplicationContext().getResources().getIdentifier("cyhd_negativeButton","id", context.getPackageName());
                textMessageId = context.getApplicationContext().getResources().getIdentifier("cyhd_message","id", context.getPackageName());
                contentViewId = context.getApplicationContext().getResources().getIdentifier("cyhd_content","id", context.getPackageName());
            } catch (Exception e) {
                // The exception is only logged. Any id not reached before it stays 0, and create()
                // carries on with those values.
                LoggerTool.e(TAG, "create: android 获取资源失败");
            }

            final CustomDialog dialog = new CustomDialog(context, style);
            // The layout is inflated without a parent, so its size comes from the LayoutParams
            // given when it is added to the dialog.
            View layout = inflater.inflate(layoutId, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView) layout.findViewById(textTitleId)).setText(title);
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(textPositiveId)).setText(positiveButtonText);
                // Nothing in this code dismisses the dialog on a click. A listener that should
                // close it must call dismiss() on the dialog it receives.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(textPositiveId))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // A button without text is set to GONE rather than left empty, so it also takes up
                // no space in the row.
                layout.findViewById(textPositiveId).setVisibility(
                        View.GONE);
            }
            // set the cancel button, the same way
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(textNegativeId)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(textNegativeId))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(textNegativeId).setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(textMessageId)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(contentViewId))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(contentViewId))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // By this point the message view shows the message if one was set. Otherwise a given
            // contentView has replaced the children of the content container. When both are set,
            // only the message is used.
            dialog.setContentView(layout);
            // The dialog is returned without being shown; the caller has to call show().
            return dialog;
        }
    }
}
