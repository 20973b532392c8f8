package org.calranor;

import com.google.android.vending.expansion.downloader.DownloaderService;

// Download service of the game's expansion files. The engine gives the public key through UbiOBBManager.SetPublicKey.
public class UbiOBBDownloaderService extends DownloaderService {

    public static String BASE64_PUBLIC_KEY = null;

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return UbiOBBAlarmReceiver.class.getName();
    }
}
