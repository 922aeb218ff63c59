/*
 * Builds one row per connect user of a session route and tracks a single selected index,
 * highlighted by background colour. Either button dismisses the dialog and passes the selected
 * user to the listener. Users are copied from the entity in the constructor and rows are created
 * in onCreate in the same order, so a row's index matches its user.
 */
package com.dorvorix.app.im.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.SessionRouteEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the candidates of a session route. One is chosen (the first at the start) and handed to
 * the listener by "继续咨询" or "联系客服".
 */
public class OnlineStatusDialog extends BaseDialog implements View.OnClickListener {

    private final List<SessionRouteEntity.ConnectUsersEntity> users = new ArrayList<>();
    private final List<TextView> rows = new ArrayList<>();
    /**
     * Index into both users and rows; select(0) sets it in onCreate, and it stays 0 when there are
     * no users.
     */
    private int selected;
    private OnOnlineStatusClickListener listener;

    public OnlineStatusDialog(Context context, SessionRouteEntity entity) {
        super(context);
        if (entity != null && entity.getConnectUsers() != null) {
            users.addAll(entity.getConnectUsers());
        }
    }

    public void setOnOnlineStatusClickListener(OnOnlineStatusClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_online_status);
        LinearLayout container = findViewById(R.id.ll_connect_users);
        for (int i = 0; i < users.size(); i++) {
            SessionRouteEntity.ConnectUsersEntity user = users.get(i);
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_choice, container, false);
            // The nickname is preferred, falling back to the user name when empty. A non-empty
            // group name is appended after two spaces, giving "nick  group".
            String name = TextUtils.isEmpty(user.getNickName()) ? user.getUserName() : user.getNickName();
            row.setText(TextUtils.isEmpty(user.getGroupName()) ? name : name + "  " + user.getGroupName());
            // The loop index is copied into a final local so that each row's lambda keeps its own
            // position.
            final int index = i;
            row.setOnClickListener(v -> select(index));
            container.addView(row);
            rows.add(row);
        }
        // With an empty list, select(0) only stores 0 and colours nothing.
        select(0);
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.btn_customer).setOnClickListener(this);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setBackgroundColor(i == index ? Color.parseColor("#EAF2FF") : Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the listener and empty-list check, so either button always closes
        // the dialog.
        dismiss();
        if (listener == null || users.isEmpty()) {
            return;
        }
        SessionRouteEntity.ConnectUsersEntity user = users.get(selected);
        // Any view other than btn_continue counts as the customer button; only these two buttons
        // register this listener.
        if (v.getId() == R.id.btn_continue) {
            listener.onContinueClick(user);
        } else {
            listener.onCustomerClick(user);
        }
    }

    public interface OnOnlineStatusClickListener {
        void onContinueClick(SessionRouteEntity.ConnectUsersEntity connectUsers);

        void onCustomerClick(SessionRouteEntity.ConnectUsersEntity connectUsers);
    }
}
