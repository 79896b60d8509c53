/*
 * Shows a loaded inspection report as a hand-drawn page that can be panned and pinch-zoomed, lets
 * the user edit its supplier and sample number, and shares the report as PDF or CSV. ParseJson is
 * static and must fill m_dataJson before the activity starts, because onCreate and every redraw
 * read it. Edits go through an EditText that hides the drawn report while it has focus. Confirming
 * the save dialog writes the value into m_dataJson, saves the JSON file in GBK and rebuilds the
 * PDF through DocUtil. Screen size is compared with a 1440x2560 reference, and the resulting width
 * and height rates drive text sizes, button margins and view scale alike.
 */
package com.example.mq.icheqapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.mq.icheqapp.utils.DocUtil;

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

/**
 * Handles the clicks of all five buttons in one listener; the nested CustomView1 draws the report
 * and handles touch, reading and changing this activity's fields directly.
 */
public class ReportActivity extends AppCompatActivity implements View.OnClickListener{

    /*report 文件所在的路径*/
    public static String pdfFilename = "";
    /**
     * Path of the report JSON, set by ParseJson; the CSV path is derived from it and the save
     * dialog writes back to it.
     */
    public static String jsonFilename = "";

    /**
     * onCreate reads this without a null check, so it must already hold a parsed report.
     * SpectrumActivity is handed this same object, so changes made here are visible there.
     */
    public static JSONObject m_dataJson;
    /**
     * When true, elements whose value is "0.00" are drawn, and the flag is passed on when the PDF
     * is rebuilt.
     */
    public static boolean bAllElement = false;
    /**
     * Supplier drawn when the JSON has no company_info key; also passed to DocUtil.CreatePdf.
     */
    public static String g_szCompanyInfo = ""; //生产厂商
    /**
     * Cleared while either edit box has focus, so onDraw skips the report; set again when that box
     * loses focus.
     */
    private boolean bShowReport = true; //是否根据json数据进行绘图
    private Button mBtn_Backup; //返回按钮
    private Button mBtn_Share; //分享按钮
    private Button mBtn_Share_csv; //分享按钮
    private Button mBtn_Spectrum; //光谱图显示按钮
    private Button mBtn_Company_Info;
    private EditText mEdit_Company_Info;
    private Button mBtn_Sample_Num;
    private EditText mEdit_Sample_Num;

    private CustomView1 view; //画图
    /**
     * Set by onTouchEvent: DRAG on the first finger down, ZOOM when a second finger lands, NONE on
     * any finger lift; only DRAG changes anything during ACTION_MOVE.
     */
    private int mode = NONE; //移动或者缩放标志，mode = 2表示缩放

    private int ViewMaxWidth = 300; // 视图宽度
    private int ViewMaxHeight = 1000; // 视图高度

    /**
     * Finger spacing at the moment the second finger lands, compared with the spacing at lift to
     * choose the zoom direction.
     */
    private float oriDis = 1f; // 用于多点触碰的时两个手指之间第一个的距离
    /**
     * Takes the values 1, 2, 4 and 8, one step per pinch; it also sets the drag threshold of 100 /
     * scaleRate pixels.
     */
    private float scaleRate = 1f; // 缩放率缩放的大小，与oriDis有关
    /**
     * Reference width for the rate: a 1080-pixel-wide screen gives ScreenWidthRate = 1080 / 1440 =
     * 0.75. Also the width bound when a drag is clamped.
     */
    private float ScreenMaxWidth = 1440f; // 报表的宽度
    private float ScreenWidthRate = 1f; // 手机与模拟器之间的宽度比值
    private float ScreenMaxHeight = 2560f; // 报表的高度
    private float ScreenHeightRate = 1f; // 手机与模拟器之间的高度比值

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Set on the first onDraw, so the button margins are shifted by the measured view top only
     * once.
     */
    public boolean m_bViewOrg = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before the margin code below, because it computes the ScreenHeightRate
        // those margins are scaled by.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        init();

        Toast.makeText(this, "供应商、样品编号，可点击右边按钮修改", Toast.LENGTH_LONG).show();

