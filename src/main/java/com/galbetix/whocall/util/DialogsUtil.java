package com.galbetix.whocall.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.galbetix.whocall.R;

import java.util.List;

/**
 * Static builders for the app's simple AlertDialogs. Each one shows its dialog at once.
 */
public class DialogsUtil {

    /**
     * An edit field holding text; OK hands what it holds then to the listener, cancel drops it.
     */
    public static void showInputDialog(Context context, String title, int inputType, String text,
                                       final OnInputChangedListener listener) {
        final EditText input = createInput(context, inputType, text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInputChanged(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A list of items; the listener gets the index of the one picked.
     */
    public static void showDropdownDialog(Context context, String title, List<String> items,
                                          DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new String[items.size()]), listener)
                .show();
    }

    /**
     * A message with OK. With a listener, OK runs it and a cancel button is added; without one,
     * OK only closes the dialog. A null message shows the title alone.
     */
    public static void showDialog(Context context, String title, String message,
                                  DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        if (listener != null) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * An edit field holding text, with save (hands the edited text to save), delete (runs delete)
     * and cancel.
     */
    public static void showThreeButtonDialog(Context context, String title, int inputType, String text,
                                             final OnInputChangedListener save,
                                             DialogInterface.OnClickListener delete) {
        final EditText input = createInput(context, inputType, text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save.onInputChanged(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_delete, delete)
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private static EditText createInput(Context context, int inputType, String text) {
        EditText input = new EditText(context);
        input.setInputType(inputType);
        if (text != null) {
            input.setText(text);
            input.setSelection(text.length());
        }
        return input;
    }
}
