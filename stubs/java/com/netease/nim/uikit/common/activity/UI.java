// Stand-in for NetEase NIM UI kit's UI: the AppCompat base activity of the kit's screens. It binds a
// Toolbar as the action bar (setToolBar), lets Activity.setTitle change the toolbar title and
// offers a generic findView.
package com.netease.nim.uikit.common.activity;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.netease.nim.uikit.api.wrapper.NimToolBarOptions;

public class UI extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Makes the Toolbar with this id the action bar, with the options' title (titleString, else
     * titleId) and, when NimToolBarOptions.NAVIGATE_ID is set, a navigation icon that finishes the
     * activity.
     */
    public void setToolBar(int toolBarId, NimToolBarOptions options) {
        toolbar = findViewById(toolBarId);
        // Titled before it becomes the action bar, so the activity's label does not replace the title.
        if (!TextUtils.isEmpty(options.titleString)) {
            toolbar.setTitle(options.titleString);
        } else if (options.titleId > 0) {
            toolbar.setTitle(options.titleId);
        }
        setSupportActionBar(toolbar);
        if (NimToolBarOptions.NAVIGATE_ID > 0) {
            toolbar.setNavigationIcon(NimToolBarOptions.NAVIGATE_ID);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public <T extends View> T findView(int resId) {
        return findViewById(resId);
    }
}
