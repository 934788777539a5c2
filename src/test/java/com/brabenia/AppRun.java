package com.brabenia;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric creates the Application of the manifest, the launcher
 * activity is launched, and the JS calls of the file named by -Dcalls are played (see JSRunner).
 * Prints one JSON line for each message that reaches JS and each log line of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws Exception {
        String calls = System.getProperty("calls");
        JSRunner runner = new JSRunner(System.out::println);
        runner.launch(null);
        if (calls != null) runner.play(new JSONArray(new String(Files.readAllBytes(Paths.get(calls)))));
    }
}
