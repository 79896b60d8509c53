package com.example.mq.icheqapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on a phone-sized screen and carries out the user's steps, separated by ';':
 * mvn -q test -Dtest=Start -Dsteps="tap btn_Serial; type serial 000001; tap btn_Serial; ok"
 * Steps: tap ID, type ID TEXT, pick ID N, hold ID N, ok, wait S, shot FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        System.out.println(phone.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] w = step.trim().split(" ", 3);
            switch (w[0]) {
                case "": continue;
                case "tap": phone.tap(w[1]); break;
                case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "pick": phone.pick(w[1], Integer.parseInt(w[2])); break;
                case "hold": phone.hold(w[1], Integer.parseInt(w[2])); break;
                case "ok": phone.ok(); break;
                case "wait": phone.idle(Double.parseDouble(w[1])); break;
                case "shot": phone.shot(w[1]); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("> " + step.trim() + "\n" + phone.describe());
        }
    }
}
