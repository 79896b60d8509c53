/*
 * Checks the main screen's connection indicator. It must stay in the disconnected colour while the
 * running instrument answers with a serial other than the saved one, and turn to the connected
 * colour once the matching serial is saved through the serial dialog.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Alone in its class: the app's broadcast listener reports to the first MainActivity of a process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectStatusTest {
    private final Phone phone = new Phone();

    @After
    public void cleanUp() {
        phone.cleanUp();
    }

    /**
     * Samples the centre pixel of the drawn view and accepts it when red and green each lie within
     * 40 of the expected colour. Blue is not compared.
     */
    private boolean shows(ImageView status, int colour) {
        int c = phone.draw(status).getPixel(status.getWidth() / 2, status.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(colour)) < 40 && Math.abs(Color.green(c) - Color.green(colour)) < 40;
    }

    @Test
    public void statusTurnsConnectedOnlyWhenTheInstrumentSendsTheSavedSerial() throws Exception {
        Phone.saveSerial("999999");
        phone.instrument("000001");
        phone.launch();
        ImageView status = phone.view("connect_status");
        int disconnected = 0xFFC62828;
        int connected = 0xFF2E9E44;
        assertTrue(phone.waitFor(() -> shows(status, disconnected), 5));
        // Idles four more seconds so that a late wrong connection would have time to show before
        // the second check.
        phone.idle(4);
        assertTrue("another serial is not this instrument", shows(status, disconnected));

        // edit opens the serial field, types and taps again, and ok accepts the save dialog.
        phone.edit("btn_Serial", "serial", "000001");
        phone.ok();
        assertTrue(phone.waitFor(() -> shows(status, connected), 10));
    }
}
