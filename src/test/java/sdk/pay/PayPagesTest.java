/*
 * Drives the transit page that pay() starts, and what it leads to, through Robolectric against the
 * local gateway of PayTestBase. Each test opens a page for one pay type, then checks what it
 * loaded or started, how it acts when resumed after the user returns, and which result code and
 * payStatus extra it finishes with. The page for one type is torn down before the next opens.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.pay.constant.PayStatus;

public class PayPagesTest extends PayTestBase {

    @Test
    public void transitPageOpensThePayPageByType() {
        // 3: an http page, loaded in WebPayView
        ActivityController<PayExcessiveActivity> page = openTransitPage(3);
        // Type 3 starts no Activity: its pay URL, carrying the token from PayStatus.payData, loads
        // in the delegate's WebView and is read here through the shadow.
        String loaded = shadowOf(delegate().webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("/page?tokenId=" + PayStatus.payData + "&payType=3"));
        page.pause().stop().destroy();

        // 4: a weixin:// URL, handed to the WeChat app
        page = openTransitPage(4);
        Intent app = nextStarted();
        // The gateway builds this URL from the wxAppId "wx0001" given to PayUtil, with the token
        // as prepayid, and the intent is aimed at that package.
        assertEquals("weixin://wap/pay?appid=wx0001&prepayid=" + PayStatus.payData, app.getDataString());
        assertEquals("com.tencent.mm", app.getPackage());
        page.pause().stop().destroy();

        // 11: openUrl "1", the in-app pay page
        page = openTransitPage(11);
        Intent inApp = nextStarted();
        // openUrl "1" makes the SDK start its own PayWebViewActivity, with the page in the url
        // extra, rather than another app.
        assertEquals(PayWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertTrue(inApp.getStringExtra("url").endsWith("&payType=11"));
        page.pause().stop().destroy();

        // 12: an outside browser
        page = openTransitPage(12);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // ACTION_VIEW with no component is an implicit intent, so the system chooses the browser.
        assertNull(browser.getComponent());
        assertTrue(browser.getDataString().endsWith("&payType=12"));
    }

    @Test
    public void unpaidOnReturnShowsThePageWhoseButtonsGoBackWithTheStatus() {
        ActivityController<PayExcessiveActivity> controller = openTransitPage(11);
        PayExcessiveActivity page = controller.get();
        // The transit page opens fully transparent, with alpha 0, and becomes visible after the
        // user returns.
        assertEquals(0.0f, page.getWindow().getAttributes().alpha, 0);

        controller.pause().resume();
        // The check on resume runs asynchronously, so await pumps the main looper until the page
        // turns opaque, with alpha 1.
        await(() -> 1.0f == page.getWindow().getAttributes().alpha);
        assertNotNull(button(page, "未完成付款"));

        // The token was still 0 at the return, which showed the unpaid page; setting 1 before the
        // click makes the page hand back payStatus 1.
        gateway.setStatus(PayStatus.payData, 1);
        button(page, "已完成付款").performClick();
        await(page::isFinishing);
        assertEquals(99, shadowOf(page).getResultCode());
        assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("payStatus", -1));
    }

    @Test
    public void finalStatusOnReturnClosesOrGoesBack() {
        ActivityController<PayExcessiveActivity> controller = openTransitPage(11);
        // Status 2 at the return finishes the page with RESULT_CANCELED and no button pressed; the
        // second page below, with status 3, finishes with 99 and payStatus 3.
        gateway.setStatus(PayStatus.payData, 2);
        controller.pause().resume();
        await(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        controller.stop().destroy();

        ActivityController<PayExcessiveActivity> second = openTransitPage(11);
        gateway.setStatus(PayStatus.payData, 3);
        second.pause().resume();
        await(() -> second.get().isFinishing());
        assertEquals(99, shadowOf(second.get()).getResultCode());
        assertEquals(3, shadowOf(second.get()).getResultIntent().getIntExtra("payStatus", -1));
    }

    @Test
    public void backKeyDialogAsksTheStatusAndGoesBack() {
        PayExcessiveActivity page = openTransitPage(12).get();
        // onKeyDown returns true, so the back key is consumed and a dialog opens instead of the
        // page finishing.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button asks for the status, which is still 0 at the gateway, and goes back
        // with it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(page::isFinishing);
        assertEquals(99, shadowOf(page).getResultCode());
        assertEquals(0, shadowOf(page).getResultIntent().getIntExtra("payStatus", -1));
    }

    @Test
    public void payPageUrlClientSendsPaySchemesToThePayApp() throws Exception {
        openTransitPage(3);
        WebView webView = delegate().webView;
        String alipayPage = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A pay-app scheme is overridden, returning true, and started as an intent with the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?id=1"));
        assertEquals("alipays://platformapi/startapp?id=1", nextStarted().getDataString());
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        String shortUrl = "https://h5.pay.test/go?scheme=" + URLEncoder.encode("weixin://wap/pay?id=2", "UTF-8");
        assertTrue(client.shouldOverrideUrlLoading(webView, shortUrl));
        assertEquals("weixin://wap/pay?id=2", nextStarted().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://pay?id=3#Intent;scheme=mqqapi;package=com.tencent.mobileqq;end"));
        Intent qq = nextStarted();
        assertEquals("mqqapi://pay?id=3", qq.getDataString());
        assertEquals("com.tencent.mobileqq", qq.getPackage());

        // another page loads as it is; the gateway's Alipay page also loads the redirect to its element's value
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/next"));
        assertEquals(alipayPage, shadowOf(webView).getLastLoadedUrl());
        // The gateway's type 3 answer names this page as aliUrl and gives alipayUrl as aliImgId.
        assertFalse(client.shouldOverrideUrlLoading(webView, alipayPage));
        assertEquals("javascript:window.location.href=document.getElementById('alipayUrl').value",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void inAppPayPageLoadsItsUrlAndClosesWhenATransitPageOpens() {
        openTransitPage(11);
        Intent started = nextStarted();
        // Builds the in-app page from the very intent that the transit page started, so that its
        // url extra is what gets checked.
        PayWebViewActivity payPage = Robolectric.buildActivity(PayWebViewActivity.class, started).setup().get();
        WebView webView = (WebView) ((ViewGroup) payPage.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(started.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());

        // Creating another transit page, without starting or resuming it, is enough to finish the
        // open in-app page.
        Robolectric.buildActivity(PayExcessiveActivity.class).create();
        await(payPage::isFinishing);
    }
}
