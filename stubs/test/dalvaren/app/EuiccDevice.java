package dalvaren.app;

import android.app.PendingIntent;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;

/**
 * Stand-in for the device's eUICC where Robolectric's EuiccManager has none: its info, and the
 * subscription download that it was last asked for.
 */
@Implements(EuiccManager.class)
public class EuiccDevice extends ShadowEuiccManager {

    public static DownloadableSubscription lastDownload;

    @Implementation
    protected EuiccInfo getEuiccInfo() {
        return new EuiccInfo("1.0");
    }

    @Implementation
    protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callbackIntent) {
        lastDownload = subscription;
    }
}
