/*
 * Drives one start of MainActivity from end to end: server, session, launch, wait, then a
 * recursive walk over the view tree and a drawing of the decor view into a bitmap.
 */
package com.brarovio.mrshopemart;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarovio.mrshopemart.act.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shopserver.ShopServer;

/**
 * The README's start command, not one of the tests: starts the server stand-in and, under
 * Robolectric, the app through its launcher with a seeded user's session, prints what the screen
 * shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the activity, so the view_app request posted in onCreate has a server to
        // reach; the finally below stops it on every path.
        ShopServer server = TestSupport.startServer();
        try {
            // Signing in comes before setupActivity, since the token is read from the preferences
            // when view_app is posted.
            TestSupport.signIn("token-driver");
            // setupActivity takes the activity through create, start and resume.
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            TestSupport.idleUntilAnswered();

            View screen = activity.getWindow().getDecorView();
            System.out.println("The screen shows:");
            print(screen);
            // The bitmap matches the decor view's laid-out size; NATIVE graphics mode makes draw
            // put real pixels into it.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(shot));
            // The target directory must already exist; FileOutputStream does not create it.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot saved to target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so after the menu title each menu button prints as "Button: "
        // followed by its label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
