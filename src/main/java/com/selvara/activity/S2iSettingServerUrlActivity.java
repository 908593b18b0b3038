/*
 * Lists server addresses for the client to pick: three fixed entries (Live, Test, Dev) followed by
 * user-added "New:" entries read from GlobInfo, with the row matching the stored WEB_URL tinted
 * green. Picking a row stores its address in the config and in S2iClientManager; after a pick, or
 * when leaving through the back button, only the "New:" addresses are saved and
 * doClientInitRequest is called. onSuccess finishes the screen. onFailure, on a 401 with
 * auto-login on, clears the stored login and either opens the login screen or re-runs the init; on
 * anything else it closes. The add icon opens a dialog that appends a new row in memory.
 */
package com.selvara.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.trace.adapter.CommonAdapter;

import com.S2i.s2i.R;
import com.selvara.bean.ServerUrlBean;
import com.selvara.bean.ViewHolder;
import com.selvara.main.S2iClientManager;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器地址设置
 */
public class S2iSettingServerUrlActivity extends AbsBaseActivity implements View.OnClickListener {
    /**
     * Rows behind the list: indexes 0 to 2 are the fixed Live, Test and Dev entries from
     * buildDefaultServerUrls, and later indexes are "New:" entries; selection reads and saving
     * walks this same list.
     */
    private List<ServerUrlBean> serverUrls;
    /**
     * Set once onFailure has cleared the login after a 401 and re-issued doClientInitRequest;
     * onSuccess then finishes without the success toast. Reset on every init.
     */
    private boolean retriedAfterAuth = false;

