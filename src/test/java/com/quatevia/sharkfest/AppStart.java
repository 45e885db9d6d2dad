package com.quatevia.sharkfest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, its host here, and plays the lines of the file named
 * by -Dscript. Not a test; the README's test command leaves it out. A line is a plugin call
 * ("ACTION JSON-ARRAY") or a host event: back, pause, resume, restart, link URL, tap N,
 * swipe left, swipe right, wait SECONDS. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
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
                case "wait": app.waitSeconds(Double.parseDouble(argument)); break;
                default:
                    if (app.call(words[0], argument.isEmpty() ? "[]" : argument) == null) {
                        System.out.println("  (no answer)");
                    }
            }
            report(app);
        }
    }

    private static void report(AppDriver app) {
        System.out.println("  page: " + (app.activity.isFinishing() ? "(activity finished)" : app.shownPage()));
        for (String error : app.newErrors()) {
            System.out.println("  logged error: " + error);
        }
    }
}
