/*
 * Fetches chat session data from the web service and turns it into BtrRecentContact lists, then
 * opens the one-to-one chat screen for a group. The four recent-session builders share one
 * pipeline. Each runs the request on the io scheduler and turns errors into an empty response. It
 * then merges history and current sessions into one contact per key, fills display names, orders
 * active contacts first through sortedRecentContactList, and delivers the list on the main thread.
 * getUserCurrentQueue attaches queue entries to a list those builders produced, and the
 * startBtrP2PMessageActivity methods chain a recent-session fetch, a merchant-name lookup and a
 * second recent-session request before starting the chat activity.
 */
package com.dorvorix.app.im;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.uikit.business.session.emoji.StickerManager;
import com.netease.nim.uikit.business.session.emoji.UrlStickerItem;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.main.helper.UnreadMessageCountHelper;
import com.dorvorix.app.im.preference.Preferences;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.utils.LoadingUtil;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.RecentSession;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.dorvorix.app.im.webservice.response.SystemAccountData;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so callers use the class directly and the two public fields are shared
 * across the whole process.
 */
public class BTR_IMService {
    /**
     * Account from the last querySystemAccount answer that carried a model; null until then, and
     * within this class written only there.
     */
    public static String systemAccount = null;
    /**
     * Flag from the same querySystemAccount answer as systemAccount; false until such an answer
     * arrives.
     */
    public static boolean queueCachedOpen = false;
    private static Object lock = new Object();

    /**
     * Returns the service request unchanged: no scheduler or error handling is added, so the
     * caller picks the threads and handles failures.
     */
    public static Single<ResponseData<BtrOriginationTypeEntity>> queryAccountByAccId() {
        return WebService.getService().queryAccountByAccId();
    }

