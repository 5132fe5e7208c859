package dk.zalbenex.taxi.mainmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.database.DbAdapter;

/**
 * Shows the splash layout, then after 200 ms in the foreground opens MainMenu and finishes itself.
 */
public class Splashscreen extends Activity {

    protected DbAdapter mDbHelper;

    private Handler _handler;
    private Runnable startHomeIntentTask = new Runnable() {

        public void run() {
            Intent startHomeIntent = new Intent(Splashscreen.this, MainMenu.class);
            // If MainMenu is already in the task, the activities above it are closed instead of
            // stacking another copy.
            startHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Splashscreen.this.startActivity(startHomeIntent);
            // No enter animation; the splash fades out.
            Splashscreen.this.overridePendingTransition(0, R.anim.fadeout);
            Splashscreen.this.finish();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen);

        mDbHelper = new DbAdapter(this);

        _handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on the main looper because the task starts an activity and finishes this one.
        // Each resume starts the delay anew, as onPause removes the task.
        _handler.postDelayed(startHomeIntentTask, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The main menu must not open once the user has left the splash.
        _handler.removeCallbacks(startHomeIntentTask);
    }

    private void openDB() {
        Log.d("DEBUG", "-- debug -- :: openDB() --> MainMenuFragment");
        this.mDbHelper.open();
    }

    private void closeDB() {
        Log.d("DEBUG", "-- debug -- :: closeDB() --> MainMenuFragment");
        this.mDbHelper.close();
    }

}
