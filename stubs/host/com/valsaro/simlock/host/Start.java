/*
 * The start: runs the app under Robolectric as a device would. It taps the app's icon, then reads
 * one command a line from standard input and prints what the screen shows after each: grant, deny
 * or deny-forever answer the permission request; "menu TITLE" picks an options-menu item; back
 * presses Back; any other line taps the shown view with that text.
 */
package com.valsaro.simlock.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        device.launch();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && device.front() != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            try {
                if (line.equals("grant") || line.startsWith("deny")) {
                    device.answerPermission(line.equals("grant"), line.equals("deny"));
                } else if (line.startsWith("menu ")) {
                    device.menu(line.substring(5));
                } else if (line.equals("back")) {
                    device.back();
                } else if (!line.isEmpty()) {
                    device.tap(line);
                }
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
            System.out.print(device.screen());
        }
        device.server.stop();
    }
}
