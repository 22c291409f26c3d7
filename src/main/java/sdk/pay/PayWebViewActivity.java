/*
 * Hosts a full-screen WebPayView that loads the URL given by startActivity. The close receiver
 * lives from onCreate to onDestroy on the app-local broadcast manager, so a close broadcast only
 * finishes this page while it exists.
 */
package sdk.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内支付页面: a WebPayView that loads the pay URL. It closes when the transit page sends the
 * local broadcast "com.pay.close".
 */
public class PayWebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";
    /**
     * Package-visible so that senders in sdk.pay can build the close intent.
     */
    static final String ACTION_CLOSE = "com.pay.close";

    private WebPayView webPayView;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, PayWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this app. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
        webPayView = new WebPayView(this, null);
        setContentView(webPayView);
        // Passes false where PayImpl.openScheme passes payConfig.isShowLoading().
        webPayView.loadPayPage(getIntent().getStringExtra(EXTRA_URL), false);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // The receiver is gone first, so a late close broadcast cannot reach a destroyed page.
        webPayView.destroy();
        super.onDestroy();
    }
}