    /**
     * Builds the recent-contact list from one recent-session request. History and current sessions
     * are merged into one contact per key, and display names are filled from each contact's latest
     * session. The result is ordered active-first by sortedRecentContactList. The request and the
     * merge run on the io scheduler; subscribers receive the list on the main thread.
     */
    public static Single<List<BtrRecentContact>> getClientRecentSession() {
        // The operators apply top to bottom. subscribeOn below starts the request on io, and
        // observeOn(io) keeps the error fallback and the whole merge off the main thread. The last
        // observeOn moves only the finished list to the main thread, so subscribers may touch
        // views directly.
        return
                WebService.getService().getClientRecentSessionWithName()
                        .observeOn(Schedulers.io())
                        .onErrorReturn(new Function<Throwable, ResponseData<RecentSession>>() {
                            @Override
                            public ResponseData<RecentSession> apply(Throwable throwable) throws Exception {
                                // Any request error becomes a fresh ResponseData, so the Single
                                // does not fail at this point; the fallback then meets the same
                                // check in flatMap as a real server answer.
                                ResponseData<RecentSession> recentSessionResponseData = new ResponseData<>();
                                return recentSessionResponseData;
                            }
                        })
                        .flatMap(new Function<ResponseData<RecentSession>, SingleSource<List<BtrRecentContact>>>() {
                            @Override
                            public SingleSource<List<BtrRecentContact>> apply(ResponseData<RecentSession> result) throws Exception {

                                // Only a successful answer with a model is merged; anything else,
                                // including the error fallback when it fails this check, falls
                                // through to the empty list at the end.
                                if (result != null && result.isSuccess() && result.getModel() != null) {
                                    List<SessionsDate> historyList = result.getModel().getHistorySessions();
                                    if (historyList != null && !historyList.isEmpty()) {
                                        // History is ordered by ascending end time before merging,
                                        // so each contact receives its history sessions oldest
                                        // first; for example end times 300, 100, 200 are added as
                                        // 100, 200, 300. The sort reorders the model's own list.
                                        Collections.sort(historyList, new Comparator<SessionsDate>() {
                                            @Override
                                            public int compare(SessionsDate o1, SessionsDate o2) {
                                                int result = Long.compare(o1.getEndTime(), o2.getEndTime());
                                                return result;
                                            }
                                        });
                                    }

                                    // One contact per key. Account-keyed sessions use the String
                                    // from accountKey and group-keyed ones use the group id; a
                                    // String key never equals a numeric one, so an account entry
                                    // and a group entry never share a contact.
                                    Map<Object, BtrRecentContact> sessionMap = new HashMap<>();
                                    if (historyList != null) {
                                        for (SessionsDate sessionsDate : historyList) {
                                            // A nonzero target group id marks a group session,
                                            // whose key depends on the stored organization type; a
                                            // group id of zero sends the session to the
                                            // account-keyed branch below.
                                            if (sessionsDate.getToGroupId() != 0) {
                                                // Read from preferences for each group session, not
                                                // from the response. Types 1 and 6 key group
                                                // sessions by account, so two accounts in one group
                                                // become two contacts. Any other type keys by group
                                                // id, so all accounts of a group collapse into one
                                                // contact.
                                                int organizationType = Preferences.getOrganizationType("organizationType");
                                                Log.e("Tag","organizationType="+organizationType);
                                                BtrRecentContact itemContact;
                                                if (organizationType == 1 || organizationType == 6) {
                                                    // This lookup and the put below must follow the same
                                                    // key rule, or a second session with the same key
                                                    // would start a new contact and split its history.
                                                    itemContact = sessionMap.get(accountKey(sessionsDate));
                                                } else {
                                                    itemContact = sessionMap.get(sessionsDate.getToGroupId());
                                                }
                                                // The first session for a key creates the contact;
                                                // later ones with the same key reuse it.
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    if (organizationType == 1 || organizationType == 6) {
                                                        sessionMap.put(accountKey(sessionsDate), itemContact);
                                                    } else {
                                                        sessionMap.put(sessionsDate.getToGroupId(), itemContact);
                                                    }
                                                }
                                                // The contact takes the response-level origination
                                                // type, not the preference value used for keying;
                                                // the final pass below sets it again for every
                                                // contact.
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                // Because of the earlier sort, repeated calls for
                                                // one contact arrive in ascending end-time order.
                                                itemContact.addHistorySessions(sessionsDate);
                                            } else {
                                                // Sessions without a group id always key by account,
                                                // whatever the organization type, so they can merge
                                                // with group sessions that types 1 and 6 also keyed
                                                // by account.
                                                BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    sessionMap.put(accountKey(sessionsDate), itemContact);
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                itemContact.addHistorySessions(sessionsDate);
                                            }
                                        }
                                    }

                                    // Current sessions are merged after history, so they join
                                    // contacts that history created under the same key. They are
                                    // not sorted first, and a key with several current sessions
                                    // passes each one to setCurrentSession in list order.
                                    List<SessionsDate> currentList = result.getModel().getCurrentSessions();
                                    if (currentList != null && !currentList.isEmpty()) {
                                        for (SessionsDate sessionsDate : currentList) {
                                            // Same keying rule as the history loop, so a current
                                            // session lands on the contact that holds history
                                            // under the same key.
                                            if (sessionsDate.getToGroupId() != 0) {
                                                int organizationType = Preferences.getOrganizationType("organizationType");
                                                BtrRecentContact itemContact;
                                                if (organizationType == 1 || organizationType == 6) {
                                                    itemContact = sessionMap.get(accountKey(sessionsDate));
                                                } else {
                                                    itemContact = sessionMap.get(sessionsDate.getToGroupId());
                                                }
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    if (organizationType == 1 || organizationType == 6) {
                                                        sessionMap.put(accountKey(sessionsDate), itemContact);
                                                    } else {
                                                        sessionMap.put(sessionsDate.getToGroupId(), itemContact);
                                                    }
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                // Marks the contact as active:
                                                // sortedRecentContactList puts every contact with a
                                                // current session ahead of history-only ones.
                                                itemContact.setCurrentSession(sessionsDate);
                                            } else {
                                                // Account-keyed current session; with a null or
                                                // empty target it joins the shared "0" contact from
                                                // accountKey.
                                                BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    sessionMap.put(accountKey(sessionsDate), itemContact);
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                itemContact.setCurrentSession(sessionsDate);
                                            }
                                        }
                                    }
                                    // Maps target group ids to names; used below only through each
                                    // contact's latest session.
                                    Map<Long, String> targetNameMap = result.getModel().getTargetNameMap();
                                    List<BtrRecentContact> sortList = new ArrayList<>();
                                    // HashMap values come in no defined order;
                                    // sortedRecentContactList imposes the time-based order shown
                                    // to users.
                                    Collection<BtrRecentContact> itemContactList = sessionMap.values();
                                    for (BtrRecentContact itemContact : itemContactList) {
                                        // Contacts take their display names from getLatestSession;
                                        // a contact for which it returns null keeps none of these
                                        // names and gets no nick name or group name below either.
                                        if (itemContact.getLatestSession() != null) {
                                            itemContact.setToOrganizationName(itemContact.getLatestSession().getToOrganizationName());
                                            itemContact.setGroupShowName(itemContact.getLatestSession().getGroupShowName());
                                            itemContact.setUserShowName(itemContact.getLatestSession().getUserShowName());
                                        }

                                        // Every contact gets the same response-level origination
                                        // type and group id, overwriting the values set during
                                        // merging.
                                        itemContact.setOrganizationType(result.getModel().getOriginationType());
                                        itemContact.setGroupId(result.getModel().getGroupId());
                                        // A group name wins over a nick name. Example: with a map
                                        // of 42 to Shop, a latest session targeting group 42 gets
                                        // the group name Shop. Target group 7, or an empty name
                                        // for 42, falls back to the session's nick name.
                                        if (targetNameMap != null && !targetNameMap.isEmpty() && itemContact.getLatestSession() != null) {
                                            String targetName = targetNameMap.get(itemContact.getLatestSession().getToGroupId());
                                            if (!TextUtils.isEmpty(targetName)) {
                                                itemContact.setGroupName(targetName);
                                            } else {
                                                itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                            }
                                        } else if (itemContact.getLatestSession() != null) {
                                            itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                        }
                                        sortList.add(itemContact);
                                    }
                                    // A non-empty list is replaced by the new list from
                                    // sortedRecentContactList; an empty one is emitted as is.
                                    return Single.just(!sortList.isEmpty() ? sortedRecentContactList(sortList) : sortList);
                                }
                                // Unsuccessful answers, a missing model, or the error fallback
                                // when it fails the check above all emit a new empty, mutable
                                // list.
                                return Single.just(new ArrayList<BtrRecentContact>());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same request, fallback, naming and ordering as getClientRecentSession, but every session is
     * keyed by account through accountKey, with no group-id keys and no preference lookup. Each
     * target account is therefore one contact even when several share a group, and a group session
     * with a null or empty target joins the "0" contact.
     */
    public static Single<List<BtrRecentContact>> getMerchantClientRecentSession() {
        // Threading matches getClientRecentSession: request and merge on io, the finished list on
        // the main thread.
        return
                WebService.getService().getClientRecentSessionWithName()
                        .observeOn(Schedulers.io())
                        .onErrorReturn(new Function<Throwable, ResponseData<RecentSession>>() {
                            @Override
                            public ResponseData<RecentSession> apply(Throwable throwable) throws Exception {
                                // Turns a request error into a fresh response instead of a failed
                                // Single.
                                ResponseData<RecentSession> recentSessionResponseData = new ResponseData<>();
                                return recentSessionResponseData;
                            }
                        })
                        .flatMap(new Function<ResponseData<RecentSession>, SingleSource<List<BtrRecentContact>>>() {
                            @Override
                            public SingleSource<List<BtrRecentContact>> apply(ResponseData<RecentSession> result) throws Exception {
                                if (result != null && result.isSuccess() && result.getModel() != null) {
                                    List<SessionsDate> historyList = result.getModel().getHistorySessions();
                                    if (historyList != null && !historyList.isEmpty()) {
                                        Collections.sort(historyList, new Comparator<SessionsDate>() {
                                            @Override
                                            public int compare(SessionsDate o1, SessionsDate o2) {
                                                // Ascending end time, so history reaches each
                                                // contact oldest first.
                                                return Long.compare(o1.getEndTime(), o2.getEndTime());
                                            }
                                        });
                                    }

                                    // String keys only, because accountKey is the single key rule
                                    // in this method.
                                    Map<String, BtrRecentContact> sessionMap = new HashMap<>();
                                    if (historyList != null && !historyList.isEmpty()) {
                                        for (SessionsDate sessionsDate : historyList) {
                                            // History and current sessions of the same account
                                            // meet under one contact here.
                                            BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                            if (itemContact == null) {
                                                itemContact = new BtrRecentContact();
                                                sessionMap.put(accountKey(sessionsDate), itemContact);
                                            }
                                            // Overwritten by the final pass with the same response
                                            // value.
                                            itemContact.setOrganizationType(result.getModel().getOriginationType());
                                            itemContact.addHistorySessions(sessionsDate);
                                        }
                                    }
                                    // Merged after history, so current sessions attach to accounts
                                    // already seen or create contacts that have no history.
                                    List<SessionsDate> currentList = result.getModel().getCurrentSessions();
                                    if (currentList != null && !currentList.isEmpty()) {
                                        for (SessionsDate sessionsDate : currentList) {
                                            BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                            if (itemContact == null) {
                                                itemContact = new BtrRecentContact();
                                                sessionMap.put(accountKey(sessionsDate), itemContact);
                                            }
                                            itemContact.setOrganizationType(result.getModel().getOriginationType());
                                            itemContact.setCurrentSession(sessionsDate);
                                        }
                                    }
                                    // Name filling from here on matches getClientRecentSession.
                                    Map<Long, String> targetNameMap = result.getModel().getTargetNameMap();
                                    List<BtrRecentContact> sortList = new ArrayList<>();
                                    Collection<BtrRecentContact> itemContactList = sessionMap.values();
                                    for (BtrRecentContact itemContact : itemContactList) {
                                        if (itemContact.getLatestSession() != null) {
                                            itemContact.setToOrganizationName(itemContact.getLatestSession().getToOrganizationName());
                                            itemContact.setGroupShowName(itemContact.getLatestSession().getGroupShowName());
                                            itemContact.setUserShowName(itemContact.getLatestSession().getUserShowName());
                                        }

                                        itemContact.setOrganizationType(result.getModel().getOriginationType());
                                        itemContact.setGroupId(result.getModel().getGroupId());
                                        // Group name from the map, looked up by the latest
                                        // session's target group id; nick name otherwise.
                                        if (targetNameMap != null && !targetNameMap.isEmpty() && itemContact.getLatestSession() != null) {
                                            String targetName = targetNameMap.get(itemContact.getLatestSession().getToGroupId());
                                            if (!TextUtils.isEmpty(targetName)) {
                                                itemContact.setGroupName(targetName);
                                            } else {
                                                itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                            }
                                        } else if (itemContact.getLatestSession() != null) {
                                            itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                        }
                                        sortList.add(itemContact);
                                    }
                                    // Empty lists skip sorting; others come back active first, and
                                    // newest first within each part.
                                    return Single.just(!sortList.isEmpty() ? sortedRecentContactList(sortList) : sortList);
                                }
                                // A failure or a missing model gives an empty list, never an
                                // error.
                                return Single.just(new ArrayList<BtrRecentContact>());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as the no-argument getClientRecentSession, including the preference-driven keying, but
     * organizationName is passed to the request, so the answer may differ per name. Everything
     * after the request is identical.
     */
    public static Single<List<BtrRecentContact>> getClientRecentSession(String organizationName) {
        // Request and merge on io; the list is delivered on the main thread.
        return
                WebService.getService().getClientRecentSessionWithName(organizationName)
                        .observeOn(Schedulers.io())
                        .onErrorReturn(new Function<Throwable, ResponseData<RecentSession>>() {
                            @Override
                            public ResponseData<RecentSession> apply(Throwable throwable) throws Exception {
                                ResponseData<RecentSession> recentSessionResponseData = new ResponseData<>();
                                return recentSessionResponseData;
                            }
                        })
                        .flatMap(new Function<ResponseData<RecentSession>, SingleSource<List<BtrRecentContact>>>() {
                            @Override
                            public SingleSource<List<BtrRecentContact>> apply(ResponseData<RecentSession> result) throws Exception {

                                // Same success-and-model guard; anything else yields an empty
                                // list.
                                if (result != null && result.isSuccess() && result.getModel() != null) {
                                    List<SessionsDate> historyList = result.getModel().getHistorySessions();
                                    if (historyList != null && !historyList.isEmpty()) {
                                        // Oldest history first, as in the other builders.
                                        Collections.sort(historyList, new Comparator<SessionsDate>() {
                                            @Override
                                            public int compare(SessionsDate o1, SessionsDate o2) {
                                                int result = Long.compare(o1.getEndTime(), o2.getEndTime());
                                                return result;
                                            }
                                        });
                                    }

                                    // Mixed String and group-id keys, as in
                                    // getClientRecentSession.
                                    Map<Object, BtrRecentContact> sessionMap = new HashMap<>();
                                    if (historyList != null) {
                                        for (SessionsDate sessionsDate : historyList) {
                                            if (sessionsDate.getToGroupId() != 0) {
                                                // Types 1 and 6 from preferences key group sessions
                                                // by account; other types key them by group id.
                                                int organizationType = Preferences.getOrganizationType("organizationType");
                                                BtrRecentContact itemContact;
                                                if (organizationType == 1 || organizationType == 6) {
                                                    itemContact = sessionMap.get(accountKey(sessionsDate));
                                                } else {
                                                    itemContact = sessionMap.get(sessionsDate.getToGroupId());
                                                }
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    if (organizationType == 1 || organizationType == 6) {
                                                        sessionMap.put(accountKey(sessionsDate), itemContact);
                                                    } else {
                                                        sessionMap.put(sessionsDate.getToGroupId(), itemContact);
                                                    }
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                itemContact.addHistorySessions(sessionsDate);
                                            } else {
                                                // A group id of zero always keys by account.
                                                BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    sessionMap.put(accountKey(sessionsDate), itemContact);
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                itemContact.addHistorySessions(sessionsDate);
                                            }
                                        }
                                    }

                                    // Current sessions join history contacts under the same key,
                                    // or create a contact if none exists.
                                    List<SessionsDate> currentList = result.getModel().getCurrentSessions();
                                    if (currentList != null && !currentList.isEmpty()) {
                                        for (SessionsDate sessionsDate : currentList) {
                                            if (sessionsDate.getToGroupId() != 0) {
                                                int organizationType = Preferences.getOrganizationType("organizationType");
                                                BtrRecentContact itemContact;
                                                if (organizationType == 1 || organizationType == 6) {
                                                    itemContact = sessionMap.get(accountKey(sessionsDate));
                                                } else {
                                                    itemContact = sessionMap.get(sessionsDate.getToGroupId());
                                                }
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    if (organizationType == 1 || organizationType == 6) {
                                                        sessionMap.put(accountKey(sessionsDate), itemContact);
                                                    } else {
                                                        sessionMap.put(sessionsDate.getToGroupId(), itemContact);
                                                    }
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                // A current session moves the contact into the
                                                // active part of the ordering.
                                                itemContact.setCurrentSession(sessionsDate);
                                            } else {
                                                BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                                if (itemContact == null) {
                                                    itemContact = new BtrRecentContact();
                                                    sessionMap.put(accountKey(sessionsDate), itemContact);
                                                }
                                                itemContact.setOrganizationType(result.getModel().getOriginationType());
                                                itemContact.setCurrentSession(sessionsDate);
                                            }
                                        }
                                    }
                                    // Names come from the latest session and the target-name map,
                                    // as in getClientRecentSession.
                                    Map<Long, String> targetNameMap = result.getModel().getTargetNameMap();
                                    List<BtrRecentContact> sortList = new ArrayList<>();
                                    Collection<BtrRecentContact> itemContactList = sessionMap.values();
                                    for (BtrRecentContact itemContact : itemContactList) {
                                        if (itemContact.getLatestSession() != null) {
                                            itemContact.setToOrganizationName(itemContact.getLatestSession().getToOrganizationName());
                                            itemContact.setGroupShowName(itemContact.getLatestSession().getGroupShowName());
                                            itemContact.setUserShowName(itemContact.getLatestSession().getUserShowName());
                                        }

                                        itemContact.setOrganizationType(result.getModel().getOriginationType());
                                        itemContact.setGroupId(result.getModel().getGroupId());
                                        if (targetNameMap != null && !targetNameMap.isEmpty() && itemContact.getLatestSession() != null) {
                                            String targetName = targetNameMap.get(itemContact.getLatestSession().getToGroupId());
                                            if (!TextUtils.isEmpty(targetName)) {
                                                itemContact.setGroupName(targetName);
                                            } else {
                                                itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                            }
                                        } else if (itemContact.getLatestSession() != null) {
                                            itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                        }
                                        sortList.add(itemContact);
                                    }
                                    // Sorted only when non-empty.
                                    return Single.just(!sortList.isEmpty() ? sortedRecentContactList(sortList) : sortList);
                                }
                                // Empty list for any failure.
                                return Single.just(new ArrayList<BtrRecentContact>());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Account-keyed like getMerchantClientRecentSession, with organizationName passed to the
     * request; everything after the request is identical.
     */
    public static Single<List<BtrRecentContact>> getMerchantClientRecentSession(String organizationName) {
        return
                WebService.getService().getClientRecentSessionWithName(organizationName)
                        .observeOn(Schedulers.io())
                        .onErrorReturn(new Function<Throwable, ResponseData<RecentSession>>() {
                            @Override
                            public ResponseData<RecentSession> apply(Throwable throwable) throws Exception {
                                ResponseData<RecentSession> recentSessionResponseData = new ResponseData<>();
                                return recentSessionResponseData;
                            }
                        })
                        .flatMap(new Function<ResponseData<RecentSession>, SingleSource<List<BtrRecentContact>>>() {
                            @Override
                            public SingleSource<List<BtrRecentContact>> apply(ResponseData<RecentSession> result) throws Exception {
                                // Only a successful answer with a model is merged.
                                if (result != null && result.isSuccess() && result.getModel() != null) {
                                    List<SessionsDate> historyList = result.getModel().getHistorySessions();
                                    if (historyList != null && !historyList.isEmpty()) {
                                        // Oldest history first.
                                        Collections.sort(historyList, new Comparator<SessionsDate>() {
                                            @Override
                                            public int compare(SessionsDate o1, SessionsDate o2) {
                                                return Long.compare(o1.getEndTime(), o2.getEndTime());
                                            }
                                        });
                                    }

                                    // Only account keys occur, so a String-keyed map is enough.
                                    Map<String, BtrRecentContact> sessionMap = new HashMap<>();
                                    // A null history skips the loop and an empty one iterates zero
                                    // times, the same outcome as the non-empty check in the
                                    // no-argument variant.
                                    if (historyList != null) {
                                        for (SessionsDate sessionsDate : historyList) {
                                            BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                            if (itemContact == null) {
                                                itemContact = new BtrRecentContact();
                                                sessionMap.put(accountKey(sessionsDate), itemContact);
                                            }
                                            itemContact.setOrganizationType(result.getModel().getOriginationType());
                                            itemContact.addHistorySessions(sessionsDate);
                                        }
                                    }

                                    // Current sessions attach to the account's contact, created if
                                    // absent.
                                    List<SessionsDate> currentList = result.getModel().getCurrentSessions();
                                    if (currentList != null && !currentList.isEmpty()) {
                                        for (SessionsDate sessionsDate : currentList) {
                                            BtrRecentContact itemContact = sessionMap.get(accountKey(sessionsDate));
                                            if (itemContact == null) {
                                                itemContact = new BtrRecentContact();
                                                sessionMap.put(accountKey(sessionsDate), itemContact);
                                            }
                                            itemContact.setOrganizationType(result.getModel().getOriginationType());
                                            // The current session makes this contact active for
                                            // the ordering.
                                            itemContact.setCurrentSession(sessionsDate);
                                        }
                                    }
                                    // Name filling as in the other builders.
                                    Map<Long, String> targetNameMap = result.getModel().getTargetNameMap();
                                    List<BtrRecentContact> sortList = new ArrayList<>();
                                    Collection<BtrRecentContact> itemContactList = sessionMap.values();
                                    for (BtrRecentContact itemContact : itemContactList) {
                                        if (itemContact.getLatestSession() != null) {
                                            itemContact.setToOrganizationName(itemContact.getLatestSession().getToOrganizationName());
                                            itemContact.setGroupShowName(itemContact.getLatestSession().getGroupShowName());
                                            itemContact.setUserShowName(itemContact.getLatestSession().getUserShowName());
                                        }

                                        itemContact.setOrganizationType(result.getModel().getOriginationType());
                                        itemContact.setGroupId(result.getModel().getGroupId());
                                        if (targetNameMap != null && !targetNameMap.isEmpty() && itemContact.getLatestSession() != null) {
                                            String targetName = targetNameMap.get(itemContact.getLatestSession().getToGroupId());
                                            if (!TextUtils.isEmpty(targetName)) {
                                                itemContact.setGroupName(targetName);
                                            } else {
                                                itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                            }
                                        } else if (itemContact.getLatestSession() != null) {
                                            itemContact.setToNickName(itemContact.getLatestSession().getToNickName());
                                        }
                                        sortList.add(itemContact);
                                    }
                                    // Active first, newest first within each part; empty lists are
                                    // returned unsorted.
                                    return Single.just(!sortList.isEmpty() ? sortedRecentContactList(sortList) : sortList);
                                }
                                return Single.just(new ArrayList<BtrRecentContact>());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Attaches the user's queue entries to contacts in the given list, which must support addAll.
     * On success every contact's queue is cleared first. Each queue entry is matched to the first
     * contact whose latest session targets the same group, and unmatched entries become new
     * contacts appended at the end. Emits true on success, with or without queue entries, and
     * false otherwise; the list is not re-sorted here.
     */
    public static Single<Boolean> getUserCurrentQueue(final List<BtrRecentContact> userSessionsDates) {
        // Changes to the caller's list happen on io, before the Boolean reaches the main thread.
        return
                WebService.getService().getUserCurrentQueue()
                        .observeOn(Schedulers.io())
                        .onErrorReturn(new Function<Throwable, ResponseData<List<CurrentQueue>>>() {
                            @Override
                            public ResponseData<List<CurrentQueue>> apply(Throwable throwable) throws Exception {
                                // Errors become a fresh response, so the outcome is decided by
                                // isSuccess below rather than by an error signal.
                                ResponseData<List<CurrentQueue>> responseResponseData = new ResponseData<>();
                                return responseResponseData;
                            }
                        })
                        .flatMap(new Function<ResponseData<List<CurrentQueue>>, SingleSource<Boolean>>() {
                            @Override
                            public SingleSource<Boolean> apply(ResponseData<List<CurrentQueue>> result) throws Exception {
                                // Only a successful answer touches the list; otherwise contacts
                                // keep their old queues and false is emitted.
                                if (result != null && result.isSuccess()) {
                                    // Clears queues first so that a queue from an earlier call
                                    // that is missing from this answer stops marking its contact
                                    // as active. Iterating as RecentContact needs the cast back to
                                    // set the queue.
                                    for (RecentContact recentContact : userSessionsDates) {
                                        ((BtrRecentContact) recentContact).setCurrentQueue(null);
                                    }
                                    // A successful answer with no queue entries still returns
                                    // true, leaving every queue cleared.
                                    if (result.getModel() != null && !result.getModel().isEmpty()) {
                                        // Unmatched entries are gathered here and added after the
                                        // loops, since adding to userSessionsDates while the inner
                                        // loop iterates it would throw
                                        // ConcurrentModificationException.
                                        List<BtrRecentContact> queueOnlyContacts = new ArrayList<>(result.getModel().size());
                                        for (CurrentQueue currentQueue : result.getModel()) {
                                            boolean isHistory = false;
                                            // Only contacts with a latest session can match, and
                                            // the first match in list order wins; later contacts
                                            // for the same group get no queue.
                                            for (BtrRecentContact sessionDate : userSessionsDates) {
                                                if (sessionDate.getLatestSession() != null && currentQueue.getTargetGroupId() == sessionDate.getLatestSession().getToGroupId()) {
                                                    // Data flows both ways: the queue takes the
                                                    // session's group name, and the contact takes the
                                                    // queue's organization and show names.
                                                    currentQueue.setTargetOrgName(sessionDate.getLatestSession().getToGroupName());
                                                    sessionDate.setToOrganizationName(currentQueue.getToOrganizationName());
                                                    sessionDate.setGroupShowName(currentQueue.getGroupShowName());
                                                    // Setting the queue makes the contact active for
                                                    // both sort methods even without a current session.
                                                    sessionDate.setCurrentQueue(currentQueue);
                                                    isHistory = true;
                                                    break;
                                                }
                                            }
                                            // No contact targets this group, so a queue-only
                                            // contact carries the queue's group, organization and
                                            // show names.
                                            if (!isHistory) {
                                                BtrRecentContact btrRecentContact = new BtrRecentContact();
                                                btrRecentContact.setCurrentQueue(currentQueue);
                                                btrRecentContact.setGroupName(currentQueue.getTargetGroupName());
                                                btrRecentContact.setToOrganizationName(currentQueue.getToOrganizationName());
                                                btrRecentContact.setGroupShowName(currentQueue.getGroupShowName());
                                                queueOnlyContacts.add(btrRecentContact);
                                            }
                                        }

                                        // Queue-only contacts end up after all existing ones and
                                        // stay there until the list is sorted again.
                                        userSessionsDates.addAll(queueOnlyContacts);
                                        return Single.just(true);
                                    } else {
                                        return Single.just(true);
                                    }
                                }
                                // False covers unsuccessful answers, including the error fallback
                                // when its isSuccess is false.
                                return Single.just(false);
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The key of a session keyed by account in the recent-session merges, for storing and looking
     * up alike: the account, or "0" when it is blank.
     */
    private static String accountKey(SessionsDate sessionsDate) {
        // TextUtils.isEmpty is true only for null and zero-length strings, so a whitespace-only
        // account stays its own key. All sessions with a null or empty target share the key "0"
        // and therefore one contact.
        return !TextUtils.isEmpty(sessionsDate.getTo()) ? sessionsDate.getTo() : "0";
    }

    /**
     * Sorts the given list in place and returns the same list. Contacts with a current session or
     * queue come first, and within each part a larger getTime comes first. Example: active times 5
     * and 9 with an idle time of 7 give 9, 5, 7. Collections.sort is stable, so equal times keep
     * their input order.
     */
    public static List<BtrRecentContact> sortRecentContactList(List<BtrRecentContact> recentSessions) {
        Collections.sort(recentSessions, new Comparator<BtrRecentContact>() {
            @Override
            public int compare(BtrRecentContact lhs, BtrRecentContact rhs) {
                // Active means a current session or a current queue, the same test
                // sortedRecentContactList uses.
                boolean l = lhs.getCurrentSession() != null || lhs.getCurrentQueue() != null;
                boolean r = rhs.getCurrentSession() != null || rhs.getCurrentQueue() != null;
                if (l) {
                    if (r) {
                        // Both active: swapping the arguments to Long.compare gives descending
                        // time.
                        return Long.compare(rhs.getTime(), lhs.getTime());
                    } else {
                        // Active before inactive.
                        return -1;
                    }
                } else {
                    if (r) {
                        // Inactive after active.
                        return 1;
                    } else {
                        // Both inactive: also descending time.
                        return Long.compare(rhs.getTime(), lhs.getTime());
                    }
                }
            }
        });
        return recentSessions;
    }

    /**
     * Builds a new list with the same ordering as sortRecentContactList: active contacts first,
     * then the rest, each part by descending getTime. The input list keeps its order, so callers
     * must use the returned list.
     */
    public static List<BtrRecentContact> sortedRecentContactList(List<BtrRecentContact> recentSessions) {
        List<BtrRecentContact> currentChatSessions = new ArrayList<>();
        List<BtrRecentContact> historySessions = new ArrayList<>();
        for (int i = 0; i < recentSessions.size(); i++) {
            // Same active test as sortRecentContactList: a current session or a current queue.
            if (recentSessions.get(i).getCurrentSession() != null || recentSessions.get(i).getCurrentQueue() != null) {
                currentChatSessions.add(recentSessions.get(i));
            } else {
                historySessions.add(recentSessions.get(i));
            }
        }

        // Newest first, because o1 with the larger time returns -1; for example times 5 and 9 come
        // out as 9, 5.
        Collections.sort(currentChatSessions, new Comparator<BtrRecentContact>() {
            @Override
            public int compare(BtrRecentContact o1, BtrRecentContact o2) {
                if (o1.getTime() > o2.getTime()) {
                    return -1;
                } else if (o1.getTime() == o2.getTime()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // History-only contacts get the same newest-first order.
        Collections.sort(historySessions, new Comparator<BtrRecentContact>() {
            @Override
            public int compare(BtrRecentContact o1, BtrRecentContact o2) {
                if (o1.getTime() > o2.getTime()) {
                    return -1;
                } else if (o1.getTime() == o2.getTime()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Appending history after the active part keeps active contacts on top regardless of time;
        // for example an idle contact at time 100 still follows an active one at time 1.
        currentChatSessions.addAll(historySessions);
        return currentChatSessions;
    }


    /**
     * 查询系统用户
     */
    public static void querySystemAccount(final SingleObserver<Boolean> observer) {
        // On success the account and queue flag are copied into the static fields, but only when a
        // model is present; the observer is still told true when there is no model. The observer
        // is called only from the success callback and may be null.
        WebService.getService().querySystemAccount().subscribe(new WebObserver<ResponseData<SystemAccountData>>() {
            @Override
            public void success(ResponseData<SystemAccountData> responseData) {
                if (responseData.getModel() != null) {
                    BTR_IMService.systemAccount = responseData.getModel().getAccount();
                    BTR_IMService.queueCachedOpen = responseData.getModel().isQueueCachedOpen();
                }
                if (observer != null) {
                    observer.onSuccess(true);
                }
            }
        });
    }

    /**
     * 更新工作状态
     */
    public static void updateWorkingStatus(Object workingStatus, final SingleObserver<Boolean> observer) {
        // Asks for recent sessions only to read the origination type, and sends the status update
        // only when it is 6. For any other type, or when the first answer has no model, nothing is
        // sent and the observer is never called.
        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
            @Override
            public void success(ResponseData<RecentSession> result) {
                if (result.getModel() != null && result.getModel().getOriginationType() == 6) {
                    // The second request nests inside the first one's success callback, so it
                    // starts only after the type is known.
                    WebService.getService().updateWorkingStatus(workingStatus)
                            .subscribe(new WebObserver<ResponseData<Object>>() {
                                @Override
                                public void success(ResponseData<Object> objectResponseData) {
                                    // The observer hears true only after the update succeeded.
                                    if (observer != null) {
                                        observer.onSuccess(true);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * 拉取stickerCategory
     */
    public static void loadURLStickerData() {
        // On success the sticker data is replaced: everything is cleared first, then the
        // downloaded URL category is set from the model.
        WebService.getService().loadURLStickerData().subscribe(new WebObserver<ResponseData<List<UrlStickerItem>>>() {
            @Override
            public void success(ResponseData<List<UrlStickerItem>> objectList) {
                // 添加自定义表情到content中
                StickerManager.getInstance().clearAllStickerData();
                // The model is handed over as returned, with no null check here.
                StickerManager.getInstance().setUrlStickerCategory(objectList.getModel());
            }
        });
    }

    /**
     * Opens the chat screen for groupId after three chained requests: the recent-session list, the
     * merchant name for the group, and a second recent-session request for the origination type.
     * Loading is shown at once and dismissed on both outcomes of the merchant-name request. If
     * finish is set, activity is finished after the chat activity starts.
     */
    public static void startBtrP2PMessageActivity(final Activity activity, long groupId, final boolean finish) {
        LoadingUtil.showLoading(activity);
        // The list arrives on the main thread, already ordered active first and newest first,
        // which decides which contact matches below.
        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> clientSessionDates) throws Exception {
                List<Long> groupIds = new ArrayList<>();
                groupIds.add(groupId);
                // The request body carries a single-element list under groupIds.
                Map<String, Object> params = new HashMap<>();
                params.put("groupIds", groupIds);
                WebService.getService().getMerchantNameByGroupIds(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
                    @Override
                    public void success(final ResponseData<Map<String, String>> responseDataMerchantNameByGroupIds) {
                        // Loading ends here, so the third request below runs with no loading
                        // shown.
                        LoadingUtil.dismissLoading();
                        BtrRecentContact groupContact = null;
                        if (!clientSessionDates.isEmpty()) {
                            // The first contact whose latest session targets groupId is reused,
                            // which is the highest-ranked one in the sorted list.
                            for (BtrRecentContact btrRecentContact : clientSessionDates) {
                                if (btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() == groupId) {
                                    groupContact = btrRecentContact;
                                    break;
                                }
                            }
                        }
                        // With no such contact, a new one holds only a queue with the group id,
                        // which makes it active for the sort methods.
                        if (groupContact == null) {
                            groupContact = new BtrRecentContact();
                            CurrentQueue queue = new CurrentQueue();
                            queue.setTargetGroupId(groupId);
                            groupContact.setCurrentQueue(queue);
                        }
                        final BtrRecentContact contact = groupContact;
                        // Fetched again only for the origination type; the list from the first
                        // request is not used for it.
                        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
                            @Override
                            public void success(ResponseData<RecentSession> result) {
                                // Only type 6 is copied onto the contact; other types leave the
                                // contact's own value.
                                if (result.getModel() != null && result.getModel().getOriginationType() == 6) {
                                    contact.setOrganizationType(result.getModel().getOriginationType());
                                }

                                if (responseDataMerchantNameByGroupIds.getModel() != null) {
                                    // The name map is keyed by the group id as a decimal string:
                                    // group 42 is looked up as "42".
                                    String merchantName = responseDataMerchantNameByGroupIds.getModel().get(groupId + "");
                                    // A non-empty merchant name overrides all four display names;
                                    // an empty or missing one leaves the names found earlier.
                                    if (!TextUtils.isEmpty(merchantName)) {
                                        contact.setGroupName(merchantName);
                                        contact.setToOrganizationName(merchantName);
                                        contact.setGroupShowName(merchantName);
                                        contact.setUserShowName(merchantName);
                                    }
                                }
                                ToolBarStyle toolBarStyle = new ToolBarStyle();
                                // The title is computed after the names are set, so it reflects
                                // the merchant name when there is one.
                                toolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                // Unread counts for the contact's sessions are cleared before the
                                // chat opens.
                                UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                // APP_FLAG picks the merchant chat activity or the client one;
                                // both receive the same contact, customization and title.
                                if (BTR_IM.APP_FLAG.equals("merchant")) {
                                    BtrMP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, null);
                                } else {
                                    BtrP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, null);
                                }
                                // The caller's activity is finished only after the chat activity
                                // has been started.
                                if (finish) {
                                    activity.finish();
                                }
                            }
                        });
                    }

                    // On failure no chat opens; only the loading is dismissed, after the base
                    // handling.
                    @Override
                    public void fail(ResponseData<Map<String, String>> info) {
                        super.fail(info);
                        LoadingUtil.dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Same flow as the variant without accId, plus one step: for origination type 6 the contact
     * also gets accId as its temporary target account.
     */
    public static void startBtrP2PMessageActivity(final Activity activity, long groupId, final String accId, final boolean finish) {
        LoadingUtil.showLoading(activity);
        // The sorted list arrives on the main thread and decides which contact is reused.
        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> clientSessionDates) throws Exception {
                List<Long> groupIds = new ArrayList<>();
                groupIds.add(groupId);
                Map<String, Object> params = new HashMap<>();
                params.put("groupIds", groupIds);
                WebService.getService().getMerchantNameByGroupIds(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
                    @Override
                    public void success(final ResponseData<Map<String, String>> responseDataMerchantNameByGroupIds) {
                        // Loading ends before the third request, as in the other variants.
                        LoadingUtil.dismissLoading();
                        BtrRecentContact groupContact = null;
                        if (!clientSessionDates.isEmpty()) {
                            for (BtrRecentContact btrRecentContact : clientSessionDates) {
                                // The highest-ranked contact whose latest session targets groupId
                                // is reused unchanged; accId is not written into it here.
                                if (btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() == groupId) {
                                    groupContact = btrRecentContact;
                                    break;
                                }
                            }
                        }
                        // The fallback contact holds only a queue with the group id.
                        if (groupContact == null) {
                            groupContact = new BtrRecentContact();
                            CurrentQueue queue = new CurrentQueue();
                            queue.setTargetGroupId(groupId);
                            groupContact.setCurrentQueue(queue);
                        }
                        final BtrRecentContact contact = groupContact;
                        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
                            @Override
                            public void success(ResponseData<RecentSession> result) {
                                // Type 6 alone copies the origination type and sets the temporary
                                // target account; for other types accId goes unused.
                                if (result.getModel() != null && result.getModel().getOriginationType() == 6) {
                                    contact.setOrganizationType(result.getModel().getOriginationType());
                                    contact.setTempTargetAccId(accId);
                                }

                                if (responseDataMerchantNameByGroupIds.getModel() != null) {
                                    // Group 42 is looked up under "42"; a non-empty name replaces
                                    // all four display names.
                                    String merchantName = responseDataMerchantNameByGroupIds.getModel().get(groupId + "");
                                    if (!TextUtils.isEmpty(merchantName)) {
                                        contact.setGroupName(merchantName);
                                        contact.setToOrganizationName(merchantName);
                                        contact.setGroupShowName(merchantName);
                                        contact.setUserShowName(merchantName);
                                    }
                                }
                                ToolBarStyle toolBarStyle = new ToolBarStyle();
                                toolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                // The merchant or client chat activity is chosen by APP_FLAG, with
                                // no intent passed.
                                if (BTR_IM.APP_FLAG.equals("merchant")) {
                                    BtrMP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, null);
                                } else {
                                    BtrP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, null);
                                }
                                if (finish) {
                                    activity.finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(ResponseData<Map<String, String>> info) {
                        // Failure of the merchant-name request only dismisses the loading; no chat
                        // opens.
                        super.fail(info);
                        LoadingUtil.dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Like the accId variant above, but accId is also written into the chosen contact. It
     * becomes the latest session's target when a session matches, or the queue's account
     * otherwise. The intent is passed on to the chat activity.
     */
    public static void startBtrP2PMessageActivity(final Activity activity, long groupId, final String accId, final boolean finish, Intent intent) {
        LoadingUtil.showLoading(activity);
        // Loading stays visible until the merchant-name request succeeds or fails.
        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> clientSessionDates) throws Exception {
                List<Long> groupIds = new ArrayList<>();
                groupIds.add(groupId);
                Map<String, Object> params = new HashMap<>();
                params.put("groupIds", groupIds);
                WebService.getService().getMerchantNameByGroupIds(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
                    @Override
                    public void success(final ResponseData<Map<String, String>> responseDataMerchantNameByGroupIds) {
                        // Loading ends here; the last request runs without it.
                        LoadingUtil.dismissLoading();
                        BtrRecentContact groupContact = null;
                        if (!clientSessionDates.isEmpty()) {
                            for (BtrRecentContact btrRecentContact : clientSessionDates) {
                                if (btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() == groupId) {
                                    // This writes into the session object in the fetched list, so
                                    // the matched contact's latest session now targets accId.
                                    btrRecentContact.getLatestSession().setTo(accId);
                                    groupContact = btrRecentContact;
                                    break;
                                }
                            }
                        }
                        if (groupContact == null) {
                            groupContact = new BtrRecentContact();
                            CurrentQueue queue = new CurrentQueue();
                            queue.setTargetGroupId(groupId);
                            // The new queue-only contact carries accId in its queue.
                            queue.setAccId(accId);
                            groupContact.setCurrentQueue(queue);
                        }
                        final BtrRecentContact contact = groupContact;
                        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
                            @Override
                            public void success(ResponseData<RecentSession> result) {
                                if (result.getModel() != null && result.getModel().getOriginationType() == 6) {
                                    contact.setOrganizationType(result.getModel().getOriginationType());
                                    // Type 6 also sets the temporary target account, as in the
                                    // accId variant without an intent.
                                    contact.setTempTargetAccId(accId);
                                }

                                if (responseDataMerchantNameByGroupIds.getModel() != null) {
                                    String merchantName = responseDataMerchantNameByGroupIds.getModel().get(groupId + "");
                                    if (!TextUtils.isEmpty(merchantName)) {
                                        contact.setGroupName(merchantName);
                                        contact.setToOrganizationName(merchantName);
                                        contact.setGroupShowName(merchantName);
                                        contact.setUserShowName(merchantName);
                                    }
                                }
                                ToolBarStyle toolBarStyle = new ToolBarStyle();
                                toolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                if (BTR_IM.APP_FLAG.equals("merchant")) {
                                    // The intent goes to whichever chat activity APP_FLAG selects;
                                    // the other variants pass null.
                                    BtrMP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                } else {
                                    BtrP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                }
                                if (finish) {
                                    activity.finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(ResponseData<Map<String, String>> info) {
                        // After the base handling only the loading is dismissed, so no chat opens
                        // on failure.
                        super.fail(info);
                        LoadingUtil.dismissLoading();
                    }
                });
            }
        });
    }
}
