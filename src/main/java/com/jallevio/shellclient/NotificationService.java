/*
 * Posts one notification for each non-blank line of the app-private file NotificationCfg.txt every
 * time the service is started. Each start first cancels every notification already shown. It then
 * numbers the new ones 1, 2, 3 in file order, so the shade mirrors the file's current contents.
 */
package com.jallevio.shellclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 公告服务：每次启动时读取 NotificationCfg.txt，把其中每一个非空行发成一条通知
 */
public class NotificationService extends Service {

	static final String CHANNEL_ID = "notification";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a builder needs an existing channel id. Creating the channel again with the
		// same id on later starts adds no second channel.
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "公告", NotificationManager.IMPORTANCE_DEFAULT));
		// 公告文件已被替换，先清掉旧的通知
		nm.cancelAll();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("NotificationCfg.txt")));
			// Ids count only posted lines, so "a", "", "b" get ids 1 and 2.
			int id = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				// Whitespace-only lines are skipped without using up an id.
				if (line.trim().length() == 0)
					continue;
				Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
						? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
				Notification notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info)
						.setContentText(line)
						.build();
				nm.notify(++id, notification);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The system does not restart the service by itself after killing it; only a new start
		// runs it again.
		return START_NOT_STICKY;
	}
}
