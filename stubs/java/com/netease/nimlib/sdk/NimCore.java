// Stand-in core of NetEase NIM SDK: the in-memory login state, message store, unread counts, recent
// contacts and observer lists behind AuthService, MsgService and MsgServiceObserve (no cloud).
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.session.IMMessageImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

final class NimCore implements AuthService, MsgService, MsgServiceObserve {
    static final NimCore INSTANCE = new NimCore();

    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> statusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AttachmentProgress>> progressObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> customObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<RecentContact>>> contactObservers = new CopyOnWriteArrayList<>();

    /** Messages per session key, in time order. */
    private final Map<String, List<IMMessageImpl>> messages = new HashMap<>();
    private final Map<String, Contact> contacts = new HashMap<>();
    private LoginInfo loginInfo;
    private String chattingAccount;
    private SessionTypeEnum chattingType;
    private long nextServerId = 1;

    private NimCore() {
    }

    // ---- AuthService

    @Override
    public void login(LoginInfo info, RequestCallback<LoginInfo> callback) {
        if (info != null && !TextUtils.isEmpty(info.getAccount()) && !TextUtils.isEmpty(info.getToken())) {
            synchronized (this) {
                loginInfo = info;
            }
            if (callback != null) {
                callback.onSuccess(info);
            }
        } else if (callback != null) {
            callback.onFailed(302);
        }
    }

    @Override
    public synchronized void logout() {
        loginInfo = null;
    }

    @Override
    public synchronized LoginInfo getLoginInfo() {
        return loginInfo;
    }

    // ---- MsgService

    @Override
    public synchronized void setChattingAccount(String account, SessionTypeEnum sessionType) {
        chattingAccount = account;
        chattingType = sessionType;
    }

