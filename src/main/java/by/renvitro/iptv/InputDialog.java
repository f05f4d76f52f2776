/*
 * Builds a single-line text input dialog but does not show it; the caller must call show on the
 * returned AlertDialog. OK passes non-empty text to the callback, and empty input just closes the
 * dialog. When not cancelable there is no Cancel button, and back presses or outside touches do
 * not dismiss it, so only OK closes it.
 */
package by.renvitro.iptv;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import by.smartbox.player.R;

public class InputDialog {

    public static AlertDialog showInputDialog(Context context, String title, String text, String hint, boolean cancelable, final InputCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflating with the builder's context gives the input view the dialog's theme.
        View v = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_input, null);
        final EditText editText = (EditText) v.findViewById(R.id.text);
        builder.setTitle(title);
        builder.setView(v);

        if (hint != null) {
            editText.setHint(hint);
        }
        editText.setSingleLine();
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                // Empty text or a null callback closes the dialog without reporting anything.
                if (!TextUtils.isEmpty(text) && callback != null) {
                    callback.onInput(text);
                }
            }
        });
        if (cancelable) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.setCancelable(cancelable);

        return builder.create();
    }

    public interface InputCallback {
        void onInput(String text);
    }

}
