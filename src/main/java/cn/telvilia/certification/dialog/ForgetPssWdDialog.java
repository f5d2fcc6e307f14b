/*
 * A dialog offering a phone number for password help. The number is read once from the call
 * button's own label when the dialog is built, and pressing the button opens the phone dialer with
 * it filled in rather than placing the call. Both buttons hide the dialog instead of dismissing
 * it.
 */
package cn.telvilia.certification.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.telvilia.certification.R;

public class ForgetPssWdDialog extends Dialog implements View.OnClickListener {

    private Button btnCallPhone;
    private LinearLayout tvReturnToLogin;
    private String phoneNum;

    public ForgetPssWdDialog(Context context) {
        super(context, R.style.Dialog_No_Title);
        setContentView(R.layout.dialog_forget_pwd);
        btnCallPhone = (Button) findViewById(R.id.callPhone);
        // Reading the label here keeps the number shown and the number dialed the same.
        phoneNum = btnCallPhone.getText().toString();
        btnCallPhone.setOnClickListener(this);
        tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);
        tvReturnToLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callPhone:
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
                getContext().startActivity(intent);
                hide();
                break;
            case R.id.tvReturnToLogin:
                hide();
                break;

        }
    }

}
