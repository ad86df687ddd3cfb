/*
 * Shows the outcome of a purchase in a full-screen dialog. init picks the title, colour, icon,
 * reason text and whether the tip box appears from the result code. show() builds a panel with a
 * title row, a divider and the reason, one button, an optional tip and a footer. The button
 * listener either posts a retry request to confirmHandler or reports orderCode and returnObject to
 * returnHandler; the title-bar listener reports the same result after ending the purchase. Every
 * dismiss first calls PurchaseController.onResultClosed.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.PurchaseCallback;
import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

public class ResultDialog extends BaseDialog {
    private final String TAG = "ResultDialog";
    private Drawable backgroundNinePatch;
    private Bitmap iconBitmap;
    private int textColor;
    private TextView messageView;
    private ImageView iconView;
    private String titleText = "";
    private String reasonText = "";
    private String buttonText = "";
    /**
     * Reported to the callback as its result code by both listeners.
     */
    int orderCode;
    /**
     * Package-private because the retry listener reads its label to choose between retrying and
     * reporting.
     */
    Button retryButton;
    private View.OnClickListener retryListener = new ResultDialogRetryListener(this);
    private View.OnClickListener returnListener = new ResultDialogReturnListener(this);
    private ScrollView scrollView;
    private Drawable backgroundDrawable;
    Handler confirmHandler;
    Handler returnHandler;
    PurchaseCallback callback;
    /**
     * Passed to the callback as result data; init also uses its null-ness to pick the failure
     * icon.
     */
    HashMap returnObject;
    private Boolean showDetails = true;

    public ResultDialog(Context context, PurchaseCallback callback, Handler confirmHandler, Handler returnHandler, int orderCode, HashMap returnObject) {
        super(context, android.R.style.Theme);
        setOwnerActivity((Activity) context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Updates the shared context when it is unset or differs from the owner activity, so every
        // view and bitmap below uses this activity.
        if (SdkGlobal.getContext() == null || SdkGlobal.getContext() != this.getOwnerActivity()) {
            SdkGlobal.setContext(context);
        }
        this.orderCode = orderCode;
        this.confirmHandler = confirmHandler;
        this.returnHandler = returnHandler;
        this.callback = callback;
        this.returnObject = returnObject;
        // Created once and handed to buildSingleButtonRow when show() builds the layout.
        this.retryButton = new Button(SdkGlobal.getContext());
        init(orderCode);
        loadBackground();
    }

    private void loadBackground() {
        if (backgroundDrawable == null) {
            Bitmap bg = UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/bg.png");
            if (bg != null) {
                backgroundDrawable = new BitmapDrawable(bg);
            }
        }

    }


    private void init(int resultCode) {
        // Codes 1001 and 1214 take the first branch: green-coded text, the success icon and
        // showDetails true. Any other code takes the default branch with showDetails false, so the
        // tip box is left out.
        switch (resultCode) {
            case 1001:
            case 1214:
                this.titleText = "支付请求发送成功";
                this.buttonText = "确 定";
                this.iconBitmap = UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/icon_success.png");
                this.textColor = -11037110;
                // Both branches get the body text from PurchaseCode.getReason for the same code.
                this.reasonText = PurchaseCode.getReason(resultCode);
                this.showDetails = true;
                break;
            default:
                this.showDetails = false;
                this.textColor = -4703429;
                this.titleText = "支 付 失 败";
                // For a failure, the icon depends only on whether returnObject was supplied.
                if (returnObject == null) {
                    Logger.log(TAG,"mReturnObject null order fail ="+resultCode);
                    iconBitmap = UiResources.loadBitmap(SdkGlobal.getContext(),"mmiap/smsimage/vertical/icon_info.png");
                } else {
                    Logger.log(TAG,"mReturnObject order fail ="+resultCode);
                    iconBitmap = UiResources.loadBitmap(SdkGlobal.getContext(),"mmiap/smsimage/vertical/icon_false.png");
                }
                this.reasonText = PurchaseCode.getReason(resultCode);
                this.buttonText = "确 定";
        }
        // The nine-patch is built from the bitmap's own chunk with an empty padding Rect; if the
        // asset is missing, the panel has no background.
        if (backgroundNinePatch == null) {
            Bitmap np = UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/infobg.9.png");
            if (np != null) {
                byte[] chunk = np.getNinePatchChunk();
                NinePatch.isNinePatchChunk(chunk);
                backgroundNinePatch = new NinePatchDrawable(np, chunk, new Rect(), null);
            }

        }

    }

    /**
     * Builds the panel: a title row, a 2 px divider and a reason line, which together take up
     * infoHeight.
     */
    private View buildInfoView() {
        LinearLayout infoLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams((int) (SdkGlobal.screenWidth * 0.95), UiResources.infoHeight);
        infoParams.gravity = Gravity.CENTER_HORIZONTAL;
        infoParams.topMargin = UiResources.topMargin;
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setLayoutParams(infoParams);
        infoLayout.setBackgroundDrawable(backgroundNinePatch);

        int titleHeight = 0;
        // For example, with infoHeight 200, the title row is 130 when screenScale is below 1 and
        // 140 otherwise.
        if (SdkGlobal.screenScale < 1) {
            titleHeight = (int) (UiResources.infoHeight * 0.65);
        } else {
            titleHeight = (int) (UiResources.infoHeight * 0.7);
        }
        // Subtracting 2 leaves room for the 2 px divider; in the 140 case, the reason line gets
        // 200 - 140 - 2 = 58.
        int contentHeight = UiResources.infoHeight - titleHeight - 2;
        LinearLayout titleLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,titleHeight);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(titleRowParams);
        titleLayout.setGravity(Gravity.CENTER);

        // 初始化标题Logo
        ImageView iconImage = new ImageView(SdkGlobal.getContext());
        iconImage.setImageBitmap(this.iconBitmap);
        titleLayout.addView(iconImage);

        // 初始化标题
        TextView title = new TextView(SdkGlobal.getContext());
        title.setTextSize(25);
        title.setTextColor(this.textColor);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = 10;
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        title.setLayoutParams(titleParams);
        titleLayout.addView(title);
        infoLayout.addView(titleLayout);


        TextView divider = new TextView(SdkGlobal.getContext());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,2);
        divider.setLayoutParams(dividerParams);
        // The divider takes its background from a bitmap asset stretched across the panel width.
        divider.setBackgroundDrawable(new BitmapDrawable(UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/line.png")));

        infoLayout.addView(divider);

        messageView = new TextView(SdkGlobal.getContext());
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,contentHeight);
        messageParams.gravity = Gravity.CENTER;
        messageView.setPadding(10, 0, 10, 10);
        messageView.setGravity(Gravity.CENTER);
        messageView.setLayoutParams(messageParams);
        messageView.setTextColor(-8289919);
        messageView.setText(reasonText);
        // Longer reasons get smaller text: 21 or more characters use size 12, and 20 or fewer use
        // size 15.
        if (reasonText.length() > 20) {
            messageView.setTextSize(12);
        } else {
            messageView.setTextSize(15);
        }
        infoLayout.addView(messageView);

        return infoLayout;
    }

    /**
     * Builds the rounded, padded box of fixed tip text; it is added only when showDetails is true.
     */
    private View buildTipView() {
        LinearLayout contentLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        tipParams.leftMargin = 10;
        tipParams.rightMargin = 10;
        tipParams.topMargin = 10;
        tipParams.bottomMargin = 10;
        contentLayout.setLayoutParams(tipParams);
        contentLayout.setBackgroundDrawable(DrawableUtil.roundRect(-1, 10, 10));
        contentLayout.setPadding(6, 6, 6, 6);


        TextView tv = new TextView(SdkGlobal.getContext());
        tv.setTextColor(-8289919);
        tv.setText("欢迎您使用中国移动手机话费支付，支付成功后，您可登陆mm.10086.cn或拨打10086查询购买记录。");
        tv.setTextSize(UiResources.tipTextSize);
        // Adds 1 px to each line and multiplies the line height by 1.3.
        tv.setLineSpacing(1.0F, 1.3F);
        contentLayout.addView(tv);

        return contentLayout;
    }

    @Override
    public void dismiss() {
        // The controller is notified before the window closes, so every listener path that calls
        // dismiss also triggers onResultClosed.
        PurchaseController.getInstance().onResultClosed();
        super.dismiss();

    }

    public View buildContentView() {
        LinearLayout rootLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(llp);

        rootLayout.addView(buildHeader(SdkGlobal.getContext()));
        // The title bar gets returnListener, so its control reports the result in the same way as
        // ResultDialogReturnListener.
        rootLayout.addView(buildIconTitleBar(SdkGlobal.getContext(), this.iconView, returnListener));
        rootLayout.addView(buildInfoView());
        rootLayout.addView(buildSingleButtonRow(retryButton, retryListener, buttonText));
        // Only codes 1001 and 1214 set showDetails, so only those show the tip box.
        if (showDetails) {
            rootLayout.addView(buildTipView());
        }
        rootLayout.addView(buildFooter(SdkGlobal.getContext()));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        this.scrollView = new ScrollView(SdkGlobal.getContext());
        this.scrollView.setLayoutParams(scrollParams);
        this.scrollView.setFillViewport(true);
        this.scrollView.setBackgroundDrawable(backgroundDrawable);
        this.scrollView.addView(rootLayout);
        return this.scrollView;
    }

    @Override
    public void show() {
        // The tree is built from the fields init set; because the dialog cannot be cancelled, the
        // back key does nothing.
        setContentView(buildContentView());
        setCancelable(false);
        super.show();
    }
}
