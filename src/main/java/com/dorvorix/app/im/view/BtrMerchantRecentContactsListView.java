/*
 * A RecyclerView that keeps its own list of recent contacts and fills it from BTR_IMService's
 * merchant recent-session stream whenever the view is attached to a window or refresh is called.
 * The inner adapter reads that same list, so each reload clears and refills it, then notifies the
 * adapter. Each row shows the session title and a state derived from the contact. A tap routes to
 * one of three chat activities.
 */
package com.dorvorix.app.im.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The merchant's recent contacts, loaded from BTR_IMService each time the list is shown. A tap
 * opens that contact's chat.
 */
public class BtrMerchantRecentContactsListView extends RecyclerView {
    /**
     * Backing list of the adapter; refresh replaces its whole content in one step before
     * notifying.
     */
    private final List<BtrRecentContact> contacts = new ArrayList<>();

    public BtrMerchantRecentContactsListView(Context context) {
        this(context, null);
    }

    public BtrMerchantRecentContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new ContactAdapter());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloading on every attach means a list that comes back on screen shows current sessions.
        refresh();
    }

    /**
     * Reloads the contacts; without a login there are none to load.
     */
    public void refresh() {
        if (BTR_IM.getLoginInfo() == null) {
            return;
        }
        // Only a success callback is given, so the list changes only when a result arrives; until
        // then the previous rows stay visible.
        BTR_IMService.getMerchantClientRecentSession().subscribe(list -> {
            contacts.clear();
            contacts.addAll(list);
            getAdapter().notifyDataSetChanged();
        });
    }

    /**
     * Returns the live list rather than a copy, so a caller's edits reach the rows only after the
     * adapter is next notified.
     */
    public List<BtrRecentContact> getContacts() {
        return contacts;
    }

    private void openChat(BtrRecentContact contact) {
        // Organization type 6 takes precedence over the app flag, so such a contact opens
        // BtrFSP2PMessageActivity in every app. Otherwise "merchant" builds use
        // BtrMP2PMessageActivity and all others use BtrP2PMessageActivity.
        if (contact.getOrganizationType() == 6) {
            BtrFSP2PMessageActivity.start(getContext(), contact);
        } else if (BTR_IM.APP_FLAG.equals("merchant")) {
            BtrMP2PMessageActivity.start(getContext(), contact);
        } else {
            BtrP2PMessageActivity.start(getContext(), contact);
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_contact, parent, false);
            // A plain anonymous holder is enough, because binding looks views up by id on itemView
            // each time.
            return new RecyclerView.ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BtrRecentContact contact = contacts.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_contact_title)).setText(BTR_IM_UI.getBtrSessionTitle(contact));
            // A current session wins over a current queue: a contact with both shows "会话中", and
            // one with neither shows "已结束".
            String state = contact.getCurrentSession() != null ? "会话中" : (contact.getCurrentQueue() != null ? "排队中" : "已结束");
            ((TextView) holder.itemView.findViewById(R.id.tv_contact_state)).setText(state);
            // The listener is set again on every bind, so a recycled row opens the contact now at
            // its position.
            holder.itemView.setOnClickListener(v -> openChat(contact));
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }
    }
}
