package com.example.mq.icheqapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import net.sf.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Does the phone's part: starts the app's activities as Android would and acts as a user. */
public class Phone {
    public static final File ICHEQ = new File("/sdcard/ICHEQ");
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final Set<String> before = files();
    private Instrument instrument;
    /** The folder of results that the stand-in serves. */
    public File served;

    /** Starts the app as its launcher icon does, with storage allowed as the user would. */
    public MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        idle(0.2);
        return (MainActivity) top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public <T extends View> T view(String id) {
        T v = top().findViewById(top().getResources().getIdentifier(id, "id", top().getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view " + id + " on " + top());
        return v;
    }

    public void tap(String id) {
        view(id).performClick();
        follow();
    }

    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
        idle(0.1);
    }

    public void pick(String id, int n) {
        AdapterView<?> list = view(id);
        if (list instanceof ListView) {
            list.performItemClick(null, n, list.getItemIdAtPosition(n));
        } else {
            list.setSelection(n);
        }
        follow();
    }

    public void hold(String id, int n) {
        AdapterView<?> list = view(id);
        list.getOnItemLongClickListener().onItemLongClick(list, null, n, list.getItemIdAtPosition(n));
        follow();
    }

    /** Opens the field behind the button, types the text and taps the button again. */
    public void edit(String button, String field, String text) {
        tap(button);
        type(field, text);
        tap(button);
    }

    /** The view that the screen on top draws itself into its container. */
    public View drawn() {
        return ((ViewGroup) view("container")).getChildAt(0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    public void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
    }

    /** Runs the main looper for about the given seconds while the app's threads work. */
    public void idle(double seconds) {
        waitFor(() -> false, seconds);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public boolean waitFor(BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.nanoTime() < end);
        return condition.getAsBoolean();
    }

    /** Starts what the app asked to start, and goes back from what it finished. */
    private void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(top()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(top().getPackageName())) {
            shadowOf(top()).getNextStartedActivity();
            try {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(c, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
    }

    public Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public void shot(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(top().getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The top activity's name, its texts, the list's items and the latest toast. */
    public String describe() {
        StringBuilder s = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), s);
        s.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return s.toString();
    }

    private void describe(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            s.append("  ").append(v.getResources().getResourceEntryName(v.getId())).append(": ")
                    .append(((TextView) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                s.append("  item ").append(i).append(": ").append(itemText(list, i)).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s);
        }
    }

    /** The item as the list shows it. */
    public TextView item(ListView list, int i) {
        return (TextView) list.getAdapter().getView(i, null, list);
    }

    public String itemText(ListView list, int i) {
        return item(list, i).getText().toString();
    }

    /**
     * Closes the screens opened over the main one, removes what the test wrote under /sdcard/ICHEQ
     * and stops the stand-in. MainActivity stays, as its broadcast listener outlives it.
     */
    public void cleanUp() {
        while (stack.size() > 1) stack.remove(stack.size() - 1).pause().stop().destroy();
        if (instrument != null) instrument.stop();
        for (String f : files()) {
            if (!before.contains(f)) new File(ICHEQ, f).delete();
        }
    }

    private static Set<String> files() {
        Set<String> names = new HashSet<String>();
        String[] all = ICHEQ.list();
        for (String f : all == null ? new String[0] : all) names.add(f);
        if (new File(ICHEQ, "bin/logo.jpg").exists()) names.add("bin/logo.jpg");
        return names;
    }

    /** yyyyMMdd of today less the given days, as the app names results. */
    public static String day(int daysBefore) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysBefore * 86400000L));
    }

    /** Copies the sample result NNN (001 to 003) to dir, named as a result of that day. */
    public static File result(File dir, String day, String nnn) throws IOException {
        dir.mkdirs();
        File f = new File(dir, day + nnn + ".json");
        Files.copy(Paths.get("stubs/sample/20261201" + nnn + ".json"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Sample result NNN (001 to 003) as the app parses it. */
    public static JSONObject sample(String nnn) throws IOException {
        return JSONObject.fromObject(new String(Files.readAllBytes(Paths.get("stubs/sample/20261201" + nnn + ".json")), "GBK"));
    }

    /** Starts the stand-in instrument with that serial, serving the sample results as today's. */
    public Instrument instrument(String serial) throws IOException {
        File dir = served = Files.createTempDirectory("instrument").toFile();
        for (String nnn : new String[] {"001", "002", "003"}) result(dir, day(0), nnn);
        result(dir, day(1), "002");
        Files.copy(Paths.get("stubs/sample/Report.csv"), new File(dir, "Report.csv").toPath());
        instrument = new Instrument(dir, serial, "127.0.0.1");
        instrument.start();
        return instrument;
    }

    public static void saveSerial(String serial) throws IOException {
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "serial.bin"), serial);
    }

    /** The texts that the view draws, each with its size when sizes is given. */
    public static List<String> texts(View v, final List<Float> sizes) {
        final List<String> texts = new ArrayList<String>();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                if (sizes != null) sizes.add(paint.getTextSize());
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                texts.add("<bitmap>");
            }
        });
        return texts;
    }

    /** Installs an app of the package that the app shares to, taking ACTION_SEND of that type. */
    public static void installShareTarget(String type) throws Exception {
        ComponentName share = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(share, filter);
    }

    /** The file that the chooser started by the top activity shares. */
    public Uri sharedUri() {
        Intent chooser = shadowOf(top()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** A touch event with one pointer per x, y pair. */
    public static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            c[i].pressure = 1;
            c[i].size = 1;
        }
        return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers that land the given distance apart and lift at the other distance. */
    public static void pinch(View v, float from, float to) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 600));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 300, 600, 300 + from, 600));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 300, 600, 300 + to, 600));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 600));
    }

    /** The text of every page of a PDF. */
    public static String pdfText(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) s.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        reader.close();
        return s.toString();
    }

    public static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
