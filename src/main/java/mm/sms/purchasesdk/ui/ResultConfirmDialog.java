/*
 * Shows a full-screen dialog that asks the user to confirm leaving the payment flow, with a fixed
 * message, an icon and two buttons. The constructor stores the handlers, callback and result data,
 * loads the icon, panel and page bitmaps, and creates the two buttons; show() then builds the view
 * tree and displays it. The confirm button ends the purchase and posts result code 1201 to
 * returnHandler, while the return button resumes the purchase through PurchaseController with the
 * same handlers and callback. Touch listeners swap the button backgrounds between pressed and
 * normal drawables.
 */
package mm.sms.purchasesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import mm.sms.purchasesdk.PurchaseCallback;
import mm.sms.purchasesdk.util.Logger;
import mm.sms.purchasesdk.util.SdkGlobal;

public class ResultConfirmDialog extends BaseDialog {
    private final String TAG = "ResultConfirmDialog";
    private Drawable backgroundNinePatch;
    private Bitmap iconBitmap;
    private int textColor;
    private String messageText = "";
    private String reasonText = "";
    private String confirmText = "";
    private String returnText = "";
    private int orderCode;
    private Button confirmButton;
    private Button returnButton;
    /**
     * Both listeners are created during field initialisation, before the constructor body runs;
     * they only read this dialog's handler and callback fields when clicked, so those fields are
     * set by the time the dialog can be shown.
     */
    private View.OnClickListener confirmListener = new ResultConfirmOkListener(this);
    private View.OnClickListener returnListener = new ResultConfirmReturnListener(this);
    private ScrollView scrollView;
    private Drawable backgroundDrawable;
    /**
     * These three fields are package-private because the listener classes in this package read
     * them directly on click.
     */
    Handler confirmHandler;
    Handler returnHandler;
    PurchaseCallback callback;
    /**
     * Only its null-ness is used here: it selects the icon in init.
     */
    private HashMap returnObject;
    private Boolean showDetails = true;

    public ResultConfirmDialog(Context context, PurchaseCallback callback, Handler confirmHandler, Handler returnHandler, int orderCode, HashMap returnObject) {
        // Uses the platform full-screen Theme rather than a floating dialog style.
        super(context, android.R.style.Theme);
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        setOwnerActivity((Activity) context);
        // requestFeature has to come before setContentView, which only happens later in show().
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The shared SDK context is replaced when it is unset or belongs to a different activity,
        // so every view and bitmap created below uses this dialog's activity.
        if ((SdkGlobal.getContext() == null) || ((Activity)SdkGlobal.getContext() != getOwnerActivity())) {
            SdkGlobal.setContext(context);
        }
        this.orderCode = orderCode;
        this.confirmHandler = confirmHandler;
        this.returnHandler = returnHandler;
        this.callback = callback;
        // returnObject must be assigned before init runs, because init chooses the icon from it.
        this.returnObject = returnObject;
        // The buttons are created once here and then passed into buildButtonRow when show() builds
        // the layout.
        this.returnButton = new Button(SdkGlobal.getContext());
        this.confirmButton = new Button(SdkGlobal.getContext());
        init(orderCode);
        loadBackground();
    }

    private void loadBackground() {
        // If the asset fails to load, the bitmap is null, the field stays null and the scroll view
        // is shown with no background.
        if (backgroundDrawable == null) {
            Bitmap bg = UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/bg.png");
            if (bg != null) {
                backgroundDrawable = new BitmapDrawable(bg);

            }

        }
    }
    /**
     * resultCode is only written to the log; the message and button labels are fixed, and the icon
     * depends on returnObject alone.
     */
    private void init(int resultCode) {
        messageText = "若不进行付费，您将无法获得更多的应用体验，是否确认？";
        // Packed ARGB colour value, later passed straight to setTextColor for the message.
        textColor = -1273344;

        if (returnObject == null) {
            Logger.log(TAG,"mReturnObject null order fail ="+resultCode);
            iconBitmap = UiResources.loadBitmap(SdkGlobal.getContext(),"mmiap/smsimage/vertical/icon_info.png");
        } else {
            Logger.log(TAG,"mReturnObject order fail ="+resultCode);
            iconBitmap = UiResources.loadBitmap(SdkGlobal.getContext(),"mmiap/smsimage/vertical/icon_false.png");
        }

        confirmText = "确 定";
        returnText = "返 回";
        // The nine-patch drawable is built from the bitmap's own chunk with an empty padding Rect;
        // if the bitmap does not load, the panel has no background.
        if (backgroundNinePatch == null) {
            Bitmap np = UiResources.loadBitmap(SdkGlobal.getContext(), "mmiap/smsimage/vertical/infobg.9.png");
            if (np != null) {
                byte[] chunk = np.getNinePatchChunk();
                NinePatch.isNinePatchChunk(chunk);
                backgroundNinePatch = new NinePatchDrawable(np, chunk, new Rect(), null);
            }

        }
    }
    private View buildInfoView() {
        LinearLayout infoLayout = new LinearLayout(SdkGlobal.getContext());
        // The panel is 95% of the screen width; for example, screenWidth 480 gives a panel width
        // of 456.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams((int) (SdkGlobal.screenWidth * 0.95),UiResources.infoHeight);
        infoParams.gravity = Gravity.CENTER_HORIZONTAL;
        infoParams.topMargin = UiResources.topMargin;
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setLayoutParams(infoParams);
        infoLayout.setBackgroundDrawable(backgroundNinePatch);
        int titleHeight = 0;
        // The message row fills part of the panel height. For example, with infoHeight 200 it is
        // 170 when screenScale is below 1, and 180 otherwise.
        if (SdkGlobal.screenScale < 1) {
            titleHeight = (int) (UiResources.infoHeight * 0.85);
        } else {
            titleHeight = (int) (UiResources.infoHeight * 0.9);
        }
        LinearLayout titleLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,titleHeight);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(titleRowParams);
        titleLayout.setGravity(Gravity.CENTER);

