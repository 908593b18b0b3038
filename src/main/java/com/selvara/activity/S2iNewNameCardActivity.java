/*
 * Shows a decoded business card as a list. The nanogrid data is split on commas into a company, a
 * name with head image and romanised name, and phone and email entries. onCreate runs loadCards
 * after the parent's creation; loadCards fills cards and attaches an adapter to the list set up in
 * initViews. The entry's button icon decides what a tap does: a phone entry opens the dialler and
 * an email entry opens a mail app.
 */
package com.selvara.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.github.promeg.pinyinhelper.Pinyin;
import com.selvara.adapterData.NameCardData;
import com.selvara.util.DisplayUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ToastUtil;
import com.selvara.view.decoration.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class S2iNewNameCardActivity  extends S2iDecodeBaseActivity {

    private RecyclerView recyclerView;

    /**
     * The phone icon dials the entry's detail and the email icon writes to it; any other entry
     * does nothing on tap.
     */
    private void onCardClick(View view, int position) {
        NameCardData data = cards.get(position);
        if(data.getButtonImage() == R.drawable.s2i_icon_card_phone) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.getDetail()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch(ActivityNotFoundException activityNotFoundException) {
                // no dialer on this device; nothing to open
            }
        }
        else if(data.getButtonImage() == R.drawable.s2i_icon_card_email) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + data.getDetail()));
                startActivity(intent);
            }
            catch(ActivityNotFoundException activityNotFoundException) {
                // A failed dial stays silent, but a missing mail app is reported with a toast.
                ToastUtil.showToast(R.string.s2i_no_mail_android);
            }
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_s2i_name_card);
        setCustomTitle(getString(R.string.s2i_security_card));
        enableBackBtn();
        setBackButtonColor(Color.parseColor(GlobInfo.getTitleTextColor(this)));

        recyclerView = findViewById(R.id.rv_card_list);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // Dividers are inset 20 dp and are drawn under the last card too.
            recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                    .margin(DisplayUtil.dpToPx(this, 20.0F))
                    .showLastDivider()
                    .colorResId(R.color.line_divider)
                    .build());
        }
    }

    /**
     * Filled by loadCards; click positions index into it, so it must match the adapter's list.
     */
    private List<NameCardData> cards;

    protected void loadCards() {
        // The parent's initState runs first, then cards is rebuilt from scratch.
        super.initState();
        cards = new ArrayList<>();

        if (decodeResponse.getNanogrid() != null) {
            String data = decodeResponse.getNanogrid().getData();
            if (!TextUtils.isEmpty(data)) {
                // Fields are positional. With four parts "A,B,C,D", cards end as name B, company
                // A, phone C, email D. With six parts, parts 2 and 3 become blank cards, and parts
                // 4 and 5 give phone and email. Parts past index 5 also become blank cards, and a
                // single part gives just the company.
                String[] parts = data.split(",");
                for (int i = 0; i < parts.length; ++i) {
                    NameCardData cardData = new NameCardData();
                    switch (i) {
                        case 0:
                            cardData.setTitle(getString(R.string.s2i_company));
                            cardData.setDetail(parts[i]);
                            break;
                        case 1:
                            // The head image is the system image path chosen by loadSystemImage
                            // for this decode.
                            loadSystemImage(true);
                            cardData.setHeadImageUrl(systemImagePath);
                            cardData.setName(parts[i]);
                            if (!TextUtils.isEmpty(cardData.getName())) {
                                // The empty separator joins the pinyin syllables with nothing in
                                // between.
                                String pinyin = Pinyin.toPinyin(cardData.getName(), "");
                                cardData.setEnglishName(pinyin);
                            }
                            // the name card goes first, ahead of the company entry
                            cards.add(cardData);
                            // Swaps positions 0 and 1; the company card is always at 0 here
                            // because part 0 was handled first. continue skips the shared add
                            // below.
                            Collections.swap(cards, i - 1, i);
                            continue;
                        case 2:
                            // Only a four-part string treats parts 2 and 3 as phone and email;
                            // otherwise they stay blank cards.
                            if (parts.length == 4) {
                                cardData.setTitle(getString(R.string.s2i_tel));
                                cardData.setDetail(parts[i]);
                                cardData.setButtonImage(R.drawable.s2i_icon_card_phone);
                            }
                            break;
                        case 3:
                            if (parts.length == 4) {
                                cardData.setTitle(getString(R.string.s2i_email));
                                cardData.setDetail(parts[i]);
                                cardData.setButtonImage(R.drawable.s2i_icon_card_email);
                            }
                            break;
                        case 4:
                            cardData.setTitle(getString(R.string.s2i_tel));
                            cardData.setDetail(parts[i]);
                            cardData.setButtonImage(R.drawable.s2i_icon_card_phone);
                            break;
                        case 5:
                            cardData.setTitle(getString(R.string.s2i_email));
                            cardData.setDetail(parts[i]);
                            cardData.setButtonImage(R.drawable.s2i_icon_card_email);
                            break;
                    }
                    // Each pass except the name's adds one card here, so after part i cards holds
                    // i + 1 entries.
                    if (cards.size() <= i) {
                        cards.add(cardData);
                    }
                }
            }

        }
        NameCardAdapter cardAdapter = new NameCardAdapter(this, cards);
        cardAdapter.setOnItemClickListener((v, position) -> onCardClick(v, position));
        // Without the list view nothing is shown, though cards is still built.
        if (recyclerView != null)
            recyclerView.setAdapter(cardAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadCards reads decodeResponse and recyclerView, so it comes after super.onCreate.
        loadCards();
    }
}
