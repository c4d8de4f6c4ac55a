/*
 * Runs a one-second countdown whose remaining time lives in the shared preferences file
 * "immediatetimer" under hour, minute and second. Each tick re-reads those keys, takes off one
 * second while the counting flag is set, writes the split value back and broadcasts the remaining
 * seconds under ACTION with extra DATA. A bound client reaches the service through TimerMainBinder
 * and calls startCounting to begin and stopCounting to cancel, while onStartCommand only puts the
 * service in the foreground. At zero the tick cancels its timer, wakes the screen, lifts the
 * keyguard and opens MainActivity with TIMEUP set to true.
 */
package jp.eldeza.apli.immediatetimer;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

//メインタイマーのサービスクラス。
public class MainService extends Service{
    /**
     * Set by startCounting and cleared by stopCounting or at time-up; ticks only count down, and
     * time-up only fires, while this is true.
     */
    private boolean timerCountingFlg=false;//タイマーカウント中フラグ。
    private Timer timer=null;//タイマー処理用。
    private TimerTask timerTask=null;//タイマータスク用。
    /**
     * Remaining time in whole seconds, e.g. 1 h 2 min 3 s gives 3723.
     */
    private long countTime=0;//カウント時間処理用。
    public static final String ACTION="Timer Main Service Counting";//受信者に配信させる内容。
    public static final String DATA="Time Count";//配信させるデータ名称。
    public static final String TIMEUP="Time Up";//アクティビティに渡すタイムアップイベント内容。
    /**
     * Period passed to scheduleAtFixedRate, so one second is taken off per 1000 ms tick.
     */
    public static final long MS=1000;//ミリ秒単位。
    private Intent intent=null;//Intent用。
    private Intent activity =null;//アクティビティ呼び出し用。
    private Context context=null;//常駐処理用。
    private PowerManager.WakeLock wakelock;//スクリーンロック用。
    private KeyguardManager.KeyguardLock keylock;//キーロック用。
    private SharedPreferences preferences=null;//各種設定内容用。
    private SharedPreferences.Editor editor=null;//同上
    private int hour=0;//時処理用。
    private int minute=0;//分処理用。
    private int second=0;//秒処理用。

    @Override
    public void onCreate() {
        super.onCreate();
        timerCountingFlg=false;//フラグ初期化。
        context=getApplicationContext();//コンテキスト呼び出し。
        // startCounting and every tick read the start time from this file, so it must hold hour,
        // minute and second before counting begins.
        preferences=getApplicationContext().getSharedPreferences("immediatetimer", Context.MODE_MULTI_PROCESS);//各種設定内容呼び出し。
        editor=preferences.edit();//同上
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //タイマー破棄。
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TimerMainBinder();
    }

    @Override
    public void onRebind(Intent intent) {

    }

    class TimerMainBinder extends Binder {
        MainService getService() {return MainService.this;}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is silent, with no sound or vibration; if the manager is null the service is
        // not put in the foreground.
        NotificationManager notificationManager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel=new
                NotificationChannel("service","即タイマー", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("");
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(false);
        if(notificationManager!=null) {
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder=new Notification.Builder(getApplicationContext(),"service")
                    .setContentTitle("即タイマー")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setContentText("アプリを開始しました")
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            startForeground(1,builder.build());
        }
        // The system will not recreate the service after killing it, so a running countdown ends
        // then, while its last written time stays in the preferences.
        return START_NOT_STICKY;
    }

