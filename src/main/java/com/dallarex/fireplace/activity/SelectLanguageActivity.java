/*
 * Shows the available display languages and applies the one the user taps. Names come from the
 * language string array and are paired by index with LanguageUtils.locales. The entry whose
 * language matches the stored "display_language" preference, or the system language when none is
 * stored, starts selected. A tap saves and applies the new language, recreates this screen, and
 * broadcasts "recreate" locally so other registered screens can rebuild too.
 */
package com.dallarex.fireplace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.dallarex.element4.R;
import com.dallarex.fireplace.adapter.LanguageListAdapter;
import com.dallarex.fireplace.bean.LanguageItem;
import com.dallarex.fireplace.utils.LanguageUtils;
import com.dallarex.fireplace.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageActivity extends BaseActivity implements LanguageListAdapter.ItemClickListener {
    private LanguageListAdapter adapter;

    /**
     * LanguageUtils.locales must hold at least as many entries as the name array, because entry i
     * of each is read together. Matching uses the language code only, so locales that differ only
     * by country would all be marked selected.
     */
    private void loadLanguages() {
        List<LanguageItem> languages = new ArrayList<>();
        String[] nameArray = getResources().getStringArray(R.array.language);
        ArrayList<Locale> localeList = LanguageUtils.locales;
        String curLang = (String) PreferenceUtils.get(context,
                "display_language", Locale.getDefault().getLanguage());
        for (int i = 0, len = nameArray.length; i < len; i++) {
            Locale locale = localeList.get(i);
            LanguageItem item = new LanguageItem(nameArray[i], locale);
            if (TextUtils.equals(locale.getLanguage(), curLang)) {
                item.setSelected(true);
            }
            languages.add(item);
        }
        adapter.setData(languages);
    }

    private void initRecyclerView() {
        setupTitleToolbar(getString(R.string.title_select_language));
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new LanguageListAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);
        initRecyclerView();
        loadLanguages();
    }

    @Override
    public void onItemClick(int position, View view) {
        // Selection is exclusive: the tapped item is marked, saved and applied, and every other
        // item is cleared before the adapter refreshes.
        List<LanguageItem> languages = adapter.getData();
        for (int i = 0, len = languages.size(); i < len; i++) {
            LanguageItem item = languages.get(i);
            if (position == i) {
                item.setSelected(true);
                PreferenceUtils.put(context, "display_language", item.getLocale().getLanguage());
                LanguageUtils.setLanguage(getApplicationContext(), item.getLocale().getLanguage());
                recreate();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("recreate"));
            } else {
                item.setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
