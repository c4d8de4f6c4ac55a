/*
 * Builds, in code, a full-screen countdown screen whose hour, minute and second fields are edited
 * by twelve step buttons, committed to shared preferences and handed to MainService through
 * setTimerCountingFlg and startCounting. onResume starts and binds the service, registers
 * TimerMainReceiver and builds the whole layout. When the binding arrives, serviceConnection loads
 * the saved preset and starts counting. If the activity was opened with the MainService.TIMEUP
 * extra, it instead plays the chosen looping sound at the saved volume. The receiver repaints the
 * committed time on each broadcast and returns the controls to idle when the count reaches zero.
 * Listeners reach other buttons through fixed positions in the buttons list, so the order in which
 * buttons are created is part of how the screen works.
 */
package jp.eldeza.apli.immediatetimer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Single-screen activity whose state lives in fields, because the layout is rebuilt in onResume
 * and the anonymous listeners read and write those fields after the building code has moved on.
 */
public class MainActivity extends Activity {
	/**
	 * Shared row parameters for every button: FP is the width and WC the height, as used in new
	 * TableRow.LayoutParams(FP, WC).
	 */
	private static final int WC = TableLayout.LayoutParams.WRAP_CONTENT;
	
	private static final int FP = TableLayout.LayoutParams.FILL_PARENT;
	
	private Window window = null;
	
	/**
	 * Set by serviceConnection once binding completes and cleared on disconnect. It stays null
	 * until then, and the start/stop listener calls it directly.
	 */
	private MainService timerMainService = null;
	/**
	 * Registered in onResume for MainService.ACTION and unregistered in onDestroy. It is final so
	 * both calls use the same instance.
	 */
	private final TimerMainReceiver receiver = new TimerMainReceiver();
	
	/**
	 * Keys used here are hour, minute, second, sethour, setminute, setsecond, sound_kind, vol and
	 * ringVolume. Each change made through editor is committed immediately.
	 */
	private SharedPreferences preferences = null;
	private Editor editor = null;
	
	private AudioManager audioManager = null;
	
	/**
	 * vol is the alarm's music-stream level as a float between 0 and volMax, derived from the seek
	 * bar percentage. volMax is that stream's maximum.
	 */
	private float vol = 0;
	private float volMax = 0;
	
	private SeekBar seekBar = null;
	
	/**
	 * Alarm player. Every path in this class that stops it also releases it and sets it back to
	 * null, so null means nothing is playing.
	 */
	private MediaPlayer mp = null;
	
	private TableLayout topLayout = null;
	private TableLayout subLayout = null;
	
	private TextView tvHour = null;
	private TextView tvMinute = null;
	private TextView tvSecond = null;

	private TableRow row = null;
	private TextView tv = null;
	
	private Button button = null;
	private Button button_chg = null;
	
	private TableRow.LayoutParams layoutParams = null;

	private TextView tvBr = null;

	/**
	 * Buttons in creation order: 0-11 are the step buttons, 12 is lock, 13 reset, 14 set and 15
	 * start/stop. The sound-change button is never added, which keeps start/stop at index 15.
	 */
	private ArrayList<Button> buttons = null;

    /**
     * Current time shown on screen. The step buttons keep these within 0..99 hours and 0..59
     * minutes and seconds.
     */
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
	
    /**
     * Preset that reset restores and set captures. It is loaded from preferences when the service
     * connects while idle.
     */
    private int sethour = 0;
    private int setminute = 0;
    private int setsecond = 0;
	
    /**
     * true means the step buttons and the volume bar are unlocked (enabled).
     */
    private boolean unlockflg = true;
	
    /**
     * true while counting. It starts true, so a fresh build shows the stop label and disables
     * reset and set until the receiver reports zero or the user taps start/stop.
     */
    private boolean timeflg = true;

    /**
     * Taken from the launching intent's MainService.TIMEUP extra. While it is true, controls are
     * greyed out and the service connection plays the alarm instead of starting a count.
     */
    private boolean timeupFlg = false;

    /**
     * Last remaining count from the receiver. It is -1 when the broadcast carries no
     * MainService.DATA, and only zero changes the UI.
     */
    private long countTime = -1;
    
    /**
     * Alarm sound index in 0..49; the button label shows the index plus one.
     */
    private int sound_kind = 0;
    