    // 初始化
    private void init() {
        retriedAfterAuth = false;
        enableBackBtn();
        String string = getResources().getString(R.string.s2i_server_url); // 服务器地址
        setCustomTitle(string);
        ImageButton backButton = findViewById(R.id.navigation_btn_back); // 返回按钮
        backButton.setOnClickListener(this);
        ImageView imageView = findViewById(R.id.nacigation_img_refrush); // 添加按钮
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(this);
        // The add icon is set as the background so that the colour filter below acts on this
        // drawable.
        imageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.s2i_title_add));

        // 修改添加按钮颜色
        try {
            Drawable addIcon = imageView.getBackground();
            int titleColor = Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication));
            // The multiply part zeroes the RGB channels and the add part puts in titleColor, so
            // every pixel takes the title colour while keeping its alpha; the icon keeps its shape
            // and changes only its colour.
            addIcon.setColorFilter(new LightingColorFilter(0xFF000000, titleColor));
            imageView.setBackground(addIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageView.setAdjustViewBounds(true);
        ViewGroup.LayoutParams nl = imageView.getLayoutParams();
        // LayoutParams sizes are in pixels, so the icon is 60 by 60 px whatever the screen
        // density.
        nl.width = 60;
        nl.height = 60;
        imageView.setLayoutParams(nl);

        ListView listView = findViewById(R.id.urlistView); // 列表

        serverUrls = buildDefaultServerUrls();

        ToastUtil.showToast(String.valueOf(serverUrls.size()));

        CommonAdapter commonAdapter = new CommonAdapter<ServerUrlBean>(this, serverUrls, R.layout.s2i_server_url_item) {
            @Override
            public void convert(ViewHolder holder, final ServerUrlBean serverUrlBean, final int position) {
                holder.setText(R.id.itemTitle, serverUrlBean.Title);
                holder.setText(R.id.itemText, serverUrlBean.Text);

                // Only user-added rows show the delete control, and removeServerUrl also refuses
                // the three fixed titles.
                if (serverUrlBean.Title.equals("New:")) {
                    holder.getView(R.id.itemDelete).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.itemDelete).setVisibility(View.GONE);
                }

                // Marks the row whose address equals the stored WEB_URL, so after a pick the
                // chosen row is the green one on the next render.
                if (serverUrlBean.Text.equals(GlobInfo.getConfigValue("WEB_URL", ""))) {
                    int color = Color.parseColor(GlobInfo.getFrameLocalGreen(S2iClientManager.ThisApplication));
                    holder.getView(R.id.itemId).setBackgroundColor(color);
                } else {
                    holder.getView(R.id.itemId).setBackgroundColor(Color.TRANSPARENT);
                }

                // position is captured when the row is bound, so both handlers act on the index
                // the row had at that render.
                holder.setOnClickListener(R.id.itemLinearLayout, v -> selectServerUrl(position, v));
                holder.setOnClickListener(R.id.itemDelete, v -> removeServerUrl(position, v));
            }

            // 选中服务器地址
            private void selectServerUrl(int position, View v) {
                String url = serverUrls.get(position).Text;
                url = url.trim();
                if (TextUtils.isEmpty(url)) {
                    ToastUtil.showToast(getString(R.string.s2i_input_correct_url));
                } else if (!url.contains("http://") && !url.contains("https://")) {
                    ToastUtil.showToast(getString(R.string.s2i_input_correct_url));
                } else {
                    // The address goes both to the persisted config and to the live client manager
                    // before saveAndReinit starts the init request.
                    GlobInfo.setConfigValue("WEB_URL", url);
                    S2iClientManager.getInstance().setWebServiceUrl(url);
                    saveAndReinit();
                }
            }

            // 删除
            private void removeServerUrl(int position, View v) {
                String title = serverUrls.get(position).Title;
                if (title.equals("Live:") || title.equals("Test:") || title.equals("Dev:")) {
                    ToastUtil.showToast("系统信息不可删除");
                } else {
                    // Removes the row from the adapter's own list and redraws; nothing is
                    // persisted until saveAndReinit runs.
                    this.dataList.remove(position);
                    this.notifyDataSetChanged();
                }
            }
        };
        listView.setAdapter(commonAdapter);
    }

    private List<ServerUrlBean> buildDefaultServerUrls() {
        List<ServerUrlBean> list = new ArrayList<>();

        ServerUrlBean item = new ServerUrlBean();
        item.Title = "Live:";
        String liveUrl = GlobInfo.getWebServiceUrl(this);
        // Live shows the current web service address, but falls back to the fixed live address
        // when none is set or when it equals the Test address, so Live and Test never show the
        // same text.
        if (TextUtils.isEmpty(liveUrl) || "https://dec.scanservice.example/api/svc".equals(liveUrl)) {
            liveUrl = "https://svc5.scanservice.example/api/svc";
        }
        item.Text = liveUrl;
        list.add(item);

        ServerUrlBean item1 = new ServerUrlBean();
        item1.Title = "Test:";
        item1.Text = "https://dec.scanservice.example/api/svc";
        list.add(item1);

        ServerUrlBean item2 = new ServerUrlBean();
        item2.Title = "Dev:";
        item2.Text = "http://dev.svc.scanservice.example/api/svc";
        list.add(item2);

        // Saved custom addresses follow the fixed three; a null or empty saved list adds nothing.
        // Each entry is trimmed, as saveServerUrlList trims them when storing.
        List<String> craftUrls = GlobInfo.getServerUrlList();
        if (craftUrls != null && craftUrls.size() > 0) {
            for (int i = 0; i < craftUrls.size(); i++) {
                ServerUrlBean item3 = new ServerUrlBean();
                item3.Title = "New:";
                item3.Text = craftUrls.get(i).trim();
                list.add(item3);
            }
        }
        return list;
    }

    // 页面关闭
    private void closeActivity() {
        finish();
    }

    // 保存地址和重新初始化
    private void saveAndReinit() {
        // Saving comes first so the stored list is current before the init request. The screen
        // closes later, from onSuccess or onFailure.
        saveServerUrlList(serverUrls);
        doClientInitRequest();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navigation_btn_back) {
            // Back does not finish directly: it saves and re-inits, and the result callbacks close
            // the screen.
            saveAndReinit();
        } else if (v.getId() == R.id.nacigation_img_refrush) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.s2i_dialog_modify_url, new LinearLayout(this), false);
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog_uvc).create();
            EditText editText = new EditText(this);
            // The dialog is shown before setContentView so that its window exists; the inflated
            // layout then replaces the EditText given to setView.
            dialog.setView(editText);
            dialog.show();
            dialog.setContentView(view);//view为dialog设置的布局
            dialog.setCanceledOnTouchOutside(false);//触摸对话框外部时不关闭
            EditText modify_et_url = view.findViewById(R.id.modify_et_url);
            // Pre-filled with the current web service address so the user can edit it into a new
            // one.
            modify_et_url.setText(S2iClientManager.getWebServiceUrl());

            Button modify_tip_btn_ok = view.findViewById(R.id.modify_tip_btn_ok);
            Button modify_tip_btn_cancel = view.findViewById(R.id.modify_tip_btn_cancel);

            modify_tip_btn_cancel.setOnClickListener(v1 -> dismissDialog(dialog, v1));

            //确定按钮的点击事件
            modify_tip_btn_ok.setOnClickListener(v12 -> saveNewServerUrl(modify_et_url, dialog, v12));
        }
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    // 保存新的url
    private void saveNewServerUrl(EditText modify_et_url, AlertDialog dialog, View v) {
        // Same checks as selectServerUrl. A valid entry is appended as "New:" in memory only, then
        // the list redraws and the dialog closes; an invalid entry keeps the dialog open and shows
        // a hint.
        String url = modify_et_url.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showToast(getString(R.string.s2i_input_correct_url));
        } else if (!url.contains("http://") && !url.contains("https://")) {
            ToastUtil.showToast(getString(R.string.s2i_input_correct_url));
        } else {
            ServerUrlBean item = new ServerUrlBean();
            item.Title = "New:";
            item.Text = url;
            serverUrls.add(item);
            ((BaseAdapter) ((ListView) findViewById(R.id.urlistView)).getAdapter()).notifyDataSetChanged();
            dialog.dismiss();
            ToastUtil.showToast("保存成功");
        }
    }

    // 只保存新的url
    private void saveServerUrlList(List<ServerUrlBean> serverUrls) {
        // Only "New:" rows are stored, trimmed and in list order, because buildDefaultServerUrls
        // rebuilds the fixed entries each time. A null or empty list leaves the saved list
        // untouched.
        if (serverUrls != null && serverUrls.size() > 0) {
            List<String> craftUrls = new ArrayList<>();
            for (int i = 0; i < serverUrls.size(); i++) {
                ServerUrlBean item = serverUrls.get(i);
                if (item.Title.equals("New:")) {
                    craftUrls.add(item.Text.trim());
                }
            }
            GlobInfo.saveServerUrlList(craftUrls);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 如果不想让屏幕旋转需要添加这句话
        setContentView(R.layout.activity_s2i_setting_server_url);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(Object o) {
        super.onSuccess(o);
        if (!retriedAfterAuth) {
            ToastUtil.showToast("更新成功");
        }
        finish();
    }

    @Override
    public void onFailure(int tag, String s) {
        // Worked case: with auto-login on, a first 401 clears the token, role, user id and the
        // auto-login flag. A second 401 then finds the flag false and takes the closeActivity
        // branch, so the init is retried at most once.
        boolean flag = GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
        if (flag && tag == 401) {
            GlobInfo.setConfigValue(GlobInfo.USER_AUTO_LOGIN, false);
            GlobInfo.setConfigValue(GlobInfo.USER_TOKEN, "");
            GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 0);
            GlobInfo.setConfigValue("userId", "");
            // In forced-login mode the login screen opens and this screen stays. Outside SDK mode
            // the login screen is told this is a first login that comes from the server address
            // screen.
            if (Constants.isForceLogin()) {
                Intent intent = new Intent(this, S2iLoginActivity.class);
                boolean isSdk = GlobInfo.getConfigValue("S2iSDK", S2iClientManager.SDK);
                if (!isSdk) {
                    intent.putExtra("firstLogin", true);
                    intent.putExtra("fromServerUrl", true);
                }
                startActivity(intent);
            } else {
                doClientInitRequest();
                retriedAfterAuth = true;
            }
        } else {
            closeActivity();
        }
    }
}
