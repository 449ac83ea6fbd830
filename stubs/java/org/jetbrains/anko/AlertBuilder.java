// Plain stand-in for Anko's AlertBuilder (org.jetbrains.anko, not served here), written from the
// app's calls. It configures an alert dialog: title/message (text or resource), a custom view,
// positive/negative buttons, a list of items; build() creates the dialog, show() creates and shows it.
// Written in Java so Kotlin sees both `titleResource = x` and `setTitleResource(x)`.
package org.jetbrains.anko;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Fewer members than Anko's AlertBuilder: no ctx, title text, icon, isCancelable or neutral
 * button.
 */
public interface AlertBuilder<D extends DialogInterface> {

    int getTitleResource();

    void setTitleResource(int titleResource);

    CharSequence getMessage();

    void setMessage(CharSequence message);

    int getMessageResource();

    void setMessageResource(int messageResource);

    View getCustomView();

    void setCustomView(View customView);

    void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void items(List<? extends CharSequence> items,
               Function2<? super DialogInterface, ? super Integer, Unit> onItemSelected);

    D build();

    D show();
}
