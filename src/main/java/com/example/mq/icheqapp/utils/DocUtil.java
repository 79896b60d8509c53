/*
 * Turns an instrument result stored as JSON into a report, either a PDF drawn with iText or a
 * plain text CSV file, and holds a FreeMarker configuration used only to check that a template
 * exists. CreatePdf and icheq_json2csv both read the whole JSON file as GBK and parse it with
 * json-lib. Both then write the same header fields, element rows and closing notes. CreatePdf
 * hands the parsed object to textTransformPdf, which does the drawing. isNegative is shared by
 * both paths to drop negative readings, and setChineseFont builds the same CJK font the PDF path
 * uses.
 */
package com.example.mq.icheqapp.utils;

import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class DocUtil {

    /**
     * Built once per instance in the constructor; createDoc changes its template directory and
     * handlers on each call, so calls on one instance share these settings.
     */
    private Configuration configure = null;

    public DocUtil() {
        configure = new Configuration(Configuration.VERSION_2_3_23);
    }

    /**
     * Points the template loader at ftlPath and shows noFtl when report.ftl is not found there; no
     * output is written. A missing ftlPath directory makes setDirectoryForTemplateLoading throw
     * before the lookup, so that case is only printed and the toast is not shown.
     */
    public void createDoc(String savePath, String ftlPath, Toast noFtl) {

        try {
            // 加载指定的ftl模板
            configure.setDirectoryForTemplateLoading(new File(ftlPath));
            // Without this, FreeMarker would also try locale-suffixed names such as
            // report_zh_CN.ftl before the plain name.
            configure.setLocalizedLookup(false);
            // IGNORE_HANDLER only governs errors raised while a template is processed; it does not
            // stop getTemplate from throwing for a missing file.
            configure.setTemplateExceptionHandler(TemplateExceptionHandler.IGNORE_HANDLER);

            try {
                // 仅检查模板是否存在
                configure.getTemplate("report.ftl");
            } catch (TemplateNotFoundException e1) {
                noFtl.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every line at absolute positions. myTop is the distance from the top edge, so each
     * line's y is pageHeight - myTop. Columns start at x = 100, 200 and 300. Index, Date, Num,
     * Mode and Type print blank when missing. Required keys are Elements, and in each element
     * Element, value and "+". A missing one throws an unchecked JSONException out of this method,
     * and the finally block still closes the document and stream.
     */
    public static void textTransformPdf(JSONObject dataJson, String pdf_save_address,
                                        boolean bAllElement, final String szCompanyInfo) {
        // Both are declared outside the try so the finally block can close whatever was opened,
        // even when a later step throws.
        Document doc = null;
        FileOutputStream fos = null;

        try {
            doc = new Document();
            fos = new FileOutputStream(pdf_save_address);
            // The writer is bound to doc, and doc.open must come after this so page content goes
            // to fos.
            PdfWriter writer = PdfWriter.getInstance(doc, fos);
            doc.addTitle("ICHEQ报表");
            doc.open();

            int lWidth = 100;
            int myTop = 0;
            doc.setPageCount(1);
            // With the default Document constructor this is A4, 595 x 842 points; every y below is
            // this height minus myTop.
            Rectangle pageSize = writer.getPageSize();
            System.out.println(pageSize);
            int fontSize = 25;

            PdfContentByte cb = writer.getDirectContent();
            // STSong-Light with the UniGB-UCS2-H encoding is an iText Asian CJK font, needed to
            // show the Chinese labels; false means the font is not embedded in the PDF.
            BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

            // An IOException while loading the logo only skips the image; the rest of the report
            // is still drawn.
            try {
                Image headImg = Image.getInstance("/sdcard/ICHEQ/bin/logo.jpg");
                headImg.scaleToFit(51, 25);//大小
                // The logo sits 70 points below the top edge, left-aligned with the text column at
                // x = 100.
                headImg.setAbsolutePosition(lWidth, pageSize.getHeight() - 70);//位置
                cb.addImage(headImg);
            } catch (IOException e) {

            }
            // Every showText must sit between beginText and endText; each page break below ends
            // this block first and opens a new one on the next page.
            cb.beginText();

            // 填充标题
            cb.setFontAndSize(bf, fontSize);
            myTop += 80;
            // The title starts 100 points left of the page centre, at y = 842 - 80 = 762 on A4.
            cb.setTextMatrix(pageSize.getWidth() / 2 - 100, pageSize.getHeight() - myTop);
            cb.showText("光谱仪检测结果");
            fontSize = 13;
            cb.setFontAndSize(bf, fontSize);
            // 一级标题
            myTop += 40;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            // A company_info value in the JSON overrides the szCompanyInfo argument.
            if (dataJson.has("company_info")) {
                cb.showText("供应商 ： " + dataJson.getString("company_info"));
            } else {
                cb.showText("供应商 ： " + szCompanyInfo);
            }
            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("报告编号 ： " + dataJson.optString("Index"));
            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("检测日期 ： " + dataJson.optString("Date"));
            cb.setTextMatrix(lWidth + 200, pageSize.getHeight() - myTop);
            // -1 means no sample number. Example: Num "A#12" gives lastIndexOf 1 and substring
            // "12", so 12 is printed. With no '#', lastIndexOf is -1 and the whole string is
            // parsed. An empty or non-numeric tail throws NumberFormatException and leaves -1, so
            // the field prints blank. A literal -1 also prints blank.
            int Num = -1;
            try {
                int tmp = dataJson.optString("Num").lastIndexOf("#");
                Num = Integer.valueOf(dataJson.optString("Num").substring(tmp + 1));
            } catch (NumberFormatException e) {
            }

            if (Num != -1) {
                cb.showText("样品编号 ： " + Num);
            } else {
                cb.showText("样品编号 ： " + "");
            }
            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("模式 ： " + dataJson.optString("Mode"));
            cb.setTextMatrix(lWidth + 200, pageSize.getHeight() - myTop);
            cb.showText("牌号 ： " + dataJson.optString("Type"));
            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("-----------------------------------------------------------------------------------");
            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("元素");
            cb.setTextMatrix(lWidth + 100, pageSize.getHeight() - myTop);
            cb.showText("测试值（%）");
            cb.setTextMatrix(lWidth + 200, pageSize.getHeight() - myTop);
            cb.showText("（+/-）偏差（%）");
            fontSize = 11;
            cb.setFontAndSize(bf, fontSize);

            // By here myTop is 220, since the header lines add 80, 40, and then 20 five times, so
            // the first element row lands at 240.
            JSONArray ElementsList = dataJson.getJSONArray("Elements");

            for (int n = 0; n < ElementsList.size(); n++) {
                // 遍历Elements
                JSONObject Element = ElementsList.getJSONObject(n);

                if (!bAllElement) {
                    // This is an exact string match: only "0.00" is hidden, so "0", "0.0" or
                    // "0.000" still print. With bAllElement true, zero rows are kept.
                    if (Element.getString("value").equals("0.00")) {
                        continue;
                    }
                }

                // Negative values are always dropped. Text such as "ND" is printed as it is.
                if (isNegative(Element.getString("value"))) {
                    continue;
                }

                // The check runs before the 20-point step. On A4 a page break happens once myTop
                // exceeds 742, so a row can go as low as y = 842 - 762 = 80. A new page restarts
                // at myTop 60, which puts its first row 80 points from the top. The font is set
                // again because the new page's content starts with no font selected.
                if (myTop + 100 > pageSize.getHeight()) {
                    cb.endText();
                    myTop = 60;
                    doc.newPage();
                    cb.beginText();
                    fontSize = 11;
                    cb.setFontAndSize(bf, fontSize);
                }

                myTop += 20;
                cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
                cb.showText(Element.getString("Element"));
                cb.setTextMatrix(lWidth + 100, pageSize.getHeight() - myTop);
                cb.showText(Element.getString("value"));
                // The deviation is drawn at x = 310, 10 points right of its heading.
                cb.setTextMatrix(lWidth + 210, pageSize.getHeight() - myTop);
                cb.showText(Element.getString("+"));
            }

            // 备注
            fontSize = 12;
            cb.setFontAndSize(bf, fontSize);

            // The same page-break check guards each notes line, since a long element list can
            // leave the cursor near the bottom of the page.
            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            // A 50-point gap separates the notes from the last element row.
            myTop += 50;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("注：");

            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("ND-表示未检出，低于检测下限。");

            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("PPM-mg/kg,");

            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("合金、矿石模式单位为：%");

            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("土壤模式单位：ppm");

            if (myTop + 100 > pageSize.getHeight()) {
                cb.endText();
                myTop = 60;
                doc.newPage();
                cb.beginText();
                fontSize = 12;
                cb.setFontAndSize(bf, fontSize);
            }

            myTop += 20;
            cb.setTextMatrix(lWidth, pageSize.getHeight() - myTop);
            cb.showText("编制:                                 复核:                                 签发：");
            // Closes the last text block before doc.close in the finally block finishes the page.
            cb.endText();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing doc first completes the PDF through the writer, and fos is then closed
            // separately. Failures caught above are only printed, so the caller cannot tell
            // whether the file was written.
            if (doc != null) {
                doc.close();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A report leaves out negative values; a value that is not a number, such as "ND", is kept.
     */
    public static boolean isNegative(String value) {
        try {
            // "-0.00" parses to -0.0, which is not < 0, so such a value is kept.
            return Double.valueOf(value) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns a 12-point normal CJK font, or null when the font cannot be created, so callers must
     * check for null.
     */
    public Font setChineseFont() {
        Font fontChinese = null;
        try {
            BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            fontChinese = new Font(bf, 12, Font.NORMAL);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fontChinese;
    }

    /**
     * Reads szJsonFile as GBK, parses it as one JSON object and renders it to szPdfFile. A read or
     * parse failure is printed and no PDF is attempted. A missing required key inside
     * textTransformPdf surfaces as a JSONException and is caught here too.
     */
    public static void CreatePdf(String szJsonFile, String szPdfFile, boolean bAllElement,
                                 final String szCompanyInfo) {
        try {
            File file = new File(szJsonFile);
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream, "GBK");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            StringBuilder LineArray = new StringBuilder();

            // 分行读取
            while ((line = buffreader.readLine()) != null) {
                // Line breaks are dropped when the lines are joined; this does not change the
                // parsed JSON unless a string value spans lines.
                LineArray.append(line);
            }
            instream.close();

            try {
                JSONObject dataJson = JSONObject.fromObject(LineArray.toString());
                DocUtil.textTransformPdf(dataJson, szPdfFile, bAllElement, szCompanyInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same report as the PDF path to csvName as plain lines: the header fields first,
     * then one comma-separated row per element, then the notes. Unlike the PDF path, rows whose
     * value is "0.00" are always skipped. Input is read as GBK, while output uses
     * String.getBytes(), which encodes with the platform default charset.
     */
    public static void icheq_json2csv(String jsonName, String csvName) {
        try {
            File file = new File(jsonName);
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream, "GBK");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            StringBuilder LineArray = new StringBuilder();

            // 分行读取
            while ((line = buffreader.readLine()) != null) {
                LineArray.append(line);
            }
            instream.close();

            try {
                JSONObject dataJson = JSONObject.fromObject(LineArray.toString());
                File newFile = new File(csvName);

                try {
                    if (!newFile.exists()) {
                        newFile.createNewFile();
                    }

                    // false truncates any existing file, so each call replaces the previous
                    // report.
                    FileOutputStream fop = new FileOutputStream(newFile, false);

                    String szTmp;
                    fop.write("ICHEQ报表\n".getBytes());
                    fop.write("光谱仪检测结果\n".getBytes());

                    szTmp = ("报告编号 ： " + dataJson.optString("Index") + "\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("检测日期 ： " + dataJson.optString("Date") + "\n");
                    fop.write(szTmp.getBytes());

                    // Same parsing as the PDF path: the text after the last '#' must be an
                    // integer, otherwise the field is left blank.
                    int Num = -1;
                    try {
                        int tmp = dataJson.optString("Num").lastIndexOf("#");
                        Num = Integer.valueOf(dataJson.optString("Num").substring(tmp + 1));
                    } catch (NumberFormatException e) {
                    }
                    if (Num != -1) {
                        szTmp = ("样品编号 ： " + Num + "\n");
                    } else {
                        szTmp = ("样品编号 ： \n");
                    }
                    fop.write(szTmp.getBytes());

                    szTmp = ("模式 ： " + dataJson.optString("Mode") + "\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("牌号 ： " + dataJson.optString("Type") + "\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("元素,测试值（%）,（+/-）偏差（%）\n");
                    fop.write(szTmp.getBytes());

                    JSONArray ElementsList = dataJson.getJSONArray("Elements");

                    for (int n = 0; n < ElementsList.size(); n++) {
                        // 遍历Elements
                        JSONObject Element = ElementsList.getJSONObject(n);
                        if (Element.getString("value").equals("0.00")) {
                            continue;
                        }
                        // Same rule as the PDF path: negatives are dropped, and a non-numeric
                        // value such as "ND" is written as it is.
                        if (isNegative(Element.getString("value"))) {
                            continue;
                        }

                        // Fields are joined with bare commas, in the same order as the heading row
                        // written above.
                        szTmp = (Element.getString("Element") + "," + Element.getString("value") + "," +
                                Element.getString("+") + "\n");
                        fop.write(szTmp.getBytes());
                    }

                    szTmp = ("注：\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("ND-表示未检出，低于检测下限。：\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("PPM-mg/kg,\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("合金、矿石模式单位为：%\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("土壤模式单位：ppm\n");
                    fop.write(szTmp.getBytes());

                    szTmp = ("编制,复核,签发：\n");
                    fop.write(szTmp.getBytes());

                    // An IOException while writing is printed with toString and leaves a partly
                    // written file.
                    fop.close();
                } catch (IOException ex) {
                    //when something went wrong
                    System.out.println(ex.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
