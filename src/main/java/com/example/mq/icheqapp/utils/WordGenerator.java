/*
 * Renders a FreeMarker template bundled as an app asset into an output file. createDoc first calls
 * prepareTemplate, which copies the asset moban + ".tpl" into the app's private files directory as
 * moban + ".ftl". It then loads the template from that directory and writes dataMap through it,
 * encoded as UTF-8, to path.
 */
package com.example.mq.icheqapp.utils;

import android.content.Context;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class WordGenerator {
    /**
     * The class has only static members; throwing here blocks instances even when the constructor
     * is reached through reflection.
     */
    private WordGenerator() {
        throw new AssertionError();
    }
    
    public static File createDoc(Context context,Map<?, ?> dataMap, String moban,String path) {


        try {
            prepareTemplate(context,moban);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed template copy is reported by returning null, while a rendering failure
            // below throws a RuntimeException.
            return null;
        }

        String destPath = context.getFilesDir().getAbsolutePath();
        File file = new File(path);
        Template t;
        Writer w = null;
        try {

            //配置
            Configuration cfg = new Configuration(new Version(2, 3, 0));
            cfg.setDefaultEncoding("UTF-8");
            // RETHROW_HANDLER makes an error in the template or the data abort process, which then
            // surfaces as the RuntimeException.
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            cfg.setLogTemplateExceptions(true);
            cfg.setDirectoryForTemplateLoading(new File(destPath));
            t = cfg.getTemplate(moban + ".ftl");

            w = new OutputStreamWriter(new FileOutputStream(file),
                    "utf-8");

            t.process(dataMap,w);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closes the writer when process threw before the close in the try; after a successful
            // close, a second close has no effect.
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;

    }

    private static void prepareTemplate(Context context,String moban) throws IOException {
        String destPath = context.getFilesDir().getAbsolutePath();
        File dir = new File(destPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String tempFile = destPath + "/" + moban + ".ftl";
        // The copy happens only once: an existing .ftl file is kept, so a changed asset does not
        // replace it.
        if (!(new File(tempFile).exists())) {
            InputStream is = context.getResources().getAssets().open(moban + ".tpl");
            FileOutputStream fos = new FileOutputStream(tempFile);
            int count;
            byte[] buffer = new byte[7 * 1024];
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            is.close();
        }

    }
}
