/*
 * Robolectric tests of the report screen and of the spectrum screen opened from it, fed with
 * sample results written as JSON into Phone.ICHEQ. Most tests put results on the phone, launch,
 * pick a list item and tap btn_open. They then check the drawn texts, the JSON and PDF rewritten
 * by edits, the share toasts and URIs, or the spectrum's scale and element markers. The json field
 * holds the last result written by open(), which saved(), remadePdf() and the share test read
 * back.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.mq.icheqapp.utils.DocUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportActivityTest {
    private final Phone phone = new Phone();
    private File json;

    @After
    public void cleanUp() {
        phone.cleanUp();
    }

    /** Puts the sample results on the phone and opens item n of them from the main screen. */
    private View open(int n, String... samples) throws Exception {
        // Each sample reassigns json, so with several samples it points at the last one written.
        for (String nnn : samples) json = Phone.result(Phone.ICHEQ, Phone.day(0), nnn);
        phone.launch();
        phone.pick("listView", n);
        phone.tap("btn_open");
        return phone.drawn();
    }

    /** The result as the edit wrote it back, and the text of its remade PDF. */
    private JSONObject saved() throws Exception {
        // Decoded as GBK, the same charset changed() writes results with.
        return JSONObject.fromObject(new String(Files.readAllBytes(json.toPath()), "GBK"));
    }

    private String remadePdf() throws Exception {
        return Phone.pdfText(new File(json.getPath().replace(".json", ".pdf")));
    }

    /** Puts a changed result on the phone as result NNN of today. */
    private static void changed(String nnn, JSONObject result) throws Exception {
        Phone.ICHEQ.mkdirs();
        Files.write(new File(Phone.ICHEQ, Phone.day(0) + nnn + ".json").toPath(), result.toString().getBytes("GBK"));
    }

    /** How many files this process holds open on the logo. */
    private static long openLogos() throws IOException {
        // Counts descriptors by their /proc/self/fd links, so it needs a system with /proc. A link
        // that can't be read, such as one closed during the listing, counts as not the logo.
        try (Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith("ICHEQ/bin/logo.jpg");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void reportDrawsTheResult() throws Exception {
        List<Float> sizes = new ArrayList<Float>();
        List<String> texts = Phone.texts(open(0, "001"), sizes);
        // The first item drawn is a bitmap, ahead of every text line.
        assertEquals("<bitmap>", texts.get(0));
        for (String line : new String[] {"光谱仪检测结果", "供应商 ： ", "报告编号 ： 20261201001", "检测时间 ： 2026-12-01 09:15:32",
                "检测位置 ： 经度 113.94512 纬度 22.54021", "样品编号 ： 12", "模式 ： 合金模式", "牌号 ： 304",
                "Fe", "71.52", "0.12", "Si", "注：", "ND-表示未检出，低于检测下限。"}) {
            assertTrue(line, texts.contains(line));
        }
        assertFalse("0.00 is left out", texts.contains("Cu"));
        // The location line has its own size, so the report number line is compared with the
        // sample number line drawn after it.
        assertEquals("after the location line the body size comes back",
                sizes.get(texts.indexOf("报告编号 ： 20261201001")), sizes.get(texts.indexOf("样品编号 ： 12")));
        // If a draw left the logo open, each of these twenty draws would add a descriptor.
        for (int i = 0; i < 20; i++) Phone.texts(phone.drawn(), null);
        assertEquals("each draw closes the logo that it reads", 0, openLogos());
    }

    @Test
    public void aMissingTypeOrANotDetectedValueLeavesTheRestOfTheReport() throws Exception {
        JSONObject result = Phone.sample("001");
        result.remove("Type");
        // Element 3 is set to ND. The report must still list the element with ND, keep the brand
        // label with an empty value, and draw the lines after both.
        result.getJSONArray("Elements").getJSONObject(3).put("value", "ND");
        changed("001", result);
        phone.launch();
        phone.pick("listView", 0);
        phone.tap("btn_open");
        List<String> texts = Phone.texts(phone.drawn(), null);
        for (String line : new String[] {"牌号 ： ", "Mn", "ND", "Si", "注：", "土壤模式单位：ppm"}) {
            assertTrue(line, texts.contains(line));
        }
    }

    @Test
    public void locationNeedsTwoNonZeroNumbersAndNegativeValuesNeverShow() throws Exception {
        Phone.result(Phone.ICHEQ, Phone.day(0), "002");
        Phone.result(Phone.ICHEQ, Phone.day(0), "003");
        phone.launch();
        // ck_allelement lets elements valued 0.00 show, so Fe appears, while Sn stays hidden even
        // then.
        phone.tap("ck_allelement");
        phone.pick("listView", 0);
        phone.tap("btn_open");
        List<String> texts = Phone.texts(phone.drawn(), null);
        assertTrue("all elements shows 0.00", texts.contains("Fe"));
        assertFalse(texts.contains("Sn"));
        // Neither result draws a location line.
        assertFalse(texts.stream().anyMatch(t -> t.startsWith("检测位置")));
        phone.tap("btn_backup");
        phone.pick("listView", 1);
        phone.tap("btn_open");
        assertFalse(Phone.texts(phone.drawn(), null).stream().anyMatch(t -> t.startsWith("检测位置")));
    }

    @Test
    public void dragScrollsAndPinchDoublesOrHalvesTheZoom() throws Exception {
        View report = open(0, "001");
        report.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_DOWN, 500, 1200));
        report.dispatchTouchEvent(Phone.touch(MotionEvent.ACTION_MOVE, 500, 900));
        assertTrue(report.getScrollY() > 0);
        // Pinching apart from 200 to 400 pixels gives scale 1.5. Pinching back halves it to 0.75
        // and sets the scroll back to 0.
        Phone.pinch(report, 200, 400);
        assertEquals(1.5f, report.getScaleX(), 0.001f);
        Phone.pinch(report, 400, 200);
        assertEquals(0.75f, report.getScaleX(), 0.001f);
        assertEquals(0, report.getScrollY());
    }

    @Test
    public void supplierEditRewritesTheResultAndItsPdf() throws Exception {
        open(0, "002");
        // The result and its PDF are rewritten only after the 保存供应商信息 dialog is confirmed.
        phone.edit("btn_company_info", "edit_company_info", "华南金属");
        assertEquals("保存供应商信息", Phone.dialogMessage());
        phone.ok();
        assertEquals("华南金属", saved().getString("company_info"));
        assertTrue(remadePdf().contains("供应商 ： 华南金属"));
    }

    @Test
    public void sampleNumberEditRewritesNumAndAnEmptyFieldAsksNothing() throws Exception {
        open(0, "002");
        // An empty field opens no dialog. 77 is stored behind the #I-CheqX Sample # prefix, while
        // the PDF shows only 77.
        phone.edit("btn_sample_num", "edit_sample_num", "");
        assertNull(ShadowDialog.getLatestDialog());
        phone.edit("btn_sample_num", "edit_sample_num", "77");
        assertEquals("保存样品编号", Phone.dialogMessage());
        phone.ok();
        assertEquals("#I-CheqX Sample #77", saved().getString("Num"));
        assertTrue(remadePdf().contains("样品编号 ： 77"));
    }

    @Test
    public void pdfAndCsvAreSharedOrToldThatNothingTakesThem() throws Exception {
        open(0, "002");
        File pdf = new File(json.getPath().replace(".json", ".pdf"));
        File csv = new File(json.getPath().replace(".json", ".csv"));
        // The PDF is made first so that sharing finds a file. The CSV comes from tapping
        // btn_share_csv and is read as UTF-8, although the result itself is GBK; it holds the Cu
        // row but no Fe or Sn row.
        DocUtil.CreatePdf(json.getPath(), pdf.getPath(), false, "");
        phone.tap("btn_share");
        assertEquals("没有可以处理该pdf文件的应用", ShadowToast.getTextOfLatestToast());
        phone.tap("btn_share_csv");
        assertEquals("没有可以处理该EXCEL表格的应用", ShadowToast.getTextOfLatestToast());
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(text.contains("报告编号 ： 20261201002\n") && text.contains("Cu,61.87,0.10\n"));
        assertFalse(text.contains("Fe,") || text.contains("Sn,"));

        // Once a target accepts each type, both files are shared through the fileprovider's icheq
        // path under their own names.
        Phone.installShareTarget("application/pdf");
        Phone.installShareTarget("application/excel");
        phone.tap("btn_share");
        assertEquals("content://com.example.mq.icheqapp.fileprovider/icheq/" + pdf.getName(), phone.sharedUri().toString());
        phone.tap("btn_share_csv");
        assertEquals("content://com.example.mq.icheqapp.fileprovider/icheq/" + csv.getName(), phone.sharedUri().toString());
    }

    @Test
    public void spectrumShowsTheCurveScaleAndElementMarkers() throws Exception {
        open(1, "001", "002");
        // Item 1 is the result without Spectrum_Data, so its spectrum button is disabled; item 0
        // has the data.
        assertFalse("no Spectrum_Data", ((Button) phone.view("btn_spectrum")).isEnabled());
        phone.tap("btn_backup");
        phone.pick("listView", 0);
        phone.tap("btn_open");
        phone.tap("btn_spectrum");
        SpectrumActivity spectrum = (SpectrumActivity) phone.top();
        assertEquals("#I-CheqX Sample #12", ((TextView) phone.view("SampleID")).getText().toString());
        // GetRuleAlign(1024, 6) gives the scale step 200, matching labels 200 to 1000, and a count
        // of 0 gives 0.
        assertEquals(200, spectrum.GetRuleAlign(1024, 6));
        assertEquals(0, spectrum.GetRuleAlign(1024, 0));
        View plot = phone.drawn();
        List<String> texts = Phone.texts(plot, null);
        assertEquals(List.of("200", "400", "600", "800", "1000", "Energy KeV"), texts);
        final Map<String, Float> labelY = new HashMap<String, Float>();
        final float[] top = {Float.MAX_VALUE};
        // This Canvas paints nothing. It records each label's y and the highest y reached by any
        // red line, which is the curve.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labelY.put(text, y);
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                if (paint.getColor() == Color.RED) top[0] = Math.min(top[0], Math.min(y1, y2));
            }
        });
        // perCount is pixels per count. If label 200 sits 100 pixels below label 400, perCount is
        // 0.5, so a peak of 1006 counts lies 403 pixels above label 200.
        float perCount = (labelY.get("200") - labelY.get("400")) / 200;
        assertEquals("the curve's highest count, 1006, lies where the scale puts it",
                labelY.get("200") - (1006 - 200) * perCount, top[0], 1);

        Button left = phone.view("btn_ele_left");
        Button right = phone.view("btn_ele_right");
        assertFalse(left.isEnabled());
        // Stepping right eleList.length - 1 times reaches the last element, so right is disabled
        // and left enabled. Once zoomed, that element's Sb Ka and Sb Kb markers are drawn.
        for (int i = 0; i < spectrum.eleList.length - 1; i++) phone.tap("btn_ele_right");
        assertFalse(right.isEnabled());
        assertTrue(left.isEnabled());
        Phone.pinch(plot, 200, 400);
        texts = Phone.texts(plot, null);
        assertTrue(texts.contains("Sb Ka") && texts.contains("Sb Kb"));
    }

    @Test
    public void zoomedMarkersClimbToEitherEndOfTheSpectrum() throws Exception {
        JSONArray falling = new JSONArray();
        JSONArray rising = new JSONArray();
        // 2048 channels that either fall from 2048 or rise from 0, so the curve's highest point is
        // at the low end in one result and at the high end in the other.
        for (int n = 0; n < 2048; n++) {
            falling.add(JSONObject.fromObject("{\"RawData\":" + (2048 - n) + "}"));
            rising.add(JSONObject.fromObject("{\"RawData\":" + n + "}"));
        }
        changed("001", Phone.sample("001").element("Spectrum_Data", falling));
        changed("002", Phone.sample("001").element("Spectrum_Data", rising));
        phone.launch();
        for (int i = 0; i < 2; i++) {
            phone.pick("listView", i);
            phone.tap("btn_open");
            phone.tap("btn_spectrum");
            Phone.pinch(phone.drawn(), 200, 400);
            List<String> texts = Phone.texts(phone.drawn(), null);
            // In both results the Mg markers must be drawn once zoomed. The two backs return from
            // the spectrum and the report to the list.
            assertTrue(texts.contains("Mg Ka") && texts.contains("Mg Kb"));
            phone.tap("btn_backup");
            phone.tap("btn_backup");
        }
    }
}
