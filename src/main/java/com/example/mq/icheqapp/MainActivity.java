/*
 * Runs the main screen of an app that lists, downloads and opens report files that a device on the
 * local network keeps, storing them under /sdcard/ICHEQ. A background UDP listener watches for
 * broadcasts that carry the stored serial, records the sender's address and sets a shared found
 * flag; the Handler swaps the status icon whenever that flag changes. The day spinner, the list
 * clicks and the buttons start TcpClient on worker threads, and bThreadLock lets a new request
 * start only while the flag is clear. TcpClient sends one framed request and parses the framed
 * replies, writes JSON or CSV segments to disk and posts progress codes to the Handler, which
 * updates the views on the main thread. A finished JSON download is also turned into a PDF,
 * existing files are opened through ReportActivity's static fields, and the serial and supplier
 * text are kept in app-private files.
 */
package com.example.mq.icheqapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.mq.icheqapp.utils.DocUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Status image that Glide loads with the disconnected resource at start; the Handler swaps its
     * resource on CHANGE_CONNECT and CHANGE_DISCONNECT.
     */
    private ImageView ImageConnectStatus;

    private int screen_width = 0;
    private int screen_height = 0;

    /**
     * Replaced in onCreate by the value stored in serial.bin. BrocastClient compares each
     * broadcast's serial with it, and it is handed to RealTimeScreenActivity through a static
     * field.
     */
    private static String g_szSerial = "000001";
    /**
     * Supplier text loaded in onCreate and passed both to ReportActivity and to DocUtil.CreatePdf,
     * so saving a new value affects reports built afterwards.
     */
    private static String g_szCompanyInfo = "示例企业";


    /**
     * Message codes that worker threads post to the Handler. CHANGE_FILE_LIST, CHANGE_FILE_COPY
     * and CHANGE_REPORTCSV_COPY also serve as the nAction values that tell TcpClient which request
     * to send.
     */
    private static final int CHANGE_TEXT = 1;
    private static final int CHANGE_FILE_LIST = 2;
    private static final int CHANGE_FILE_COPY = 3;
    private static final int CHANGE_FILE_END = 4;
    private static final int CHANGE_FILE_ERROR = 5;
    private static final int CHANGE_REPORTCSV_COPY = 6;
    private static final int CHANGE_REPORTCSV_END = 7;
    private static final int CHANGE_CONNECT = 11;
    private static final int CHANGE_DISCONNECT = 12;
    private static final int CHANGE_ALL_DOWN = 21;

    private TextView mText;
    private Button mBtn_EntryDate;
    private Button mBtn_Open;
    private Button mBtn_Delete;
    private Button mBtn_RealTimeScreen;
    private Button mBtn_Serial;
    private Button mBtn_AllDown;
    private Button mBtn_Share_ReportCSV;
    private CheckBox mCK_AllElement;
    /**
     * Mirrors the checkbox state and is passed to ReportActivity and to the PDF builder when a
     * file is opened or downloaded.
     */
    private boolean m_bAllElement;
    private EditText mEdit_EntryDate;
    private EditText mEdit_Serial;
    private Button mBtn_Company_Info        ; // 供应商
    private EditText mEdit_Company_Info     ;

    /**
     * Spinner entries in the yyyy年MM月dd日 form. Arrays cannot grow, so insert returns a new array
     * and the spinner adapter is rebuilt after each addition.
     */
    private String [] mDataList = new String[0];
    private Spinner mySpinner;
    private ArrayAdapter<String> adapter;

    private ArrayAdapter<String> listadapter;
    /**
     * Base names (without .json) of the files for the selected day. The field is replaced
     * wholesale by the spinner listener and the Handler, and MyArrayAdapter.getView reads it by
     * position, so it must stay in step with the array the current adapter holds.
     */
    private List<String> listdata = new ArrayList<String>();
    private ListView listview;

    /**
     * Position of the last clicked or long-clicked row, drawn in red. It is not reset when the
     * list is replaced, so the same position stays highlighted in a new list.
     */
    private int fileList_Index = 0;

    /**
     * UDP port 6100 receives the device's discovery broadcasts; TCP port 6101 on the discovered
     * address serves list and file requests.
     */
    private final int PORT_NUM = 6100;
    private final int PORT_NUM_Server = 6101;
    /**
     * Static state shared between threads: BrocastClient writes the device address and the found
     * flag, and TcpClient reads them before it connects.
     */
    public static InetAddress addr = null;
    public static boolean bFindServerCE = false;

    /**
     * Segment size of the file transfer. Each segment is written at index * BLOCK_SIZE, and the
     * receive buffer holds 20 blocks (204,800 bytes).
     */
    final int BLOCK_SIZE = 10 * 1024;

    /**
     * Day key that list requests send and that the local file scan matches. It starts in the 年月日
     * form, so it can never equal the compact yyyyMMdd key the spinner listener builds, and the
     * first selection always loads a list.
     */
    private String searchName = GetNowDate(1);

    /**
     * Currently selected file names, set by the list listeners. ClientThread copies them before it
     * starts, so a later click does not change a transfer that is already running.
     */
    private String jsonFilename = "";
    private String pdfFilename = "";

    private ProgressBar progressBar;

    /**
     * Lets only one TCP exchange start at a time. ClientThread and AllDown set it, and TcpClient
     * clears it when a transfer finishes, fails, or leaves through its finally block. It is
     * volatile so worker threads see each other's writes.
     */
    private volatile boolean bThreadLock = false;

    /**
     * 权限相关
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;


    /**
     * Reloads the file list whenever the user picks a different day.
     */
    class SpinnerSelectedListener implements Spinner.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Entries look like yyyy年MM月dd日: characters 0-3 hold the year, 5-6 the month and 8-9
            // the day, skipping the 年 and 月 markers. The result is the eight-digit key the file
            // names contain.
            String currName = mDataList[position];
            int yy = Integer.parseInt(currName.substring(0,4));
            int mm = Integer.parseInt(currName.substring(5,7));
            int dd = Integer.parseInt(currName.substring(8, 10));
            currName = String.format("%04d%02d%02d", yy, mm, dd);

            // Reselecting the same day does nothing, so repeated selection events do not repeat
            // the scan or the network request.
            if( searchName.equals(currName) == false ){
                searchName = currName;

                // Local files are listed first, so rows already on disk appear at once; the
                // device's list, requested below, replaces these rows when its reply arrives.
                listdata = new ArrayList<String>();
                File file = new File("/sdcard/ICHEQ");
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Matches a file whose name contains both .json and the day key anywhere
                        // in it; directories are dropped in the loop below.
                        return pathname.getName().contains(".json") && pathname.getName().contains( searchName );
                    }
                };
                File[] files = file.listFiles(filter);
                if( files != null ){
                    for( int i=0; i<files.length; i++ ){
                        if( files[i].isDirectory() == false ){
                                // Stores the name without its .json suffix; the click handlers add
                                // .json and .pdf back.
                                int x = files[i].getName().lastIndexOf(".json");
                                if( x != -1 )
                                    listdata.add(files[i].getName().substring(0, x));
                        }
                    }
                }
                // Sorts with the Chinese collator, the same order TcpClient uses, so the list does
                // not reorder when the device reply replaces it.
                Collections.sort(listdata, Collator.getInstance(Locale.CHINA));
                listadapter = new MyArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, listdata.toArray(new String[listdata.size()]));
                listview.setAdapter(listadapter);
                listview.setSelection(0);

                // Asks the device for that day's files. If another transfer holds bThreadLock,
                // ClientThread does nothing and only the local list is shown.
                ClientThread( CHANGE_FILE_LIST);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Colours each row by state and shows the leading date in readable form.
     */
    private class MyArrayAdapter extends ArrayAdapter<String> {
        public MyArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView text = view.findViewById(android.R.id.text1);

            // Red marks the selected row. Other rows are white when the JSON file is already on
            // disk and grey when it still has to be downloaded.
            if( fileList_Index == position ) {
                text.setTextColor(Color.RED);
            }
            else {
                // 检查文件是否存在
                String szFileName = "/sdcard/ICHEQ/" + listdata.get( position ) + ".json";
                File file = new File(szFileName);
                if( file.exists() ) {
                    text.setTextColor(Color.WHITE);
                }
                else{
                    text.setTextColor(Color.GRAY);
                }
            }

            String str = listdata.get( position );
            // For a name whose first eight characters are year, month and day digits followed by a
            // suffix S, the row shows yyyy-MM-dd # S. A name shorter than eight characters is
            // shown unchanged.
            if( str.length() >= 8 ){
                int yy = Integer.parseInt(str.substring(0,4));
                int mm = Integer.parseInt(str.substring(4,6));
                int dd = Integer.parseInt(str.substring(6, 8));
                String strEnd = str.substring(8);
                str = String.format("%04d-%02d-%02d # ", yy, mm, dd);
                str += strEnd;
            }
            text.setText(str);

            return view;
        }
    }

    /**
     * Sets up permissions, stored settings, views and listeners, then starts the discovery
     * listener last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 在Android 6.0及以上的手机中，需要动态地申请权限
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    REQUEST_EXTERNAL_STORAGE);
        }

        // Shows the disconnected icon until the listener reports a matching device.
        ImageConnectStatus = findViewById(R.id.connect_status);
        Glide.with(this).load(R.raw.disconnect_status).into(ImageConnectStatus);

        m_bAllElement = false;

        // Runs right after the permission request, which completes asynchronously; copylogo copes
        // with a refused write by returning early.
        copylogo();

        // The stored serial must be loaded before BrocastThread starts, because every broadcast is
        // matched against it.
        g_szSerial = readSerial();
        if( g_szSerial.equals("") == false ){
            Toast.makeText(this, "序列号 : " + g_szSerial, Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(this, "请输入序列号", Toast.LENGTH_LONG).show();
        }

        g_szCompanyInfo = readCompanyInfo();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;

        System.out.println( "width-display :" + dm.widthPixels );
        System.out.println( "heigth-display :" + dm.heightPixels );

        mText = findViewById(R.id.text);

        mBtn_EntryDate = findViewById(R.id.btn_entryDate);
        mBtn_EntryDate.setOnClickListener( this );

        mBtn_Open = findViewById(R.id.btn_open);
        mBtn_Open.setOnClickListener( this );

        mBtn_Delete = findViewById(R.id.btn_delete);
        mBtn_Delete.setOnClickListener( this );
        mBtn_Delete.setEnabled(false);

        mBtn_Serial = findViewById(R.id.btn_Serial);
        mBtn_Serial.setOnClickListener(this);

        mBtn_AllDown = findViewById(R.id.btn_AllDown);
        mBtn_AllDown.setOnClickListener(this);

        mBtn_RealTimeScreen = findViewById(R.id.btn_RealTime_Screen);
        mBtn_RealTimeScreen.setOnClickListener(this);

        mBtn_Share_ReportCSV = findViewById(R.id.btn_Share_ReportCSV);
        mBtn_Share_ReportCSV.setOnClickListener( this );

        mCK_AllElement = findViewById(R.id.ck_allelement);
        // Keeps m_bAllElement in step with the checkbox, so it always holds the latest value when
        // a report or PDF is produced.
        mCK_AllElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_bAllElement = isChecked;
            }
        });

        mEdit_EntryDate = findViewById(R.id.entry_date);
        mEdit_EntryDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the 日 marker in the field. The insert runs this watcher again, but the
                // text then contains the marker, so the recursion stops after one level. onClick
                // strips the marker before parsing.
                if (!s.toString().contains("日")) {
                    s.insert(0, "日");
                }
            }
        });

        mEdit_Serial = findViewById(R.id.serial);
        mEdit_Serial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters this edit inserted, not the field length, so a
                // deletion switches the label back to the input prompt even while text remains.
                if( count > 0 )
                    mBtn_Serial.setText("保存序列号");
                else
                    mBtn_Serial.setText("输入序列号");
            }

            @Override
            public void afterTextChanged(Editable s){

            }
        });

        // Leaving the field cancels the entry: it is hidden and the label is reset, and nothing is
        // saved unless the confirmation dialog was accepted.
        mEdit_Serial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus == false ) {
                    mBtn_Serial.setText("输入序列号");
                    mEdit_Serial.clearFocus();
                    mEdit_Serial.setVisibility(View.INVISIBLE);
                }
            }
        });

        mBtn_Company_Info = findViewById(R.id.btn_company_info);
        mBtn_Company_Info.setOnClickListener(this);

        mEdit_Company_Info = findViewById(R.id.edit_company_info);
        mEdit_Company_Info.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if( count > 0 )
                    mBtn_Company_Info.setText("保存供应商信息");
                else
                    mBtn_Company_Info.setText("输入供应商信息");
            }

            @Override
            public void afterTextChanged(Editable s){

            }
        });

        mEdit_Company_Info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus == false ) {
                    mBtn_Company_Info.setText("输入供应商信息");
                    mEdit_Company_Info.clearFocus();
                    mEdit_Company_Info.setVisibility(View.INVISIBLE);
                }
            }
        });

        mySpinner = findViewById(R.id.Spinner01);

        //将可选内容与ArrayAdapter连接起来
        for( int c=0; c<6; c++)
            mDataList = insert(mDataList, GetNowDate(c));
        adapter = new ArrayAdapter<String>(this, R.layout.myspinner, mDataList);
        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中
        mySpinner.setAdapter(adapter);
        //添加事件Spinner事件监听
        mySpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        mySpinner.setVisibility(View.VISIBLE);

        // Starts with an empty list; the spinner listener or the Handler fills it.
        listadapter = new MyArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, listdata.toArray(new String[listdata.size()]));
        listview = findViewById(R.id.listView);
        listview.setAdapter( listadapter );
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // 点击监听
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the selection, redraws so the red highlight moves, and sets the button
                // to Open or Download depending on whether the JSON file is on disk. Delete is
                // enabled only for a local file.
                String szSelect = (String) parent.getItemAtPosition(position);
                jsonFilename = szSelect + ".json";
                pdfFilename = szSelect + ".pdf";
                fileList_Index = position;
                listadapter.notifyDataSetInvalidated();
                // 检查文件是否存在
                String path = "/sdcard/ICHEQ";
                File myFile = new File(path, jsonFilename);
                if (myFile.exists()) {
                    mText.setText("文件已存在");
                    mBtn_Open.setText("打开");
                    mBtn_Delete.setEnabled(true);
                }
                else{
                    mBtn_Open.setText("下载");
                    mBtn_Delete.setEnabled(false);
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // 长按监听
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press acts at once: it opens a file that exists, or starts its download
                // otherwise. Unlike a plain click, it does not redraw the highlight.
                String szSelect = (String)parent.getItemAtPosition(position);
                jsonFilename = szSelect + ".json";
                pdfFilename = szSelect + ".pdf";
                fileList_Index = position;
                if (jsonFilename != "") {
                    // 检查文件是否存在
                    String path = "/sdcard/ICHEQ";
                    File myFile = new File(path, jsonFilename);
                    if (myFile.exists()) {
                        mText.setText("文件已存在");
                        // ReportActivity gets its inputs through static fields set here, before
                        // ParseJson runs and before the Intent, which carries no extras, starts
                        // it.
                        ReportActivity.bAllElement = m_bAllElement;
                        ReportActivity.pdfFilename = "/sdcard/ICHEQ/" + pdfFilename;
                        ReportActivity.g_szCompanyInfo = g_szCompanyInfo;
                        if( ReportActivity.ParseJson( "/sdcard/ICHEQ/" + jsonFilename ) == false )
                            Toast.makeText(MainActivity.this, "没有找到完整的内容", Toast.LENGTH_SHORT).show();
                        else{
                            Intent i = new Intent(MainActivity.this, ReportActivity.class);
                            startActivity(i);
                        }
                    } else {
                        ClientThread( CHANGE_FILE_COPY );
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Started last, so the Handler and the status icon it updates are already set up when its
        // first message is posted.
        BrocastThread();
    }


    /**
     * Makes sure /sdcard/ICHEQ and its bin folder exist, and copies the bundled logo there once.
     * If logo.jpg already exists, nothing is copied.
     */
    private void copylogo(){
        File binDir = new File("/sdcard/ICHEQ");
        if( binDir.exists() == false ) {
            binDir.mkdir();
        }
        binDir = new File("/sdcard/ICHEQ/bin");
        if( binDir.exists() == false ) {
            binDir.mkdir();
        }

        File myFile = new File("/sdcard/ICHEQ/bin/logo.jpg");
        if (myFile.exists() == false) {
            InputStream inputStream = null;
            try{
                inputStream = getApplicationContext().getResources().openRawResource(R.raw.logo);
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fop = null;
            try {
                // Opens the file in append mode; it was just created empty, so the copy starts at
                // the beginning.
                fop = new FileOutputStream(myFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return; // 还没有存储权限时不复制，下次启动再复制
            }

            // Copies in 1024-byte reads. A short read is copied into an array of exact size, so
            // only the bytes actually read are written. A read error leaves retRead at 0, which
            // ends the loop.
            DataInputStream dis = new DataInputStream(inputStream);
            byte[] b = new byte[1024];
            int totalRead = 0;

            while (true) {
                int retRead = 0;
                try {
                    retRead = dis.read(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if( retRead <= 0 )
                    break;

                totalRead += retRead;
                if( retRead != 1024 ){
                    byte[] bufcopy = new byte[retRead];
                    System.arraycopy(b, 0, bufcopy, 0, retRead);
                    try {
                        fop.write(bufcopy);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                else
                {
                    try {
                        fop.write(b);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

            }

            try {
                fop.flush();
                fop.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One handler for every button, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.btn_entryDate:
                // The first press shows the date field; the second press reads it, adds the date
                // to the spinner if it is new, and hides the field again.
                if( mEdit_EntryDate.getVisibility() == View.INVISIBLE ) {
                    mEdit_EntryDate.setVisibility(View.VISIBLE);
                    mEdit_EntryDate.requestFocus();
                }
                else
                if( mEdit_EntryDate.getVisibility() == View.VISIBLE ) {

                    // After the marker is removed, the field must hold exactly eight digits
                    // (yyyyMMdd), which are reformatted into the spinner's 年月日 form. Any other
                    // length just closes the field.
                    String str = mEdit_EntryDate.getText().toString().replace("日", "");
                    if( str.length() == 8 ){
                        int yy = Integer.parseInt(str.substring(0,4));
                        int mm = Integer.parseInt(str.substring(4,6));
                        int dd = Integer.parseInt(str.substring(6, 8));
                        str = String.format("%04d年%02d月%02d日", yy, mm, dd);

                        // Skips duplicates, so a date already listed is not added twice and the
                        // current selection stays.
                        boolean bExist = false;
                        for( int n=0; n<mDataList.length; n++) {
                            if( mDataList[n].equals(str) ){
                                bExist = true;
                                break;
                            }
                        }

                        if( !bExist ){
                            mDataList = insert(mDataList, str);
                            adapter = new ArrayAdapter<String>(this, R.layout.myspinner, mDataList);
                            //设置下拉列表的风格
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            //将adapter 添加到spinner中
                            mySpinner.setAdapter(adapter);
                            // Selecting the new last entry fires SpinnerSelectedListener, which
                            // loads the file list for that day.
                            mySpinner.setSelection( mDataList.length-1 );
                        }
                    }

                    mEdit_EntryDate.clearFocus();
                    mEdit_EntryDate.setVisibility(View.INVISIBLE);
                }
                ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.btn_open:
                // Opens the selected file when its JSON is on disk; otherwise requests the
                // download. This path matches the long-click handler.
                if( jsonFilename != "" ) {
                    // 检查文件是否存在
                    String path = "/sdcard/ICHEQ";
                    File myFile = new File(path, jsonFilename);
                    if (myFile.exists()) {
                        mText.setText("文件已存在");
                        ReportActivity.bAllElement = m_bAllElement;
                        ReportActivity.pdfFilename = "/sdcard/ICHEQ/" + pdfFilename;
                        ReportActivity.g_szCompanyInfo = g_szCompanyInfo;
                        if( ReportActivity.ParseJson( "/sdcard/ICHEQ/" + jsonFilename ) == false )
                            Toast.makeText(this, "没有找到完整的内容", Toast.LENGTH_SHORT).show();
                        else{
                            Intent i = new Intent(this, ReportActivity.class);
                            startActivity(i);
                        }
                    } else {
                        ClientThread( CHANGE_FILE_COPY );
                    }
                }
                break;
            // Deletes the selected file's local PDF and JSON, then removes its row and rebuilds
            // the adapter. This button is enabled only after selecting a row whose JSON exists.
            case R.id.btn_delete:
                // 检查PDF文件是否存在
                String path = "/sdcard/ICHEQ";
                File myFile = new File(path, pdfFilename);
                if (myFile.exists()) {
                    myFile.delete();
                    mText.setText("文件已删除");
                }
                // 检查JSON文件是否存在
                myFile = new File(path, jsonFilename);
                if (myFile.exists()) {
                    myFile.delete();
                    mText.setText("文件已删除");
                }

                // Removes the first row whose name plus .json matches the selection, so one entry
                // is dropped even if names repeat.
                for( int n=0; n<listdata.size(); n++ ){
                    String select = listdata.get(n) + ".json";
                    if (select.equals(jsonFilename)){
                        listdata.remove(n);
                        break;
                    }
                }
                listadapter = new MyArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, listdata.toArray(new String[listdata.size()]));
                listview.setAdapter( listadapter );
                break;

            case R.id.btn_RealTime_Screen:
                // RealTimeScreenActivity receives the serial through its static field rather than
                // through the Intent.
                RealTimeScreenActivity.g_szSerial = g_szSerial;
                Intent i = new Intent(this, RealTimeScreenActivity.class);
                startActivity(i);
                break;
            case R.id.btn_Serial:
                // Same two-step pattern as the date field: the second press asks for confirmation
                // only when text was entered, and the value is stored only if the dialog is
                // accepted.
                if( mEdit_Serial.getVisibility() == View.INVISIBLE ) {
                    mEdit_Serial.setVisibility(View.VISIBLE);
                    mEdit_Serial.requestFocus();
                }
                else if( mEdit_Serial.getVisibility() == View.VISIBLE ) {
                    if( mEdit_Serial.getText().toString().length() > 0 ){
                        showDialog();
                    }

                    mBtn_Serial.setText("输入序列号");
                    mEdit_Serial.clearFocus();
                    mEdit_Serial.setVisibility(View.INVISIBLE);
                }
                ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.btn_AllDown:
                // Downloads every listed file that is missing locally, on its own thread.
                AllDown();
                break;
            case R.id.btn_Share_ReportCSV:
                // Requests the CSV report; on completion the Handler shares the file.
                ClientThread( CHANGE_REPORTCSV_COPY );
                break;
            // Same two-step entry as the serial button, for the supplier text.
            case R.id.btn_company_info:
                if( mEdit_Company_Info.getVisibility() == View.INVISIBLE ) {
                    mEdit_Company_Info.setVisibility(View.VISIBLE);
                    mEdit_Company_Info.requestFocus();
                }
                else if( mEdit_Company_Info.getVisibility() == View.VISIBLE ) {
                    if( mEdit_Company_Info.getText().toString().length() > 0 ){
                        showCompanyInfoDialog();
                    }

                    mBtn_Company_Info.setText("输入供应商信息");
                    mEdit_Company_Info.clearFocus();
                    mEdit_Company_Info.setVisibility(View.INVISIBLE);
                }
                ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
        }
    }

    /**
     * Asks for confirmation; only the positive button updates g_szCompanyInfo and writes it to
     * disk. Cancel leaves the old value.
     */
    private void showCompanyInfoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this) ;
        builder.setTitle("ICHEQ");
        builder.setMessage("保存供应商信息");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                g_szCompanyInfo = mEdit_Company_Info.getText().toString();
                writeCompanyInfo(g_szCompanyInfo);
            }
        }).setNegativeButton("取消",null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Asks for confirmation; only the positive button replaces the serial and stores it. The
     * listener thread reads the new static value on its next packet.
     */
    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this) ;
        builder.setTitle("ICHEQ");
        builder.setMessage("保存序列号");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                g_szSerial = mEdit_Serial.getText().toString();
                writeSerial(g_szSerial);
            }
        }).setNegativeButton("取消",null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    /**
     * Returns the first line of serial.bin from app-private storage, or an empty string if the
     * file is absent or the storage path cannot be read.
     */
    public String readSerial()
    {
        String ret = "";
        InputStream inputStream;

        String path;
        try {
            path = getApplicationContext().getFilesDir().getPath();
        }catch (Exception e){
            e.printStackTrace();
            return ret;
        }

        InputStreamReader inputreader;
        BufferedReader buffreader;


        File myFile = new File(path, "serial.bin");
        if( myFile.exists()==true )
        {
            inputStream = null;
            try {
                inputStream = new FileInputStream( myFile );
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }

            try {
                inputreader = new InputStreamReader(inputStream, "utf-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                return ret;
            }
            buffreader = new BufferedReader(inputreader);

            try {
                ret = buffreader.readLine();
            }catch (IOException e){
                e.printStackTrace();
            }
            try{
                inputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Overwrites serial.bin (append is false) with the given text, so readSerial returns it on the
     * next start.
     */
    public void writeSerial(String szSerial){
        String path = null;
        try {
            path = getApplicationContext().getFilesDir().getPath();
        }catch (Exception e){
            e.printStackTrace();
        }

        FileOutputStream fop = null;
        File file = new File(path, "serial.bin");

        try {
            fop = new FileOutputStream(file, false);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        try {
            fop.write(szSerial.getBytes());
            fop.flush();
            fop.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }


    /**
     * Same read as readSerial, for companyinfo.bin; an empty string means no supplier text was
     * saved.
     */
    public String readCompanyInfo()
    {
        String ret = "";
        InputStream inputStream;

        String path;
        try {
            path = getApplicationContext().getFilesDir().getPath();
        }catch (Exception e){
            e.printStackTrace();
            return ret;
        }

        InputStreamReader inputreader;
        BufferedReader buffreader;


        File myFile = new File(path, "companyinfo.bin");
        if( myFile.exists()==true )
        {
            inputStream = null;
            try {
                inputStream = new FileInputStream( myFile );
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }

            try {
                inputreader = new InputStreamReader(inputStream, "utf-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                return ret;
            }
            buffreader = new BufferedReader(inputreader);

            try {
                ret = buffreader.readLine();
            }catch (IOException e){
                e.printStackTrace();
            }
            try{
                inputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Overwrites companyinfo.bin with the given text.
     */
    public void writeCompanyInfo(String szSerial){
        String path = null;
        try {
            path = getApplicationContext().getFilesDir().getPath();
        }catch (Exception e){
            e.printStackTrace();
        }

        FileOutputStream fop = null;
        File file = new File(path, "companyinfo.bin");

        try {
            fop = new FileOutputStream(file, false);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }

        try {
            fop.write(szSerial.getBytes());
            fop.flush();
            fop.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Decodes four little-endian bytes: {0x10, 0x27, 0, 0} gives 0x2710 = 10000. Masking with 0xFF
     * stops sign extension of bytes at 0x80 and above.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return bytes[0] & 0xFF |
                (bytes[1] & 0xFF) << 8 |
                (bytes[2] & 0xFF) << 16 |
                (bytes[3] & 0xFF) << 24;
    }

    /**
     * Inverse of byteArrayToInt, least significant byte first: 8 becomes {8, 0, 0, 0}. This is the
     * length-field format of the request frames.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)((value >> 16) & 0xFF),
                (byte)((value >> 24) & 0xFF)};
    }

    /**
     * True only when name resolves to a direct child of folder after canonicalising. For example,
     * ../x.json resolves to a parent above the folder and a/b.json to a subfolder, so both return
     * false; a resolution error also returns false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a new array one element longer with str appended; arr itself is not changed.
     */
    private static String[] insert(String[] arr, String str)
    {
        int size = arr.length;
        String[] tmp = new String[size + 1];

        for (int i = 0; i < size; i++)
        {
            tmp[i] = arr[i];
        }
        tmp[size] = str;

        return tmp;
    }

    /**
     * Returns a new array one element shorter without the elements equal to str. Since the size is
     * fixed at length - 1, str is expected to occur exactly once.
     */
    private static String[] remove(String[] arr, String str) {
        int size = arr.length;
        String[] tmp = new String[size - 1];

        for (int i = 0, m = 0; i < size; i++) {
            if(arr[i].equals(str) != true) {
                tmp[m] = arr[i];
                m++;
            }
        }
        return tmp;
    }

    /**
     * Formats the date nSubDay days before now as yyyy年MM月dd日. The offset is computed in int
     * before widening; for the 0 to 5 used here it is at most 432,000,000 ms.
     */
    public String GetNowDate( int nSubDay ){
        Date dt = new Date();
        long time = dt.getTime();
        time = time - (long) (nSubDay * 24*60*60*1000);
        dt.setTime(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        String dateNowStr = sdf.format(dt);

        return dateNowStr;
    }

    /**
     * Walks the list rows on a background thread. For each row whose JSON is missing it takes
     * bThreadLock, runs TcpClient on a child thread and joins it, so downloads run one after
     * another. A row found while another transfer holds the lock is skipped.
     */
    public void AllDown(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for( int n=0; n<listview.getCount(); n++){
                    String szSelect = (String) listview.getItemAtPosition(n);
                    final String jsonFilename = szSelect + ".json";
                    final String pdfFilename = szSelect + ".pdf";
                    // 检查文件是否存在
                    String path = "/sdcard/ICHEQ";
                    File myFile = new File(path, jsonFilename);
                    if (myFile.exists() == false){

                        if( !bThreadLock ) {
                            bThreadLock = true;
                            Thread DownLoadThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TcpClient(CHANGE_FILE_COPY, jsonFilename, pdfFilename);
                                }
                            });
                            DownLoadThread.start();
                            try {
                                DownLoadThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Counts started downloads, including ones that ended in an error; the
                            // total is shown in the final toast.
                            count++;
                            System.out.println(szSelect);
                        }
                    }
                }

                Message message = new Message();
                message.what = CHANGE_ALL_DOWN;
                message.arg1 = count;
                handler.sendMessage(message);
            }
        })).start();
    }

    /**
     * Starts a single TCP request on a new thread only if no other transfer holds the lock.
     * Otherwise the call is silently dropped.
     */
    public void ClientThread( final int nAction) {
        if( !bThreadLock ) {
            bThreadLock = true;
            final String jsonFilename = this.jsonFilename;
            final String pdfFilename = this.pdfFilename;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    TcpClient(nAction, jsonFilename, pdfFilename);
                }
            })).start();
        }
    }

    /**
     * Starts the discovery loop, which runs for the rest of the process.
     */
    public void BrocastThread() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                BrocastClient();
            }
        })).start();
    }

    /**
     * Listens on UDP port PORT_NUM with a one-second receive timeout. A packet whose bytes from
     * offset 4 onward, trimmed, equal g_szSerial marks the device as found and stores its address.
     * After more than five misses in a row (timeouts or other serials), the device counts as lost.
     */
    public void BrocastClient(){

        DatagramSocket cliBorast = null;
        int nLen = 20;
        // A 20-byte buffer, so at most 16 bytes of serial follow the 4-byte prefix.
        byte[] brocastBuf = new byte[nLen];

        int nFindFailed = 0;
        boolean bOldFindServerCE = false;
        try {
            cliBorast = new DatagramSocket(PORT_NUM);
            cliBorast.setSoTimeout(1000);
            DatagramPacket recePacket = new DatagramPacket(brocastBuf, brocastBuf.length);

            while( true ){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Posts a connect or disconnect message only when the flag changes, so the icon is
                // not reloaded on every pass.
                if( bOldFindServerCE != bFindServerCE ){
                    bOldFindServerCE = bFindServerCE;
                    Message message = new Message();
                    if( bFindServerCE == true )
                        message.what = CHANGE_CONNECT;
                    else
                        message.what = CHANGE_DISCONNECT;
                    handler.sendMessage(message);
                }

                try {
                    cliBorast.receive(recePacket);
                    // Packets of fewer than four bytes have no serial part and are ignored without
                    // counting as a miss.
                    if( recePacket.getLength() < 4 )
                        continue;
                    String recvSerial = new String(brocastBuf, 4, recePacket.getLength()-4);
                    recvSerial = recvSerial.trim();
                    // A match resets the miss counter. With one-second timeouts and 100 ms pauses,
                    // the found state ends after six straight misses, about six to seven seconds
                    // of silence.
                    if( recvSerial.equals(g_szSerial) == true ){
                        addr = recePacket.getAddress();
                        bFindServerCE = true;
                        nFindFailed = 0;
                    }else{
                        nFindFailed++;
                        if( nFindFailed > 5 )
                            bFindServerCE = false;
                    }
                } catch(IOException e){
                    System.out.println("IOException");
                    nFindFailed++;
                    if( nFindFailed > 5 )
                        bFindServerCE = false;
                }
            }
        }
        catch(SocketException e){
            e.printStackTrace();
        } finally{
            if (cliBorast != null) cliBorast.close();
        }

    }

    /**
     * Performs one request/response exchange with the discovered device. It waits for discovery,
     * connects, sends the request for nAction, then gathers bytes into receBuf and handles every
     * complete frame. Reply frames start with 2, 2, 0, type, followed by a little-endian length;
     * segment frames add a 4-byte index. The exchange ends on the final list, segment or error
     * frame, or after too many failed reads, and bThreadLock is cleared on each of those exits.
     */
    public void TcpClient(final int nAction, final String jsonFilename, final String pdfFilename) {
        Socket cliSocket = null;
        int receSize = 0;
        // Buffer of 20 blocks that collects partial frames. Each read brings in at most two
        // blocks.
        byte[] receBuf = new byte[20 * BLOCK_SIZE];
        byte[] receBufTmp = new byte[2*BLOCK_SIZE];
        int nLastIndex = -1;
        int nTotalSize = -1;
        boolean bRecvFile = false;
        int recvToatlSize = 0;
        boolean bLoop = true;
        byte[] lenArray = new byte[4];
        String str = null;
        DataOutputStream out;
        DataInputStream input;
        StringBuilder recvContent = new StringBuilder();
        File myFile;
        String path;
        byte[] bufcopy;

        // Waits up to 50 × 100 ms = 5 s for BrocastClient to find the device; if it does not, the
        // else branch at the end just releases the lock.
        for( int z=0; z<50; z++ ) {
            if( bFindServerCE == true)
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if( bFindServerCE == true ) {
            try {
                // Connects to the broadcast sender's address. The 5 s read timeout turns a silent
                // peer into IOExceptions that MAX_WAIT counts.
                cliSocket = new Socket( addr.getHostAddress() , PORT_NUM_Server);
                cliSocket.setSoTimeout(5000);
                //设置接收缓冲区的大小
                cliSocket.setReceiveBufferSize(10 * 1024 * 8);
                out = new DataOutputStream(cliSocket.getOutputStream());
                input = new DataInputStream(cliSocket.getInputStream());


                if( nAction == CHANGE_FILE_LIST ){
                    // List request: header 2, 2, 1, 2, then the key length as a little-endian int,
                    // then the day key, zero-padded to 264 bytes.
                    byte[] bufListHead = {2, 2, 1, 2};
                    byte[] bufList = new byte[4 + 4 + 256];
                    lenArray = intToByteArray(searchName.length());

                    System.arraycopy(bufListHead, 0, bufList, 0, 4);
                    System.arraycopy(lenArray, 0, bufList, 4, 4);
                    System.arraycopy(searchName.getBytes(), 0, bufList, 8, searchName.length());
                    out.write(bufList);
                }
                else if( nAction == CHANGE_FILE_COPY ){
                    if( bRecvFile == false ){
                        // File request with header 2, 2, 1, 3. The length field holds the byte
                        // count of the encoded name, and the name follows, padded to 264 bytes.
                        byte[] buffileHead = {2, 2, 1, 3};
                        byte[] buffile = new byte[4 + 4 + 256];
                        byte[] nameBytes = jsonFilename.getBytes();
                        lenArray = intToByteArray(nameBytes.length);

                        System.arraycopy(buffileHead, 0, buffile, 0, 4);
                        System.arraycopy(lenArray, 0, buffile, 4, 4);
                        System.arraycopy(nameBytes, 0, buffile, 8, nameBytes.length);
                        out.write(buffile);
                    }
                }
                else if( nAction == CHANGE_REPORTCSV_COPY ){
                    if( bRecvFile == false ){
                        // The CSV request is the four header bytes only, with no length or name.
                        byte[] buffileHead = {2, 2, 1, 5};
                        out.write(buffileHead);
                    }
                }


                // Allows up to 100 empty or failed reads; with the 5 s timeout that can take
                // several minutes before the exchange gives up. The return still runs the finally
                // block, which releases the lock.
                int MAX_WAIT = 100;
                while (bLoop) {
                    try {
                        receSize = input.read(receBufTmp);
                        if( receSize > 0 ) {
                            // Appends the new bytes after any partial frame already held, so a
                            // frame split across reads is rebuilt in place.
                            System.arraycopy(receBufTmp, 0, receBuf, recvToatlSize, receSize);
                            recvToatlSize += receSize;
                        }
                        else {
                            MAX_WAIT--;
                            if (MAX_WAIT <= 0) {
                                if (cliSocket != null)
                                    cliSocket.close();
                                return;
                            }
                            continue;
                        }
                    } catch (IOException e) {
                        System.out.println("IOException");
                        MAX_WAIT--;
                        if (MAX_WAIT <= 0) {
                            if (cliSocket != null)
                                cliSocket.close();
                            return;
                        }
                        continue;
                    }

                    // Handles as many complete frames as the buffer holds. Every check reads from
                    // index 0, so the compaction at the end of each pass moves the next frame to
                    // the front.
                    while( recvToatlSize >= 8 ) {

                        int position = 0;
                        int i;

                        // A buffer that does not start with 2, 2 cannot be resynchronised, so it
                        // is discarded and reading continues.
                        if( receBuf[0] != 2 || receBuf[1] != 2 ){
                            System.out.println("Head error!********************************* ");
                            recvToatlSize = 0;
                            break;
                        }

                        System.arraycopy( receBuf, 4, lenArray, 0, 4 );
                        int dataLen = byteArrayToInt(lenArray);
                        // Segment frames (types 4 and 6) have a 12-byte header because the index
                        // follows the length; the other types use 8.
                        int headLen = (receBuf[3] == 4 || receBuf[3] == 6) ? 12 : 8; // 分段数据的头为12字节
                        // Rejects a length that could not fit in receBuf together with its header
                        // (at most 204,800 − headLen bytes).
                        if( dataLen > 20 * BLOCK_SIZE - headLen ){
                            System.out.println("Length error!********************************* ");
                            recvToatlSize = 0;
                            break;
                        }
                        // 数据不完整时继续接收
                        if( dataLen > recvToatlSize - headLen )
                            break;

                        for( i = 0; i < 12; i++){
                            System.out.print(receBuf[i]);
                            System.out.print(" ");
                        }
                        System.out.println(recvToatlSize);

                        // File list reply: the payload is a semicolon-separated list of names,
                        // which becomes the new row list on the UI thread.
                        if( recvToatlSize >= 8 && receBuf[0] == 2 && receBuf[1] == 2 && receBuf[2] == 0 && receBuf[3] == 2 ) {
                            {
                                str = new String(receBuf, 8, dataLen);
                                List<String> listdata = new ArrayList<String>(); // 在UI线程中替换显示的列表
                                // The isEmpty check is needed because "".split(";") yields one
                                // empty element, which would otherwise become a blank row.
                                String[] strArrTmp = str.isEmpty() ? new String[0] : str.split(";");
                                for (int j = 0; j < strArrTmp.length; j++) {
                                    int nLen = strArrTmp[j].lastIndexOf(".json");
                                    if( nLen == -1 ) // 没有.json后缀时保留整个名称
                                        nLen = strArrTmp[j].length();
                                    String szName = strArrTmp[j].substring(0, nLen);
                                    System.out.println(strArrTmp[j]);
                                    // Drops any name that would not land directly in
                                    // /sdcard/ICHEQ, so later File(path, name) calls stay inside
                                    // that folder.
                                    if( !isInsideFolder("/sdcard/ICHEQ", szName + ".json") )
                                        continue;
                                    listdata.add(szName);
                                }
                                Collections.sort(listdata, Collator.getInstance(Locale.CHINA));

                                Message message = new Message();
                                message.what = CHANGE_FILE_LIST;
                                message.obj = listdata;
                                handler.sendMessage(message);

                                System.out.println("Client Rece string :" + str);

                                position += dataLen + 8;
                                recvToatlSize -= dataLen + 8;

                                // The list reply ends the exchange; bytes after it are discarded
                                // because the loop stops.
                                bThreadLock = false;
                                bLoop = false;
                                break;
                            }
                        }

                        else if( recvToatlSize >= 12 && receBuf[0] == 2 && receBuf[1] == 2 && receBuf[2] == 0 && receBuf[3] == 3 ) {           // 总长度

                            // Start-of-file frame: bytes 8-11 give the total file size, which
                            // later decides when the last segment has arrived. Twelve bytes are
                            // consumed no matter what the length field says.
                            System.out.println("***********************");
                            {
                                byte[] tmparray = new byte[4];
                                System.arraycopy(receBuf, 8, tmparray, 0, 4);
                                nTotalSize = byteArrayToInt(tmparray);
                                System.out.println(nTotalSize);
                                position += 12;
                                recvToatlSize -= 12;
                            }
                        }
                        else if( recvToatlSize >= 12 && receBuf[0] == 2 && receBuf[1] == 2 && receBuf[2] == 0 && receBuf[3] == 5 ) {           // 总长度

                            // Start of the CSV transfer: an old Report.csv is deleted first,
                            // because segments are written in place with RandomAccessFile and
                            // would otherwise leave stale bytes past the new end.
                            path = "/sdcard/ICHEQ";
                            File myFileTmp = new File(path, "Report.csv");
                            if (myFileTmp.exists() == true) {
                                myFileTmp.delete();
                            }

                            System.out.println("***********************");
                            {
                                byte[] tmparray = new byte[4];
                                System.arraycopy(receBuf, 8, tmparray, 0, 4);
                                nTotalSize = byteArrayToInt(tmparray);
                                System.out.println(nTotalSize);
                                position += 12;
                                recvToatlSize -= 12;
                            }
                        }
                        else if( recvToatlSize > 12 && receBuf[0] == 2 && receBuf[1] == 2 && receBuf[2] == 0 && receBuf[3] == 4 ) {  // 分段数据

                            // JSON segment frame: bytes 8-11 hold the segment index, and the
                            // payload starts at offset 12.
                            int index = 0;
                            {
                                byte[] tmparray = new byte[4];
                                System.arraycopy(receBuf, 8, tmparray, 0, 4);
                                index = byteArrayToInt(tmparray);
                                System.out.println("len : " + dataLen + "  index : " + index);

                                {
                                    path = "/sdcard/ICHEQ";
                                    File dir = new File(path);
                                    if (dir.exists() == false)
                                        dir.mkdir();

                                    myFile = new File(path, jsonFilename);

                                    // Segments must arrive in order 0, 1, 2 and so on (nLastIndex
                                    // starts at −1). Any gap or repeat deletes the partial file,
                                    // reports an error and ends the exchange.
                                    if( index != nLastIndex+1 ){
                                        nTotalSize = 0;
                                        System.out.println("Index error");
                                        myFile.delete();

                                        Message message = new Message();
                                        message.what = CHANGE_FILE_ERROR;
                                        handler.sendMessage(message);
                                        recvToatlSize = 0;
                                        bThreadLock = false;
                                        bLoop = false;
                                        break;
                                    }
                                    else{
                                        try {
                                            nLastIndex++;
                                            if (myFile.exists() == false)
                                                myFile.createNewFile();
                                            // Writes the segment at index × 10,240, so index 3
                                            // lands at byte 30,720. Every segment except the last
                                            // must therefore carry exactly BLOCK_SIZE bytes. A
                                            // write error is only printed, and the transfer goes
                                            // on.
                                            RandomAccessFile fop = new RandomAccessFile( myFile, "rw");
                                            bufcopy = new byte[dataLen];
                                            System.arraycopy(receBuf, 12, bufcopy, 0, dataLen);
                                            fop.seek(index * BLOCK_SIZE);
                                            fop.write(bufcopy);
                                            fop.close();
                                            recvContent.append(new String(bufcopy));
                                        } catch (IOException e) {
                                            System.out.println(e.toString());
                                        }
                                    }
                                }
                                position += dataLen + 12;
                                recvToatlSize -= dataLen + 12;

                                // The last segment is the first whose end reaches the total. With
                                // nTotalSize 25,000, index 0 ends at 10,240 and index 1 at 20,480,
                                // and index 2 ends at 30,720 ≥ 25,000, which completes the file.
                                if (((index + 1) * BLOCK_SIZE) >= nTotalSize) {
                                    // The lock is released before the PDF is built, so the PDF is
                                    // generated on this network thread after the UI has been told
                                    // the download finished.
                                    bThreadLock = false;
                                    bLoop = false;

                                    System.out.println(recvContent.toString());

                                    Message message = new Message();
                                    message.what = CHANGE_FILE_END;
                                    handler.sendMessage(message);

                                    // Builds the PDF next to the JSON file, using the checkbox
                                    // state and supplier text as they are when the transfer ends.
                                    DocUtil.CreatePdf(path + "/" + jsonFilename, path + "/" + pdfFilename, m_bAllElement, g_szCompanyInfo);
                                    break;
                                } else {
                                    // Non-final segments post a progress message, which the UI
                                    // shows as a receiving status.
                                    Message message = new Message();
                                    message.what = CHANGE_FILE_COPY;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                        else if( recvToatlSize > 12 && receBuf[0] == 2 && receBuf[1] == 2 && receBuf[2] == 0 && receBuf[3] == 6 ) {  // 分段数据

                            // CSV segment frame: handled like the JSON segments but written to
                            // Report.csv. On the final segment the Handler shares the file.
                            int index = 0;
                            {
                                byte[] tmparray = new byte[4];
                                System.arraycopy(receBuf, 8, tmparray, 0, 4);
                                index = byteArrayToInt(tmparray);
                                System.out.println("len : " + dataLen + "  index : " + index);

                                {
                                    path = "/sdcard/ICHEQ";
                                    File dir = new File(path);
                                    if (dir.exists() == false)
                                        dir.mkdir();

                                    myFile = new File(path, "Report.csv");

                                    if( index != nLastIndex+1 ){
                                        nTotalSize = 0;
                                        System.out.println("Index error");
                                        myFile.delete();

                                        Message message = new Message();
                                        message.what = CHANGE_FILE_ERROR;
                                        handler.sendMessage(message);
                                        recvToatlSize = 0;
                                        bThreadLock = false;
                                        bLoop = false;
                                        break;
                                    }
                                    else{
                                        try {
                                            nLastIndex++;
                                            if (myFile.exists() == false)
                                                myFile.createNewFile();
                                            RandomAccessFile fop = new RandomAccessFile( myFile, "rw");
                                            bufcopy = new byte[dataLen];
                                            System.arraycopy(receBuf, 12, bufcopy, 0, dataLen);
                                            fop.seek(index * BLOCK_SIZE);
                                            fop.write(bufcopy);
                                            fop.close();
                                            recvContent.append(new String(bufcopy));
                                        } catch (IOException e) {
                                            System.out.println(e.toString());
                                        }
                                    }
                                }
                                position += dataLen + 12;
                                recvToatlSize -= dataLen + 12;

                                // Same completion rule as the JSON transfer. The end message is
                                // posted before the lock is released, and the Handler then opens
                                // the share sheet.
                                if (((index + 1) * BLOCK_SIZE) >= nTotalSize) {

                                    Message message = new Message();
                                    message.what = CHANGE_REPORTCSV_END;
                                    handler.sendMessage(message);

                                    bThreadLock = false;
                                    bLoop = false;

                                    System.out.println(recvContent.toString());
                                    break;
                                } else {
                                    Message message = new Message();
                                    message.what = CHANGE_REPORTCSV_COPY;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                        else{
                            // 未知的数据类型，中止接收
                            myFile = new File("/sdcard/ICHEQ", jsonFilename);
                            // An unknown frame type deletes the partial JSON file for the current
                            // name, reports an error and stops.
                            myFile.delete();

                            Message message = new Message();
                            message.what = CHANGE_FILE_ERROR;
                            handler.sendMessage(message);
                            recvToatlSize = 0;
                            bThreadLock = false;
                            bLoop = false;
                            break;
                        }

                        // Moves the unread bytes to the start of receBuf, so the next frame is
                        // checked at index 0.
                        if( recvToatlSize > 0 && position > 0 ) {
                            System.arraycopy(receBuf, position, receBuf, 0, recvToatlSize);
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from the connected branch, including the early returns, so
                // the lock is never left set after a connection attempt.
                bThreadLock = false;
                if (cliSocket != null)
                    try {
                        cliSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        else{
            // No device was found within the wait, so the lock is released and nothing is sent.
            bThreadLock = false;
            if (cliSocket != null)
                try {
                    cliSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Runs on the main thread and is the only place the worker threads' results reach the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHANGE_TEXT:
                    mText.setText((String)msg.obj);
                    break;
                case CHANGE_FILE_LIST:
                    // Takes the list built on the network thread as the new row data and rebuilds
                    // the adapter from it.
                    listdata = (List<String>) msg.obj;
                    listadapter = new MyArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, listdata.toArray(new String[listdata.size()]));
                    listview.setAdapter( listadapter );
                    break;
                case CHANGE_FILE_COPY:
                    mText.setText("接收文件中...");
                    break;
                case CHANGE_FILE_END:
                    mText.setText("接收文件完成");
                    mBtn_Open.setText("打开");
                    break;
                case CHANGE_FILE_ERROR:
                    mText.setText("接收文件中止，出现错误");
                    mBtn_Open.setText("下载");
                    break;

                case CHANGE_REPORTCSV_COPY:
                    mText.setText("接收文件中...");
                    break;
                case CHANGE_REPORTCSV_END:
                    mText.setText("接收文件完成");
                    // Shares the CSV only after its last segment has been written.
                    ShareCSVFile( "/sdcard/ICHEQ/Report.csv" );
                    break;

                case CHANGE_CONNECT:
                    Glide.with( MainActivity.this ).load(R.raw.connect_status).into( ImageConnectStatus );
                    break;
                case CHANGE_DISCONNECT:
                    Glide.with( MainActivity.this ).load(R.raw.disconnect_status).into( ImageConnectStatus );
                    break;

                case CHANGE_ALL_DOWN:
                    Toast.makeText(MainActivity.this, "下载工作完成，共下载"+msg.arg1+"个文件", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Shares the file only if it exists. A file that is not there is ignored silently.
     */
    public void ShareCSVFile( String fileName ){

        Uri fileUri;
        File file = new File( fileName );
        if (file.exists() == true) {

            //获取安全的uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile( MainActivity.this , "com.example.mq.icheqapp.fileprovider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            Intent share = new Intent( Intent.ACTION_SEND );
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.setType("application/excel");
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.addCategory(Intent.CATEGORY_DEFAULT);
            // Limits the share to one specific package, so the chooser lists only that app's
            // targets.
            share.setPackage("com.tencent.mm");

            // Checks that a matching activity exists before showing the chooser; otherwise it
            // shows a toast saying no app can handle the file.
            if(share.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(share, "分享EXCEL表格文件" ));
            } else {
                Toast.makeText(MainActivity.this, "没有可以处理该EXCEL表格的应用", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
