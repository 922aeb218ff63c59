package com.dorvorix.app.im;

import android.text.TextUtils;

import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.SessionsDate;

/**
 * Titles and the default toolbar style of the IM screens.
 */
public class BTR_IM_UI {

    private static ToolBarStyle toolBarStyle = new ToolBarStyle();

    /**
     * The default style, used by screens whose intent carries none. Never null.
     */
    public static ToolBarStyle getToolBarStyle() {
        return toolBarStyle;
    }

    public static void setToolBarStyle(ToolBarStyle style) {
        toolBarStyle = style != null ? style : new ToolBarStyle();
    }

    /**
     * The chat title: the contact's group display name, else its latest session's group or
     * organization name, else the queue's group, else the peer's names. "" when none is known.
     */
    public static String getBtrSessionTitle(BtrRecentContact contact) {
        if (contact == null) {
            return "";
        }
        SessionsDate latest = contact.getLatestSession();
        CurrentQueue queue = contact.getCurrentQueue();
        return firstNonEmpty(contact.getGroupShowName(),
                latest != null ? latest.getGroupShowName() : null,
                latest != null ? latest.getToOrganizationName() : null,
                contact.getGroupName(),
                queue != null ? queue.getGroupShowName() : null,
                queue != null ? queue.getTargetOrgName() : null,
                queue != null ? queue.getTargetGroupName() : null,
                latest != null ? latest.getUserShowName() : null,
                contact.getToNickName());
    }

    /**
     * Fallback title of the evaluation dialog: who served the session.
     */
    public static String getBtrEvaluateTitle(SessionsDate session) {
        if (session == null) {
            return "";
        }
        return firstNonEmpty(session.getUserShowName(), session.getGroupShowName(), session.getToOrganizationName());
    }

    private static String firstNonEmpty(String... names) {
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return "";
    }
}