	/**
	 * Nothing is built here. Window flags, service start, binding and the whole UI are set up in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Fullscreen plus the keep-on, dismiss-keyguard, show-when-locked and turn-screen-on flags
		// let this screen wake the display and appear over the lock screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setTheme(android.R.style.Theme_Holo);

		preferences = getApplicationContext().getSharedPreferences("immediatetimer", Activity.MODE_PRIVATE);
		editor = preferences.edit();

		
		// The time-up marker is read and then cleared in the activity's own intent. A later
		// onResume that sees the same intent therefore reads false and does not ring again.
		timeupFlg = getIntent().getBooleanExtra(MainService.TIMEUP, false);
		getIntent().putExtra(MainService.TIMEUP, false);
		
		// Recreated on each build, so the fixed indices used by the listeners always point at
		// buttons of the current layout.
		buttons = new ArrayList<Button>();


		// The service is started, not only bound, so it keeps running after the activity unbinds.
		// The explicit package limits the intent to this app.
		Intent intent = new Intent(this, MainService.class);
		intent.setPackage("jp.eldeza.apli.immediatetimer");
		startForegroundService(intent);
		
		// Broadcasts are delivered on the main thread, so onReceive cannot run before this method
		// has created tvHour and the button list that it uses.
		IntentFilter filter = new IntentFilter(MainService.ACTION);
		registerReceiver(receiver, filter);

		// Binding is asynchronous. serviceConnection runs after this method returns, by which time
		// the views, seekBar and audioManager it relies on have been created.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		unbindService(serviceConnection);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		
		
		
		
	    // Root table for the screen. Each numbered section below adds a one-row sub-table to it in
	    // order; the small empty text views act as spacers between buttons and rows.
	    topLayout = new TableLayout(this);
        topLayout.setBackgroundColor(Color.WHITE);
        topLayout.setGravity(Gravity.CENTER);
        

        //   テーブル－１
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        // Row 1 shows hours, minutes and seconds as two-digit blue numbers, each followed by a
        // black unit label.
        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);
        
        tvHour = new TextView(this);
        tvHour.setText(dspTime(hour));
        tvHour.setGravity(Gravity.CENTER);
        tvHour.setSingleLine();
        tvHour.setBackgroundColor(Color.WHITE);        
        tvHour.setTextColor(Color.BLUE);
        
        tvHour.setTextSize(40);
        
        row.addView(tvHour);
        
        tv = new TextView(this);

        tv.setText("時間 ");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);        
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(14);
        
        row.addView(tv);
        
        tvMinute = new TextView(this);
        
        tvMinute.setText(dspTime(minute));
        tvMinute.setGravity(Gravity.CENTER);
        tvMinute.setSingleLine();
        tvMinute.setBackgroundColor(Color.WHITE);        
        tvMinute.setTextColor(Color.BLUE);
        
        tvMinute.setTextSize(40);
        
        row.addView(tvMinute);
        
        tv = new TextView(this);
        
        tv.setText("分　 ");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);        
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(14);
        
        row.addView(tv);
        
        tvSecond = new TextView(this);
        tvSecond.setText(dspTime(second));
        tvSecond.setGravity(Gravity.CENTER);
        tvSecond.setSingleLine();
        tvSecond.setBackgroundColor(Color.WHITE);        
        tvSecond.setTextColor(Color.BLUE);

        tvSecond.setTextSize(40);
        
        row.addView(tvSecond);

        tv = new TextView(this);
        
        tv.setText("秒 ");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(14);
        
        row.addView(tv);
        
        subLayout.addView(row);
        
        topLayout.addView(subLayout);
        
        
        //  テーブル－２
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);


    	// All step buttons in rows 2-5 get width-filling params, so the three buttons of a row
    	// share its width, with a narrow text spacer between each pair.
    	layoutParams = new TableRow.LayoutParams(FP, WC);
        
        button = new Button(this);

        buttons.add(button);

        
        button.setText("＋１０時");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Adds ten hours, clamping at 99, and leaves minutes and seconds untouched. For
				// example, 95:30:00 becomes 99:30:00.
				if((hour+10) > 99) {
					hour = 99;
				} else {
					hour += 10;
				}
	            tvHour.setText(dspTime(hour));
	            // Each step commits the fields it changed. The receiver repaints from preferences,
	            // so an uncommitted change would be overwritten on the next broadcast.
	            editor.putInt("hour", hour);
        		editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);

        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("＋１０分");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Going past 59 minutes carries into the hour: 1:55 becomes 2:05 (55 - 50). When
				// the hour is already 99, the time saturates at 99:59 instead.
				if((minute+10) > 59) {
					if((hour+1) > 99) {
						hour = 99;
						minute = 59;
					} else {
						hour += 1;
						minute -= 50;
					}
				} else {
					minute += 10;
				}
	            tvHour.setText(dspTime(hour));
	            tvMinute.setText(dspTime(minute));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("＋１０秒");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Ten seconds with carry: 0:12:55 becomes 0:13:05, and 0:59:55 becomes 1:00:05. At
				// 99:59:5x the time saturates at 99:59:59.
				if((second+10) > 59) {
					if((minute+1) > 59) {
						if((hour+1) > 99) {
							hour = 99;
							minute = 59;
							second = 59;
						} else {
							hour += 1;
							minute = 0;
							second -= 50;
						}
					} else {
						minute += 1;
						second -= 50;
					}
				} else {
					second += 10;
				}
	            tvHour.setText(dspTime(hour));
	            tvMinute.setText(dspTime(minute));
	            tvSecond.setText(dspTime(second));
        		editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.putInt("second", second);
        		editor.commit();

			}
        	
        });
        
        row.addView(button, layoutParams);
        
        subLayout.addView(row);
       
        topLayout.addView(subLayout);
        
        
    	//    テーブル－３
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);


    	layoutParams = new TableRow.LayoutParams(FP, WC);
        
        button = new Button(this);

        buttons.add(button);

        
        button.setText("＋　１時");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Adds one hour, up to a ceiling of 99.
				if ((hour + 1) > 99) {
					hour = 99;
				} else {
					hour += 1;
				}
				tvHour.setText(dspTime(hour));
				editor.putInt("hour", hour);
				editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);

        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("＋　１分");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// One minute with carry into the hour: 3:59 becomes 4:00, while 99:59 stays
				// unchanged.
				if((minute + 1) > 59) {
					if ((hour + 1) > 99) {
						hour = 99;
						minute = 59;
					} else {
						hour += 1;
						minute = 0;
					}
				} else {
					minute += 1;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("＋　１秒");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// One second with carry through minutes and hours: 0:59:59 becomes 1:00:00, while
				// 99:59:59 stays unchanged.
				if ((second + 1) > 59) {
					if ((minute + 1) > 59) {
						if ((hour + 1) > 99) {
							hour = 99;
							minute = 59;
							second = 59;
						} else {
							hour += 1;
							minute = 0;
							second = 0;
						}
					} else {
						minute += 1;
						second = 0;
					}
				} else {
					second += 1;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
				tvSecond.setText(dspTime(second));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.putInt("second", second);
        		editor.commit();

			}
        	
        });
        
        row.addView(button, layoutParams);
        
        subLayout.addView(row);
       
        topLayout.addView(subLayout);
       
        tvBr = new TextView(this);
        tvBr.setText("");
        tvBr.setSingleLine();
        
        tvBr.setTextSize(6);
        
        topLayout.addView(tvBr);
        
        
// テーブル－４
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);


    	layoutParams = new TableRow.LayoutParams(FP, WC);
        
        button = new Button(this);

        buttons.add(button);

        
        button.setText("－　１時");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Subtracts one hour with a floor of 0; the other fields are unchanged.
				if ((hour - 1) < 0) {
					hour = 0;
				} else {
					hour -= 1;
				}
				tvHour.setText(dspTime(hour));
				editor.putInt("hour", hour);
				editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);

        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("－　１分");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Borrows from the hour: 2:00 becomes 1:59, and 0:00 stays 0:00.
				if ((minute - 1) < 0) {
					if ((hour - 1) < 0) {
						hour = 0;
						minute = 0;
					} else {
						hour -= 1;
						minute = 59;
					}
				} else {
					minute -= 1;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("－　１秒");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Borrows down the chain: 1:00:00 becomes 0:59:59, and 0:00:00 stays.
				if ((second - 1) < 0) {
					if ((minute - 1) < 0) {
						if ((hour - 1) < 0) {
							hour = 0;
							minute = 0;
							second = 0;
						} else {
							hour -= 1;
							minute = 59;
							second = 59;
						}
					} else {
						minute -= 1;
						second = 59;
					}
				} else {
					second -= 1;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
				tvSecond.setText(dspTime(second));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.putInt("second", second);
        		editor.commit();

			}
        	
        });
        
        row.addView(button, layoutParams);
        
        subLayout.addView(row);
       
        topLayout.addView(subLayout);
       
        
//   テーブル－５
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);


    	layoutParams = new TableRow.LayoutParams(FP, WC);
        
        button = new Button(this);

        buttons.add(button);

        
        button.setText("－１０時");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Subtracts ten hours with a floor of 0. For example, 7:20:00 becomes 0:20:00.
				if((hour - 10) < 0) {
					hour = 0;
				} else {
					hour -= 10;
				}
				tvHour.setText(dspTime(hour));
				editor.putInt("hour", hour);
				editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);

        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("－１０分");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Borrows an hour when minutes would go negative: 1:05 becomes 0:55 (5 + 50). With
				// no hour left it clamps to zero minutes, so 0:05 becomes 0:00; seconds are
				// untouched.
				if ((minute - 10) < 0) {
					if ((hour - 1) < 0) {
						hour = 0;
						minute = 0;
					} else {
						hour -= 1;
						minute += 50;
					}
				} else {
					minute -= 10;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.commit();
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        tv = new TextView(this);

        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);

        button.setText("－１０秒");
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Borrows a minute for ten seconds: 0:01:03 becomes 0:00:53 (3 + 50), and 1:00:04
				// becomes 0:59:54. With no minute or hour left, 0:00:07 becomes 0:00:00.
				if ((second - 10) < 0) {
					if ((minute - 1) < 0) {
						if ((hour - 1) < 0) {
							hour = 0;
							minute = 0;
							second = 0;
						} else {
							hour -= 1;
							minute = 59;
							second += 50;
						}
					} else {
						minute -= 1;
						second += 50;
					}
				} else {
					second -= 10;
				}
				tvHour.setText(dspTime(hour));
				tvMinute.setText(dspTime(minute));
				tvSecond.setText(dspTime(second));
	            editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.putInt("second", second);
        		editor.commit();

			}
        	
        });
        
        row.addView(button, layoutParams);
        
        subLayout.addView(row);
       
        topLayout.addView(subLayout);
       
        tvBr = new TextView(this);
        tvBr.setText("");
        tvBr.setSingleLine();
        
        tvBr.setTextSize(6);
        
        topLayout.addView(tvBr);
        

 
// テーブル－６ 
        subLayout = new TableLayout(this);
        
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER); 

        row = new TableRow(this); 
        row.setGravity(Gravity.CENTER);


    	layoutParams = new TableRow.LayoutParams(FP, WC);
        
        button = new Button(this);

        buttons.add(button);

        
        // The label shows the current lock state. The listener repaints index 12 rather than the
        // button field, because that field is reassigned later in this method.
        if(unlockflg) {
        	
        	button.setTextColor(Color.BLACK);
        	button.setText("　ロック　");

        } else{
        	
        	button.setTextColor(Color.RED);
        	button.setText("ロック解除");
        	
        }
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				// Each tap locks or unlocks exactly the twelve step buttons (indices 0-11) and the
				// volume bar. Reset, set, sound and start/stop are not affected.
				unlockflg = !unlockflg;

				for(int i=0;i<12;i++) {
					
					buttons.get(i).setEnabled(unlockflg);
				
				}

				if(unlockflg) {
		        	
		        	buttons.get(12).setTextColor(Color.BLACK);
		        	buttons.get(12).setText("　ロック　");

		        } else{
		        	
		        	buttons.get(12).setTextColor(Color.RED);
		        	buttons.get(12).setText("ロック解除");
		        	
		        }
				
				seekBar.setEnabled(unlockflg);
				
				
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        // Applies the current lock state to the step buttons now that all twelve exist.
        for(int i=0;i<12;i++) {
			
			buttons.get(i).setEnabled(unlockflg);
		
		}

        tv = new TextView(this);
        
        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);
        
        button = new Button(this);

        buttons.add(button);
        
        button.setText("リセット");
        
        // Reset and set are usable only while not counting. Start/stop and the receiver
        // re-evaluate this on each tap and at zero.
        button.setEnabled(! timeflg);
        
        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

                // Reset copies the preset back into the current time, commits it so the receiver
                // keeps showing it, then repaints.
                hour = sethour;
                minute = setminute;
                second = setsecond;
                
                editor.putInt("hour", hour);
        		editor.putInt("minute", minute);
        		editor.putInt("second", second);
                editor.commit();
                
                tvHour.setText(dspTime(hour));
        		tvMinute.setText(dspTime(minute));
        		tvSecond.setText(dspTime(second));
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        tv = new TextView(this);
        
        tv.setText("　");
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        
        tv.setTextSize(10);
        
        row.addView(tv);

        button = new Button(this);

        buttons.add(button);

        button.setText("　設定　");
        
        button.setEnabled(! timeflg);

        button.setTextSize(18); //ボタンのフォントサイズ
        
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				
				// Set stores the current time as the new preset under its own keys. The current
				// hour, minute and second keys are left unchanged.
				sethour = hour;
				setminute = minute;
				setsecond = second;
				editor.putInt("sethour", sethour);
				editor.putInt("setminute", setminute);
				editor.putInt("setsecond", setsecond);
				editor.commit();
				
				Toast.makeText(getApplicationContext(), "初期値を設定しました",Toast.LENGTH_SHORT).show();
			}
        	
        });
        
        row.addView(button, layoutParams);
        
        subLayout.addView(row);
       
        topLayout.addView(subLayout);
       
		subLayout = new TableLayout(this);

		subLayout.setBackgroundColor(Color.WHITE);
		subLayout.setGravity(Gravity.CENTER);

		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);

		layoutParams = new TableRow.LayoutParams(FP, WC);

		// Kept in its own field because its listener must reach it after the shared button field
		// has moved on to start/stop. It is not in the buttons list, so locking and time-up leave
		// it enabled.
		button_chg = new Button(this);
		button = button_chg;

		sound_kind = preferences.getInt("sound_kind", 0);
		button.setText("音切替："+String.valueOf(sound_kind+1));

		button.setEnabled(true);

		button.setTextSize(18); //ボタンのフォントサイズ

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// Cycles through fifty indices: 49 wraps to 0, so the label runs from 1 to 50. The
				// choice takes effect the next time onServiceConnected creates the alarm.
				sound_kind++;
				if (sound_kind > 49) {
					sound_kind = 0;
				}
				button_chg.setText("音切替："+String.valueOf(sound_kind+1));

				editor.putInt("sound_kind", sound_kind);
				editor.commit();

			}

		});

		row.addView(button, layoutParams);

		subLayout.addView(row);

		topLayout.addView(subLayout);

        
        button = new Button(this);

        buttons.add(button);

        // The label follows timeflg: stop while counting, start otherwise.
        if(timeflg) {
            button.setText(" 停　止 ");
        } else {
            button.setText(" 開　始 ");
        }

        button.setTextSize(18); //ボタンのフォントサイズ

        button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				// Flips the counting state. Outside time-up, the new state is passed to the
				// service and, when it is now true, counting is started.
				timeflg = !timeflg;

				if(!timeupFlg) {
					timerMainService.setTimerCountingFlg(timeflg);
				}

				// At time-up this branch is never taken, so a tap cannot restart counting even if
				// timeflg has just become true.
				if(timeflg && !timeupFlg) {
					buttons.get(15).setText(" 停　止 ");
					timerMainService.startCounting();
				} else {
					buttons.get(15).setText(" 開　始 ");
					// Only while the alarm is playing does the tap end time-up. The player is
					// released, the saved music volume restored, both flags cleared and the
					// activity closed.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
						int ringVolume = preferences.getInt("ringVolume", 0);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
						timeupFlg = false;
						timeflg = false;
						finish();
					}
				}
				// Reset and set follow the new state and are usable only when not counting.
				buttons.get(13).setEnabled(!timeflg);
				buttons.get(14).setEnabled(!timeflg);
				
			}

		});

		// Added directly to the root table rather than into a row, so it sits on a line of its
		// own.
		topLayout.addView(button, layoutParams);

        tvBr = new TextView(this);
        tvBr.setText("");
        tvBr.setSingleLine();
        
        tvBr.setTextSize(6);
        
        topLayout.addView(tvBr);
        
		// Saves the music volume as it is now under ringVolume. The alarm changes the volume only
		// later, in onServiceConnected, so this is the level that onPause and the stop tap
		// restore.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		editor.putInt("ringVolume", ringVolume);
		editor.commit();

		volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// -1 marks that no volume has been saved. The bar is a 0..100 percentage of volMax: with
		// volMax 15 the default is 15/100*50 = 7.5, and a saved 7.5 maps back to progress
		// (int)(7.5*100/15) = 50.
		vol = preferences.getFloat("vol", -1);

		seekBar = new SeekBar(this);
		seekBar.setMax(100);

		if(vol == -1) {
			vol = volMax / 100 * 50;
			seekBar.setProgress(50);
			editor.putFloat("vol", vol);
			editor.commit();
		} else {
			seekBar.setProgress((int)(vol*100/volMax));
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// The volume is stored only when the user releases the bar. For example, progress
				// 80 with volMax 15 gives vol 12.0, which is applied (truncated to an int) when
				// the alarm next starts.
				int prog = seekBar.getProgress();
				vol = volMax / 100 * prog;
				editor.putFloat("vol", vol);
				editor.commit();
			}
		});
		
		topLayout.addView(seekBar);
		
		
        // At time-up, every listed button except the last (start/stop) is disabled and greyed,
        // along with the volume bar. Start/stop and the sound button, which is outside the list,
        // stay usable.
        if(timeupFlg) {
            for(int i = 0; i < (buttons.size()-1); i++) {
                buttons.get(i).setEnabled(false);
                buttons.get(i).setTextColor(Color.DKGRAY);
            }
            seekBar.setEnabled(false);
        }
		
 		setContentView(topLayout);
 		
		// Kept so onPause can clear the keep-screen-on flag.
		window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground silences and releases the alarm, restores the saved music volume,
		// drops keep-screen-on and finishes the activity. Coming back therefore builds a fresh
		// screen in onResume.
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		int ringVolume = preferences.getInt("ringVolume", 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		finish();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mp != null) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) { }
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Releases the binding and receiver taken in onResume, then the player. The service is
        // stopped only when it reports it is not counting, so a running countdown carries on after
        // this screen closes.
        unbindService(serviceConnection);

		unregisterReceiver(receiver);

		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}

		if(timerMainService != null) {
            if (!timerMainService.getTimerCountingFlg()) {
                timerMainService.stopCounting();
                timerMainService.stopSelf();
            }
        }
	
        
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ids 1 and 2 match the cases handled in onOptionsItemSelected.
		menu.add(0,1,0,"プライバシーポリシー");
		menu.add(0,2,0,"Example Apps Home Page");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Both items replace the timer layout with R.layout.main and load a page into its web
		// view; only the second enables JavaScript. Any other id is also reported as handled.
		switch(item.getItemId()) {
		case 1:
			setContentView(R.layout.main);
			WebView privacyPolicyView;
			privacyPolicyView = this.findViewById(R.id.webview);
			privacyPolicyView.loadUrl("https://apps.vendor.example/android_appli/ex/privacy_policy.html");
			
			return true;
		case 2:
			setContentView(R.layout.main);
			WebView homePageView;
			homePageView = this.findViewById(R.id.webview);
			homePageView.getSettings().setJavaScriptEnabled(true);
			homePageView.loadUrl("https://apps.vendor.example/home/");
			
			return true;
		}
		return true;
	}
	
	/**
	 * Pads values under 10 with a leading zero: 7 gives "07", and 42 gives "42".
	 */
	public String dspTime(int time) {
		String time2;
		if(time<10) {
			time2 = "0"+time;
		} else {
			time2 = ""+time;
		}
		return time2;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown each time.
        return true;
	}

