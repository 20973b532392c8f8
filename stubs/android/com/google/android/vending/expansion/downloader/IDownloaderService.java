// Stand-in for the expansion-file downloader library (com.google.android.vending.expansion.downloader):
// the calls a client makes on the download service (through DownloaderServiceMarshaller's proxy).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Download flag: the download may go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** Gives the service the client's Messenger; the service answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    /** Goes on with a paused download. */
    void requestContinueDownload();
}
