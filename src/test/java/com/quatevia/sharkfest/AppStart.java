package com.quatevia.sharkfest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric, its host here, and plays the lines of the file named
 * by -Dscript, on the device that -Dqualifiers names (Robolectric qualifiers; its default phone
 * without). Not a test; the README's test command leaves it out. A line is a plugin call
 * ("ACTION JSON-ARRAY") or a host event: back, pause, resume, restart, link URL, tap N,
 * swipe left, swipe right, rotate DEGREES, video show, video hide, wait SECONDS. Lines starting
 * with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private int toastsSeen;

    @Test
    public void run() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        AppDriver app = new AppDriver(line -> System.out.println("  " + line));
        System.out.println("start");
        app.start();
        report(app);

        String script = System.getProperty("script");
        List<String> lines = script == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(script));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "back": app.back(); break;
                case "pause": app.pause(); break;
                case "resume": app.resume(); break;
                case "restart": app.restart(); break;
                case "link": app.link(argument); break;
                case "tap": app.tap(Integer.parseInt(argument)); break;
                case "swipe": app.swipe(argument.equals("left")); break;
                case "rotate":
                    app.rotate(Integer.parseInt(argument));
                    ViewGroup.LayoutParams size = app.activity.findViewById(R.id.flipletWebView).getLayoutParams();
                    System.out.println("  requested orientation: " + ActivityInfo.screenOrientationToString(app.activity.getRequestedOrientation())
                            + ", page web view: " + size.width + " x " + size.height);
                    break;
                case "video":
                    app.video(argument.equals("show"));
                    System.out.println("  video " + (app.videoShown() ? "shown" : "not shown"));
                    break;
                case "wait": app.waitSeconds(Double.parseDouble(argument)); break;
                default:
                    if (app.call(words[0], argument.isEmpty() ? "[]" : argument) == null) {
                        System.out.println("  (no answer)");
                    }
            }
            report(app);
        }
    }

    /** Prints the page shown and what the app handed on since the line before: scripts, activities, toasts, errors. */
    private void report(AppDriver app) {
        System.out.println("  page: " + (app.activity.isFinishing() ? "(activity finished)" : app.shownPage()));
        for (String script : app.scripts) {
            System.out.println("  script: " + (script.length() > 100 ? script.substring(0, 100) + " …" : script));
        }
        app.scripts.clear();
        for (Intent intent; (intent = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (String error : app.newErrors()) {
            System.out.println("  logged error: " + error);
        }
    }
}