	/**
	 * Callbacks arrive on the main thread after bindService. This is where loading the preset,
	 * starting the count and playing the alarm are decided.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The binder is MainService's local binder, so the service object is reached directly
			// through it.
			timerMainService = ((MainService.TimerMainBinder)service).getService();

			// Only when idle (not time-up and the service not counting) is the preset copied into
			// the current time and committed, with a default of 0:03:00. Otherwise the committed
			// time is left alone.
			if(!timeupFlg && !timerMainService.getTimerCountingFlg()) {
			    sethour = preferences.getInt("sethour", 0);
                hour = sethour;

                setminute = preferences.getInt("setminute", 3);
                minute = setminute;

                setsecond = preferences.getInt("setsecond", 0);
                second = setsecond;

                editor.putInt("hour", hour);
                editor.putInt("minute", minute);
                editor.putInt("second", second);
                editor.commit();
            }
			
			// timeflg is true on a fresh instance, so a normal launch starts counting as soon as
			// the service connects.
			if(timeflg && !timeupFlg) {

                timerMainService.startCounting();

            }
			
			// The alarm is set up only at time-up and only when no player exists, so repeated
			// connections do not stack sounds.
			if(timeupFlg) {

                if(mp == null) {

                    // The half-maximum default applies only when no vol was saved. The float is
                    // truncated to an integer stream level, so 7.5 becomes 7.
                    vol = preferences.getFloat("vol", volMax / 2);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);

                    sound_kind = preferences.getInt("sound_kind",0);

                    // Maps sound_kind 0..49 to sound1..sound50. The player loops until the
                    // start/stop tap, onPause or onDestroy releases it.
                    switch (sound_kind) {
                        case 0:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound1);
                        break;
                        case 1:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound2);
                        break;
                        case 2:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound3);
                        break;
                        case 3:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound4);
                        break;
                        case 4:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound5);
                        break;
                        case 5:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound6);
                        break;
                        case 6:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound7);
                            break;
                        case 7:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound8);
                            break;
                        case 8:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound9);
                            break;
                        case 9:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound10);
                            break;
                        case 10:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound11);
                            break;
                        case 11:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound12);
                            break;
                        case 12:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound13);
                            break;
                        case 13:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound14);
                            break;
                        case 14:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound15);
                            break;
                        case 15:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound16);
                            break;
                        case 16:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound17);
                            break;
                        case 17:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound18);
                            break;
                        case 18:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound19);
                            break;
                        case 19:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound20);
                            break;
                        case 20:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound21);
                            break;
                        case 21:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound22);
                            break;
                        case 22:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound23);
                            break;
                        case 23:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound24);
                            break;
                        case 24:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound25);
                            break;
                        case 25:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound26);
                            break;
                        case 26:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound27);
                            break;
                        case 27:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound28);
                            break;
                        case 28:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound29);
                            break;
                        case 29:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound30);
                            break;
                        case 30:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound31);
                            break;
                        case 31:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound32);
                            break;
                        case 32:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound33);
                            break;
                        case 33:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound34);
                            break;
                        case 34:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound35);
                            break;
                        case 35:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound36);
                            break;
                        case 36:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound37);
                            break;
                        case 37:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound38);
                            break;
                        case 38:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound39);
                            break;
                        case 39:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound40);
                            break;
                        case 40:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound41);
                            break;
                        case 41:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound42);
                            break;
                        case 42:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound43);
                            break;
                        case 43:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound44);
                            break;
                        case 44:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound45);
                            break;
                        case 45:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound46);
                            break;
                        case 46:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound47);
                            break;
                        case 47:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound48);
                            break;
                        case 48:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound49);
                            break;
                        case 49:
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.sound50);
                            break;
                    }

                    mp.setLooping(true);
                    mp.start();

                }


			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropped so the activity stops holding a reference to a service that is no longer
			// connected.
			timerMainService = null;
		}
	};

	/**
	 * Handles MainService.ACTION broadcasts. It takes the remaining count from the DATA extra and
	 * repaints the time from the values last committed to preferences.
	 */
	private class TimerMainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			countTime = intent.getLongExtra(MainService.DATA, -1);

			// The display is reloaded from preferences rather than from the intent, so whatever
			// was last committed under these keys is what appears.
			hour = preferences.getInt("hour", 0);
			minute = preferences.getInt("minute", 0);
			second = preferences.getInt("second", 0);

			tvHour.setText(dspTime(hour));
			tvMinute.setText(dspTime(minute));
			tvSecond.setText(dspTime(second));

			// Zero means the count has finished: the screen returns to idle, showing start and
			// enabling reset and set. The alarm is not started here; that happens only when a
			// launch carries the time-up extra.
			if(countTime == 0) {

				timeflg = false;
				buttons.get(15).setText(" 開　始 ");

			    buttons.get(13).setEnabled(!timeflg);
			    buttons.get(14).setEnabled(!timeflg);
			}

		}
	}

}