        mBtn_Backup = findViewById(R.id.btn_backup);
        mBtn_Backup.setOnClickListener(this);
        mBtn_Share = findViewById(R.id.btn_share);
        mBtn_Share.setOnClickListener(this);
        mBtn_Share_csv = findViewById(R.id.btn_share_csv);
        mBtn_Share_csv.setOnClickListener(this);
        mBtn_Spectrum = findViewById(R.id.btn_spectrum);
        mBtn_Spectrum.setOnClickListener(this);
        // Enabled only when Spectrum_Data exists and has at least one entry; a JSONException
        // leaves the button disabled.
        mBtn_Spectrum.setEnabled(false);
        try {
            if(m_dataJson.has("Spectrum_Data"))
            {
                if(m_dataJson.getJSONArray("Spectrum_Data").size() > 0)
                    mBtn_Spectrum.setEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mBtn_Company_Info = findViewById(R.id.btn_company_info);
        mBtn_Company_Info.setOnClickListener(this);

        ConstraintLayout.LayoutParams Layout_Edit_cmp = (ConstraintLayout.LayoutParams)mBtn_Company_Info.getLayoutParams();
        // Scales the button's top margin to the screen: 300 pixels on a 1920-pixel-high screen
        // (rate 0.75) becomes 225.
        Layout_Edit_cmp.topMargin = (int)(Layout_Edit_cmp.topMargin * ScreenHeightRate);
        mBtn_Company_Info.setLayoutParams(Layout_Edit_cmp);

        mEdit_Company_Info = findViewById(R.id.edit_company_info);
        mEdit_Company_Info.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i2 is the count of characters just inserted, so typing turns the button into a
                // save action and a pure deletion sets its label back.
                if (i2 > 0)
                    mBtn_Company_Info.setText("保存");
                else
                    mBtn_Company_Info.setText("修改");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mEdit_Company_Info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the drawn report and forces a redraw; losing focus hides the
                // box and restores the flag, so the report comes back on the next draw.
                if(hasFocus)
                {
                    bShowReport = false;
                    view.invalidate();
                }
                else
                {
                    mBtn_Company_Info.setText("修改");// 锁定
                    mEdit_Company_Info.clearFocus();
                    mEdit_Company_Info.setVisibility(View.INVISIBLE); // 锁定后,将该Edittext隐藏
                    bShowReport = true;
                }
            }
        });

        mBtn_Sample_Num = findViewById(R.id.btn_sample_num);
        mBtn_Sample_Num.setOnClickListener(this);

        ConstraintLayout.LayoutParams Layout_Edit_sample = (ConstraintLayout.LayoutParams)mBtn_Sample_Num.getLayoutParams();
        Layout_Edit_sample.topMargin = (int)(Layout_Edit_sample.topMargin * ScreenHeightRate);
        mBtn_Sample_Num.setLayoutParams(Layout_Edit_sample);

        mEdit_Sample_Num = findViewById(R.id.edit_sample_num);
        mEdit_Sample_Num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (i2 > 0)
                    mBtn_Sample_Num.setText("保存");
                else
                    mBtn_Sample_Num.setText("修改");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mEdit_Sample_Num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    bShowReport = false;
                    view.invalidate();
                }
                else
                {
                    mBtn_Sample_Num.setText("修改");// 锁定
                    mEdit_Sample_Num.clearFocus();
                    mEdit_Sample_Num.setVisibility(View.INVISIBLE); // 锁定后,将该Edittext隐藏
                    bShowReport = true;
                }
            }
        });
    }

    /**
     * Builds the drawing view, derives the width and height rates from the real display size, and
     * adds the view to the container scaled by those rates.
     */
    private void init(){
        LinearLayout layout = findViewById(R.id.container);
        view = new CustomView1(this);
        view.setMinimumHeight(ViewMaxHeight);
        view.setMinimumWidth(ViewMaxWidth);

        Point outSize = new Point();
        // getRealSize reports the full display, including the areas taken by system bars, not only
        // the app window.
        getWindowManager().getDefaultDisplay().getRealSize(outSize);
        int screen_width = outSize.x;
        int screen_height = outSize.y;
        ScreenWidthRate = screen_width / ScreenMaxWidth;
        ScreenHeightRate = screen_height / ScreenMaxHeight;

        // Scaling happens around the view's pivot, by default its centre. Each axis has its own
        // rate, so the report stretches unevenly when the screen's aspect differs from 1440x2560.
        view.setScaleX(scaleRate * ScreenWidthRate);
        view.setScaleY(scaleRate * ScreenHeightRate);
        view.invalidate();
        layout.addView(view);
        view.scrollTo(0, 0);
    }

    //计算两点距离
    private float distance(MotionEvent event){
        // Spacing between the first two pointers; for pointers at (0,0) and (30,40) it returns 50.
        float result = 0;
        try{
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            // If pointer index 1 does not exist, the getter throws IllegalArgumentException and the
            // result is 0.
            result = (float) Math.sqrt(x*x + y*y);
        }catch(IllegalArgumentException ex) {

            result = 0f;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // The supplier and sample buttons toggle. The first click shows and focuses the edit box;
        // the second asks to save any non-empty text and hides the box again. The dialog callback
        // runs only later, on confirm, and reads the text still held by the hidden box.
        switch (view.getId()) {
            case R.id.btn_backup:
                finish();
                break;
            case R.id.btn_company_info:
                if (mEdit_Company_Info.getVisibility() == View.INVISIBLE) {
                    mEdit_Company_Info.setVisibility(View.VISIBLE);
                    mEdit_Company_Info.requestFocus();
                } else if (mEdit_Company_Info.getVisibility() == View.VISIBLE) {
                    if (mEdit_Company_Info.getText().toString().length() > 0)
                        MyshowDialog(1);
                    mBtn_Company_Info.setText("修改");// 锁定
                    mEdit_Company_Info.clearFocus();
                    mEdit_Company_Info.setVisibility(View.INVISIBLE); // 锁定后,将该Edittext隐藏
                }
                //输入法 是否弹出
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard rather than showing or hiding it outright, so each
                // click flips its current state.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.btn_sample_num:
                if (mEdit_Sample_Num.getVisibility() == View.INVISIBLE) {
                    mEdit_Sample_Num.setVisibility(View.VISIBLE);
                    mEdit_Sample_Num.requestFocus();
                } else if (mEdit_Sample_Num.getVisibility() == View.VISIBLE) {
                    if (mEdit_Sample_Num.getText().toString().length() > 0)
                        MyshowDialog(2);
                    mBtn_Sample_Num.setText("修改");// 锁定
                    mEdit_Sample_Num.clearFocus();
                    mEdit_Sample_Num.setVisibility(View.INVISIBLE); // 锁定后,将该Edittext隐藏
                }
                //输入法 是否弹出
                InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;

            case R.id.btn_share:
            {
                File file = new File(pdfFilename);

                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, "com.example.mq.icheqapp.fileprovider", file);
                } else {
                    fileUri = Uri.fromFile(file);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                share.setType("application/pdf");
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addCategory(Intent.CATEGORY_DEFAULT);
                // Limits the intent to a single target package; when no activity in it resolves, a
                // toast is shown instead of the chooser.
                share.setPackage("com.tencent.mm");//分享到微信好友
                if (share.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(share, "分享报表PDF文件"));
                } else {
                    Toast.makeText(this, "没有可以处理该pdf文件的应用", Toast.LENGTH_SHORT).show();
                }

                break;
            }

            case R.id.btn_share_csv:
            {
                // Replaces every ".json" in the path, so "/a/r1.json" becomes "/a/r1.csv".
                String szFilenameNew =jsonFilename.replace(".json", ".csv");

                File file = new File(szFilenameNew);
                // The CSV is generated only when absent; an existing file is shared as it is,
                // without being rebuilt from the JSON.
                if(!file.exists())
                {
                    DocUtil.icheq_json2csv(jsonFilename, szFilenameNew);
                }

                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, "com.example.mq.icheqapp.fileprovider", file);
                } else {
                    fileUri = Uri.fromFile(file);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                share.setType("application/excel");
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addCategory(Intent.CATEGORY_DEFAULT);
                share.setPackage("com.tencent.mm");//分享到微信好友
                if (share.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(share, "分享EXCEL表格文件"));
                } else {
                    Toast.makeText(this, "没有可以处理该EXCEL表格的应用", Toast.LENGTH_SHORT).show();
                }

                break;
            }

            case R.id.btn_spectrum:
            {
                // Hands the same JSONObject to SpectrumActivity through its static field before
                // starting it.
                SpectrumActivity.m_dataJson = ReportActivity.m_dataJson;
                Intent intent = new Intent(this, SpectrumActivity.class);
                startActivity(intent);
                break;
            }

            default:
        }
    }

    /**
     * Id 1 saves the supplier and id 2 the sample number. The write and the PDF rebuild run only
     * in the positive-button callback, so cancelling changes nothing.
     */
    private void MyshowDialog(final int id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ICHEQ");
        if(id == 1)
            builder.setMessage("保存供应商信息");
        else if (id == 2)
            builder.setMessage("保存样品编号");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 更新报表的信息
                if(id == 1)
                    m_dataJson.put("company_info", mEdit_Company_Info.getText().toString());
                else if (id == 2)
                    m_dataJson.put("Num", "#I-CheqX Sample #" + mEdit_Sample_Num.getText().toString());

                //对原数据进行修改之后写回json文件并重新生成pdf
                File newFile = new File(jsonFilename);
                // The sample number is stored behind the fixed prefix "#I-CheqX Sample #", which
                // ShowReport strips again by cutting after the last '#'. The file is overwritten
                // (append false) in GBK, the charset ParseJson reads with, and CreatePdf then
                // rebuilds the PDF from that file, so the write has to complete first.
                try {
                    if (!newFile.exists()) {
                        newFile.createNewFile();
                    }
                    FileOutputStream fop = new FileOutputStream(newFile, false);
                    fop.write(m_dataJson.toString().getBytes("gbk"));
                    fop.close();

                    DocUtil.CreatePdf(jsonFilename, pdfFilename, bAllElement, g_szCompanyInfo);


                } catch (IOException e) {
                    // An IOException is only printed; m_dataJson keeps the new value even when the
                    // file or the PDF was not updated.
                    System.out.println(e.toString());
                }
                // Redraws the on-screen report from the updated m_dataJson.
                view.invalidate();
            }
        }).setNegativeButton("取消", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /*解析Json文件，生成JsonObject,供绘图显示*/
    public static boolean ParseJson(String szJsonFile){

        // Stored before reading, so jsonFilename changes even when parsing fails.
        jsonFilename = szJsonFile;
        try {
            /*读取对应的json文件 */
            File file = new File(szJsonFile);
            InputStream in = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(in, "GBK");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            StringBuilder LineArray = new StringBuilder();
            // readLine drops the line breaks, so the lines are joined directly; JSON allows this
            // because whitespace between tokens has no meaning.
            while ((line = buffreader.readLine()) != null) {
                LineArray.append(line);  //逐行读取，全部拼接成一个字符串
            }
            in.close();

            try {
                // Returns true only when the text parses as a JSON object. Every failure prints a
                // stack trace and falls through to false, leaving m_dataJson as it was.
                m_dataJson = JSONObject.fromObject(LineArray.toString());
                return true;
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

        return false;
    }

    /**
     * Draws the report straight onto its canvas. Touch pans the content by scrolling the view and
     * zooms by changing the view's scale.
     */
    class CustomView1 extends View {

        private Paint paint = new Paint();

        private float downX = 0f; // 按下时的X位置
        private float downY = 0f; // 按下时的Y位置

        public CustomView1(Context context) {
            super(context);
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // While an edit box has focus nothing is drawn here, so the view stays blank.
            if (bShowReport) {
                /*画出各种事件*/
                ShowReport(canvas, m_dataJson);

            }

            Rect r = new Rect();
            // Measured on every draw but used only on the first, once layout has placed the view
            // on screen.
            view.getGlobalVisibleRect(r);

            /*控件的位置自动适配整个显示屏幕 Begin*/
            if (!m_bViewOrg) {
                float dip = getResources().getDisplayMetrics().density;
                m_bViewOrg = true;
                ConstraintLayout.LayoutParams Layout_Edit_cmp = (ConstraintLayout.LayoutParams)mBtn_Company_Info.getLayoutParams();
                // Moves the button down by the view's top minus 98, converted from pixels by
                // dividing by density; a top of 258 on a density-2 screen adds 80.
                Layout_Edit_cmp.topMargin = (int)(Layout_Edit_cmp.topMargin + (r.top - 98) / dip); //初始化时，顶部有标题和底部有控制栏
                mBtn_Company_Info.setLayoutParams(Layout_Edit_cmp);

                ConstraintLayout.LayoutParams Layout_Sample_cmp = (ConstraintLayout.LayoutParams)mBtn_Sample_Num.getLayoutParams();
                Layout_Sample_cmp.topMargin = (int)(Layout_Sample_cmp.topMargin + (r.top - 98) / dip); //初始化时，顶部有标题和底部有控制栏
                mBtn_Sample_Num.setLayoutParams(Layout_Sample_cmp);

            }
            /*控件的位置自动适配整个显示屏幕 End*/
        }

        /*移动或者缩放触发函数*/
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            float viewX, viewY, viewMaxX, viewMaxY, XCorr,YCorr;
            int pointCount = event.getPointerCount();

            // ACTION_MASK strips the pointer index, so a secondary finger's events match
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    /*获取单点触控的位置*/
                    downY = event.getY();
                    downX = event.getX();

                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Zoom starts only when exactly two fingers are down; a third finger leaves
                    // oriDis unchanged.
                    if (pointCount == 2) {
                        oriDis = distance(event);
                        mode = ZOOM;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {

                        Rect r = new Rect();
                        view.getLocalVisibleRect(r);

                        viewX = r.left / scaleRate; //利用局部的rect来获取本身的左上右下在滚动之后的坐标,r是在滑动到一定的位置后得到的, /scaleRate是抵消可能增加缩放效果
                        viewY = r.top / scaleRate;
                        viewMaxX = r.right / scaleRate;
                        viewMaxY = r.bottom / scaleRate;

                        // Movement is measured from the point of the last scroll step, not from
                        // the first touch, because downX and downY are reset after each step.
                        float moveX = event.getX() - downX;
                        float moveY = event.getY() - downY;

                        XCorr = moveX;
                        YCorr = moveY;
                        // Clamps the move so the content cannot scroll past its start or beyond
                        // the reference size. With moveY 120 and viewY 40, YCorr becomes 40 and
                        // the view scrolls back exactly to the top. With moveY -150 and viewMaxY
                        // 2500, 2650 exceeds 2560, so YCorr becomes -60.
                        if (viewX < moveX)
                            XCorr = viewX;
                        if (viewMaxX - XCorr > ScreenMaxWidth) //报表的宽度大于手机的宽度，才采用上面修正的XCorr
                            XCorr = viewMaxX - ScreenMaxWidth;

                        if (viewY < moveY)
                            YCorr = viewY;
                        if (viewMaxY - YCorr > ScreenMaxHeight)  //报表的高度大于手机的高度，才采用上面修正的YCorr
                            YCorr = viewMaxY - ScreenMaxHeight;

                        // At scale 1 or below only vertical scrolling happens. When zoomed, each
                        // axis scrolls once its movement passes 100 / scaleRate pixels (50 at
                        // scale 2), and only the axis that scrolled has its start point reset.
                        if(scaleRate<=1f)
                        {
                            if ((moveY > 100 / scaleRate) || (moveY < (-100) / scaleRate)) {
                                scrollBy(0, -(int) YCorr);
                                downY = event.getY();
                            }
                        }
                        else if ((moveX > 100 / scaleRate) || (moveX < (-100) / scaleRate)) {
                            if ((moveY > 100 / scaleRate) || (moveY < (-100) / scaleRate)) {
                                scrollBy(-(int) XCorr, -(int) YCorr);
                                downY = event.getY();
                                downX = event.getX();
                            } else {
                                scrollBy(-(int) XCorr, 0);
                                downX = event.getX();
                            }

                        } else {
                            if ((moveY > 100 / scaleRate) || (moveY < (-100) / scaleRate)) {
                                scrollBy(0, -(int) YCorr);
                                downY = event.getY();
                            }
                        }


                    } else if (mode == ZOOM) {

                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Any lift ends dragging; the zoom step is decided only when pointCount is
                    // still 2 at the lift, that is, one finger of a two-finger gesture goes up.
                    mode = NONE;
                    if (pointCount == 2) {
                        // 计算当前缩放程度
                        float newDist = distance(event);
                        // Spacings of 10 pixels or less are ignored. Otherwise only the direction
                        // counts, so one pinch moves the scale exactly one step: 1, 2, 4, 8 when
                        // widening, and back by halves when narrowing.
                        if (newDist > 10f) {
                            if (newDist > oriDis) {
                                if(scaleRate<8f) {
                                    scaleRate = scaleRate * 2f; //放大两倍
                                    view.setScaleX(scaleRate * ScreenWidthRate);
                                    view.setScaleY(scaleRate * ScreenHeightRate);
                                }
                            } else {
                                if(scaleRate > 1f) {
                                    scaleRate = scaleRate / 2f; //缩小一半

                                    view.setScaleX(scaleRate * ScreenWidthRate);
                                    view.setScaleY(scaleRate * ScreenHeightRate);
                                    // Back at scale 1 the scroll position is reset, since unscaled
                                    // dragging moves only vertically and could not undo a
                                    // horizontal offset.
                                    if(scaleRate <= 1f)
                                        scrollTo(0,0);
                                }
                            }
                        }
                    }

                    break;
            }
            // Returning true claims the whole gesture, so the following MOVE and UP events arrive
            // here.
            return true;
        }

        /*画出报表的主函数*/
        private void ShowReport (Canvas canvas, JSONObject dataJson){

            /*报表的相关参数设置*/
            float myTop = 0;
            // Sizes are given in 1440x2560 reference pixels and multiplied by the screen rates;
            // myTop is the running baseline, advanced by LineHeight for each line drawn.
            float LineHeight = 110f * ScreenHeightRate; //调整Y方向的间距
            float Title_size = 120f * ScreenWidthRate;
            float context_size = 70f * ScreenWidthRate; //正文字体
            float ele_size = 60f * ScreenWidthRate; //元素字体
            float note_size = 60f * ScreenWidthRate;
            //现报表的绘制，利用相对位置，整个报表都在一行大小内调整显示

            float Left = 80f * ScreenWidthRate;//调整X方向的间距

            // Any exception inside ends drawing at that point and is swallowed, keeping whatever
            // was already drawn.
            try {
                // 画图片
                try {
                    //获取图片的Bitmap对象
                    File file = new File("/sdcard/ICHEQ/bin/logo.jpg");
                    // A missing or unreadable logo throws an IOException, which is caught below,
                    // and the report is drawn without the logo.
                    InputStream is = new FileInputStream(file);
                    BitmapDrawable bd = new BitmapDrawable(is);
                    Bitmap bmp = bd.getBitmap();
                    is.close();
                    //绘制图片的缩放
                    Matrix matrix = new Matrix();

                    matrix.postScale(1.5f * ScreenWidthRate, 1.5f * ScreenHeightRate);

                    // The logo is scaled by 1.5 times the screen rates into a new, filtered
                    // bitmap, then drawn 20 scaled pixels from the top-left corner.
                    Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    //把图片画到画布上 参数为(图片,图片距离左边的距离,图片距离顶部的距离,画笔)
                    canvas.drawBitmap(newBmp, 20 * ScreenWidthRate, 20 * ScreenHeightRate, paint);
                }catch (IOException e) {
                }

                paint.setTextSize(Title_size);
                myTop += 90 * ScreenHeightRate;
                // The title starts 400 scaled pixels left of the canvas centre.
                canvas.drawText("光谱仪检测结果", (canvas.getWidth() / 2) - (400 * ScreenWidthRate), myTop, paint);
                paint.setTextSize(context_size);
                myTop += 110 * ScreenHeightRate;
                // The supplier in the JSON takes priority; g_szCompanyInfo is used only when the
                // key is absent.
                if (dataJson.has("company_info")) {

                    String szCompanyInfo = dataJson.getString("company_info");
                    canvas.drawText("供应商 ： " + szCompanyInfo, Left, myTop, paint);
                } else {
                    canvas.drawText("供应商 ： " + g_szCompanyInfo, Left, myTop, paint);
                }

                paint.setTextSize(context_size);
                myTop += 110 * ScreenHeightRate;
                // optString returns an empty string for a missing key, so absent fields draw blank
                // instead of throwing.
                canvas.drawText("报告编号 ： " + dataJson.optString("Index"), Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("检测时间 ： " + dataJson.optString("Date"), Left, myTop, paint);

                //如果有经纬度，则加上检测位置
                if (dataJson.has("GPSx") && dataJson.has("GPSy")) {
                    try {
                        String szGPSx = dataJson.getString("GPSx");
                        String szGPSy = dataJson.getString("GPSy");
                        double dGPSx = Double.parseDouble(szGPSx);
                        double dGPSy = Double.parseDouble(szGPSy);
                        // The location line is drawn, and myTop advanced, only when both
                        // coordinates parse and neither is zero; otherwise the next line moves up
                        // into its place.
                        if ((dGPSx != 0) && (dGPSy != 0)) {

                            myTop += LineHeight;
                            paint.setTextSize(note_size);
                            canvas.drawText("检测位置 ： " + "经度 "+dGPSx+" "+"纬度 " + dGPSy, Left, myTop, paint);
                            paint.setTextSize(context_size);
                        }
                    } catch (NumberFormatException e) {

                    }
                }

                myTop += LineHeight;
                int nPos = -1;
                try{
                    // Everything after the last '#' is the sample number: "#I-CheqX Sample #A12"
                    // has its last '#' at index 16, so "A12" is shown. No '#' (-1), or a '#' only
                    // at index 0, draws an empty value.
                    nPos = dataJson.optString("Num").lastIndexOf("#");
                }catch (NumberFormatException e) {

                }
                if((nPos == -1)||(nPos == 0))
                {
                    canvas.drawText("样品编号 ： " + "", Left, myTop, paint);
                }
                else
                {
                    canvas.drawText("样品编号 ： " + dataJson.optString("Num").substring(nPos+1), Left, myTop, paint);
                }

                myTop += LineHeight;
                canvas.drawText("模式 ： " + dataJson.optString("Mode"), Left, myTop, paint);
                // Type shares the Mode line, 700 scaled pixels to the right.
                canvas.drawText("牌号 ： " + dataJson.optString("Type"), 700 * ScreenWidthRate + Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("-----------------------------------------------------------------------------------", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("元素", Left, myTop, paint);
                // Columns sit at Left, Left+400 and Left+800 scaled pixels; the element rows below
                // use the same offsets, so values line up under their headings.
                canvas.drawText("测试值", 400 * ScreenWidthRate + Left, myTop, paint);
                canvas.drawText("（+/-）偏差", 800 * ScreenWidthRate + Left, myTop, paint);
                paint.setTextSize(ele_size);

                // getJSONArray throws when Elements is missing, which ends drawing here through
                // the outer catch, so the notes below are not drawn either.
                JSONArray ElementsList = dataJson.getJSONArray("Elements");
                for (int n = 0; n < ElementsList.size(); n++) {

                    JSONObject Element = ElementsList.getJSONObject(n);

                    // Values of exactly "0.00" are hidden unless bAllElement is set, and negative
                    // values are always skipped. A value that is not a number, such as "ND", is
                    // shown as it is.
                    if (bAllElement || !Element.getString("value").equals("0.00")) //将 0 不显示出来，简明报表
                    {
                        // Skipped rows do not advance myTop, so the next element takes their place
                        // without a gap.
                        if (DocUtil.isNegative(Element.getString("value"))) {
                            continue;
                        }
                        myTop += LineHeight;
                        canvas.drawText(Element.getString("Element"), Left, myTop, paint);
                        canvas.drawText(Element.getString("value"), 400 * ScreenWidthRate + Left, myTop, paint);
                        canvas.drawText(Element.getString("+"), 800 * ScreenWidthRate + Left, myTop, paint);
                    }
                }

                paint.setTextSize(note_size);
                // An extra 30 scaled pixels separate the element table from the notes.
                myTop += LineHeight + 30 * ScreenHeightRate;
                canvas.drawText("注：", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("ND-表示未检出，低于检测下限。", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("PPM-mg/kg,", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("合金、矿石模式单位为：%", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("土壤模式单位：ppm", Left, myTop, paint);

                myTop += LineHeight;
                canvas.drawText("编制:                      复核:                      签发：", Left, myTop, paint);
            }catch (Exception e) {
            }
        }
    }

}
