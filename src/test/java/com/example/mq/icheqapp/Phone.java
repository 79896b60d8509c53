package com.example.mq.icheqapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
    private final List<Activity> stack = new ArrayList<Activity>();
    private final Set<String> before = files();
    private Instrument instrument;

    public MainActivity launch() {
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        idle(0.2);
        return (MainActivity) top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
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

    public void ok() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
                stack.add(Robolectric.buildActivity(c, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1);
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

    /** Removes what the test wrote under /sdcard/ICHEQ and stops the stand-in. */
    public void cleanUp() {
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

    /** Starts the stand-in instrument with that serial, serving the sample results as today's. */
    public Instrument instrument(String serial) throws IOException {
        File dir = Files.createTempDirectory("instrument").toFile();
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

    public static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
