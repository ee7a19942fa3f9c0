/*
 * Runs the whole app in Robolectric for a person at the console. After Host.setUp and Host.launch
 * it parses the -Dsteps property into commands and runs each through Host. After each step it lets
 * the app run a while, then prints the screen's texts, any view intents opened and any new toast.
 * The static toast counter links one print to the next, and the screenshot at the end draws the
 * activity's decor view.
 */
package com.zenrivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app under Robolectric as Android does (App created, MainActivity
 * launched and resumed) after the host setup, starts the site's API stand-in, then carries out the
 * user's steps from -Dsteps (see README), printing the visible texts after each and writing
 * target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        String api = Host.api();
        System.out.println("[host] site API stand-in at " + api);
        Host.launch();
        print("start");
        String steps = System.getProperty("steps", "").trim();
        // An empty property would split into one empty step, so it becomes no steps. Otherwise
        // steps split on semicolons with any spaces around them, as in "tap Log in ; wait 2".
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s*;\\s*")) {
            // $API becomes the address Host.api() returned. The first word is then the command and
            // the rest, spaces and all, its argument.
            String[] s = step.replace("$API", api).split("\\s+", 2);
            String arg = s.length > 1 ? s[1] : "";
            switch (s[0]) {
                case "tap": Host.tap(arg); break;
                case "type": Host.type(arg.split("\\s*=\\s*", 2)[0], arg.split("\\s*=\\s*", 2)[1]); break;
                case "copy": Host.copy(Host.read(arg)); break;
                case "pick": Host.pick(Files.readAllBytes(new File(arg).toPath())); break;
                case "back": Host.back(); break;
                case "restart": Host.restart(); break;
                case "wait": break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            // After each step the app runs for one second of wall time, or the given seconds for
            // wait: "wait 2.5" gives 2.5e9 ns. Each loop pumps the app and passes 100 ms.
            long end = System.nanoTime() + (long) (("wait".equals(s[0]) ? Double.parseDouble(arg) : 1) * 1e9);
            while (System.nanoTime() < end) {
                Host.pump();
                Host.pass(100);
            }
            print(step);
        }
        screenshot(new File("target/screen.png"));
    }

    private static int toasts;

    /** The visible texts, then the addresses the app handed to the device and the toast shown. */
    private static void print(String step) {
        System.out.println("── " + step + " ──");
        System.out.print(Host.screen());
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()))
                System.out.println("[host] opens " + intent.getData() + (intent.getType() == null ? "" : " (" + intent.getType() + ")"));
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static void screenshot(File file) throws Exception {
        View root = Host.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screenshot: " + file);
    }
}
