/*
 * Device test screen whose two text views switch the buzzer on and off through VibrateSoundUtil.
 * It also holds helpers that work on sysfs control nodes directly: reads run a command through
 * Runtime.exec and keep the last character of an output line, and writes open the node with
 * FileWriter and put in a raw value. play schedules a timed on/off pulse on the io node, and
 * openandcloseshake and openandclosebuzzer check a node's reading before writing to it.
 */
package com.elsavik.taibian;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.deviceUtil.VibrateSoundUtil;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class VibrateSoundActivity extends JABaseActivity implements View.OnClickListener {

    private static final String PATH = "/sys/devices/platform/io-ctl-buzzer/ctrl";

    private static final String PATH_SHAKE = "/sys/devices/platform/io-ctl/io";

    private static final String PATH_BUZZER = "/sys/devices/platform/io-ctl-buzzer/ctrl";

    /**
     * Full commands for Runtime.exec, which splits the string on spaces and runs cat with the node
     * path as its argument.
     */
    private static final String CAT_PATH = "cat /sys/devices/platform/io-ctl/io";

    private static final String CAT_PATH_SHAKE = "/sys/devices/platform/io-ctl/ctrl";

    private static final String CAT_PATH_BUZZER = "cat /sys/devices/platform/io-ctl-buzzer/ctrl";

    private static final String NODE1_ENABLE = "echo 1 1 > "+PATH_SHAKE;

    private static final String NODE1_DISABLE = "echo 1 0 > "+PATH_SHAKE ;

    private static final String NODE2_ENABLE = "echo 2 1 > "+PATH_SHAKE;

    private static final String NODE2_DISABLE = "echo 2 0 > "+PATH_SHAKE;

    /**
     * Raw values that play writes to PATH_SHAKE as file contents, not as commands.
     */
    private static final String NODE10_DISABLE = "3 0";

    private static final String NODE11_ENABLE = "3 1";

    private static final String NODE3_ENABLE = "echo 3 1 > "+PATH_SHAKE ;

    private static final String NODE3_DISABLE = "echo 3 0 > "+PATH_SHAKE ;

    private static final String NODE4_ENABLE = "echo 3 1 > sys/devices/platform/io-ctl/io";

    private static final String NODE4_DISABLE = "echo 3 0 > sys/devices/platform/io-ctl/io";

    /**
     * Labels searched for by getNodeString; node n, from 1 to 4, maps to index n - 1.
     */
    private List<String> mList = Arrays.asList("IO1", "IO2", "IO3", "IO4");

    private TextView textView1;

    private TextView textView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrate_sound);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle("设备测试");
        bar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void rightButtonClick(View v) {

            }

            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };

        textView1 = (TextView)findViewById(R.id.value_1);
        textView1.setOnClickListener(this);
        textView2 = (TextView)findViewById(R.id.value_2);
        textView2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // value_1 opens the buzzer and value_2 closes it; clicks on other ids do nothing.
        switch (v.getId()) {
            case R.id.value_1:
                VibrateSoundUtil.getInstance().openBuzzer();
                break;
            case R.id.value_2:
                VibrateSoundUtil.getInstance().closeBuzzer();
                break;
            default:
        }
    }

    private void openandcloseshake(){
        // 震动开关未打开(读数不为 1)时先写 1 打开，再通过 play() 写 io 节点 "3 1" / "3 0" 振动一次
        Log.d("shake","openandcloseshake(CAT_PATH_SHAKE):"+getNodeStringShake(CAT_PATH_SHAKE));
        // Only the single trailing character returned by getNodeStringShake is compared, so any
        // reading ending in 1 counts as on.
        if (getNodeStringShake(CAT_PATH_SHAKE).equals("1")) {
            Log.d("shake","ShockBtn is open ,so play");
            play();
        } else {

            writeNodeString(CAT_PATH_SHAKE,String.valueOf(1));
            Log.d("shake","ShockBtn not open ,so open ");
            play();
            Log.d("","mShockBtn true");
        }
    }

    private void play() {
        // new Handler() binds to the calling thread's Looper, so play must be called on a thread
        // that has one, such as the main thread, and both writes then run on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("vibrate","BuzzerBtn  play 1 ");
                writeNodeString(PATH_SHAKE, String.valueOf(NODE11_ENABLE));
            }
        }, 10);
        // Runs 1000 ms after the call, so the enabled value written at 10 ms stays in place for
        // about 990 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("vibrate","BuzzerBtn  play 2 ");
                writeNodeString(PATH_SHAKE, String.valueOf(NODE10_DISABLE));
            }
        }, 1000);
    }

    /**
     * Runs the command, reads only its first output line and returns that line's last character,
     * for example "3 1" gives "1"; returns "" when there is no output or an IOException occurs.
     */
    private String getNodeStringShake(String path){
        String temp="";
        try {
            Process p = Runtime.getRuntime().exec(path);
            InputStream is=p.getInputStream();
            InputStreamReader isr=new InputStreamReader(is);
            BufferedReader br=new BufferedReader(isr);
            String line = br.readLine();
            if(line!=null){
                temp=String.valueOf(line.charAt(line.length()-1));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }

    private String getNodeString(String path, int node) {
        String temp = "";
        // Node numbers outside 1 to 4 return "" without running the command.
        if (node > 0 && node < 5) {
            try {
                Process p = Runtime.getRuntime().exec(path);
                InputStream is = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Takes the first line containing the label, for example node 2 looks for
                    // "IO2" and returns that line's last character.
                    if (line.contains(mList.get(node - 1))) {
                        temp = String.valueOf(line.charAt(line.length() - 1));
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }
    /**
     * Returns true only if the value was written without an exception; on failure the exception
     * message is shown as a toast, and an opened writer is always closed in the finally block.
     */
    private boolean writeNodeString(String dir, String value) {
        FileWriter mFileWriter = null;
        boolean touch = false;
        try {
            mFileWriter = new FileWriter(dir);
            mFileWriter.write(value);
            touch = true;
        } catch (Exception e) {
            showToast(e.getMessage());
            e.printStackTrace();
        } finally {
            if (mFileWriter != null) {
                try {
                    mFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return touch;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void openandclosebuzzer() {
        // 蜂鸣器控制节点读数为 2 时调用 play()，否则依次写入 2 和 1
        Log.d("sound","getNodeStringShake(CAT_PATH_BUZZER):"+getNodeStringShake(CAT_PATH_BUZZER));
        // Only the last character of the first output line is compared, so any reading ending in 2
        // counts as open.
        if (getNodeStringShake(CAT_PATH_BUZZER).equals("2")) {
            Log.d("sound","BuzzerBtn  open ,so play ");
            play();
        } else {
            writeNodeString(PATH_BUZZER, String.valueOf(2));

            Log.d("sound","BuzzerBtn not open ,so open ");
            writeNodeString(PATH_BUZZER, String.valueOf(1));
            Log.d("sound","BuzzerBtn  open ,so play ");
        }
    }
}
