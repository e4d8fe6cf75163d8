/*
 * Builds CustomDialog through its Builder on a plain Activity and checks the views of its layout,
 * found by resource name. The first test checks the title, message and button texts, and that each
 * button passes its which value to the listener. The second checks that a content view fills the
 * content area and that the positive button is hidden when it has no text.
 */
package com.welnoria.fire.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Ids are looked up by name at run time. getIdentifier returns 0 for an unknown name, and
     * findViewById then gives null.
     */
    private View find(CustomDialog dialog, String name) {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void titleMessageAndButtonsComeFromTheShippedLayout() {
        // A one-element array, so the anonymous listener can record the last which value.
        final int[] clicked = {0};
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                clicked[0] = which;
            }
        };
        CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("Leave").setMessage("Leave the game?")
                .setPositiveButton("OK", click).setNegativeButton("Stay", click).create();
        assertEquals("Leave", ((TextView) find(dialog, "cyhd_title")).getText().toString());
        assertEquals("Leave the game?", ((TextView) find(dialog, "cyhd_message")).getText().toString());
        Button button = (Button) find(dialog, "cyhd_positiveButton");
        assertEquals("OK", button.getText().toString());
        // Clicking each button calls the shared listener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
        button.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        Button cancel = (Button) find(dialog, "cyhd_negativeButton");
        assertEquals("Stay", cancel.getText().toString());
        cancel.performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);
    }

    @Test
    public void noPositiveTextHidesTheButtonAndContentViewStandsForTheMessage() {
        TextView content = new TextView(activity);
        // setPositiveButton is never called, so the positive button is GONE.
        CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("T").setContentView(content).create();
        assertEquals(View.GONE, find(dialog, "cyhd_positiveButton").getVisibility());
        android.widget.LinearLayout body = (android.widget.LinearLayout) find(dialog, "cyhd_content");
        // cyhd_content holds exactly one child, the given view itself.
        assertEquals(1, body.getChildCount());
        assertSame(content, body.getChildAt(0));
    }
}
