package com.dorvorix.app.im.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.nim.uikit.common.activity.UI;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.question.QuestionListActivity;

/**
 * 最近联系人: the screen BTR_IM.openRecentContactsActivity opens. Its menu is the one named by the
 * ACTIVITY_MENU_ID extra; a tap on a contact opens that contact's chat.
 */
public class RecentContactsActivity extends UI {
    public static final String ACTIVITY_MENU_ID = "ACTIVITY_MENU_ID";

    public static void start(Context context, Intent extras) {
        Intent intent = new Intent(context, RecentContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_contacts);
        setToolBar(R.id.toolbar, BTR_IM_UI.getToolBarStyle());
        setTitle("最近联系人");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = getIntent().getIntExtra(ACTIVITY_MENU_ID, 0);
        if (menuId != 0) {
            getMenuInflater().inflate(menuId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.question_btn) {
            QuestionListActivity.start(this, getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
