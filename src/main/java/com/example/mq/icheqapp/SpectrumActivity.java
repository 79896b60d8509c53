/*
 * Shows one sample's spectrum, read from the static m_dataJson, as a line chart with grid lines,
 * axis labels and markers for one chosen pair of element lines; the chart can be scrolled and
 * zoomed. onCreate wires the buttons and calls init. init scans Spectrum_Data for the channel
 * count and the largest RawData value, then creates the drawing view and scales it to the screen.
 * The inner view redraws everything from m_dataJson on each invalidate, reading the shared fields
 * RawdataMax*, ViewMax*, scaleRate and EleShowIndex. The arrow buttons step EleShowIndex through
 * eleList, and touch input scrolls the chart or doubles and halves scaleRate.
 */
package com.example.mq.icheqapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class SpectrumActivity extends AppCompatActivity implements View.OnClickListener
{
    private  TextView mTxtSampliID;
    private  Button mBtn_Backup;
    private  Button mBtn_EleLeft;
    private  Button mBtn_EleRight;
    public  static JSONObject m_dataJson;

    /**
     * Returns a grid spacing near total/step, rounded up to a tidy value: plain ceiling up to 10,
     * then a multiple of 10, 100 or 1000. Example: total 500, step 6 gives 83, so (500+59)/6=93,
     * then 93/10*10=90. Above 10000 the raw quotient is returned, and a step of 0 gives 0.
     */
    public int GetRuleAlign(int total, int step)
    {
        int newStep;
        if(step == 0)   return 0;
        newStep = total/step;
        if(newStep <= 10)
            newStep = (total+step-1)/step;
        else if(newStep <= 100)
            newStep = (total+step*10-1)/step/10 *10;
        else if(newStep <= 1000)
            newStep = (total+step*100-1)/step/100 *100;
        else if(newStep <= 10000)
            newStep = (total+step*1000-1)/step/1000 *1000;
        return newStep;
    }
    /**
     * Expects m_dataJson to have been assigned before the activity is created, because it is read
     * here without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectrum);

        /* 添加标题栏目的返回按钮事件 */
        mBtn_Backup = findViewById(R.id.btn_backup);
        mBtn_Backup.setOnClickListener(this);
        mBtn_EleLeft = findViewById(R.id.btn_ele_left);
        mBtn_EleLeft.setOnClickListener(this);
        // EleShowIndex starts at 0, the first eleList entry, so there is nothing to the left yet.
        mBtn_EleLeft.setEnabled(false);
        mBtn_EleRight = findViewById(R.id.btn_ele_right);
        mBtn_EleRight.setOnClickListener(this);
        //读取SampleID
        mTxtSampliID = findViewById(R.id.SampleID);
        // The sample number is shown only when the JSON carries it; otherwise the layout's own
        // text stays.
        if(m_dataJson.has("Num"))
        {
            mTxtSampliID.setText(m_dataJson.getString("Num"));
        }
        /* 初始化图形 */
        init();
    }

    /**
     * The single drawing view; onClick and DrawEleText reach it through this field.
     */
    private CustomView1 view;
    /**
     * Number of channels in Spectrum_Data. It is the x-axis scale, so channel x is drawn at 100 +
     * x*ViewMaxWidth/RawdataMaxWidth. It starts at 1 so the divisions have a value when there is
     * no data.
     */
    private float RawdataMaxWidth = 1;
    /**
     * Largest RawData count, used as the y-axis scale. It stays 1 if Spectrum_Data is missing.
     */
    private float RawdataMaxHeight = 1;
    private void init()
    {
        LinearLayout layout = findViewById(R.id.container);
        view = new CustomView1(this);

        try
        {
            // Without Spectrum_Data both scales keep their default of 1, and ShowReport later
            // draws only the axes and labels.
            if(m_dataJson.has("Spectrum_Data"))
            {
                JSONArray SpectrumList = m_dataJson.getJSONArray("Spectrum_Data");

                // The running maximum starts at 0, so negative counts never raise it and
                // all-negative data gives a height of 0.
                int tmp=0;
                for(int n=0; n<SpectrumList.size(); n++)
                {
                    JSONObject RawData = SpectrumList.getJSONObject(n);

                    if(RawData.getInt("RawData")>tmp)
                        tmp=RawData.getInt("RawData");
                }
                // Both fields are assigned only after the loop finishes. If a JSONException stops
                // the scan part way, they keep their earlier values.
                RawdataMaxWidth = SpectrumList.size();
                RawdataMaxHeight = tmp;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The view is laid out at the 1200x600 plot size plus nothing else; all chart coordinates
        // are in this unscaled space.
        view.setMinimumHeight((int) ViewMaxHeight);
        view.setMinimumWidth((int) ViewMaxWidth);
        Point outSize = new Point();
        this.getWindowManager().getDefaultDisplay().getRealSize(outSize);
        int screen_width = outSize.x; // 屏幕宽度(px)
        int screen_height = outSize.y; // 屏幕高度(px)
        //重新设置缩放比例,适配屏幕分辨率
        ScreenWidthRate = screen_width/ScreenMaxWidth;
        ScreenHeightRate = screen_height/ScreenMaxHeight;
        view.setScaleX(scaleRate*ScreenWidthRate);
        view.setScaleY(scaleRate*ScreenHeightRate);
        view.invalidate();
        layout.addView(view);
    }

    @Override
    public void onClick(View v)
    {
        // Each arrow press moves one entry through eleList and invalidates the view, which makes
        // onDraw draw the markers for the new index.
        switch (v.getId())
        {
            case R.id.btn_backup:
                this.finish();
                break;

            case R.id.btn_ele_left:
                EleShowIndex--;
                mBtn_EleRight.setEnabled(true);
                // Reaching an end disables that arrow. This keeps EleShowIndex inside
                // 0..eleList.length-1, the range DrawEleText indexes with.
                if(EleShowIndex == 0)
                {
                    mBtn_EleLeft.setEnabled(false);
                }
                view.invalidate();
                break;
            case R.id.btn_ele_right:
                EleShowIndex++;
                mBtn_EleLeft.setEnabled(true);
                if(EleShowIndex == eleList.length-1)
                {
                    mBtn_EleRight.setEnabled(false);
                }
                view.invalidate();
                break;
            default:
        }
    }

    /**
     * Touch modes: DRAG after one finger goes down, ZOOM after a second finger joins, NONE after a
     * finger lifts.
     */
    final static private int NONE = 0x0000;
    final static private int DRAG = 0x0001;
    final static private int ZOOM = 0x0002;

    private int mode = NONE;// 用来标记模式

    /**
     * Plot area in view pixels. It sits inside a 100 px margin, so the x axis lies at y =
     * ViewMaxHeight+100.
     */
    private float ViewMaxWidth = 1200;
    private float ViewMaxHeight = 600;
    /**
     * Distance between two fingers when the second one touched; compared on lift to decide zoom in
     * or out.
     */
    private float oriDis = 1f;
    /**
     * Zoom level, kept at 1, 2, 4, 8 or 16 by onTouchEvent. Labels and scrolling behave
     * differently above 1.
     */
    private float scaleRate = 1;
    private float ScreenMaxWidth = 1440;
    private float ScreenWidthRate = 1;
    private float ScreenMaxHeight = 2560;
    private float ScreenHeightRate = 1;
    /**
     * Position in eleList of the element pair currently marked on the chart.
     */
    private int EleShowIndex = 0;

    /**
     * One marker pair: two channel positions in Spectrum_Data and the label drawn at each.
     */
    public  static class EleStruct
    {
        public int indexA;
        public int indexB;
        public String EleStrA;
        public String EleStrB;
        public EleStruct(int indexA,int indexB,String eleA,String eleB)
        {
            this.indexA = indexA;
            this.indexB = indexB;
            this.EleStrA = eleA;
            this.EleStrB = eleB;
        }
    }
    /**
     * Browsing order is the array order, not sorted by channel. A pair is drawn only when both of
     * its channel positions fall inside the loaded spectrum.
     */
    EleStruct eleList[] =
            {
              new EleStruct(70, 73, "Mg Ka", "Mg Kb"),
              new EleStruct(82, 86, "Al Ka", "Al Kb"),
              new EleStruct(95, 101, "Si Ka", "Si Kb"),
              new EleStruct(109, 116, "P Ka", "P Kb"),
              new EleStruct(124, 131, "S Ka", "S Kb"),
              new EleStruct(235, 255, "Ti Ka", "Ti Kb"),
              new EleStruct(257, 281, "V Ka", "V Kb"),
              new EleStruct(280, 308, "Cr Ka", "Cr Kb"),
              new EleStruct(305, 335, "Mn Ka", "Mn Kb"),
              new EleStruct(330, 363, "Fe Ka", "Fe Kb"),
              new EleStruct(357, 393, "Co Ka", "Co Kb"),
              new EleStruct(384, 424, "Ni Ka", "Ni Kb"),
              new EleStruct(414, 457, "Cu Ka", "Cu Kb"),
              new EleStruct(444, 491, "Zn Ka", "Zn Kb"),
              new EleStruct(407, 465, "Hf La", "Hf Lb"),
              new EleStruct(418, 480, "Ta La", "Ta Lb"),
              new EleStruct(431, 498, "W La", "W Lb"),
              new EleStruct(574, 609, "Se Ka", "Se Kb"),
              new EleStruct(512, 606, "Hg La", "Hg Lb"),
              new EleStruct(983, 1105, "Ru Ka", "Ru Kb"),
              new EleStruct(471, 549, "Ir La", "Ir Lb"),
              new EleStruct(1029, 1159, "Rh Ka", "Rh Kb"),
              new EleStruct(1079, 1215, "Pd Ka", "Pd Kb"),
              new EleStruct(444, 514, "Re La", "Re Lb"),
              new EleStruct(484, 568, "Pt La", "Pt Lb"),
              new EleStruct(499, 587, "Au La", "Au Lb"),
              new EleStruct(542, 645, "Pb La", "Pb Lb"),
              new EleStruct(555, 666, "Bi La", "Bi Lb"),

              new EleStruct(805, 902,"Zr Ka","Zr Kb"),
              new EleStruct(846, 950,"Nb Ka","Nb Kb"),
              new EleStruct(891, 1000,"Mo Ka","Mo Kb"),
              new EleStruct(1129, 1271,"Ag Ka","Ag Kb"),
              new EleStruct(1178, 1328,"Cd Ka","Cd Kb"),
              new EleStruct(1283, 1449,"Sn Ka","Sn Kb"),
              new EleStruct(1342, 1511,"Sb Ka","Sb Kb")
            };

    /**
     * Draws the chart on every invalidate and turns touch input into scrolling and stepwise zoom.
     * It shares its state with the outer activity.
     */
    class CustomView1 extends View
    {
        private Paint paint;
        private Paint paintLine;
        private Paint paintText;
        private Paint paintEleText;
        private Paint paintRule;

        /**
         * Last anchor point for dragging. It is reset on each finger down and again whenever a
         * scroll is applied.
         */
        private float downX,downY; //坐标起始位置

        public CustomView1(Context context)
        {
            super(context);

            //初始化
            paint = new Paint();
            // Stroke widths are divided by scaleRate so lines keep the same on-screen thickness
            // once the view is scaled up; onTouchEvent recomputes them after each zoom step.
            paint.setStrokeWidth(6/scaleRate);
            paint.setColor(Color.BLUE);
            paint.setAntiAlias(true);

            paintLine = new Paint();
            paintLine.setStrokeWidth(1);
            paintLine.setColor(Color.RED);
            paintLine.setAntiAlias(true);

            paintText = new Paint();
            paintText.setTextSize(60.0f);
            // Centered alignment makes the axis title's x coordinate its midpoint.
            paintText.setTextAlign(Paint.Align.CENTER);

            paintEleText = new Paint();
            paintEleText.setTextSize(30.0f);
            paintEleText.setStrokeWidth(1);

            paintRule = new Paint();
            paintRule.setStrokeWidth(3/scaleRate);
            paintRule.setTextSize(20.0f);
            paintRule.setColor(Color.LTGRAY);
            paintRule.setAntiAlias(true);
        }

        @Override
        protected void onDraw(final  Canvas canvas)
        {
            super.onDraw(canvas);
            // Redraws from the static JSON each time, so the curve, grid and markers always match
            // the current fields.
            ShowReport(canvas,m_dataJson);
        }

        /*
         * 图形填充
         * */
        private  void  ShowReport(final Canvas canvas,final JSONObject dataJson)
        {
            //绘制坐标轴
            canvas.drawLine(100, ViewMaxHeight+100, 100, 100, paint);
            // With the line above, this frames the plot inside a 100 px margin: the y axis runs
            // down to (100, ViewMaxHeight+100) and the x axis runs along that bottom edge. With
            // the defaults the origin sits at (100, 700).
            canvas.drawLine(100, ViewMaxHeight+100, ViewMaxWidth+100, ViewMaxHeight+100, paint);

            //绘制刻度
            int xRuleAlgin = (GetRuleAlign((int)RawdataMaxWidth,6));
            // Vertical grid lines every xRuleAlgin channels, stopping before the last channel.
            // Example: 2048 channels gives a spacing of 400, and channel 400 lands at 100 +
            // 400*1200/2048, about 334 px.
            for(int x=xRuleAlgin; x < RawdataMaxWidth; x += xRuleAlgin)
            {
                paintRule.setColor(Color.LTGRAY);
                canvas.drawLine(100 + x*ViewMaxWidth/RawdataMaxWidth, 100,
                        100 + x*ViewMaxWidth/RawdataMaxWidth, ViewMaxHeight + 100, paintRule);
                // Leaves the paint black; the y loop below draws its labels with this same paint
                // after switching back from grey.
                paintRule.setColor(Color.BLACK);
            }

            int yRuleAlgin = (GetRuleAlign((int)RawdataMaxHeight,6));
            // y is measured down from the top of the plot. The label RawdataMaxHeight - y is the
            // height above the axis, placed on the curve's scale below. Example: max 1000, spacing
            // 200, y 800 puts a line at 600 labelled 200.
            for(float y=RawdataMaxHeight - yRuleAlgin; y > 0; y -= yRuleAlgin)
            {
                paintRule.setColor(Color.LTGRAY);
                canvas.drawLine(100, 200 + y*(ViewMaxHeight-100)/RawdataMaxHeight,
                        100 + ViewMaxWidth, 200 + y*(ViewMaxHeight-100)/RawdataMaxHeight, paintRule);
                paintRule.setColor(Color.BLACK);

                //纵轴刻度值
                int num=(int)(RawdataMaxHeight - y);
                canvas.drawText(""+num,10,200 + y*(ViewMaxHeight-100)/RawdataMaxHeight,paintRule);

            }
            //绘制坐标文字
            canvas.drawText("Energy KeV", 100 + ViewMaxWidth/2, 100 + ViewMaxHeight + 100, paintText);

            //绘制曲线
            JSONArray SpectrumList = dataJson.has("Spectrum_Data") ? dataJson.getJSONArray("Spectrum_Data") : new JSONArray();
            // Each segment joins channel n to n+1, so fewer than two channels draws no curve.
            for(int n = 0; n<SpectrumList.size()-1; n++)
            {
                int y = SpectrumList.getJSONObject(n).getInt("RawData");
                int y2 = SpectrumList.getJSONObject(n+1).getInt("RawData");
                // The curve and the grid are scaled to ViewMaxHeight-100, not the full height, so
                // the largest count lands at 200, 100 px below the top of the plot.
                canvas.drawLine(100 + n*ViewMaxWidth/RawdataMaxWidth, 100+ViewMaxHeight-(y*(ViewMaxHeight-100)/RawdataMaxHeight),
                        100 + (n+1)*ViewMaxWidth/RawdataMaxWidth, 100+ViewMaxHeight-(y2*(ViewMaxHeight-100)/RawdataMaxHeight), paintLine);
            }

            // Markers are drawn last so they sit on top of the curve and grid.
            DrawEleText(canvas,SpectrumList);
        }

        /*
        * 元素标记
        * */
        private void DrawEleText(final Canvas canvas,final  JSONArray SpectrumList)
        {
            // Both marker channels must exist in the spectrum; a shorter spectrum simply shows no
            // labels.
            if(SpectrumList.size() > eleList[EleShowIndex].indexA &&
                    SpectrumList.size() > eleList[EleShowIndex].indexB)
            {
                // The one-pass do/while lets the break below skip all marker drawing.
                do
                {
                    // Labels and marker lines appear only when zoomed in past scaleRate 1.
                    if(scaleRate <= 1)
                    {
                        break;
                    }

                    int IndexAbs = Math.abs(eleList[EleShowIndex].indexA-eleList[EleShowIndex].indexB);
                    int RawdataAbs = Math.abs(SpectrumList.getJSONObject(eleList[EleShowIndex].indexA).getInt("RawData") -
                            SpectrumList.getJSONObject(eleList[EleShowIndex].indexB).getInt("RawData"));

                    int y = SpectrumList.getJSONObject(eleList[EleShowIndex].indexA).getInt("RawData");
                    // If the two channels are closer than 100 and their counts differ by less than
                    // 20, the A label is lifted 20 px. That keeps it from sitting on the B label
                    // at nearly the same height.
                    if(IndexAbs < 100 && RawdataAbs < 20)
                    {
                        canvas.drawText(eleList[EleShowIndex].EleStrA,
                                100 + eleList[EleShowIndex].indexA * ViewMaxWidth / RawdataMaxWidth,
                                100 + ViewMaxHeight - (y * (ViewMaxHeight - 100) / RawdataMaxHeight) - 20,
                                paintEleText);
                    }
                    else
                    {
                        canvas.drawText(eleList[EleShowIndex].EleStrA,
                                100 + eleList[EleShowIndex].indexA * ViewMaxWidth / RawdataMaxWidth,
                                100 + ViewMaxHeight - (y * (ViewMaxHeight - 100) / RawdataMaxHeight),
                                paintEleText);
                    }

                    // The marker line climbs from the listed channel toward the nearby local peak,
                    // choosing its direction by the slope toward the next channel. When the two
                    // counts are equal, neither search runs and the line stays on the listed
                    // channel.
                    int ntmp = eleList[EleShowIndex].indexA;

                    //峰点是下降
                    if(SpectrumList.getJSONObject(ntmp).getInt("RawData") > SpectrumList.getJSONObject(ntmp + 1).getInt("RawData"))
                    {
                        // Searching backward, each pass steps ntmp down one and scans the window
                        // ntmp..ntmp-4, fixed when the pass starts, for a higher count; it stops
                        // once no channel in the window beats ntmp. The ntmp > 5 bound keeps every
                        // index read at 1 or above.
                        while(ntmp > 5)
                        {
                            boolean bExit = true;
                            ntmp--;
                            for(int n = ntmp, end = ntmp - 5; n > end; n--)
                            {
                                if(SpectrumList.getJSONObject(n).getInt("RawData") > SpectrumList.getJSONObject(ntmp).getInt("RawData"))
                                {
                                    ntmp = n;
                                    y = SpectrumList.getJSONObject(ntmp).getInt("RawData");
                                    bExit=false;
                                }
                            }
                            if(bExit)   break;
                        }
                    }
                    else if(SpectrumList.getJSONObject(ntmp).getInt("RawData") < SpectrumList.getJSONObject(ntmp + 1).getInt("RawData"))
                    {
                        // Forward search, the mirror of the backward one. Each pass steps ntmp up
                        // one and scans ntmp..ntmp+4 for a higher count. The ntmp < size-5 bound
                        // keeps the highest index read at size-1.
                        while(ntmp < SpectrumList.size()-5)
                        {
                            boolean bExit = true;
                            ntmp++;
                            // Because ntmp is reassigned inside the scan, later channels in the
                            // same window are compared against the best count found so far.
                            for(int n = ntmp, end = ntmp + 5; n < end; n++)
                            {
                                if(SpectrumList.getJSONObject(n).getInt("RawData") > SpectrumList.getJSONObject(ntmp).getInt("RawData"))
                                {
                                    ntmp = n;
                                    y = SpectrumList.getJSONObject(ntmp).getInt("RawData");
                                    bExit=false;
                                }
                            }
                            if(bExit)   break;
                        }
                    }

                    //直线可见区域
                    Rect rect = new Rect();
                    // The A line is drawn from the x axis up to the top of the currently visible
                    // part of the view, so it stays in sight while scrolled.
                    view.getLocalVisibleRect(rect);//获得View的左上角、右上角、左下角、右下角的坐标，相对于View最左上角的坐标
                    // Dividing by scaleRate brings the visible top back to unscaled chart
                    // coordinates, then it is clamped to the plot band 100..ViewMaxHeight+100.
                    float viewY = rect.top / scaleRate;
                    if(viewY > 100 + ViewMaxHeight)
                        viewY = 100 + ViewMaxHeight;
                    if(viewY < 100)
                        viewY = 100;
                    // This overwrites the count gathered during the peak search; only the visible
                    // top is used for the line's end.
                    y = (int)viewY;
                    canvas.drawLine(ntmp * ViewMaxWidth/RawdataMaxWidth + 100, 100+ViewMaxHeight,
                            ntmp * ViewMaxWidth/RawdataMaxWidth + 100, y, paintEleText);

                    //绘制第二个元素标线和文字
                    y = SpectrumList.getJSONObject(eleList[EleShowIndex].indexB).getInt("RawData");
                    // The B label has no lift; only the A label is moved when the two are crowded.
                    canvas.drawText(eleList[EleShowIndex].EleStrB,
                            100 + eleList[EleShowIndex].indexB * ViewMaxWidth / RawdataMaxWidth,
                            100 + ViewMaxHeight - (y * (ViewMaxHeight - 100) / RawdataMaxHeight),
                            paintEleText);

                    // The same peak climb is repeated from the B channel, with the same bounds and
                    // the same stopping rule.
                    ntmp = eleList[EleShowIndex].indexB;

                    //峰点是下降
                    if(SpectrumList.getJSONObject(ntmp).getInt("RawData") > SpectrumList.getJSONObject(ntmp + 1).getInt("RawData"))
                    {
                        while(ntmp > 5)
                        {
                            boolean bExit = true;
                            ntmp--;
                            for(int n = ntmp, end = ntmp - 5; n > end; n--)
                            {
                                if(SpectrumList.getJSONObject(n).getInt("RawData") > SpectrumList.getJSONObject(ntmp).getInt("RawData"))
                                {
                                    ntmp = n;
                                    y = SpectrumList.getJSONObject(ntmp).getInt("RawData");
                                    bExit=false;
                                }
                            }
                            if(bExit)   break;
                        }
                    }
                    else if(SpectrumList.getJSONObject(ntmp).getInt("RawData") < SpectrumList.getJSONObject(ntmp + 1).getInt("RawData"))
                    {
                        while(ntmp < SpectrumList.size()-5)
                        {
                            boolean bExit = true;
                            ntmp++;
                            for(int n = ntmp, end = ntmp + 5; n < end; n++)
                            {
                                if(SpectrumList.getJSONObject(n).getInt("RawData") > SpectrumList.getJSONObject(ntmp).getInt("RawData"))
                                {
                                    ntmp = n;
                                    y = SpectrumList.getJSONObject(ntmp).getInt("RawData");
                                    bExit=false;
                                }
                            }
                            if(bExit)   break;
                        }
                    }



                    // The B line reaches only halfway between the visible top and the x axis. It
                    // reuses viewY from the A step, so the A step must run first. Example: viewY
                    // 100 with a height of 600 gives (100+700)/2 = 400.
                    y = (int)(viewY+(ViewMaxHeight+100))/2;
                    canvas.drawLine(ntmp * ViewMaxWidth/RawdataMaxWidth + 100, 100+ViewMaxHeight,
                            ntmp * ViewMaxWidth/RawdataMaxWidth + 100, y, paintEleText);
                }
                while (false);
            }
        }

        /*
        * 获取两个触点间的距离，为放大缩小提供原始值
        * */
        private float distance(MotionEvent event)
        {
            // Distance between the first two pointers. It stays 0 when a second pointer index is
            // not available and getX(1) throws.
            float x;
            float y;
            float num = 0;

            try
            {
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                num = (float) Math.sqrt(x * x + y * y);
            }
            catch(IllegalArgumentException e)
            {

            }
            return num;
        }

        /*
        * 触点事件响应
        * */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The return value of super is ignored; this method always consumes the event itself.
            super.onTouchEvent(event);

            // Read before the action switch: on a pointer-up event the count still includes the
            // finger being lifted.
            int pCount = event.getPointerCount();
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                // A single finger starts a drag and sets the anchor that later moves are measured
                // from.
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    downX = event.getX();
                    //scrollTo()，更改的是要滑动控件的目标方向，
                    // scrollBy() ，本质上调用 scrollTo()，更改的是相对于初始位置的偏移量。
                    mode = DRAG;
                    break;
                // Only the change from one to two fingers enters zoom mode; a third finger leaves
                // oriDis unchanged.
                case MotionEvent. ACTION_POINTER_DOWN:
                    //多点触屏
                    //如果两点触碰屏幕，mode置为2,表示进入缩放模式
                    if(pCount == 2)
                    {
                        oriDis = distance(event);
                        mode = ZOOM;
                    }
                    break;
                // Zoom mode does nothing while moving; the zoom is decided only when a finger
                // lifts.
                case MotionEvent.ACTION_MOVE:
                    //拖动模式下，移动手指可以移动视图。
                    if (mode == DRAG)
                    {
                        //跟为了防止缩放时出现误触情况
                        //非缩放模式才可以进行拖动操作，
                        // 根据scaleRate将可见范围分别为可进行移动
                        Rect rect = new Rect();
                        view.getLocalVisibleRect(rect);//获得View的左上角、右上角、左下角、右下角的坐标，相对于View最左上角的坐标

                        // The visible rectangle is divided by scaleRate to get unscaled
                        // coordinates, which are used to keep a scroll inside the content.
                        float viewX = rect.left / scaleRate;
                        float viewY = rect.top / scaleRate;
                        float viewRight = rect.right / scaleRate;
                        float viewBottom = rect.bottom / scaleRate;

                        float moveY = event.getY() - downY;
                        float moveX = event.getX() - downX;

                        float XCorr;
                        float YCorr;
                        // A positive move, finger going right or down, is capped at how far the
                        // view is already scrolled from that edge. Example: viewX 50 and moveX 120
                        // gives XCorr 50.
                        if (viewX < moveX)
                            XCorr = viewX;
                        else
                            XCorr = moveX;

                        // A negative move is capped so the far edge does not pass the reference
                        // width. The same rule applies vertically below, against the reference
                        // height.
                        if(viewRight - XCorr > ScreenMaxWidth)
                            XCorr = viewRight-ScreenMaxWidth;

                        if ( viewY < moveY)
                            YCorr = viewY;
                        else
                            YCorr = moveY;
                        if(viewBottom - YCorr >  ScreenMaxHeight)
                            YCorr = viewBottom-ScreenMaxHeight;

                        // A move must exceed 100/scaleRate px before it scrolls, for example 25 px
                        // at scaleRate 4. Only the axis that scrolls resets its anchor, so smaller
                        // moves keep adding up. At scaleRate 1 only vertical scrolling is allowed.
                        if(scaleRate <= 1)
                        {
                            //Y轴坐标改变超过阈值时，才进行移动。
                            if (moveY > 100/ scaleRate || moveY < -100 / scaleRate)
                            {
                                this.scrollBy(0, (int) -YCorr);
                                downY = event.getY();
                            }
                        }else
                        {
                            //X XY
                            if (moveX > 100/ scaleRate || moveX < -100 / scaleRate)
                            {
                                if (moveY > 100/ scaleRate || moveY < -100 / scaleRate)
                                {
                                    this.scrollBy((int) -XCorr, (int) -YCorr);
                                    downY = event.getY();
                                    downX = event.getX();
                                }else
                                {
                                    this.scrollBy((int) -XCorr, 0);
                                    downX = event.getX();
                                }
                            }
                            else
                            {
                                //Y XY
                                if (moveY > 100/ scaleRate || moveY < -100 / scaleRate)
                                {
                                    this.scrollBy(0, (int) -YCorr);
                                    downY = event.getY();
                                }
                            }
                        }
                    }
                    else if (mode == ZOOM)
                    {
                    }
                    break;
                // Lifting any finger ends the gesture. A zoom step applies only when two pointers
                // were down at that moment.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    //缩放
                    mode = NONE;
                    //手指放开后，根据两指距离变化把图形放大或缩小一倍。
                    if ( pCount == 2)
                    {
                        float newDist = distance(event);
                        // Finger gaps of 10 px or less are ignored, which also covers the 0 that
                        // distance returns on failure.
                        if (newDist > 10f)
                        {
                            if (newDist > oriDis)
                            {
                                // Spreading the fingers doubles the zoom up to 16; the check
                                // before doubling keeps it from going past that.
                                if(scaleRate < 16.0f)
                                {
                                        scaleRate = scaleRate * 2;

                                    // Dividing the strokes by the new scale keeps axis and grid
                                    // lines the same on-screen width after the view is rescaled.
                                    paint.setStrokeWidth(6/scaleRate);
                                    paintRule.setStrokeWidth(3/scaleRate);
                                    this.setScaleX(scaleRate*ScreenWidthRate);
                                    this.setScaleY(scaleRate*ScreenHeightRate);
                                }

                            }
                            else
                            {
                                // Pinching halves the zoom but never below 1.
                                if(scaleRate > 1)
                                {
                                    scaleRate = scaleRate / 2;
                                    paint.setStrokeWidth(6/scaleRate);
                                    paintRule.setStrokeWidth(3/scaleRate);
                                    this.setScaleX(scaleRate*ScreenWidthRate);
                                    this.setScaleY(scaleRate*ScreenHeightRate);
                                    // Back at scale 1 the scroll offset is reset to the origin.
                                    if(scaleRate<=1)
                                        this.scrollTo(0,0);
                                }

                            }
                        }
                    }

                    break;
            }

            // Returning true keeps this view receiving the later move and lift events of the same
            // gesture.
            return true;
        }
    }

}