        // 初始化标题Logo
        ImageView iconImage = new ImageView(SdkGlobal.getContext());
        iconImage.setImageBitmap(iconBitmap);
        titleLayout.addView(iconImage);

        // 初始化标题
        TextView title = new TextView(SdkGlobal.getContext());
        title.setTextSize(18);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        title.setText(messageText);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = 10;
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        title.setLayoutParams(titleParams);
        titleLayout.addView(title);
        infoLayout.addView(titleLayout);
        return infoLayout;
    }

    /**
     * Lays out the return button on the left and the confirm button on the right, each 80 px high,
     * and attaches their click and touch listeners.
     */
    public View buildButtonRow(Button returnButton, Button confirmButton, View.OnClickListener confirmListener, View.OnClickListener returnListener, String confirmText, String returnText) {
        LinearLayout buttonsLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams((int) (SdkGlobal.screenWidth * 0.95),UiResources.buttonRowHeight);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowParams.topMargin = UiResources.topMargin;
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setLayoutParams(rowParams);

        // The touch listeners return false, so the touch is not consumed and the click listeners
        // set below still fire.
        returnButton.setOnTouchListener(new ResultConfirmReturnTouchListener(this));
        confirmButton.setOnTouchListener(new ResultConfirmOkTouchListener(this));
        // Each button gets 45% of the truncated panel width. For example, screenWidth 480 gives a
        // panel of 456 and a button width of (int)(456 × 0.45) = 205.
        LinearLayout.LayoutParams returnParams = new LinearLayout.LayoutParams((int) ((int) (SdkGlobal.screenWidth * 0.95) * 0.45),80);
        returnButton.setPadding(0, 8, 0, 12);
        returnButton.setText(returnText);
        returnButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiResources.buttonTextSize);
        returnButton.setTextColor(Color.WHITE);
        returnButton.setLayoutParams(returnParams);
        returnButton.setGravity(Gravity.CENTER);
        returnButton.setBackgroundDrawable(leftButtonBackground);
        returnButton.setOnClickListener(returnListener);
        buttonsLayout.addView(returnButton);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams((int) ((int) (SdkGlobal.screenWidth * 0.95) * 0.45),80);
        confirmButton.setGravity(Gravity.CENTER);
        // The gap before the confirm button is 10% of the panel width: 45 in the 480 example, so
        // 205 + 45 + 205 = 455 fits within 456.
        confirmParams.leftMargin = (int) ((int) (SdkGlobal.screenWidth * 0.95) * 0.1);
        confirmButton.setPadding(0, 8, 0, 12);
        confirmButton.setText(confirmText);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiResources.buttonTextSize);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setLayoutParams(confirmParams);
        confirmButton.setBackgroundDrawable(rightButtonBackground);
        confirmButton.setOnClickListener(confirmListener);
        buttonsLayout.addView(confirmButton);
        return buttonsLayout;
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Stacks header, title bar, message panel, button row and footer in a vertical layout, then
     * wraps it in a ScrollView so that small screens can scroll.
     */
    public View buildContentView() {
        LinearLayout rootLayout = new LinearLayout(SdkGlobal.getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(llp);

        rootLayout.addView(buildHeader(SdkGlobal.getContext()));
        // The title bar gets returnListener, so its control behaves like the return button.
        rootLayout.addView(buildTitleBar(SdkGlobal.getContext(), returnListener));
        rootLayout.addView( buildInfoView());
        rootLayout.addView(buildButtonRow(returnButton, confirmButton, confirmListener, returnListener, confirmText, returnText));
        rootLayout.addView(buildFooter(SdkGlobal.getContext()));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        this.scrollView = new ScrollView(SdkGlobal.getContext());
        this.scrollView.setLayoutParams(scrollParams);
        // fillViewport stretches the content to the viewport height when it is shorter, so the
        // background fills the screen.
        this.scrollView.setFillViewport(true);
        this.scrollView.setBackgroundDrawable(backgroundDrawable);

        this.scrollView.addView(rootLayout);
        return this.scrollView;
    }

    @Override
    public void show() {
        // The view tree is built at show time from the fields set in the constructor;
        // setCancelable(false) stops the back key from dismissing the dialog, leaving only the
        // buttons.
        setContentView(buildContentView());
        setCancelable(false);
        super.show();
    }


}
