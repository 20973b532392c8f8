// Stand-in for the expansion-file downloader library (com.google.android.vending.expansion.downloader): the
// download service a game extends. It asks the licence server for the files' locations; that server's stand-in
// refuses every request, so a download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

public abstract class DownloaderService extends Service implements IDownloaderService {
    /** Extra of the service's start intent (and of its alarm): the PendingIntent its notification opens. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final String CHANNEL_ID = "expansion_downloader";
    private static final int NOTIFICATION_ID = 1;
    // When there is no network, the alarm starts the service again after this delay.
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.createServiceMessenger(this);
    private Messenger mClientMessenger;
    private PendingIntent mNotificationClient;
    private int mFlags;
    private int mState = IDownloaderClient.STATE_IDLE;

    /** The game's public key, sent with the licence request. */
    public abstract String getPublicKey();

    /** The receiver that the retry alarm starts (it calls DownloaderClientMarshaller.startDownloadServiceIfRequired). */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mNotificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        download();
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        DownloaderClientMarshaller.sendStateChanged(mClientMessenger, mState);
    }

    @Override
    public void setDownloadFlags(int flags) {
        mFlags = flags;
    }

    @Override
    public void requestContinueDownload() {
        download();
    }

    // Waits for a network (the alarm tries again later) and, on a cellular one, for the client's
    // FLAGS_DOWNLOAD_OVER_CELLULAR; then asks the licence server for the files' locations.
    private void download() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            scheduleAlarm();
            stopSelf();
            return;
        }
        if (network.getType() == ConnectivityManager.TYPE_MOBILE && (mFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!licenceGranted(getPackageName(), getPublicKey())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            stopSelf();
        }
    }

    // Stand-in for the licence server: it holds no licence for any package, so it refuses every
    // request and gives no file location.
    private static boolean licenceGranted(String packageName, String publicKey) {
        return false;
    }

    private void scheduleAlarm() {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(EXTRA_PENDING_INTENT, mNotificationClient);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, alarm);
    }

    // Tells the client (when one is connected) and shows the state in the notification, which opens mNotificationClient.
    private void setState(int newState) {
        mState = newState;
        if (mClientMessenger != null) {
            DownloaderClientMarshaller.sendStateChanged(mClientMessenger, newState);
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(describe(newState))
                .setContentIntent(mNotificationClient);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static String describe(int state) {
        switch (state) {
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                return "Waiting for a network connection";
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return "Waiting for permission to download over the cellular network";
            case IDownloaderClient.STATE_FETCHING_URL:
                return "Looking for the files to download";
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return "Download failed: this copy is not licensed";
            default:
                return "Download state " + state;
        }
    }
}
