package com.belvelio.app.ipay;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bea.ipay.activity.LaucherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does (README: "Start the app"): brings up the stand-in servers, gives the app
 * what a phone gives it (AppHost.prepare), launches LaucherActivity under Robolectric, lets it run for
 * -Dstart.seconds (default 5), prints the text on the screen (dialogs included) and saves a screenshot to
 * target/screen.png. Robolectric is the host, so the app runs inside its runner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The app's own threads (its executors, timers) never end, as on a phone: the host ends the process.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.prepare(RuntimeEnvironment.getApplication());
        AppHost.startServers(RuntimeEnvironment.getApplication());
        try {
            Activity shown = AppHost.launch(LaucherActivity.class);
            AppHost.run(1000L * Integer.getInteger("start.seconds", 5));
            shown = AppHost.follow(shown);
            File png = new File("target/screen.png").getAbsoluteFile();
            System.out.println("== Screen of " + shown.getClass().getSimpleName() + " ==");
            View screen = shown.getWindow().getDecorView();
            print(screen);
            Bitmap bitmap = draw(screen, null);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== Dialog ==");
                    View window = dialog.getWindow().getDecorView();
                    print(window);
                    draw(window, bitmap);
                }
            }
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("Screenshot: " + png);
        } finally {
            AppHost.stopServers();
        }
    }

    /** Prints the text of every visible text view (hints of empty fields in brackets). */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text instanceof EditText && text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** Draws a window's view onto the screen bitmap (a dialog centred on it), making the bitmap if it is null. */
    private static Bitmap draw(View view, Bitmap screen) {
        int width = screen == null ? 480 : screen.getWidth();
        int height = screen == null ? 800 : screen.getHeight();
        int exactly = View.MeasureSpec.EXACTLY;
        int atMost = View.MeasureSpec.AT_MOST;
        view.measure(View.MeasureSpec.makeMeasureSpec(width - (screen == null ? 0 : 40), screen == null ? exactly : atMost),
                View.MeasureSpec.makeMeasureSpec(height, screen == null ? exactly : atMost));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap target = screen == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : screen;
        Canvas canvas = new Canvas(target);
        if (screen != null) {
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
        }
        view.draw(canvas);
        return target;
    }
}
