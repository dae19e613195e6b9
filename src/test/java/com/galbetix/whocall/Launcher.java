/*
 * Boots the app inside a Robolectric host, lists the texts visible on its main screen and renders
 * that screen to a PNG. The class-level hook starts the lookup service replacement once and prints
 * the value it returns. Only after that does the test configure the device, build MainActivity,
 * wait for start-up and drain the main looper. The test then walks the view tree for texts and
 * draws it into a fixed 480x800 bitmap.
 */
package com.galbetix.whocall;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbetix.whocall.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a phone would, with Robolectric as the host: the lookup-service
 * replacement on loopback, SIM country "ru", the device providers, then MainActivity with its real
 * AppInfo. Prints the texts on screen and saves target/screens/main.png. Run by name only (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @BeforeClass
    public static void startHost() {
        System.out.println("lookup service replacement at " + AppHost.startLookupService());
    }

    @Test
    public void start() throws Exception {
        AppHost.setUpDevice("ru");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitForStartUp();
        // Running the main looper's pending tasks lets UI work posted during start-up finish
        // before any text is read or drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== main screen texts:");
        printTexts(root);

        // EXACTLY specs force the tree to the bitmap's size, so the layout that draw renders fills
        // the 480x800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // mkdirs creates target/screens when it is absent; its result is ignored, so an existing
        // folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }

    /**
     * Walks depth-first, parent before children. A view that is not VISIBLE returns before
     * recursing, so its whole subtree is skipped. Empty texts are not printed, and an EditText
     * holding text prints too, since it is a TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
