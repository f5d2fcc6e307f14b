/*
 * A dialog that shows the disclaimer page bundled in the app's assets in a WebView with JavaScript
 * turned on, in one of two layouts. The one-argument constructor gives a read-only view with only
 * a back row. The two-argument one adds agree and disagree buttons and reports the choice to the
 * supplied listener. Every click goes through onClick, which dismisses the dialog after any
 * listener call.
 */
package cn.telvilia.certification.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.OnDisclamerListener;

/**
 * Silences the lint warning for enabling JavaScript, which both constructors do before loading the
 * asset page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DisclamerDialog extends Dialog implements View.OnClickListener {

    private Button btnAgree;
    private Button btnDisagree;
    private WebView wvContent;
    private LinearLayout tvReturnToLogin;
    private TextView backTv;
    private OnDisclamerListener listener;

    /**
     * Read-only form: no listener is stored and the agree and disagree buttons are never looked
     * up, so only the back row is wired to onClick.
     */
    public DisclamerDialog(Context context) {
        super(context, R.style.Dialog_No_Title);
        setContentView(R.layout.dialog_disclamer);
        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings setting = wvContent.getSettings();
        setting.setJavaScriptEnabled(true);
        wvContent.loadUrl("file:///android_asset/disclamer.html");
        tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);
        backTv = (TextView) findViewById(R.id.back_tv);
        backTv.setText("返回");
        tvReturnToLogin.setOnClickListener(this);
    }

    /**
     * Form with buttons: the listener must be non-null, because onClick calls it without a check
     * when either button is pressed.
     */
    public DisclamerDialog(Context context, OnDisclamerListener listener) {
        super(context, R.style.Dialog_No_Title);
        setContentView(R.layout.dialog_disclamer_with_btn);
        this.listener = listener;
        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings setting = wvContent.getSettings();
        setting.setJavaScriptEnabled(true);
        wvContent.loadUrl("file:///android_asset/disclamer.html");
        tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);
        tvReturnToLogin.setOnClickListener(this);
        btnAgree = (Button) findViewById(R.id.btnAgree);
        btnDisagree = (Button) findViewById(R.id.btnDisagree);
        btnAgree.setOnClickListener(this);
        btnDisagree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAgree:
                listener.onAgree();
                super.dismiss();
                break;
            case R.id.btnDisagree:
                listener.onDisagree();
                super.dismiss();
                break;
            // Going back only closes the dialog and calls no listener method, so in the button
            // form backing out counts as neither agreeing nor disagreeing.
            case R.id.tvReturnToLogin:
                super.dismiss();
                break;
        }

    }

}
