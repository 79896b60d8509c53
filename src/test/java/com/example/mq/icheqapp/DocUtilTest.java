/*
 * Exercises DocUtil's report output from the sample result files: PDF text, CSV rows, overflow
 * onto a second page, and the template copy that WordGenerator uses. PDFs are read back with
 * Phone.pdfText and checked by substring, so only which labels and values appear is tested, not
 * their layout.
 */
package com.example.mq.icheqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Toast;

import com.example.mq.icheqapp.utils.DocUtil;
import com.example.mq.icheqapp.utils.WordGenerator;
import com.itextpdf.text.pdf.PdfReader;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class DocUtilTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own temporary folder. The
     * empty constructor declares Exception because this initializer can throw a checked
     * IOException.
     */
    private final Path dir = Files.createTempDirectory("doc");

    public DocUtilTest() throws Exception {
    }

    @Test
    public void pdfHoldsTheReportLinesAndElementsByTheReportsRules() throws Exception {
        File pdf = dir.resolve("r.pdf").toFile();
        // With the flag false, the assertions expect Fe and Sn to be absent from the PDF. The
        // supplier argument is expected to be printed.
        DocUtil.CreatePdf("stubs/sample/20261201002.json", pdf.getPath(), false, "默认供应商");
        String text = Phone.pdfText(pdf);
        for (String line : new String[] {"光谱仪检测结果", "供应商 ： 默认供应商", "报告编号 ： 20261201002",
                "检测日期 ： 2026-12-01 10:02:11", "样品编号 ： 13", "模式 ： 合金模式", "牌号 ： H62", "Cu", "61.87", "注："}) {
            assertTrue(line, text.contains(line));
        }
        // The message names the rule the test expects: values of 0.00 and below are dropped.
        assertFalse("0.00 and negative values are left out", text.contains("Fe") || text.contains("Sn"));

        JSONObject own = Phone.sample("002");
        // A company_info inside the result itself is expected to replace the supplier argument.
        own.put("company_info", "自有供应商");
        // With the flag true, the test expects Fe to come back while Sn stays out.
        DocUtil.textTransformPdf(own, pdf.getPath(), true, "默认供应商");
        text = Phone.pdfText(pdf);
        assertTrue(text.contains("供应商 ： 自有供应商"));
        assertTrue("all elements shows 0.00", text.contains("Fe"));
        assertFalse(text.contains("Sn"));
        // Also pins the base font that setChineseFont builds to STSong-Light.
        assertEquals("STSong-Light", new DocUtil().setChineseFont().getBaseFont().getPostscriptFontName());
    }

    @Test
    public void aMissingTypeOrANotDetectedValueLeavesTheRestOfThePdfAndCsv() throws Exception {
        JSONObject result = Phone.sample("002");
        // Removing Type and setting the second element's value to ND checks that neither stops the
        // rest of the output from being written.
        result.remove("Type");
        result.getJSONArray("Elements").getJSONObject(1).put("value", "ND");
        File json = dir.resolve("nd.json").toFile();
        // Saved in GBK, the same encoding Phone.sample decodes the sample files with.
        Files.write(json.toPath(), result.toString().getBytes("GBK"));
        File pdf = dir.resolve("nd.pdf").toFile();
        DocUtil.CreatePdf(json.getPath(), pdf.getPath(), false, "");
        String text = Phone.pdfText(pdf);
        // The signature-line label at the end proves that writing went on past the ND element.
        assertTrue(text.contains("Zn ND") && text.contains("Pb") && text.contains("编制"));

        File csv = dir.resolve("nd.csv").toFile();
        DocUtil.icheq_json2csv(json.getPath(), csv.getPath());
        text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The CSV is expected to keep the grade line with an empty value, write ND verbatim as an
        // element's value, and still end with the signature line.
        assertTrue(text.contains("牌号 ： \n") && text.contains("Zn,ND,0.09\n") && text.contains("Pb,0.31,0.02\n") && text.contains("编制,复核,签发：\n"));
    }

    @Test
    public void manyElementsRunOntoASecondPage() throws Exception {
        JSONObject result = Phone.sample("002");
        JSONArray elements = new JSONArray();
        // Forty elements with values 1.0 up to 1.39, all positive so none is dropped. The test
        // expects exactly two pages and the last element, E39, to be printed.
        for (int i = 0; i < 40; i++) {
            JSONObject e = new JSONObject();
            e.put("Element", "E" + i);
            e.put("value", "1." + i);
            e.put("+", "0.01");
            elements.add(e);
        }
        result.put("Elements", elements);
        File pdf = dir.resolve("long.pdf").toFile();
        DocUtil.textTransformPdf(result, pdf.getPath(), false, "");
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        reader.close();
        assertTrue(Phone.pdfText(pdf).contains("E39"));
    }

    @Test
    public void templateIsCopiedOnceRendersTheResultAndIsLookedFor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Toast missing = Toast.makeText(context, "没有模板", Toast.LENGTH_SHORT);
        // The template folder is the empty temp folder, so no template is found and the given
        // toast is expected.
        new DocUtil().createDoc(dir.resolve("out.txt").toString(), dir.toString(), missing);
        assertTrue(ShadowToast.showedToast("没有模板"));

        // The first call leaves report.ftl in the app's files folder.
        File out = WordGenerator.createDoc(context, Phone.sample("002"), "report", dir.resolve("out.txt").toString());
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text.contains("报告编号 ： 20261201002\n") && text.contains("样品编号 ： 13\n") && text.contains("Cu,61.87,0.10\n"));
        assertFalse(text.contains("Fe,") || text.contains("Sn,"));
        File ftl = new File(context.getFilesDir(), "report.ftl");
        // Overwriting that copy with just ${Type} proves the next call reuses it rather than
        // copying again, because the output then holds only the Type value.
        Phone.write(ftl, "${Type}");
        WordGenerator.createDoc(context, Phone.sample("002"), "report", out.getPath());
        assertEquals("the copy is made once", "H62", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

        ShadowToast.reset();
        // The files folder now holds the template, so no toast may be shown.
        new DocUtil().createDoc(out.getPath(), context.getFilesDir().getPath(), missing);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
