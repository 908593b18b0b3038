/*
 * Lists the open-source licences bundled as a JSON array in the app assets, and opens a licence's
 * link in S2iWebViewActivity when its row is tapped. onCreate sets the layout, finds the list and
 * sets the title in init, then loads and shows the licences. The click listener is attached last,
 * and its positions index the licenses list that showLicenses filled.
 */
package com.selvara.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.google.gson.Gson;
import com.selvara.bean.OpenSourcesLicense;
import com.selvara.main.S2iClientManager;
import com.selvara.util.FileUtil;
import com.selvara.util.GlobInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class S2iOpenSourceLicensesActivity extends AbsBaseActivity implements View.OnClickListener{
    ListView licenseList;
    private TextView nameView;
    private TextView licenseView;
    private  List<OpenSourcesLicense> licenses = new ArrayList<>();

    private void init(){
        enableBackBtn();
        licenseList = findViewById(R.id.openSourceLicenses);
        findViewById(R.id.navigation_btn_back);
        setCustomTitle(getString(R.string.s2i_open_licenses));
    }

    /**
     * Reads openResourceLicenses.json from assets and parses it with Gson as an array. A read
     * failure is logged and leaves the string empty, which yields an empty list. The list from
     * Arrays.asList has a fixed size.
     */
    private List<OpenSourcesLicense>  readLicenses(){
        String strResponse = "";
        try {
            strResponse = FileUtil.readStreamToString( this.getAssets().open("openResourceLicenses.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (strResponse.equals("")) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();

        OpenSourcesLicense[] data = gson.fromJson(strResponse, OpenSourcesLicense[].class);

        return Arrays.asList(data);
    }

    private void showLicenses(){
        licenses = readLicenses();
        // The row count follows licenses, and each row shows that licence's name and licence text.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return licenses.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                LayoutInflater inflater = getLayoutInflater();
                // A recycled row is reused. Otherwise one is inflated with a throwaway
                // LinearLayout as parent, which supplies layout params without attaching the view.
                if(convertView == null){
                    view = inflater.inflate(R.layout.s2i_open_sources_liscense_item,new  LinearLayout(getBaseContext()),false);

                }else{
                    view = convertView;
                }
                // The theme colour is read again for every row; names stay black and the licence
                // text takes the theme colour.
                int themeColor = Color.parseColor(GlobInfo.getThemeColor(S2iClientManager.ThisApplication));
                nameView = (TextView) view.findViewById(R.id.openLicensesName);
                nameView.setText(licenses.get(position).getName());
                nameView.setTextColor(Color.BLACK);
                licenseView = view.findViewById(R.id.openLicense);
                licenseView.setText(licenses.get(position).getLicense());
                licenseView.setTextColor(themeColor);
                return view;
            }
        };
        licenseList.setAdapter(adapter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_open_source_licenses_view);
        init();
        showLicenses();
        licenseList.setOnItemClickListener((parent, view, position, id) -> onLicenseClick(parent, view, position, id));
    }

    private void onLicenseClick(AdapterView parent, View view, int position, long id) {
        openLicenseWebPage(licenses.get(position).getName(),licenses.get(position).getLink());
    }

    /**
     * The web view gets the licence name as its title, the link as its URL, and "yes" for the
     * usetitle extra.
     */
    protected void openLicenseWebPage(String name,String url) {
        Intent intent = new Intent(this, S2iWebViewActivity.class);
        intent.putExtra("webSiteTitle", name);
        intent.putExtra("webSiteUrl", url);
        intent.putExtra("usetitle", "yes");
        startActivity(intent);
    }
    @Override
    public void onClick(View v) {

    }
}
