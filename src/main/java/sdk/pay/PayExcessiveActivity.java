/*
 * Runs as a transparent go-between screen that opens the payment page for the configured pay type
 * and then checks the payment result. The static startActivityForResult stores the pay
 * implementation, config, web view and query flag in static fields, then starts this activity with
 * request code 100. onCreate broadcasts a close action, hides the window, shows a loading dialog
 * and builds the layout in code. onResume opens the payment page when the config is not yet
 * selected and queries the status otherwise; the two buttons and the back-key dialog run the same
 * query. The answer either reveals the screen, finishes it, or returns the status with result code
 * 99, and onDestroy clears the selection flag, resets the pay implementation and nulls the static
 * fields.
 */
package sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.model.PayConfig;
import sdk.pay.utils.Logger;

/**
 * 支付中转页面 打开支付页面并确认支付状态
 */
public class PayExcessiveActivity extends Activity {
    /**
     * Set only by startActivityForResult before the activity starts; onResume, selectPay and
     * onDestroy use them without null checks, so the activity must be launched through that
     * method.
     */
    private static PayImpl payImpl;
    private static PayConfig payState;
    protected Dialog progressDialog;
    private static WebPayView payWebView;
    /**
     * When false, queryStatus skips the network query and just finishes.
     */
    private static boolean queryEnabled;// 是否查询支付状态
    private Button unpaidButton;// 未完成支付
    private Button payDoneButton;// 已完成支付
    private RelativeLayout layout;

    /**
     * Shared by every instance and starts at 1; generateViewId advances it.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // Sent first, so any receiver registered locally for PayWebViewActivity.ACTION_CLOSE gets
        // it before this screen builds its own view.
        closePayPage();
        // Alpha 0 keeps the screen invisible while the payment page opens; only a resume-time
        // query that returns 0 sets it back to 1.
        setWindowTranslucent(true);
        // This dialog cannot be cancelled by the user; dismiss() closes it from onPause, the query
        // callback, an empty pay URL and onDestroy.
        progressDialog = ProgressDialog.show(this, "", "加载中...",
                false, false, null);
        interfaceLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after launch has isSelected false, so selectPay opens the page and sets
        // it true. When the user comes back from that page, the next resume takes the query
        // branch.
        if (!payState.isSelected()) {
            selectPay();
        } else {
            queryStatus(true);
        }
    }

    /**
     * 界面布局
     */
    private void interfaceLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        int btnColor = Color.rgb(72, 148, 232);
        int infoTextColor = Color.rgb(153, 153, 153);
        unpaidButton = new Button(this);
        payDoneButton = new Button(this);
        layout = new RelativeLayout(getApplicationContext());
        // Generated ids are required because the RelativeLayout rules BELOW and RIGHT_OF refer to
        // sibling views by id.
        layout.setId(generateViewId());
        unpaidButton.setId(generateViewId());
        payDoneButton.setId(generateViewId());
        layout.setBackgroundColor(Color.WHITE);
        payDoneButton.setText("已完成付款");
        payDoneButton.setTextColor(Color.WHITE);
        payDoneButton.setBackgroundDrawable(drawRectangular(0, btnColor));
        unpaidButton.setText("未完成付款");
        unpaidButton.setTextColor(btnColor);
        unpaidButton.setBackgroundDrawable(drawRectangular(1, Color.WHITE));
        //显示icon
        ImageView icon = new ImageView(this);
        icon.setId(generateViewId());
        icon.setBackgroundDrawable(loadImageFromAssets(
                this, "image_icon_pay_excessive.png"));
        // The icon is 100dp square; its top margin is 115dp in portrait and 40dp in landscape.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dip2px(100), dip2px(100));
        if (isPortrait()) {
            iconParams.setMargins(0, dip2px(115), 0, 0);
        } else {
            iconParams.setMargins(0, dip2px(40), 0, 0);
        }
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(icon, iconParams);
        // 提示1
        TextView hint1 = new TextView(this);
        hint1.setId(generateViewId());
        hint1.setText("1.如果你已完成，请点击“已完成付款”。");
        hint1.setTextSize(dip2px(5));
        hint1.setTextColor(infoTextColor);
        RelativeLayout.LayoutParams hint1Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        hint1Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hint1Params.setMargins(0, dip2px(30), 0, 0);
        hint1Params.addRule(RelativeLayout.BELOW, icon.getId());
        layout.addView(hint1, hint1Params);
        // 提示2
        TextView hint2 = new TextView(this);
        hint2.setId(generateViewId());
        hint2.setText("2.如果你未完成，请点击“未完成付款”。");
        hint2.setTextSize(dip2px(5));
        hint2.setTextColor(infoTextColor);
        RelativeLayout.LayoutParams hint2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        hint2Params.addRule(RelativeLayout.BELOW, hint1.getId());
        hint2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hint2Params.setMargins(0, dip2px(10), 0, 0);
        layout.addView(hint2, hint2Params);
        // In portrait the buttons are stacked, each 3/4 of the display width. In landscape they
        // sit side by side, each 1/3 wide. For example, a 1200px wide display gives 400px buttons,
        // and the left one gets a left margin of 200px minus 20dp.
        if (isPortrait()) {
            // 已完成
            RelativeLayout.LayoutParams bt1Params = new RelativeLayout.LayoutParams((display.getWidth() * 3 / 4), dip2px(40));
            bt1Params.addRule(RelativeLayout.BELOW, hint2.getId());
            bt1Params.setMargins(0, dip2px(40), 0, 0);
            bt1Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(payDoneButton, bt1Params);
            // 未完成
            RelativeLayout.LayoutParams bt2Params = new RelativeLayout.LayoutParams((display.getWidth() * 3 / 4), dip2px(40));
            bt2Params.setMargins(0, dip2px(20), 0, 0);
            bt2Params.addRule(RelativeLayout.BELOW, payDoneButton.getId());
            bt2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(unpaidButton, bt2Params);
        } else {
            // 已完成
            RelativeLayout.LayoutParams bt1Params = new RelativeLayout.LayoutParams((display.getWidth() / 3), dip2px(40));
            bt1Params.addRule(RelativeLayout.BELOW, hint2.getId());
            bt1Params.setMargins((display.getWidth() / 6) - dip2px(20), dip2px(30), 0, 0);
            layout.addView(payDoneButton, bt1Params);

            // 未完成
            RelativeLayout.LayoutParams bt2Params = new RelativeLayout.LayoutParams((display.getWidth() / 3), dip2px(40));
            bt2Params.setMargins(dip2px(40), dip2px(30), 0, 0);
            bt2Params.addRule(RelativeLayout.BELOW, hint2.getId());
            bt2Params.addRule(RelativeLayout.RIGHT_OF, payDoneButton.getId());
            layout.addView(unpaidButton, bt2Params);
        }


