// Stand-in for the expansion-file downloader library (com.google.android.vending.expansion.downloader):
// a client's connection to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Binds to the download service; the client then gets onServiceConnected. */
    void connect(Context c);

    void disconnect(Context c);

    /** The Messenger through which the service reaches the client. */
    Messenger getMessenger();
}
