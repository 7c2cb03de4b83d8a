/*
 * Builds the activity through Host and reports what a user would see. It prints the tab count and
 * selected tab, then every visible text in view-tree order, then draws the decor view into a
 * bitmap. Native graphics mode makes Robolectric produce real pixels, so the PNG shows the drawn
 * screen.
 */
package com.jalretor.en.linea.de.peru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity as the host would, prints what is on screen
 * and writes the window to target/screen.png. Left out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = Host.start();
        TabLayout tabs = host.find(R.id.tabs);
        System.out.println("tabs: " + tabs.getTabCount() + ", selected: " + tabs.getSelectedTabPosition());
        View window = host.activity.getWindow().getDecorView();
        printTexts(window);
        // The bitmap takes the decor view's laid-out size, so the window must already be measured:
        // createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints a TextView only when it and all of its ancestors are visible. It still descends into
     * every group, hidden or not, because hidden children are filtered out by isShown anyway.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
