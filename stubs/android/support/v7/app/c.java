/*
 * Stand-in for the Support Library's obfuscated AlertDialog (android.support.v7.app.c) and its
 * Builder (c.a), which no registry serves. It builds a platform android.app.AlertDialog from the
 * fields and calls the app makes.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** Builder. Its parameters sit in field a, which the app reads and writes directly. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Message. */
        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Positive button (OK) with this listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.r = listener;
            return this;
        }

        /** Custom content. */
        public a a(View view) {
            a.w = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            Params p = a;
            if (p.f != null) {
                dialog.setTitle(p.f);
            }
            if (p.h != null) {
                dialog.setMessage(p.h);
            }
            if (p.w != null) {
                dialog.setView(p.w);
            }
            if (p.i != null) {
                dialog.setButton(BUTTON_POSITIVE, p.i, p.j);
            }
            if (p.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, p.l, p.n);
            }
            dialog.setOnCancelListener(p.r);
            return dialog;
        }
    }

    /** The builder's parameters: a context, title f, message h, buttons i/j and l/n, cancel r, view w. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener r;
        public View w;

        Params(Context context) {
            a = context;
        }
    }
}
