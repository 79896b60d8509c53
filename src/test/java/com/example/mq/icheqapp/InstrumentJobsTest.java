/*
 * Drives the main screen against a local Instrument server. The server serves three of today's
 * results, one of yesterday's and a summary CSV. The tests cover listing by date, downloading, PDF
 * creation, recovery after failed requests, download-all and sharing. Each test starts with the
 * saved serial matching the server's and waits until the list shows today's three results. Waits
 * run the main looper in short steps through Phone.waitFor, so work posted by the app's background
 * threads gets applied.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Instrument;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstrumentJobsTest {
    private final Phone phone = new Phone();
    private Instrument instrument;
    private MainActivity main;
    private ListView list;

    @Before
    public void connect() throws Exception {
        Phone.saveSerial("000001");
        instrument = phone.instrument("000001");
        main = phone.launch();
        list = phone.view("listView");
        // The list fills only after the app has connected and the instrument has answered, hence
        // the wait of up to 15 seconds.
        assertTrue(phone.waitFor(() -> list.getCount() == 3, 15));
    }

    @After
    public void cleanUp() {
        phone.cleanUp();
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** Waits, without running the main thread, until the app's request to the instrument is over. */
    private void requestOver() throws Exception {
        // Reads MainActivity's private bThreadLock flag by reflection. The flag is true while a
        // request is running.
        Field busy = MainActivity.class.getDeclaredField("bThreadLock");
        busy.setAccessible(true);
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, and then returns even if the
        // flag is still set.
        for (int i = 0; i < 200 && busy.getBoolean(main); i++) Thread.sleep(50);
    }

    @Test
    public void choosingADateListsThatDaysResultsOnly() {
        String today = Phone.day(0);
        // day(0) in yyyyMMdd form is split into yyyy-MM-dd, followed by " # 001", to match the
        // first row's text.
        assertEquals(today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6) + " # 001", phone.itemText(list, 0));
        phone.pick("Spinner01", 1);
        // Position 1 is yesterday, for which the server holds only result 002.
        assertTrue(phone.waitFor(() -> list.getCount() == 1 && phone.itemText(list, 0).endsWith(" # 002"), 10));
        phone.pick("Spinner01", 2);
        // Two days back the server has nothing, so the list must empty.
        assertTrue("a day without results lists nothing", phone.waitFor(() -> list.getCount() == 0, 10));
    }

    @Test
    public void theShownListKeepsItsRowsUntilTheNewListIsShown() throws Exception {
        // Three of yesterday's results are put on the phone, while the server holds only one for
        // that day.
        for (String nnn : new String[] {"001", "002", "003"}) Phone.result(Phone.ICHEQ, Phone.day(1), nnn);
        requestOver();
        Spinner dates = phone.view("Spinner01");
        // Calls the listener directly instead of pick, so the main looper does not run and the
        // instrument's answer is not applied yet.
        dates.getOnItemSelectedListener().onItemSelected(dates, null, 1, 1);
        // Right after selecting, the phone's own three files are listed.
        assertEquals(3, list.getCount());
        requestOver();
        assertTrue("the phone's own list is drawn while the instrument's waits", phone.itemText(list, 2).endsWith(" # 003"));
        // Once the instrument's list is applied, the count drops to its single entry.
        assertTrue(phone.waitFor(() -> list.getCount() == 1, 10));
    }

    @Test
    public void downloadingAResultBringsItsJsonAndMakesItsPdf() throws Exception {
        phone.pick("listView", 0);
        phone.tap("btn_open");
        File json = new File(Phone.ICHEQ, Phone.day(0) + "001.json");
        File pdf = new File(Phone.ICHEQ, Phone.day(0) + "001.pdf");
        // Waits for the PDF. The JSON is then compared byte for byte with the served sample, so
        // the download must not alter it.
        assertTrue(phone.waitFor(() -> pdf.length() > 0, 15));
        assertArrayEquals(bytes(new File("stubs/sample/20261201001.json")), bytes(json));
        assertEquals("接收文件完成", ((TextView) phone.view("text")).getText().toString());
        assertEquals("打开", ((TextView) phone.view("btn_open")).getText().toString());

        phone.hold("listView", 2);
        File other = new File(Phone.ICHEQ, Phone.day(0) + "003.pdf");
        assertTrue("a long press downloads too", phone.waitFor(() -> other.length() > 0, 15));
    }

    @Test
    public void aRequestThatFailsLeavesTheNextOneFree() throws Exception {
        // With the served JSON deleted, the first request gets no file. The test expects the next
        // request to work anyway.
        new File(phone.served, Phone.day(0) + "001.json").delete();
        phone.pick("listView", 0);
        phone.tap("btn_open");
        requestOver();
        phone.pick("listView", 1);
        phone.tap("btn_open");
        assertTrue("after no answer", phone.waitFor(() -> new File(Phone.ICHEQ, Phone.day(0) + "002.pdf").length() > 0, 15));

        // Stopping the server makes the next request fail to connect. A new server is then
        // started, and a second tap on the still-selected item must succeed.
        instrument.stop();
        phone.pick("listView", 2);
        phone.tap("btn_open");
        requestOver();
        phone.instrument("000001");
        phone.tap("btn_open");
        assertTrue("after a refused connection", phone.waitFor(() -> new File(Phone.ICHEQ, Phone.day(0) + "003.pdf").length() > 0, 15));
    }

    @Test
    public void downloadAllFetchesWhatIsNotOnThePhoneAndKeepsTheChoice() throws Exception {
        // Result 002 is already on the phone, so download-all is expected to fetch only 001 and
        // 003, as the toast's count of 2 checks.
        Phone.result(Phone.ICHEQ, Phone.day(0), "002");
        phone.pick("listView", 1);
        phone.tap("btn_AllDown");
        assertTrue(phone.waitFor(() -> "下载工作完成，共下载2个文件".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue(new File(Phone.ICHEQ, Phone.day(0) + "001.json").exists());
        assertTrue(new File(Phone.ICHEQ, Phone.day(0) + "003.json").exists());
        // The item picked before the download stays selected, so open shows report 002.
        phone.tap("btn_open");
        assertTrue(Phone.texts(phone.drawn(), null).contains("报告编号 ： 20261201002"));
    }

    @Test
    public void summaryTableIsFetchedAndShared() throws Exception {
        File csv = new File(Phone.ICHEQ, "Report.csv");
        // No app takes the shared type yet, so a toast is expected. The CSV must still have been
        // fetched into ICHEQ unchanged.
        phone.tap("btn_Share_ReportCSV");
        assertTrue(phone.waitFor(() -> "没有可以处理该EXCEL表格的应用".equals(ShadowToast.getTextOfLatestToast()), 15));
        assertArrayEquals(bytes(new File("stubs/sample/Report.csv")), bytes(csv));

        // After an ACTION_SEND target for application/excel is registered, the chooser's stream
        // must be the FileProvider URI of Report.csv under ICHEQ.
        Phone.installShareTarget("application/excel");
        phone.tap("btn_Share_ReportCSV");
        assertTrue(phone.waitFor(() -> shadowOf(phone.top()).peekNextStartedActivity() != null, 15));
        assertEquals("content://com.example.mq.icheqapp.fileprovider/icheq/Report.csv", phone.sharedUri().toString());
    }
}
