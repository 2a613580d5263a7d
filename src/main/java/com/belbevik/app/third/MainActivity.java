/*
 * Runs a stopwatch screen in which a Timer fires every 10 ms and posts to a Handler that adds
 * timeStep centiseconds to elapsedTime and redraws the display, so starting and pausing only
 * switch timeStep between 1 and 0. The start, stop, lap and sound buttons, and an accelerometer
 * shake when it is enabled from the options menu, all change shared fields such as playState,
 * timeStep, markTime, lapNumber and shakeCount, which the tick and the other handlers read. Laps
 * are pushed onto the top of a list shown through a SimpleAdapter. onPause saves the mute and
 * shake flags to preferences, and onResume restores them and sets the text the settings dialog
 * offers.
 */
package com.belbevik.app.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements SensorListener {

    private MediaPlayer player = null;// 钟表声
    private MediaPlayer splayer = null;// 启动声
    private ListView list;
    private SimpleAdapter listItemAdapter;
    private ArrayList<HashMap<String, Object>> listItem = null;
    Sensor sensor;
    SensorManager smanager;
    /**
     * Accelerometer reading from the previous sampled event; it starts at 0, so the first sample
     * compares against zero.
     */
    private float last_x;
    private float last_y;
    private float last_z;
    private float x;
    private float y;
    private float z;
    /**
     * Wall-clock time in milliseconds of the last sampled sensor event; starting at 0 makes the
     * first event pass the 50 ms check.
     */
    private long lastUpdate;
    /**
     * Compared with the scaled change in the axis sum, and must be strictly exceeded.
     */
    private static final int SHAKE_THRESHOLD = 5000;
    /**
     * 1 when the shake-to-start option is on, 0 otherwise; it is toggled by the settings dialog
     * and persisted under "KEY1".
     */
    int shakeEnabled;
    /**
     * Shakes that have started the timer since the last stop; only 0 lets a shake start it, and
     * only the stop button resets it.
     */
    int shakeCount;
    String alertText;
    String alertButton;
    int clockHour;
    int clockMinute;
    /**
     * Total elapsed time in centiseconds, advanced by timeStep on every 10 ms tick.
     */
    int elapsedTime;
    /**
     * Centiseconds added per tick, 1 while running and 0 while paused or stopped, so the timer
     * keeps firing but the count freezes.
     */
    int timeStep;
    /**
     * elapsedTime at the previous lap press, with 0 meaning no lap has been taken yet.
     */
    int markTime;
    int elapsedCentiseconds;
    int elapsedSeconds;
    int elapsedMinutes;
    int elapsedHours;
    int lapCentiseconds;
    int lapSeconds;
    int lapMinutes;
    int lapHours;
    int lapNumber;
    int playState; // 0:初始, 1:运行, 2:暂停
    int lapTime;
    String elapsedText;
    String clockText;
    String lapNumberText;
    String lapDiffText;
    /**
     * 1 when the ticking sound is silenced by volume 0, 0 otherwise; it is persisted under "KEY".
     */
    int muted;
    private Calendar calendar;
    private Button btn_audio;
    private Button btn_start;
    private Button btn_stop;
    private Button btn_meter;
    /**
     * Name of the preferences file that holds the mute and shake flags between onPause and
     * onResume.
     */
    private static final String NAME = "temp";
    String data;
    private TextView text1;
    private TextView text2;
    private TextView text3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // 获取当前时间
        calendar = Calendar.getInstance();
        // The clock text shows only this hour and minute read here, as the tick handler never
        // reads the calendar again.
        clockHour = calendar.get(Calendar.HOUR_OF_DAY);
        clockMinute = calendar.get(Calendar.MINUTE);
        // 字体转换
        Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/long.otf");
        Typeface font1 = Typeface.createFromAsset(getAssets(),
                "fonts/long1.ttf");

        text1 = findViewById(R.id.text1);
        text1.setTypeface(font);
        text2 = findViewById(R.id.text2);
        text2.setTypeface(font1);
        text3 = findViewById(R.id.text3);
        btn_start = findViewById(R.id.btn_start);
        btn_start.setTypeface(font1);
        btn_stop = findViewById(R.id.btn_stop);
        btn_stop.setTypeface(font1);
        btn_meter = findViewById(R.id.btn_meter);
        btn_meter.setTypeface(font1);
        btn_audio = findViewById(R.id.btn_audio);
        list = findViewById(R.id.list);
        text2.setText("花有重开日，人无再少年!");
        // Stop and lap stay disabled until the start button moves the timer out of state 0.
        btn_stop.setEnabled(false);
        btn_meter.setEnabled(false);
        // 实例化MediaPlayer,加入音频
        player = MediaPlayer.create(MainActivity.this, R.raw.dida);
        splayer = MediaPlayer.create(MainActivity.this, R.raw.start);
        // 设置为循环
        player.setLooping(true);

        // SENSOR_SERVICE是传感器的服务，用smanager引用系统的服务
        smanager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // 获取加速度传感器
        smanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // 注册传感器事件监听器
        smanager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);

        // 每次计时器触发时刷新显示
        Handler hd = new Handler() {
            // Runs on the thread that created the Handler in onCreate, so the Timer thread's
            // messages update the views from there.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                elapsedTime = elapsedTime + timeStep;

                // elapsedTime 以百分之一秒为单位
                elapsedCentiseconds = elapsedTime % 100;
                // Example: elapsedTime 12345 gives 45 centiseconds, 123 % 60 = 3 seconds, 12345 /
                // 6000 = 2 minutes and 0 hours, shown as "0:02:03.45".
                elapsedSeconds = elapsedTime / 100 % 60;
                elapsedMinutes = elapsedTime / 6000 % 60;
                // Hours are not wrapped, so the first field can grow past one digit.
                elapsedHours = elapsedTime / (60 * 60 * 100);

                elapsedText = elapsedHours + ":" + ling(elapsedMinutes) + ":"
                        + ling(elapsedSeconds) + "." + ling(elapsedCentiseconds);

                clockText = ling(clockHour) + ":"
                        + ling(clockMinute);

                text1.setText(elapsedText);
                text3.setText(clockText);

            }
        };

        // 启用线程
        Timer t = new Timer();
        TimerTask tk = new TimerTask() {
            @Override
            public void run() {
                hd.sendMessage(new Message());
            }
        };
        // First run is immediate, then every 10 ms, which matches one centisecond per tick when
        // timeStep is 1.
        t.scheduleAtFixedRate(tk, 0, 10);
        // 点击计圈
        btn_meter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The first lap after a start or a stop has no earlier mark, so its difference
                // column stays blank.
                if (markTime == 0) {
                    lapDiffText = "";
                } else {
                    // Example: a mark at 6000 and elapsedTime 9050 give lapTime 3050, shown as
                    // "+00:30.50"; hours are not part of the difference.
                    lapTime = elapsedTime - markTime;
                    lapCentiseconds = lapTime % 100;
                    lapSeconds = lapTime / 100 % 60;
                    lapMinutes = lapTime / 6000 % 60;
                    lapDiffText = "+" + ling(lapMinutes) + ":"
                            + ling(lapSeconds) + "." + ling(lapCentiseconds);
                }

                markTime = elapsedTime;
                text2.setVisibility(View.GONE);
                lapNumber = lapNumber + 1;
                // ling pads only single digits, so lap 7 shows as "07" and lap 123 stays "123".
                lapNumberText = ling(lapNumber) + "  ";

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("number", lapNumberText);
                map.put("timer", elapsedText);
                map.put("add", lapDiffText);

                // Inserting at index 0 keeps the newest lap at the top of the list;
                // notifyDataSetChanged makes the adapter redraw from this list.
                listItem.add(0, map);
                listItemAdapter.notifyDataSetChanged();
            }
        });

        // Assigned after the lap listener is attached but still inside onCreate, so it exists
        // before any click can reach that listener.
        listItem = new ArrayList<HashMap<String, Object>>();
        listItemAdapter = new SimpleAdapter(getApplicationContext(),
                listItem, R.layout.list, new String[] { "number", "timer","add" } , new int[] {
                R.id.listtx1, R.id.listtx , R.id.listtx2});
        list.setAdapter(listItemAdapter);

        // 启动播放
        btn_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // State 0 is reached only before the first start, because stop does not reset
                // playState; after a stop the timer sits in state 2, and the next press goes 2 to
                // 1.
                switch (playState) {
                case 0:
                    btn_start.setText("暂停");
                    playState = playState + 1;
                    timeStep = timeStep + 1;
                    btn_meter.setEnabled(true);
                    player.start();
                    break;
                case 1:
                    timeStep = timeStep - 1;
                    playState = playState + 1;
                    player.pause();
                    btn_start.setText("开始");
                    // Stop is enabled only while paused, so a reset never happens while the count
                    // is running.
                    btn_stop.setEnabled(true);
                    btn_meter.setEnabled(false);
                    break;
                case 2:
                    playState = playState - 1;
                    btn_start.setText("暂停");
                    timeStep = timeStep + 1;
                    btn_stop.setEnabled(false);
                    btn_meter.setEnabled(true);
                    player.start();
                    break;
                }
            }
        });
        // 停止计时
        btn_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                text1.setText("0:00:00.00");
                // Zeroing timeStep as well keeps the still-firing ticks from advancing the cleared
                // time.
                elapsedTime = 0;
                markTime = 0;
                timeStep = 0;
                lapNumber = 0;
                // Resetting shakeCount lets one more shake start the timer after this reset.
                shakeCount = 0;
                text2.setVisibility(View.VISIBLE);
                btn_stop.setEnabled(false);
                listItem.clear();
                listItemAdapter.notifyDataSetChanged();
            }
        });
        // 处理播放声音
        btn_audio.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Muting sets the looping player's volume to 0 instead of pausing it, so it keeps
                // its position and play state.
                if (muted == 0) {
                            player.setVolume(0,0);
                            muted = 1;
                            btn_audio.setBackgroundResource(R.drawable.music_off);
                            Toast.makeText(getApplicationContext(),"禁用秒表声音", Toast.LENGTH_SHORT).show();
                    } else {
                            muted = 0;
                            player.setVolume(1,1);
                            btn_audio.setBackgroundResource(R.drawable.music_on);
                            Toast.makeText(getApplicationContext(),"启用秒表声音", Toast.LENGTH_SHORT).show();
                    }
                            
            }
        });

    }

    // 摇晃启动播放部分
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    public void onSensorChanged(int sensor, float[] values) {

        // This listener uses the older int-based sensor interface, so the sensor id and the values
        // array arrive directly.
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {

            long curTime = System.currentTimeMillis();

            /* 每50毫秒检测一次 */
            if ((curTime - lastUpdate) > 50) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                x = values[SensorManager.DATA_X];
                y = values[SensorManager.DATA_Y];
                z = values[SensorManager.DATA_Z];
                // The change is the absolute change of the summed axes per millisecond, times
                // 10000; for example, a change of 30 over 60 ms gives exactly 5000, which does not
                // pass the threshold.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z)
                        / diffTime * 10000;

                if (speed > SHAKE_THRESHOLD) {
                    // 只能摇晃一次，摇晃界面复位后才可再次摇晃
                    if (shakeEnabled == 1 && shakeCount == 0) {
                        // 启动计时
                        btn_start.setText("暂停");
                        // These are set directly rather than stepped, so the button cycle
                        // continues from "running" whatever state it was in before. Stop is only
                        // for a paused timer, so a shake while paused disables it again.
                        playState = 1;
                        timeStep = 1;
                        btn_stop.setEnabled(false);
                        btn_meter.setEnabled(true);
                        player.start();
                        splayer.start();
                        shakeCount = shakeCount + 1;

                    }
                }
                // The previous values update on every sampled event, shake or not, so each
                // comparison covers about one sampling interval.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }

    }

    // 添加设置界面
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_set:
            // alertText and alertButton are set in onResume, which runs before the menu can be
            // opened, so the dialog has text to show.
            setAlert(alertText);
            break;
        case R.id.menu_gy:
        	aboutAlert("版本号：1.5（绿色、纯净版）\n\n如果有建议或bug请反馈到：\n邮箱：feedback@mail.example\n新浪微博：sample-user");
            break;
        }
        return true;
    }
    
    //摇一摇弹窗
    private void setAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setTitle("提示")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(alertButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Confirming flips the option and swaps the prompt and button
								// label, so the next dialog offers the opposite action.
								if (shakeEnabled == 0) {
									shakeEnabled = 1;
									alertText = "关闭甩动手机计时功能？";
									alertButton = "关闭";
								} else {
									shakeEnabled = 0;
									alertText = "开启甩动手机计时功能？";
									alertButton = "开启";
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}

    //关于弹窗
    private void aboutAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setTitle("关于")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        builder.create().show();
    }

    /** 判断数字显示的规则 **/
    private String ling(int x) {
        // Prefixes "0" only when the decimal string has one character, so 7 becomes "07" and 12
        // stays "12".
        String s = "" + x;
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }
    // 保存程序退出时的状态
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor ed = getSharedPreferences(NAME,
                MODE_WORLD_WRITEABLE).edit();
        ed.putInt("KEY", muted);
        ed.putInt("KEY1", shakeEnabled);
        // commit writes synchronously, so the flags are stored before the activity leaves the
        // foreground.
        ed.commit();

        // The sound and the shake listener stop here; onResume starts both again. The timer keeps
        // counting while the activity is in the background.
        player.pause();
        smanager.unregisterListener(this);
    }
    /** 恢复保存到临时文件的内容 **/
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences pre = getSharedPreferences(NAME, MODE_WORLD_READABLE);
        muted = pre.getInt("KEY", 0);
        if (muted == 0) {
                player.setVolume(1,1);
                btn_audio.setBackgroundResource(R.drawable.music_on);
        } else {
                player.setVolume(0,0);
                btn_audio.setBackgroundResource(R.drawable.music_off);
        }
        // The sound is restarted only when the count is running; a paused or reset timer stays
        // quiet.
        if(playState == 1){
        	player.start();
        }
        smanager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);
        // The dialog prompt and button label are rebuilt from the stored flag, so they match the
        // option after a restart.
        shakeEnabled = pre.getInt("KEY1", 0);
        if (shakeEnabled == 0) {
            alertText = "开启甩动手机计时功能？";
            alertButton = "开启";
        } else {
            alertText = "关闭甩动手机计时功能？";
            alertButton = "关闭";
        }
    }

    @Override
    protected void onDestroy() {
        // System.exit ends the whole process, which also stops the Timer thread that would
        // otherwise keep posting ticks.
        super.onDestroy();
        //关闭应用，彻底退出
        System.exit(0); 
    }
}
