package dk.zalbenex.taxi;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import dk.pelvovia.Taxi.R;

/**
 * The application: a handle for code without a context, and the notification channel "1" that the
 * push notifications use.
 */
public class MyApplication extends Application {

	public static MyApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("1", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	// May be called from any thread: the toast is shown on the main thread
	public void longToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
