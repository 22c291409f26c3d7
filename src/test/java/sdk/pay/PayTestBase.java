/*
 * Gives each test a fresh local gateway on a free port, a started merchant Activity, and a PayUtil
 * aimed at that gateway with the gateway's own merchant values. exceptions gathers every message
 * PayUtil reports. await pumps the main looper so that posted work runs while a test waits, and
 * openTransitPage drains earlier starts so each test reads only the intents of its own pay call.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import gateway.PayGateway;
import sdk.pay.model.TokenParam;

/**
 * A merchant Activity with a PayUtil set up for the stand-in gateway, which each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    PayGateway gateway;
    Activity activity;
    PayUtil payUtil;
    /**
     * A thread-safe list, since the test thread reads it in await while reports may be added from
     * another thread.
     */
    final List<String> exceptions = new CopyOnWriteArrayList<>();

    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports for the base URL.
        gateway = new PayGateway(0);
        gateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payUtil = new PayUtil(activity, "http://localhost:" + gateway.getPort(), "wx0001", "merchant",
                "android", "1", exceptions::add, true);
        // Valid appId, key, vector, system and code, so the gateway accepts the requests.
        payUtil.setPayParam(PayGateway.MERCHANT);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    static TokenParam order() {
        TokenParam tokenParam = new TokenParam();
        tokenParam.setOrderId("order-1");
        tokenParam.setAmount("0.01");
        tokenParam.setSubject("会员");
        return tokenParam;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) {
        // Each round runs all work queued on the main looper, tests the condition, then sleeps 10
        // ms to let background requests progress; after 10 s of wall-clock time it fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitException(String message) {
        await(() -> exceptions.contains(message));
    }

    AbstractPay delegate() {
        try {
            // delegate is private in PayUtil, so reflection is used to reach the AbstractPay whose
            // WebView, payConfig and handlerThread the tests inspect.
            Field field = PayUtil.class.getDeclaredField("delegate");
            field.setAccessible(true);
            return (AbstractPay) field.get(payUtil);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** pay(order, payType) as a merchant calls it, then the transit page as Android starts it. */
    ActivityController<PayExcessiveActivity> openTransitPage(int payType) {
        ShadowActivity merchant = shadowOf(activity);
        // Empties both start queues, the merchant's for-result queue and the application's; with
        // the short-circuit ||, each round takes one entry, from the first queue until it is
        // empty.
        while (null != merchant.getNextStartedActivityForResult() || null != nextStarted()) {
            // what earlier pages started
        }
        payUtil.pay(order(), payType);
        await(() -> null != merchant.peekNextStartedActivityForResult());
        ShadowActivity.IntentForResult started = merchant.getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(PayExcessiveActivity.class.getName(), started.intent.getComponent().getClassName());
        // Discards one application-level start, so later nextStarted calls return what the page
        // itself starts.
        nextStarted();
        // setup creates, starts and resumes the page with the intent as it was started.
        return Robolectric.buildActivity(PayExcessiveActivity.class, started.intent).setup();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Button button(Activity page, String text) {
        // Assumes the first child of the content view is the layout that holds the buttons;
        // contentEquals compares the label with the CharSequence that getText returns.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
