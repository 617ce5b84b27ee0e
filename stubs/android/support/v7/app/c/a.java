package android.support.v7.app.c;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Stand-in for an obfuscated support-library dialog builder that no served library holds,
 * written from its callers in Audio618774; it hands each call on to the support library's
 * AlertDialog.Builder.
 */
public class a {

    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** A dialog that can be cancelled. */
    public a a() {
        builder.setCancelable(true);
        return this;
    }

    /** The message. */
    public a b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** The content view. */
    public a a(View view) {
        builder.setView(view);
        return this;
    }

    /** The positive (OK) button. */
    public a a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /** The negative (Cancel) button. */
    public a b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
        return builder.create();
    }
}
