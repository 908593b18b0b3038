/*
 * Account and safety screen that shows the logged-in name in the field matching the stored login
 * type and opens the account-cancellation web page. The result launcher is registered in onCreate,
 * before the activity starts. A RESULT_OK from the cancellation page is passed back to this
 * screen's caller, and then this screen closes.
 */
package com.selvara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;

public class S2iAccountSafetyActivity extends AbsBaseActivity {
    private ActivityResultLauncher<Intent> resultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_account_safety);
        enableBackBtn();
        setCustomTitle(getString(R.string.s2i_account_and_safety));
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLauncherResult);
        initAccountInfo();
    }

    /**
     * Any other result code, for example from a back press on the cancellation page, leaves this
     * screen open.
     */
    private void onLauncherResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onCancelAccountClick(View view) {
        Intent intent = new Intent(this, S2iCancelAccountWebActivity.class);
        resultLauncher.launch(intent);
    }

    private void initAccountInfo() {
        findViewById(R.id.tv_cancel_account).setOnClickListener(this::onCancelAccountClick);

        TextView tvUsername = findViewById(R.id.tv_username);
        TextView tvPhone = findViewById(R.id.tv_phone);
        TextView tvWechat = findViewById(R.id.tv_wechat);

        // Login type 1 fills the phone field and 2 fills the WeChat field; any other value,
        // including the default 0, fills the username field. The other two fields keep their
        // layout text.
        int loginType = GlobInfo.getConfigValue("login_type", 0);
        switch (loginType) {
            case 1:
                tvPhone.setText(GlobInfo.setLoginNameByLoginType(true));
                break;
            case 2:
                tvWechat.setText(GlobInfo.setLoginNameByLoginType(true));
                break;
            default:
                tvUsername.setText(GlobInfo.setLoginNameByLoginType(true));
                break;
        }
    }

}