        // Replaces any earlier view tree, so a rebuild from onConfigurationChanged discards the
        // old buttons together with their listeners.
        setContentView(layout);
        //未完成付款
        unpaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryStatus(false);
            }
        });
        // 已完成付款
        payDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryStatus(false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout so the orientation-dependent sizes and margins are
        // recalculated.
        interfaceLayout();
    }

    /**
     * 判断是否是竖屏
     *
     * @return isPortrait
     */
    private boolean isPortrait() {
        int orientation = this.getResources().getConfiguration().orientation;

        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 画一个按钮的形状
     *
     * @param type  1:有边框,0:没边框
     * @param color 背景颜色
     * @return Drawable
     */
    private Drawable drawRectangular(int type, int color) {
        // Both gradient colours are equal, so the fill is flat.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                color, color});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Eight values give an x and y radius, in pixels, for each of the four corners.
        int cornerRadius = 10;
        drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        if (type == 1) {
            // A 1px border in the same blue as the filled button, used to outline the white
            // button.
            drawable.setStroke(1, Color.rgb(72, 148, 232)); // 设置边框
        }
        return drawable;
    }

    /**
     * 查询支付状态
     *
     * @param fromResume 是否从 onResume 调用
     */
    private void queryStatus(final boolean fromResume) {
        // setResult is never called on this path, so the caller receives the default cancelled
        // result.
        if (!queryEnabled) {
            finish();
            return;
        }
        // Unlike the first loading dialog, this one can be cancelled.
        progressDialog = ProgressDialog.show(this, "", "加载中...",
                false, true, null);
        payImpl.getPayStatus(new PayGetPayStatusListener() {
            @Override
            public void onPayStatus(int payStatus) {
                dismiss();

                // After a resume-time query, status 0 makes the screen visible so the user can
                // choose a button, 2 finishes without a result, and any other value is returned. A
                // button-triggered query always returns the status.
                if (fromResume) {
                    if (payStatus == 0) {
                        setWindowTranslucent(false);
                    } else if (payStatus == 2) {
                        finish();
                    } else {
                        goBack(payStatus);
                    }

                } else {
                    goBack(payStatus);
                }
            }
        });
    }

    /**
     * 设置页面透明效果
     *
     * @param isTranslucent isTranslucent
     */
    private void setWindowTranslucent(boolean isTranslucent) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isTranslucent) {
            params.alpha = 0.0f;
        } else {
            params.alpha = 1.0f;
        }
        getWindow().setAttributes(params);
    }

    /**
     * 支付状态 返回到支付的页面
     *
     * @param payStatus payStatus
     */
    private void goBack(int payStatus) {
        Intent intent = new Intent();
        intent.putExtra("payStatus", payStatus);
        // The caller sees result code 99 with extra "payStatus" under request code 100.
        setResult(99, intent);
        finish();
    }

    /**
     * 根据支付类型打开支付页面
     */
    private void selectPay() {
        String payUrl = payState.getPayUrl();
        String openUrl = payState.getOpenUrl();
        String tokenId = payState.getTokenId();
        Logger.info("pay url = " + payUrl + " openUrl = " + openUrl + " tokenId = " + tokenId);
        payImpl.setDebugMode(true);
        // With no URL, the error is reported and the activity ends before selected is set, so
        // nothing is marked as opened.
        if (TextUtils.isEmpty(payUrl)) {
            payImpl.notifyPayException(PayExceptionType.PAY_ERROR.getMessage());
            dismiss();
            finish();
            return;
        }
        // For every listed type, openUrl "1" opens the in-app web page. Otherwise types 3 and 11
        // load through payWebView, 4 does the same with the loading flag, and 12 uses an
        // external browser. Any other type opens nothing, but payStatus is still reset.
        switch (payState.getPayType()) {
            case 3:
                if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                    PayWebViewActivity.startActivity(this, payUrl);
                } else {
                    payWebView.loadPayPage(payUrl, false);
                }
                break;
            case 4:
                if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                    PayWebViewActivity.startActivity(this, payUrl);
                } else {
                    // The loading flag is read and then cleared, so only the first type-4 load
                    // after it is set passes true.
                    boolean showLoading = payState.isShowLoading();
                    payState.setShowLoading(false);
                    payWebView.loadPayPage(payUrl, showLoading);
                }
                break;

            case 11:


                if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                    PayWebViewActivity.startActivity(this, payUrl);
                } else {
                    payWebView.loadPayPage(payUrl, false);
                }
                break;

            case 12:
                if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                    PayWebViewActivity.startActivity(this, payUrl);
                } else {
                    PayBrowserLauncher browserLauncher = new PayBrowserLauncher(this);
                    browserLauncher.launch(payUrl);
                }

                break;
            default:
                break;
        }

        // Runs after every switch outcome. Setting selected to true routes the next onResume to
        // queryStatus.
        payState.setPayStatus(-1);
        payState.setSelected(true);
    }

    /**
     * 打开跳转界面
     *
     * @param activity     当前所在的Activity
     * @param pay          PayImpl
     * @param payState     PayConfig
     * @param payWebView   WebPayView
     * @param queryEnabled queryEnabled
     */
    public static void startActivityForResult(final Activity activity, final PayImpl pay, final PayConfig payState, final WebPayView payWebView, final boolean queryEnabled) {
        // Static assignment, so a second call replaces the values seen by any instance that is
        // still running.
        PayExcessiveActivity.queryEnabled = queryEnabled;
        PayExcessiveActivity.payImpl = pay;
        PayExcessiveActivity.payState = payState;
        PayExcessiveActivity.payWebView = payWebView;
        activity.startActivityForResult(new Intent(activity, PayExcessiveActivity.class), 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing selected means the next launch opens the payment page again instead of
        // querying.
        payState.setSelected(false);
        payImpl.reset();
        payImpl = null;
        payState = null;
        payWebView = null;
        dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在跳转到别的页面的时候 进度对话框不应该存在
        dismiss();
    }

    /**
     * 返回键 触发对话框
     *
     * @param keyCode keyCode
     * @param event   KeyEvent
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: the confirmation dialog opens and the activity does not
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            showDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示对话框
     */
    private void showDialog() {
        TextView title = new TextView(this);
        title.setText("确认支付");
        title.setTextColor(Color.BLACK);
        title.setPadding(10, 25, 10, 25);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        // This dialog cannot be cancelled either; both buttons call queryStatus(false), so either
        // choice ends the activity through goBack or finish.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("未完成付款",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queryStatus(false);

                            }
                        })

                .setNegativeButton("已完成付款",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                queryStatus(false);
                            }
                        }).show();
    }

    /**
     * 关闭对话框
     */
    private void dismiss() {
        // The isShowing check avoids dismissing a dialog that has already been closed.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, at density 2.0,
        // 40dp gives 80.5, which becomes 80.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 生成一个值，可以用来作为视图ID安全地避免与其他视图冲突。
     *
     * @return int
     */
    private int generateViewId() {
        // This is a compare-and-set loop: if another thread changes the counter between get and
        // compareAndSet, it retries. It returns the old value, so a counter at 0x00FFFFFF returns
        // that value and stores 1.
        for (; ; ) {
            final int result = viewIdCounter.get();
            // wrap around to 1 once the value exceeds 0x00FFFFFF
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    private Drawable loadImageFromAssets(Context context, String iconPath) {
        Drawable d = null;
        // try-with-resources closes the asset stream. On any failure d stays null, and the icon is
        // left without a background.
        try (InputStream is = context.getResources().getAssets().open(iconPath)) {
            d = Drawable.createFromStream(is, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * 关闭支付界面
     */
    private void closePayPage() {
        // Sent through LocalBroadcastManager, so it is delivered only to receivers inside this app
        // process.
        Intent intent = new Intent();
        intent.setAction(PayWebViewActivity.ACTION_CLOSE);
        LocalBroadcastManager.getInstance(this).
                sendBroadcast(intent);
    }
}
