/*
 * Shows a remote screen received over TCP and sends touch input back as mouse events. Pressing the
 * refresh button sets bRefresh and starts two background threads, each of which first waits for
 * MainActivity.bFindServerCE and then connects to port 6101 at MainActivity.addr. One thread
 * requests screen frames and reassembles length-prefixed, zlib-compressed images; the other polls
 * touch flags every 100 ms and writes 12-byte mouse packets. Both run until bRefresh is cleared by
 * the button or onDestroy. Frames reach the UI thread through a Handler that swaps bBit and
 * redraws CustomView, and the touch handlers invert the view's draw transform before handing
 * coordinates to the cursor thread.
 */
package com.example.mq.icheqapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.mq.icheqapp.utils.ZlibCompress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 鼠标事件
 * Down 0x13
 * Move 0x14
 * Up   0x15
 */

public class RealTimeScreenActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The only drawing surface, created in init and redrawn by the handler whenever a frame
     * arrives.
     */
    CustomView view;
    /**
     * Time of the last press that did not complete a double tap; it is reset to zero after a
     * double tap, so a third tap starts a new pair.
     */
    private long oldClickTm = 0;
    private final int doubleclickTm = 1000;
    /**
     * Position of the previous press, compared with the current one to decide whether two taps
     * count as a double tap.
     */
    private Point oldPoint = new Point(0, 0);
    private static final int UPDATE = 1;
    /**
     * Stays 0 until the first received frame is posted, so onDraw skips the placeholder image;
     * ScreenClient sets it back to 0 when it starts.
     */
    int view_status = 0;
    private Button m_btnRefresh;

    public static String g_szSerial = "000001";
    /**
     * Keeps a second screen thread from starting; it is set before the thread starts and cleared
     * when ScreenClient returns.
     */
    private boolean bThreadLock = false;
    private boolean bCursorThreadLock = false;
    private final int PORT_NUM = 6100;
    private final int PORT_NUM_Server = 6101;
    /**
     * Run flag read by both network loops; clearing it ends each loop at its next check.
     */
    private static boolean bRefresh = false;

    /**
     * Each volatile flag marks one pending event. The touch handler writes the coordinates before
     * the flag, and the cursor thread clears the flag before reading them, so only the latest
     * event of each kind since the last poll is sent.
     */
    private static volatile boolean bMouseMove = false;
    private static float MoveX = 0;
    private static float MoveY = 0;
    private static volatile boolean bMouseDown = false;
    private static float DownX = 0;
    private static float DownY = 0;
    private static volatile boolean bMouseUp = false;
    private static float UpX = 0;
    private static float UpY = 0;

    final int BLOCK_SIZE = 10240;

    /**
     * Encoded image bytes that onDraw decodes on every draw. It starts as the raw resource and is
     * replaced by each received frame.
     */
    private byte[] bBit;
    private int nReadBit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_screen);

        init();
        findViewById(R.id.btn_backup).setOnClickListener(this);
        m_btnRefresh = findViewById(R.id.btn_refresh);
        m_btnRefresh.setOnClickListener(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        bRefresh = false;
    }

    /**
     * If opening the resource throws, bBit stays null; nothing decodes it while view_status is 0.
     */
    private void init() {
        LinearLayout layout = findViewById(R.id.container);
        view = new CustomView(this);

        InputStream is;
        try {
            is = getApplicationContext().getResources().openRawResource(R.raw.bmp);
            DataInputStream dis = new DataInputStream(is);
            // The whole resource is sized with available() and read in one call, and nReadBit
            // keeps the count actually read, so decoding uses only those bytes.
            int sizeOfInputStram = is.available();
            bBit = new byte[sizeOfInputStram];
            nReadBit = 0;
            try {
                nReadBit = dis.read(bBit);
                dis.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        } catch (Exception ex) {
        }

        view.invalidate();
        layout.addView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backup:
                finish();
                break;
            case R.id.btn_refresh:
                // The first press starts both threads and relabels the button; the second clears
                // bRefresh so both threads leave their loops. A thread whose lock is still set is
                // not started again.
                if(!bRefresh) {
                    bRefresh = true;
                    ScreenThread(0);
                    CursorThread(0);
                    m_btnRefresh.setText("停止");
                } else {
                    bRefresh = false;
                    m_btnRefresh.setText("开启接收屏幕");
                }
                break;
        }
    }

    class CustomView extends View {

        private Paint paint;

        /**
         * 自定义view的函数，必须含有view
         *
         * @param context
         */
        public CustomView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(60);
        }


        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The frame is scaled by 4.5 with filtering and drawn at (20, 400), and the touch
            // handlers use the same constants. For example, a 240 by 320 image covers 1080 by 1440
            // pixels starting at (20, 400).
            if (view_status != 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bBit, 0, nReadBit);
                Matrix matrix = new Matrix();
                matrix.postScale(4.5f, 4.5f);
                Bitmap bmpCopy = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                canvas.drawBitmap(bmpCopy, 20, 400, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // Masking removes the pointer index bits, so second-finger down and up actions fall to
            // the default case.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    //左键down事件
                    Point pointTmp = new Point((int) event.getX(), (int) event.getY());
                    long tm = System.currentTimeMillis();
                    // A press is forwarded as a mouse down only when it is the second tap within
                    // 1000 ms and 150 px of the previous press; any other press just records its
                    // time. For example, a press at (500, 900) followed 400 ms later by one at
                    // (520, 910) is about 22 px away, so it is forwarded.
                    if ((tm - oldClickTm < doubleclickTm) && (distance(pointTmp, oldPoint)< 150)
                    ){
                        float downX = event.getX();
                        float downY = event.getY();
                        oldClickTm = 0;
                        // Inverts the draw transform: a touch at (560, 1120) becomes
                        // ((560-20)/4.5, (1120-400)/4.5) = (120, 160). Only points strictly inside
                        // 0..240 by 0..320 are kept.
                        downX = downX - 20;
                        downY = downY - 400;
                        downX = downX /4.5f;
                        downY = downY /4.5f;

                        if(downX > 0 && downX < 240 && downY > 0 && downY < 320) {
                            DownX = downX;
                            DownY = downY;
                            bMouseDown = true;
                        }
                    } else {
                        oldClickTm = tm;
                    }
                    // Updated on every press, so the distance test always compares against the
                    // immediately preceding press.
                    oldPoint = pointTmp;
                    break;
                case MotionEvent.ACTION_UP:
                    //左键up事件
                    float upX = event.getX();
                    float upY = event.getY();
                    upX = upX - 20;
                    upY = upY - 400;
                    upX = upX / 4.5f;
                    upY = upY / 4.5f;
                    if(upX > 0 && upX < 240 && upY > 0 && upY < 320) {
                        UpX = upX;
                        UpY = upY;
                        bMouseUp = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    //移动事件
                    float moveX = event.getX();
                    float moveY = event.getY();
                    moveX = moveX - 20;
                    moveY = moveY - 400;
                    moveX = moveX / 4.5f;
                    moveY = moveY / 4.5f;

                    if(moveX > 0 && moveX < 240 && moveY > 0 && moveY < 320) {
                        MoveX = moveX;
                        MoveY = moveY;
                        bMouseMove = true;
                    }
                    break;
                default:
                    break;
            }

            // Returning true keeps this view receiving the rest of the gesture's move and up
            // events.
            return true;
        }
    }


    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there. It
     * is the only place where view_status becomes 1 and bBit takes a received frame.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE:
                    bBit = (byte[]) msg.obj;
                    nReadBit = bBit.length;
                    view_status = 1;
                    view.invalidate();
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Euclidean distance; for example, points 3 and 4 apart on the two axes give 5.
     */
    private float distance(Point p1, Point p2) {
        float dist = 0;
        try {
            float dx = p1.x - p2.x;
            float dy = p1.y - p2.y;
            dist = (float) Math.sqrt(dx * dx + dy * dy);
        } catch (IllegalArgumentException e) {

        }
        return dist;
    }

    // 字节数组转整数
    public static int byteArrayToInt(byte[] b) {
        return b[0] & 0xFF | (b[1] & 0xFF) << 8
                | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /**
     * Inverse of byteArrayToInt: 10000 gives {0x10, 0x27, 0x00, 0x00}.
     */
    public static byte[] intToByteArray(int a) {
        return new byte[] {
                (byte) (a & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 24) & 0xFF) };
    }

    public void ScreenThread(final int nAction) {
        // Starts a thread only when the lock is clear; ScreenClient clears the lock on every
        // return path.
        if(bThreadLock == false) {
            bThreadLock = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ScreenClient(nAction);
                }
            });
            t.start();
        }
    }

    /**
     * Waits for server discovery, connects, sends one request, then appends incoming bytes to
     * receBuf and extracts every complete frame after each read.
     */
    public void ScreenClient(int nAction) {
        Socket socket = null;
        Socket cliSocket  = null;
        // receBuf holds partial frames; its size also caps the payload length, because longer
        // declared lengths are rejected below.
        byte[] receBuf = new byte[409600];
        byte[] receBufTmp = new byte[20480];
        int recvToatlSize = 0;
        boolean bLoop = true;
        byte[] lenArray = new byte[4];

        view_status = 0;

        // Up to 50 sleeps of 100 ms, so it waits about 5 s, ending early once bFindServerCE is
        // set.
        for (int z = 0; z < 50 && !MainActivity.bFindServerCE; z++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        if(MainActivity.bFindServerCE == false) {
            bThreadLock = false;
            if (cliSocket != null) {
                try {
                    cliSocket.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }

            return;
        }

        try {
            socket = new Socket(MainActivity.addr.getHostAddress(), PORT_NUM_Server);
            // The 5 s timeout makes a read throw instead of blocking, so the loop rechecks
            // bRefresh at least that often.
            socket.setSoTimeout(5000);
            socket.setReceiveBufferSize(81920);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            // Request in the same 8-byte header layout: 0x02 0x02, then 0x01 and command 0x11,
            // with a zero payload length.
            byte[] sendCMD = new byte[]{0x02, 0x02, 0x01, 0x11, 0x00, 0x00, 0x00, 0x00};
            out.write(sendCMD);
            // Counts empty reads and exceptions, including timeouts, over the whole connection
            // without ever resetting; the thread exits after 100 of them.
            int MAX_WAIT = 100;
            while (bLoop && bRefresh) {
                try {
                    // Reads no more than the free space left in receBuf, so the arraycopy below
                    // cannot overrun it.
                    int receSize = input.read(receBufTmp, 0,
                            Math.min(receBufTmp.length, receBuf.length - recvToatlSize));
                    if(receSize <= 0) {
                        MAX_WAIT--;
                        if(MAX_WAIT <= 0 ) {
                            bThreadLock = false;
                            break;
                        } else {
                            continue;
                        }
                    }
                    System.arraycopy(receBufTmp, 0, receBuf, recvToatlSize, receSize);
                    recvToatlSize += receSize;
                } catch (IOException ioEx) {
                    System.out.println("IOException");
                    MAX_WAIT--;
                    if(MAX_WAIT <= 0 ) {
                        bThreadLock = false;
                        break;
                    } else {
                        continue;
                    }
                }

                // Frame layout: bytes 0–1 are 0x02 0x02, bytes 2 and 3 identify the frame, bytes
                // 4–7 are the little-endian payload length, and the payload follows. The loop
                // takes as many complete frames as are buffered.
                while (recvToatlSize >= 8) {
                    int position = 0;

                    if (receBuf[0] == 0x02 && receBuf[1] == 0x02 ) {
                        System.arraycopy(receBuf, 4, lenArray, 0, 4);
                        int nReceLen = byteArrayToInt(lenArray);
                        // A length outside 0..receBuf.length-8 cannot fit, so the buffer is
                        // emptied and parsing resumes with the next bytes read.
                        if (nReceLen < 0 || nReceLen > receBuf.length - 8) {
                            System.out.println("Length error!********************************* ");
                            recvToatlSize = 0;
                            break;
                        }

                        // If the payload is not fully buffered yet, the loop breaks and waits for
                        // the next read.
                        if (nReceLen <= recvToatlSize - 8) {

                            for(int m=0; m<12;m++) {
                                System.out.print( receBuf[m]);
                                System.out.print(" ");
                            }
                            System.out.println(recvToatlSize);
                            // Only frames with 0x00 and 0x11 in bytes 2 and 3 are decompressed on
                            // this thread and posted; other complete frames are consumed and
                            // dropped.
                            if (recvToatlSize >= 8 && receBuf[0] == 0x02 && receBuf[1] == 0x02 && receBuf[2] == 0x00 && receBuf[3] == 0x11 ) {

                                byte[] bBitTmp = new byte[nReceLen];
                                System.arraycopy(receBuf, 8, bBitTmp, 0, nReceLen);
                                // The new image is handed to the main thread, which swaps bBit and
                                // nReadBit together between draws and only then sets view_status.
                                Message message = new Message();
                                message.what = UPDATE;
                                message.obj = ZlibCompress.decompress(bBitTmp);
                                handler.sendMessage(message);
                            }

                            // For example, with 1000 bytes buffered and a length of 600, 608 bytes
                            // are consumed and the remaining 392 move to the front for the next
                            // pass.
                            position += 8 + nReceLen;
                            recvToatlSize -= 8 + nReceLen;
                            
                            if(recvToatlSize > 0 && position > 0) {
                                System.arraycopy(receBuf, position, receBuf, 0, recvToatlSize);
                            }

                        } else {
                            break;
                        }
                    } else {
                        // A missing header at index 0 discards everything buffered rather than
                        // searching forward for the next one.
                        System.out.println("Head error!********************************* ");
                        recvToatlSize = 0;
                        break;
                    }
                }
            }


        } catch (SocketException socketEx) {
            socketEx.printStackTrace();
        } catch (UnknownHostException hostEx) {
            hostEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        // Clearing the lock lets the next refresh start a new screen thread.
        bThreadLock = false;
    }


    public void CursorThread(final int nAction) {
        if(bCursorThreadLock == false) {
            bCursorThreadLock = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    CursorClient(nAction);
                }
            });
            t.start();
        }
    }

    /**
     * Opens its own connection to the same port and sends nothing until a touch flag is set.
     */
    public void CursorClient(int nAction) {
        Socket cliSocket  = null;

        boolean bLoop = true;

        for (int z = 0; z < 50 && !MainActivity.bFindServerCE; z++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        if(MainActivity.bFindServerCE == false) {
            bCursorThreadLock = false;
            if (cliSocket != null) {
                try {
                    cliSocket.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }

            return;
        }

        try {
            cliSocket = new Socket(MainActivity.addr.getHostAddress(), PORT_NUM_Server);
            cliSocket.setSoTimeout(5000);
            cliSocket.setReceiveBufferSize(81920);

            DataOutputStream out = new DataOutputStream(cliSocket.getOutputStream());
            DataInputStream input = new DataInputStream(cliSocket.getInputStream());

            while (bLoop && bRefresh) {

                if(bMouseDown) {
                    bMouseDown = false;
                    // A 12-byte packet: the header with command 0x13 and length 4, then x and y as
                    // 16-bit little-endian values. For example, DownX 120.7 truncates to 120 and
                    // is sent as 0x78 0x00.
                    byte[] bufDown = new byte[]{0x02, 0x02, 0x01, 0x13, 0x04, 0x00, 0x00, 0x00,
                            0x00, 0x00,0x00, 0x00};
                    bufDown[8] = (byte)((short)DownX & 0xff);
                    bufDown[9] = (byte)(((short)DownX & 0xff00) >>> 8);
                    bufDown[10] = (byte)((short)DownY & 0xff);
                    bufDown[11] = (byte)(((short)DownY & 0xff00) >>> 8);
                    out.write(bufDown);
                }
                // Within one poll, the events are always written in the order down, move, up,
                // whatever order the touches happened in.
                if(bMouseMove) {
                    bMouseMove = false;
                    byte[] bufMove = new byte[]{0x02, 0x02, 0x01, 0x14, 0x04, 0x00, 0x00, 0x00,
                            0x00, 0x00,0x00, 0x00};
                    bufMove[8] = (byte)((short)MoveX & 0xff);
                    bufMove[9] = (byte)(((short)MoveX & 0xff00) >>> 8);
                    bufMove[10] = (byte)((short)MoveY & 0xff);
                    bufMove[11] = (byte)(((short)MoveY & 0xff00) >>> 8);
                    out.write(bufMove);
                }
                if(bMouseUp) {
                    bMouseUp = false;
                    byte[] bufUp = new byte[]{0x02, 0x02, 0x01, 0x15, 0x04, 0x00, 0x00, 0x00,
                            0x00, 0x00,0x00, 0x00};
                    bufUp[8] = (byte)((short)UpX & 0xff);
                    bufUp[9] = (byte)(((short)UpX & 0xff00) >>> 8);
                    bufUp[10] = (byte)((short)UpY & 0xff);
                    bufUp[11] = (byte)(((short)UpY & 0xff00) >>> 8);
                    out.write(bufUp);
                }
                // With this 100 ms poll interval, events of the same kind arriving within one
                // interval collapse into the latest one.
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        } catch (SocketException socketEx) {
            socketEx.printStackTrace();
        } catch (UnknownHostException hostEx) {
            hostEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            if(cliSocket != null) {
                try {
                    cliSocket.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        // Clearing the lock lets the next refresh start a new cursor thread.
        bCursorThreadLock = false;
    }

}