    //メインタイマースタート。
    public synchronized void startCounting(){
        //同期設定で使用する各種設定内容呼び出し。
        hour=preferences.getInt("hour",0);
        minute=preferences.getInt("minute",0);
        second=preferences.getInt("second",0);
        //時間を秒に変換。
        countTime=hour*60*60+minute*60+second;
        // Cancelling the previous timer means a second start replaces the running countdown
        // instead of adding a parallel one.
        if(timer!=null){//タイマーが設定されていれば終了。
            timer.cancel();
        }
        timer=new Timer();
        intent=new Intent(ACTION);//Intentに配信内容を設定。
        timerTask=new TimerTask(){
            @Override
            public void run() {
                //各種設定内容呼び出し。
                hour=preferences.getInt("hour",0);
                minute=preferences.getInt("minute",0);
                second=preferences.getInt("second",0);
                //時間を秒に変換。
                countTime=hour*60*60+minute*60+second;
                // The countTime>0 guard keeps the count from going negative; with the flag off the
                // tick still rewrites and broadcasts the unchanged time.
                if(timerCountingFlg==true&&countTime>0){//フラグが立っていればカウントダウン。
                    countTime--;
                }
                // Splits seconds back into fields, e.g. 3661 gives hour 1, minute (3661-3600)/60 =
                // 1, second 3661-3600-60 = 1.
                hour=((int)countTime/60)/60;
                minute=(int)(countTime-(hour*60*60))/60;
                second=(((int)countTime)-(hour*60*60))-(minute*60);

                //各種設定内容を更新。
                editor.putInt("hour",hour);
                editor.putInt("minute",minute);
                editor.putInt("second",second);
                // commit writes synchronously, so the next tick reads the decremented value rather
                // than the old one.
                editor.commit();

                intent.putExtra(DATA,countTime);//IntentにカウントDATA追加。
                sendBroadcast(intent);//ブロードキャストで内容を配信。
                // A stored time of zero with the flag set ends on the first tick and launches the
                // time-up screen at once. Under the service's lock, and only for the task still
                // scheduled, so a stop or restart meanwhile is not undone.
                synchronized(MainService.this){
                if(timerTask==this&&countTime<=0&&timerCountingFlg==true) {//タイマーが終了したら終了処理、メインアクティビティ起動。
                    timer.cancel();//タイマー終了。
                    timer=null;
                    timerTask=null;
                    timerCountingFlg=false;
                    //スクリーンをオンの状態にするための処理。
                    PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);//電源の状態のインスタンス取得。
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit
                    // briefly after the release below.
                    wakelock=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "immediatetimer:disableLock");//ロック生成。
                    wakelock.acquire();//スクリーンをオンの状態にする。
                    //キーロックを解除するための処理。
                    KeyguardManager km=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);//キーロックのインスタンス取得。
                    keylock=km.newKeyguardLock("disableLock");//キーロックオブジェクト生成。
                    keylock.disableKeyguard();//生成したオブジェクトでキーロックを解除。
                    //タイマーUI起動処理。
                    activity=new Intent(context,MainActivity.class);//Intent生成。
                    activity.setPackage("jp.eldeza.apli.immediatetimer");
                    // NEW_TASK is required because the activity is started from an application
                    // context; CLEAR_TOP reuses an existing MainActivity instead of stacking
                    // another.
                    activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.putExtra(TIMEUP, true);
                    System.gc();//ガベージコレクション要求。
                    context.startActivity(activity);//タイマーUI起動。
                    wakelock.release();//スクリーンロック解放。
                    keylock.reenableKeyguard();//キーロックを再有効化。
                }
                }
            }
        };
        // The flag is set before scheduling because the first tick runs with zero delay; e.g. a 10
        // s start broadcasts 10 here and 9 from that tick at once.
        timerCountingFlg=true;//タイマーカウント中フラグセット。
        intent.putExtra(DATA,countTime);//IntentにカウントDATA追加。
        sendBroadcast(intent);//ブロードキャストで内容を配信。
        timer.scheduleAtFixedRate(timerTask,0,MS);//タイマー設定。
    }

    //メインタイマーストップ。
    public synchronized void stopCounting(){
        if(timer!=null){//タイマーが呼び出し中なら。
            timer.cancel();
        }
        timer=null;
        timerTask=null;
        timerCountingFlg=false;//フラグOff状態にする。
        // Only the in-memory fields are reset; the preferences keep the value written by the last
        // tick.
        countTime=0;//時間処理を初期化。
        hour=0;
        minute=0;
        second=0;
    }

    //タイマーカウント中であるかのフラグを返す。
    public boolean getTimerCountingFlg(){
        return timerCountingFlg;
    }

    //タイマーカウント中のフラグをセット。
    public void setTimerCountingFlg(boolean timerCountingFlg){
        // Setting false pauses the countdown without cancelling the timer: ticks keep broadcasting
        // the same time and time-up cannot fire until it is set true again.
        this.timerCountingFlg=timerCountingFlg;
    }
}
