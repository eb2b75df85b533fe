/*
 * Loads the activity class by its simple name under the ui package and drives it through its
 * lifecycle in Robolectric. It then walks the decor view depth-first, printing visible text views,
 * and draws the laid-out decor view into a bitmap saved as PNG. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package com.zallara.android.custapplib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: builds its launcher activity (or -Dactivity=Name of ui/),
 * prints the text of every visible view and saves the screen as target/screen.png.
 * Not a test: it asserts nothing. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // For example, -Dactivity=OpeningSplash loads
        // com.zallara.android.custapplib.ui.OpeningSplash. asSubclass throws ClassCastException
        // when the class is not an Activity.
        String name = System.getProperty("activity", "LoginActivity");
        Class<? extends Activity> type = Class.forName("com.zallara.android.custapplib.ui." + name)
                .asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so the views are laid
        // out and have a size.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // The size comes from the layout pass, and Bitmap.createBitmap throws
        // IllegalArgumentException when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, and try-with-resources closes the file even when
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of a hidden view, including children that are
        // themselves marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with the hint "Email" prints "(Email)". With neither text nor a hint,
            // nothing follows the colon. Newlines become " / ", so each view takes one output
            // line.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            System.out.println(view.getClass().getSimpleName() + ": " + shown.replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
