// Plain stand-in for Anko's alert builder implementation (org.jetbrains.anko, not served here),
// written from the app's calls. It wraps a real android.app.AlertDialog.Builder: every setter is
// passed on to it, button and item callbacks receive the dialog; build() creates a new AlertDialog
// from the current settings and show() creates one and shows it.
package org.jetbrains.anko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

final class DialogAlertBuilder implements AlertBuilder<DialogInterface> {

    private final AlertDialog.Builder builder;
    private int titleResource;
    private CharSequence message;
    private int messageResource;
    private View customView;

    DialogAlertBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Anko's builder throws from the getters of titleResource, message, messageResource and
     * customView; this stub returns the last value set, or 0 or null.
     */
    @Override public int getTitleResource() { return titleResource; }

    @Override public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
        builder.setTitle(titleResource);
    }

    @Override public CharSequence getMessage() { return message; }

    @Override public void setMessage(CharSequence message) {
        this.message = message;
        builder.setMessage(message);
    }

    @Override public int getMessageResource() { return messageResource; }

    @Override public void setMessageResource(int messageResource) {
        this.messageResource = messageResource;
        builder.setMessage(messageResource);
    }

    @Override public View getCustomView() { return customView; }

    @Override public void setCustomView(View customView) {
        this.customView = customView;
        builder.setView(customView);
    }

    @Override
    public void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void items(List<? extends CharSequence> items,
                      Function2<? super DialogInterface, ? super Integer, Unit> onItemSelected) {
        // Items stay CharSequences here, unlike Anko's builder, which passes them on as strings.
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> onItemSelected.invoke(dialog, which));
    }

    @Override public DialogInterface build() { return builder.create(); }

    @Override public DialogInterface show() { return builder.show(); }
}
