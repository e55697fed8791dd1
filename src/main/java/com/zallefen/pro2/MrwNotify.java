/*
 * Runs a started service that polls an HTTP endpoint every 30 seconds and turns server replies
 * into notifications. The static helpers use a stored Activity to start or stop the service,
 * passing two integer IDs as Intent extras. onStartCommand saves those IDs to SharedPreferences,
 * or reloads them when started without any. The first start sets up a Handler loop that calls
 * RepeatingProcess, which launches MrwConnector to fetch a caret-separated reply off the main
 * thread. Its onPostExecute records the returned message ID in MID and, once an earlier ID is
 * known, shows the message text through ShowNotification.
 */
package com.zallefen.pro2;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class MrwNotify extends Service {
    private NotificationManager mNotifyMgr;

    /**
     * Gates both Log and Shout; with the default false neither produces output.
     */
    public static boolean isDebug = false;
    /**
     * TID and PID come from the start Intent or from preferences; MID holds the last message ID
     * the server returned and starts at 0.
     */
    private int TID=0, PID=0, MID=0;
    /**
     * Multiplied by 1000 to give the 30000 ms delay passed to postDelayed.
     */
    private int timeGap = 30; //seconds
    /**
     * Only appears in the analysis log text; onCreate, the first start, each poll and onDestroy
     * all change it.
     */
    private int myCount = 0;
    /**
     * Set by receiveActivityInstance and cleared by onDestroy; the static start and stop helpers
     * need it non-null.
     */
    public static Activity myActivity;
    private boolean isRunning = false;

    private Handler mHandler;
    private Runnable mRunnable;

    // Notification
    private int currentNotification = 10;

    public static void receiveActivityInstance(Activity tempActivity)
    {
        myActivity = tempActivity;
        Log("Receive Activity Call");
    }

    /**
     * Starts the service from a new thread through myActivity, so receiveActivityInstance must
     * have run first; the IDs travel as the extras extraTID and extraPID.
     */
    public static void startFetcherService(final int tid,final int pid){
        try {
            Thread t = new Thread() {
                public void run() {
                Intent mainIntent = new Intent(myActivity, MrwNotify.class);
                mainIntent.putExtra("extraTID", tid);
                mainIntent.putExtra("extraPID", pid);
                myActivity.startService(mainIntent);
                Log("Explicit Start");
                }
            };
            t.start();
        }
        catch (Exception ex){ Log("ErrorWhileStarting"); }
    }

    public static void stopFetcherService(){
        try{
            Intent mainIntent = new Intent(myActivity, MrwNotify.class);
            myActivity.stopService(mainIntent);
            Log("Explicit Stop");
        }
        catch (Exception ex){ Log("ErrorWhileStoping"); }
    }

    @Override
    public void onCreate() {
        myCount++;
        Log("CreatedBackup");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start Service
        if(intent == null)
        {
            // The system delivers a null Intent when it restarts this sticky service; zeroed IDs
            // make the next block read the saved ones.
            TID = 0;
            PID = 0;

            Log("NullIntent");
        }
        else
        {
            TID = intent.getExtras().getInt("extraTID",0);
            PID =intent.getExtras().getInt("extraPID",0);
            Log("Intent TID:"+TID  + " PID:"+PID);
        }

        try{
            SharedPreferences settings = getSharedPreferences("PlayerInfo", MODE_PRIVATE);
            // Both zero means no IDs were given, so the last saved pair is reused; any nonzero ID
            // overwrites the stored pair.
            if(TID == 0 && PID == 0){
                TID = settings.getInt("prefTID",0);
                PID = settings.getInt("prefPID",0);
                Log("Got From Prefs TID:"+TID  + " PID:"+PID);
            }
            else{
                // Will be called only if Explicitly run
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("prefTID",TID);
                editor.putInt("prefPID",PID);
                editor.apply();
                Log("Saved To Prefs TID:"+TID  + " PID:"+PID);
            }
        }
        catch (Exception ex)
        {
            TID = 0;
            PID = 0;
            Log("ErrorSettings");
        }

        // Only the first start builds the loop; later starts just replace TID and PID, which the
        // running loop reads on its next poll.
        if(!isRunning) {
            isRunning = true;
            myCount += 3;
            mHandler = new Handler();
            mRunnable = new Runnable() {
                public void run() {
                    if (isRunning) {
                        RepeatingProcess();
                        // Reposts itself while isRunning holds; after onDestroy the next pending
                        // run does nothing, which ends the loop.
                        mHandler.postDelayed(mRunnable, timeGap*1000);
                    }
                }
            };
            // Runs the first poll at once instead of after the first delay.
            mRunnable.run();
            Log("StartedNow");
            Shout("Started:" + TID + ":" + PID);
        }
        else
        {
            Log("AlreadyStarted");
        }


        // Asks the system to recreate the service after it is killed, which leads to the
        // null-Intent branch above.
        return START_STICKY;
    }

    private void RepeatingProcess(){
        String analysis = "Value:"+myCount+" TID:"+TID+" PID:"+PID;
        myCount +=5;
        Log("analysis:" + analysis);

        // Each poll starts a new task, passing TID, PID and MID as params 0, 1 and 2.
        new MrwConnector().execute(TID,PID,MID);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        myCount -=999;
        // Callers must hand in an activity again before the static helpers can start or stop the
        // service.
        myActivity = null;
        Log("Destroyed");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void Log(String toWrite){
        if(isDebug) {
            android.util.Log.d("MrwNotifierTag", "*" + toWrite + "*");
        }
    }

    public void Shout(String toWrite){
        if(isDebug) {
            try {
                Toast.makeText(getBaseContext(), toWrite, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Log("ErrorShouting");
            }
        }
    }

    // Notification Related
    public  void ShowNotification(String text)
    {
        Intent myintent = getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        PendingIntent contentIntent = PendingIntent.getActivity(
                getBaseContext(), //context
                0, //request code (not needed here)
                myintent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Medieval Roman Wars")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if(mNotifyMgr == null) {mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);}
        // Cancels the previous notification and posts under the next ID, so one message shows at a
        // time; the first one gets ID 11.
        mNotifyMgr.cancel(currentNotification);
        currentNotification++;
        mNotifyMgr.notify(
                currentNotification,
                mBuilder.build());
    }

    class MrwConnector extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {

            String answer = null;
            BufferedReader reader = null;

            try
            {
                // Request Processing
                String Controller = "notify.php";
                String TIDString = "?t="+params[0];
                String PIDString = "&p="+params[1];
                String MIDString = "&m="+params[2];
                String readAddress = "http://notify-host.example/process/" + Controller + TIDString + PIDString + MIDString;
                URL url = new URL(readAddress);
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuffer answerBuffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is trimmed and joined with no separator, so line breaks in the
                    // reply are dropped.
                    answerBuffer.append(line.trim());
                }
                answer = answerBuffer.toString();
                answer = answer.trim();
            }
            catch (Exception ex)
            {

            }
            finally
            {
                try { if (reader != null) reader.close(); } catch (Exception ex) { }
            }
            // Null on any failure; onPostExecute ignores null and empty replies.
            return answer;
        }

        @Override
        protected void onPostExecute(String strRetrived) {
            if(strRetrived != null && !strRetrived.isEmpty()) {
                try {
                    // Expects caret-separated fields where field 1 is the numeric message ID and
                    // field 2 the text; a non-numeric ID or a missing field throws and is only
                    // logged.
                    String[] cols = strRetrived.split("\\^");

                    int OldId = MID;
                    MID = Integer.parseInt(cols[1]);

                    // While MID is still 0, the first reply only records its ID: "a^42^Hi" sets
                    // MID to 42 silently, then "a^43^Yo" shows "Yo". Every later reply is shown,
                    // even when its ID repeats.
                    if(OldId > 0) {
                        Log(cols[2]);
                        ShowNotification(cols[2]);
                    }
                }
                catch (Exception ex) {
                   Log(ex.getMessage());
                }
            }
        }


    }
}
