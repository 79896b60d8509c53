/*
 * Tests the main screen: the date spinner, the logo file, the serial and supplier dialogs, typed
 * dates, selection state, deleting, and opening reports. Most tests start no instrument and place
 * result files directly in ICHEQ with Phone.result, so the list comes from the phone's own files.
 * Saved settings are checked by reading serial.bin and companyinfo.bin from the app's files
 * folder.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Phone phone = new Phone();

    @After
    public void cleanUp() {
        phone.cleanUp();
    }

    /**
     * Reads a settings file that the app wrote into its private files folder, decoded as UTF-8.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test
    public void startsWithTheLastSixDaysTheLogoAndAskForASerial() {
        // Deleting the logo first shows that a launch writes it back.
        new File(Phone.ICHEQ, "bin/logo.jpg").delete();
        // A Phone snapshots ICHEQ when it is built. This one is made after the delete, so its
        // cleanUp removes the recreated logo, which the field's older snapshot would keep.
        Phone fresh = new Phone();
        fresh.launch();
        Spinner dates = fresh.view("Spinner01");
        assertEquals(6, dates.getCount());
        for (int i = 0; i < 6; i++) {
            // Entry i is today minus i times 86,400,000 ms. For example, i = 5 is five days back,
            // formatted with year, month and day markers.
            String day = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis() - i * 86400000L));
            assertEquals(day, dates.getItemAtPosition(i));
        }
        assertTrue(new File(Phone.ICHEQ, "bin/logo.jpg").length() > 0);
        assertEquals("请输入序列号", ShadowToast.getTextOfLatestToast());
        fresh.cleanUp();
    }

    @Test
    public void serialIsSavedOnConfirmAndToastedAtTheNextStart() throws Exception {
        phone.launch();
        // Two taps with nothing typed: the field opens and closes again without a dialog and
        // without writing serial.bin.
        phone.tap("btn_Serial");
        phone.tap("btn_Serial");
        assertNull("an empty field asks nothing", ShadowDialog.getLatestDialog());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "serial.bin").exists());

        // The second tap inside edit shows the confirm dialog that ok then accepts.
        phone.edit("btn_Serial", "serial", "A12345");
        assertEquals("保存序列号", Phone.dialogMessage());
        phone.ok();
        assertEquals("A12345", read("serial.bin"));

        // A new launch reads serial.bin back and toasts it.
        new Phone().launch();
        assertEquals("序列号 : A12345", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedSupplierIsShownByReportsWithoutTheirOwn() throws Exception {
        Phone.result(Phone.ICHEQ, Phone.day(0), "001");
        phone.launch();
        phone.edit("btn_company_info", "edit_company_info", "华东钢材");
        assertEquals("保存供应商信息", Phone.dialogMessage());
        phone.ok();
        assertEquals("华东钢材", read("companyinfo.bin"));

        phone.pick("listView", 0);
        phone.tap("btn_open");
        // Result 001 is expected to carry no supplier of its own, so the saved one is drawn in the
        // report.
        assertTrue(Phone.texts(phone.drawn(), null).contains("供应商 ： 华东钢材"));
    }

    @Test
    public void typedDateIsAddedAndSelectedAndAnythingElseAddsNothing() {
        phone.launch();
        Spinner dates = phone.view("Spinner01");
        // Seven digits are not a full yyyyMMdd date, so the spinner keeps its six entries.
        phone.edit("btn_entryDate", "entry_date", "2026121");
        assertEquals(6, dates.getCount());

        // A valid eight-digit date is appended as a seventh entry and selected.
        phone.edit("btn_entryDate", "entry_date", "20261201");
        assertEquals(7, dates.getCount());
        assertEquals("2026年12月01日", dates.getSelectedItem());
    }

    @Test
    public void selectingAResultTellsWhetherItIsOnThePhone() throws Exception {
        // The server lists 001 to 003 while only 002 is on the phone, so item 1 is present and
        // item 0 is not.
        Phone.saveSerial("000001");
        phone.instrument("000001");
        Phone.result(Phone.ICHEQ, Phone.day(0), "002");
        phone.launch();
        ListView list = phone.view("listView");
        assertTrue(phone.waitFor(() -> list.getCount() == 3, 15));
        Button open = phone.view("btn_open");
        Button delete = phone.view("btn_delete");

        phone.pick("listView", 1);
        assertEquals("文件已存在", ((TextView) phone.view("text")).getText().toString());
        assertEquals("打开", open.getText().toString());
        assertTrue(delete.isEnabled());
        // A selected item that is on the phone is red, and items missing from the phone are gray.
        // A present item that is not selected turns white, as the last check shows.
        assertEquals(Color.RED, phone.item(list, 1).getCurrentTextColor());
        assertEquals(Color.GRAY, phone.item(list, 0).getCurrentTextColor());

        phone.pick("listView", 0);
        assertEquals("下载", open.getText().toString());
        assertFalse(delete.isEnabled());
        assertEquals(Color.WHITE, phone.item(list, 1).getCurrentTextColor());
    }

    @Test
    public void deleteRemovesTheResultFilesAndItsItem() throws Exception {
        File json = Phone.result(Phone.ICHEQ, Phone.day(0), "002");
        File pdf = new File(json.getPath().replace(".json", ".pdf"));
        // A PDF beside the JSON checks that delete removes both files.
        Phone.write(pdf, "%PDF");
        phone.launch();
        ListView list = phone.view("listView");
        assertEquals(1, list.getCount());
        phone.pick("listView", 0);
        phone.tap("btn_delete");
        assertFalse(json.exists());
        assertFalse(pdf.exists());
        assertEquals(0, list.getCount());
        assertEquals("文件已删除", ((TextView) phone.view("text")).getText().toString());
    }

    @Test
    public void openAndLongPressShowTheReportWithOrWithoutZeroElements() throws Exception {
        Phone.result(Phone.ICHEQ, Phone.day(0), "001");
        phone.launch();
        phone.pick("listView", 0);
        // Before the checkbox is tapped, the report is expected to show Fe but not Cu. After
        // tapping it, Cu appears too.
        phone.tap("btn_open");
        assertTrue(phone.top() instanceof ReportActivity);
        List<String> texts = Phone.texts(phone.drawn(), null);
        assertTrue(texts.contains("报告编号 ： 20261201001"));
        assertTrue(texts.contains("Fe"));
        assertFalse(texts.contains("Cu"));
        // btn_backup finishes the report, and follow pops it so MainActivity is on top again.
        phone.tap("btn_backup");

        phone.tap("ck_allelement");
        // A long press opens the report as well.
        phone.hold("listView", 0);
        assertTrue(phone.top() instanceof ReportActivity);
        assertTrue(Phone.texts(phone.drawn(), null).contains("Cu"));
    }

    @Test
    public void aResultThatDoesNotParseOpensNothing() throws Exception {
        // A truncated JSON that cannot be parsed. Its day prefix still gets it listed as result
        // 009.
        Phone.write(new File(Phone.ICHEQ, Phone.day(0) + "009.json"), "{\"Index\":");
        MainActivity main = phone.launch();
        phone.pick("listView", 0);
        phone.tap("btn_open");
        assertEquals("没有找到完整的内容", ShadowToast.getTextOfLatestToast());
        // MainActivity is still on top, so no report screen was started.
        assertEquals(main, phone.top());
    }
}
