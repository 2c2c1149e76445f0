/*
 * Waits up to 30 seconds for WelcomeActivity to finish, then builds MainActivity from the intent
 * it started, so extras such as SECTION carry over. Each wait step pairs a 50 ms idle of the
 * paused main looper with a 50 ms real sleep, so work on other threads also gets wall time.
 */
package com.ixbevo.universalreader.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in its host here, Robolectric. It starts the
 * publisher stand-in server, launches the launcher activity WelcomeActivity, follows it to the
 * main screen, prints what that screen shows and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        PublisherServer server = PublisherServer.start();
        System.out.println("Publisher stand-in: " + server.httpBase() + " and " + server.httpsBase());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!welcome.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the lists load and the images arrive and fade in.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " (SECTION=" + next.getStringExtra("SECTION") + ")");
        print(root, "  ");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent);
        }
    }
}