    @Override
    public void sendMessage(IMMessage message, boolean resend) {
        final IMMessageImpl msg = (IMMessageImpl) message;
        synchronized (this) {
            if (msg.getUuid() == null) {
                msg.setUuid(UUID.randomUUID().toString().replace("-", ""));
            }
            if (msg.getTime() == 0) {
                msg.setTime(System.currentTimeMillis());
            }
            if (msg.getFromAccount() == null && loginInfo != null) {
                msg.setFromAccount(loginInfo.getAccount());
            }
            if (msg.getDirect() == null) {
                msg.setDirect(MsgDirectionEnum.Out);
            }
            msg.setStatus(MsgStatusEnum.sending);
            store(msg);
        }
        notify(statusObservers, msg);
        // The send completes later, as a network round trip would.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (NimCore.this) {
                msg.setServerId(nextServerId++);
                msg.setStatus(MsgStatusEnum.success);
                if (msg.getAttachment() instanceof FileAttachment) {
                    msg.setAttachStatus(AttachStatusEnum.transferred);
                }
                touch(msg, 0);
            }
            notify(statusObservers, msg);
            notify(contactObservers, queryRecentContacts());
        });
    }

    @Override
    public synchronized List<IMMessage> queryMessageList(String account, SessionTypeEnum sessionType, int limit) {
        List<IMMessageImpl> list = messages.get(key(account, sessionType));
        if (list == null) {
            return new ArrayList<>();
        }
        int from = limit > 0 ? Math.max(0, list.size() - limit) : 0;
        return new ArrayList<IMMessage>(list.subList(from, list.size()));
    }

    @Override
    public synchronized List<RecentContact> queryRecentContacts() {
        List<Contact> sorted = new ArrayList<>(contacts.values());
        Collections.sort(sorted, (a, b) -> Long.compare(b.time, a.time));
        List<RecentContact> result = new ArrayList<>();
        for (Contact contact : sorted) {
            result.add(contact.copy());
        }
        return result;
    }

    @Override
    public synchronized int getTotalUnreadCount() {
        int total = 0;
        for (Contact contact : contacts.values()) {
            total += contact.unread;
        }
        return total;
    }

    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        synchronized (this) {
            Contact contact = contacts.get(key(account, sessionType));
            if (contact == null || contact.unread == 0) {
                return;
            }
            contact.unread = 0;
        }
        notify(contactObservers, queryRecentContacts());
    }

    @Override
    public synchronized void updateIMMessage(IMMessage msg) {
        List<IMMessageImpl> list = messages.get(key(msg.getSessionId(), msg.getSessionType()));
        if (list == null) {
            return;
        }
        for (IMMessageImpl stored : list) {
            if (stored.getUuid().equals(msg.getUuid())) {
                stored.setLocalExtension(msg.getLocalExtension());
            }
        }
    }

    @Override
    public void downloadAttachment(IMMessage message, boolean thumb) {
        if (!(message.getAttachment() instanceof FileAttachment)) {
            return;
        }
        final IMMessageImpl msg = (IMMessageImpl) message;
        final FileAttachment attachment = (FileAttachment) msg.getAttachment();
        msg.setAttachStatus(AttachStatusEnum.transferring);
        notify(statusObservers, msg);
        new Thread(() -> {
            File target = new File(attachment.getPathForSave());
            boolean done = fetch(msg.getUuid(), attachment, target);
            runOnMain(() -> {
                if (done) {
                    attachment.setPath(target.getAbsolutePath());
                }
                msg.setAttachStatus(done ? AttachStatusEnum.transferred : AttachStatusEnum.fail);
                for (Observer<IMMessage> observer : statusObservers) {
                    observer.onEvent(msg);
                }
            });
        }, "nim-download").start();
    }

    /** Copies the attachment's url (http or file) to target via a .part file, reporting progress. */
    private boolean fetch(String uuid, FileAttachment attachment, File target) {
        File part = new File(target.getPath() + ".part");
        try {
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            URLConnection connection = new URL(attachment.getUrl()).openConnection();
            long total = connection.getContentLengthLong();
            if (total < 0) {
                total = attachment.getSize();
            }
            long step = Math.max(64 * 1024, total / 100);
            long transferred = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    if (transferred - reported >= step) {
                        reported = transferred;
                        notify(progressObservers, new AttachmentProgress(uuid, transferred, Math.max(total, transferred)));
                    }
                }
            }
            notify(progressObservers, new AttachmentProgress(uuid, transferred, Math.max(total, transferred)));
            return part.renameTo(target);
        } catch (IOException | RuntimeException e) {
            part.delete();
            return false;
        }
    }

    // ---- MsgServiceObserve

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        register(receiveObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        register(statusObservers, observer, register);
    }

    @Override
    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        register(progressObservers, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        register(customObservers, observer, register);
    }

    @Override
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        register(contactObservers, observer, register);
    }

    // ---- what NimCloud pushes

    void receive(IMMessage message) {
        IMMessageImpl msg = (IMMessageImpl) message;
        synchronized (this) {
            if (msg.getUuid() == null) {
                msg.setUuid(UUID.randomUUID().toString().replace("-", ""));
            }
            if (msg.getTime() == 0) {
                msg.setTime(System.currentTimeMillis());
            }
            if (msg.getSessionId() == null) {
                msg.setSessionId(msg.getFromAccount());
            }
            if (msg.getServerId() == 0) {
                msg.setServerId(nextServerId++);
            }
            msg.setDirect(MsgDirectionEnum.In);
            msg.setStatus(MsgStatusEnum.success);
            store(msg);
            boolean chatting = msg.getSessionId().equals(chattingAccount) && msg.getSessionType() == chattingType;
            touch(msg, chatting ? 0 : 1);
        }
        notify(receiveObservers, Collections.<IMMessage>singletonList(msg));
        notify(contactObservers, queryRecentContacts());
    }

    void notifyCustom(CustomNotification notification) {
        notify(customObservers, notification);
    }

    void reset() {
        synchronized (this) {
            loginInfo = null;
            chattingAccount = null;
            chattingType = null;
            messages.clear();
            contacts.clear();
        }
        receiveObservers.clear();
        statusObservers.clear();
        progressObservers.clear();
        customObservers.clear();
        contactObservers.clear();
    }

    // ---- internals

    private static String key(String account, SessionTypeEnum sessionType) {
        return sessionType + ":" + account;
    }

    /** Adds the message in time order, replacing an earlier copy with the same uuid (a resend). */
    private void store(IMMessageImpl msg) {
        String key = key(msg.getSessionId(), msg.getSessionType());
        List<IMMessageImpl> list = messages.get(key);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getUuid().equals(msg.getUuid())) {
                list.remove(i);
            }
        }
        int at = list.size();
        while (at > 0 && list.get(at - 1).getTime() > msg.getTime()) {
            at--;
        }
        list.add(at, msg);
    }

    /** Moves the message's session to the message time and adds to its unread count. */
    private void touch(IMMessageImpl msg, int unread) {
        String key = key(msg.getSessionId(), msg.getSessionType());
        Contact contact = contacts.get(key);
        if (contact == null) {
            contact = new Contact(msg.getSessionId());
            contacts.put(key, contact);
        }
        contact.time = Math.max(contact.time, msg.getTime());
        contact.unread += unread;
    }

    private static <T> void register(List<Observer<T>> list, Observer<T> observer, boolean register) {
        if (!register) {
            list.remove(observer);
        } else if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Calls the observers on the main thread. */
    private static <T> void notify(List<Observer<T>> list, T event) {
        runOnMain(() -> {
            for (Observer<T> observer : list) {
                observer.onEvent(event);
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static final class Contact implements RecentContact {
        private final String contactId;
        private long time;
        private int unread;

        Contact(String contactId) {
            this.contactId = contactId;
        }

        Contact copy() {
            Contact copy = new Contact(contactId);
            copy.time = time;
            copy.unread = unread;
            return copy;
        }

        @Override
        public String getContactId() {
            return contactId;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public int getUnreadCount() {
            return unread;
        }
    }
}
