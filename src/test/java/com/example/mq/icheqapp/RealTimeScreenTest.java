/*
 * Drives the real-time screen mirror against the stub instrument under Robolectric. Setup saves
 * serial 000001 and starts a stub instrument for it. It then launches the app, waits up to 10 s
 * for MainActivity.bFindServerCE, opens the mirror and taps refresh; the label turning to 停止 shows
 * that receiving began. Tests read drawn pixels through shown(), and read the stub's open
 * connection count and recorded touches.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubs.Instrument;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeScreenTest {
    private final Phone phone = new Phone();
    private Instrument instrument;
    private View screen;
    private Button refresh;

    @Before
    public void openTheMirror() throws Exception {
        Phone.saveSerial("000001");
        instrument = phone.instrument("000001");
        phone.launch();
        assertTrue(phone.waitFor(() -> MainActivity.bFindServerCE, 10));
        phone.tap("btn_RealTime_Screen");
        screen = phone.drawn();
        refresh = phone.view("btn_refresh");
        phone.tap("btn_refresh");
        assertEquals("停止", refresh.getText().toString());
    }

    @After
    public void cleanUp() {
        phone.cleanUp();
    }

    /** The colour shown where the instrument's pixel x, y lands: 4.5 times larger from 20, 400. */
    private int shown(int x, int y) {
        // Each instrument pixel is drawn as a 4.5-pixel cell from (20, 400), and the +2 lands
        // inside that cell, so shown(120, 200) reads screen pixel (562, 1302).
        return phone.draw(screen).getPixel((int) (20 + 4.5 * x + 2), (int) (400 + 4.5 * y + 2));
    }

    private void tap(float x, float y) {
        screen.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_DOWN, x, y));
        screen.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void framesAreShownUntilStoppedAndBackCloses() {
        // Row 200 lies below the stub's growing top band, which is at most 8 + 19 * 4 = 84 rows
        // high, so only the 0xFF263238 background can show there.
        assertTrue(phone.waitFor(() -> shown(120, 200) == 0xFF263238, 10));
        assertTrue("nothing left of x 20", phone.draw(screen).getPixel(10, 1300) != 0xFF263238);
        assertEquals(2, instrument.openConnections());
        phone.tap("btn_refresh");
        assertEquals("开启接收屏幕", refresh.getText().toString());
        assertTrue(phone.waitFor(() -> instrument.openConnections() == 0, 10));
        phone.tap("btn_backup");
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void aSecondTapNearTheFirstPressesAtTheInstrumentsPixel() {
        List<String> touches = instrument.touches;
        assertTrue(phone.waitFor(() -> instrument.openConnections() == 2, 10));
        // (470 - 20) / 4.5 = 100 and (850 - 400) / 4.5 = 100, so this tap maps to instrument pixel
        // 100, 100; a lone tap sends only a release.
        tap(470, 850);
        phone.idle(0.5);
        assertEquals("a single tap presses nothing", List.of("release 100 100"), touches);

        screen.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_DOWN, 470, 850));
        // A 45-pixel move is 10 instrument pixels, so the move and release arrive at 110, 110.
        screen.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_MOVE, 515, 895));
        screen.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_UP, 515, 895));
        assertTrue(phone.waitFor(() -> touches.size() == 4, 5));
        assertEquals(List.of("release 100 100", "press 100 100", "move 110 110", "release 110 110"), touches);
        assertTrue("the next frame shows the press", phone.waitFor(() -> shown(100, 100) == Instrument.MARK_COLOR, 5));

        // x 10 lies left of the image and y 300 lies above it, so neither tap reaches the stub.
        tap(10, 300);
        tap(10, 300);
        phone.idle(0.5);
        assertEquals("outside the image nothing is sent", 4, touches.size());
    }
}
