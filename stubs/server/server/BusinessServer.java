// Stand-in for the IM library's business server, which cannot be had: an in-memory replacement.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the IM library's business server (the service behind WebService), which cannot be
 * had: plain Java on the JDK's com.sun.net.httpserver. Every call is {@code POST /api/<method>};
 * map and object arguments come as the JSON body, simple arguments as query parameters, and the
 * caller's IM account in the {@value #ACCOUNT_HEADER} header. State lives in memory, seeded from
 * seed.json (organizations, service groups, agents, questions, orders, notices, sessions, stickers,
 * archived messages and forwards); every answer is computed from the request and that state.
 * Answers are {"status":200,"message":"成功","model":...}; failures carry another status and a
 * message.
 */
public class BusinessServer {

    public static final String ACCOUNT_HEADER = "accId";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final JsonObject seed;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<Long, JsonObject> groups = new LinkedHashMap<>();
    private final Map<Long, JsonObject> orgs = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, JsonObject> forwards = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> forwardHistory = new LinkedHashMap<>();
    private final List<JsonObject> sessions = new ArrayList<>();
    private final List<JsonObject> queues = new ArrayList<>();
    private long nextSessionId = 1000;
    private int nextQueueId = 1;
    private int nextId = 1;

    /** A refusal that the server answers with its own status and message. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BusinessServer(HttpServer http, JsonObject seed) {
        this.http = http;
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("organizations")) orgs.put(l(e, "organizationId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("groups")) groups.put(l(e, "groupId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("accounts")) accounts.put(s(e, "accId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("messages")) messages.put(s(e, "msgIdServer"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("forwards")) forwards.put(s(e, "forwardMsgId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("sessions")) sessions.add(e.getAsJsonObject());
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. State is seeded from the classpath's seed.json. */
    public static BusinessServer start(int port) {
        try (InputStream in = BusinessServer.class.getResourceAsStream("/seed.json")) {
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BusinessServer start(int port, String seedJson) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BusinessServer server = new BusinessServer(http, JsonParser.parseString(seedJson).getAsJsonObject());
        http.start();
        return server;
    }

    /** Base URL for BTR_IM.setHost, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs on its own: {@code BusinessServer <port> [seed.json]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BusinessServer server = args.length > 1
                ? start(port, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)) : start(port);
        System.out.println("Business server stand-in at " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        int code = 200;
        try {
            String method = ex.getRequestURI().getPath().replaceFirst("^.*/api/", "");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null && body.isJsonObject()) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    body.getAsJsonObject().addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String caller = ex.getRequestHeaders().getFirst(ACCOUNT_HEADER);
            JsonElement model;
            synchronized (this) {
                model = call(method, caller, body);
            }
            answer.addProperty("status", 200);
            answer.addProperty("message", "成功");
            answer.add("model", model == null ? JsonNull.INSTANCE : model);
        } catch (Fail f) {
            code = f.status == 404 && f.getMessage().startsWith("未知接口") ? 404 : 200;
            answer.addProperty("status", f.status);
            answer.addProperty("message", f.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("status", 500);
            answer.addProperty("message", "服务器错误: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement call(String method, String caller, JsonElement b) {
        if (caller == null || caller.isEmpty()) throw new Fail(401, "未登录");
        JsonObject me = account(caller);
        switch (method) {
            case "queryAccountByAccId": {
                JsonObject o = new JsonObject();
                o.addProperty("organizationType", orgType(me));
                return o;
            }
            case "getClientRecentSessionWithName": return recentSessions(me, s(b, "organizationName"));
            case "getClientCurrentSession": return sessionList(me, true);
            case "getUserCurrentQueue": {
                JsonArray a = new JsonArray();
                for (JsonObject q : queues) if (caller.equals(s(q, "accId"))) a.add(queueJson(q));
                return a;
            }
            case "querySystemAccount": return seed.get("systemAccount");
            case "updateWorkingStatus":
                me.addProperty("status", s(b, "workingStatus"));
                if (l(me, "groupId") != 0) promote(l(me, "groupId"));
                return null;
            case "loadURLStickerData": return seed.get("stickers");
            case "getMerchantNameByGroupIds": {
                JsonObject names = new JsonObject();
                for (JsonElement id : b.getAsJsonObject().getAsJsonArray("groupIds")) {
                    JsonObject g = groups.get(l(id.getAsString()));
                    if (g != null) names.addProperty(id.getAsString(), s(org(g), "organizationName"));
                }
                return names;
            }
            case "getFulfillmentMessageList": {
                int current = (int) Math.max(1, l(b, "current")), size = (int) Math.max(1, l(b, "size"));
                List<JsonElement> mine = new ArrayList<>();
                for (JsonElement n : seed.getAsJsonArray("notices")) if (caller.equals(s(n, "accId"))) mine.add(n);
                mine.sort(Comparator.comparing((JsonElement n) -> s(n, "createTime")).reversed());
                JsonArray records = new JsonArray();
                mine.stream().skip((long) (current - 1) * size).limit(size).forEach(records::add);
                JsonObject page = new JsonObject();
                page.add("records", records);
                page.addProperty("current", current);
                page.addProperty("size", size);
                page.addProperty("total", mine.size());
                return page;
            }
            case "distributeToService": {
                JsonObject order = findOrder(b);
                long gid = order != null && order.has("serviceGroupId") ? l(order, "serviceGroupId") : seed.get("defaultServiceGroupId").getAsLong();
                JsonObject ext = new JsonObject();
                for (String k : new String[]{"orderId", "orderDetailId", "inquiryId"}) if (s(b, k) != null) ext.addProperty(k, s(b, k));
                return groupData(group(gid), ext);
            }
            case "distributeToGroup": return groupData(group(l(b, "groupId")), null);
            case "distributeToSupplier":
            case "directRouting": {
                JsonObject g = supplierGroup(s(b, "supplierId"));
                if (g == null) {
                    JsonObject order = findOrder(b);
                    g = order == null ? null : supplierGroup(s(order, "supplierId"));
                }
                if (g == null) throw new Fail(404, "未找到供应商");
                return groupData(g, null);
            }
            case "sessionRoute": return sessionRoute(me, b);
            case "establish": return establish(me, b.getAsJsonObject());
            case "getQuestionList": {
                JsonArray a = new JsonArray();
                for (JsonElement q : seed.getAsJsonArray("questions")) {
                    if (l(q, "questionType") == l(b, "questionType")
                            && (s(b, "questionOrgType") == null || l(q, "questionOrganizationType") == l(b, "questionOrgType"))) a.add(q);
                }
                return a;
            }
            case "getByEntryId": {
                long id = 0;
                for (JsonObject s : sessions) if (caller.equals(s(s, "from")) && s(b, "entryId") != null && s(b, "entryId").equals(s(s, "entryId"))) id = l(s, "sessionId");
                return new JsonPrimitive(id);
            }
            case "getGarageInfo": {
                for (JsonObject a : accounts.values()) {
                    if (s(b, "userId") != null && s(b, "userId").equals(s(a, "userId")) && orgType(a) == l(b, "organizationType")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("accId", s(a, "accId"));
                        return o;
                    }
                }
                throw new Fail(404, "未找到该用户");
            }
            case "showUserNameMap": {
                JsonObject names = new JsonObject();
                names.addProperty(caller, s(me, "name"));
                if (b.getAsJsonObject().has("targetGroupId")) {
                    for (JsonObject a : agents(l(b, "targetGroupId"))) names.addProperty(s(a, "accId"), s(a, "name"));
                }
                JsonArray ids = b.getAsJsonObject().getAsJsonArray("targetAccIds");
                if (ids != null) for (JsonElement id : ids) {
                    if (!id.isJsonNull() && accounts.containsKey(id.getAsString())) names.addProperty(id.getAsString(), s(accounts.get(id.getAsString()), "name"));
                }
                return names;
            }
            case "checkUserWorkingTime": {
                JsonObject g = groups.get(l(b, "toGroupId"));
                if (g == null && accounts.containsKey(s(b, "toAccId"))) g = groups.get(l(accounts.get(s(b, "toAccId")), "groupId"));
                JsonObject o = new JsonObject();
                boolean work = true;
                String tip = "";
                if (g != null) {
                    String from = g.getAsJsonArray("workTime").get(0).getAsString(), to = g.getAsJsonArray("workTime").get(1).getAsString();
                    String now = LocalTime.now().toString().substring(0, 5);
                    work = now.compareTo(from) >= 0 && now.compareTo(to) < 0;
                    if (!work) tip = s(g, "groupShowName") + "的工作时间为" + from + "-" + to + "，当前为非工作时间，您的留言将在上班后处理";
                }
                o.addProperty("workTime", work);
                o.addProperty("tip", tip);
                return o;
            }
            case "updateSessionPrivacy": {
                JsonObject s = mySession(me, l(b, "sessionId"));
                s.addProperty("privacy", true);
                s.addProperty("postType", s(b, "postType"));
                return null;
            }
            case "getOrderInfo": return order("order", s(b, "id"), null);
            case "getOrderDetailInfo": return order("orderDetail", s(b, "id"), null);
            case "getInquiryInfo": return order("inquiry", s(b, "id"), null);
            case "getInquiryDetailInfo": return order("inquiryDetail", s(b, "id"), s(b, "inquiryId"));
            case "disconnect": {
                String peer = s(b, "to");
                for (JsonObject s : sessions) {
                    if (l(s, "endTime") == 0 && (caller.equals(s(s, "from")) && s(s, "to").equals(peer) || caller.equals(s(s, "to")) && s(s, "from").equals(peer))) {
                        s.addProperty("endTime", System.currentTimeMillis());
                        promote(l(s, "groupId"));
                        return new JsonPrimitive("会话已断开");
                    }
                }
                throw new Fail(400, "会话已结束");
            }
            case "getUnifiedOnlineStatusByAccId": {
                JsonObject a = accounts.get(s(b, "accId"));
                String status = a == null ? "OFFLINE" : s(a, "status");
                return new JsonPrimitive("ONLINE".equals(status) && load(s(a, "accId")) > 0 ? "WORKING" : status);
            }
            case "canEvaluate": {
                JsonObject s = mySession(me, l(b, "sessionId"));
                JsonObject o = new JsonObject();
                o.addProperty("canEvaluate", l(s, "endTime") > 0 && caller.equals(s(s, "from")) && !b(s, "evaluated"));
                o.addProperty("displayName", "请对" + s(account(s(s, "to")), "name") + "的服务进行评价");
                return o;
            }
            case "evaluate": {
                JsonObject s = mySession(me, l(b, "sessionId"));
                if (l(s, "endTime") == 0) throw new Fail(400, "会话未结束");
                if (b(s, "evaluated")) throw new Fail(400, "该会话已评价");
                s.addProperty("evaluated", true);
                if (s(b, "problemSolving") == null) return new JsonPrimitive("已关闭评价");
                s.addProperty("problemSolving", s(b, "problemSolving"));
                s.addProperty("attitude", s(b, "attitude"));
                return new JsonPrimitive("评价成功");
            }
            case "cancelQueue": {
                JsonObject q = queues.stream().filter(x -> caller.equals(s(x, "accId")) && l(x, "queueId") == l(b, "queueId")).findFirst().orElse(null);
                if (q == null) throw new Fail(400, "排队已结束");
                queues.remove(q);
                return null;
            }
            case "getUserQueueByGroup": {
                JsonObject q = queues.stream().filter(x -> caller.equals(s(x, "accId")) && l(x, "groupId") == l(b, "groupId")).findFirst().orElse(null);
                JsonObject o = new JsonObject();
                o.addProperty("queueId", q == null ? 0 : l(q, "queueId"));
                o.addProperty("rank", q == null ? 0 : rank(q));
                o.addProperty("tips", q == null ? "" : "当前排在第" + rank(q) + "位，请耐心等待");
                return o;
            }
            case "sendUrlStickerMessage": {
                String id = "M" + nextId++;
                JsonObject m = new JsonObject();
                m.addProperty("msgIdServer", id);
                m.addProperty("msgIdClient", id);
                m.addProperty("msgType", "CUSTOM");
                JsonObject attach = new JsonObject();
                attach.addProperty("type", "meme");
                attach.add("contents", b.getAsJsonObject().get("contents"));
                m.addProperty("attach", attach.toString());
                m.addProperty("fromNick", s(me, "name"));
                m.addProperty("to", s(b, "to"));
                m.addProperty("msgTimestamp", System.currentTimeMillis());
                messages.put(id, m);
                return new JsonPrimitive(id);
            }
            case "getForwardPerson2": return targets(caller, s(b, "keyword"), false);
            case "getForwardCRMPerson": return targets(caller, s(b, "keyword"), true);
            // The first list is the caller's forward history; a search looks among all targets.
            case "getForwardHistoryPerson": return history(caller, s(b, "keyword"));
            case "getForwardHistoryPerson2": {
                JsonObject page = new JsonObject();
                page.add("records", history(caller, s(b, "keyword")));
                return page;
            }
            case "getMerchantPhone3": {
                JsonObject a = accounts.get(s(b, "userId"));
                if (a == null) throw new Fail(404, "用户不存在");
                JsonObject o = new JsonObject(), vo = new JsonObject();
                o.addProperty("phone", s(a, "phone"));
                vo.add("linkPhoneList", org(a).get("linkPhoneList"));
                vo.add("companyPhoneList", org(a).get("companyPhoneList"));
                o.add("merchantVO", vo);
                return o;
            }
            case "getMerchantPhone2": {
                JsonObject g = group(l(b, "groupId")), o = new JsonObject();
                if (accounts.containsKey(s(b, "to"))) o.addProperty("phone", s(accounts.get(s(b, "to")), "phone"));
                o.add("linkPhoneList", org(g).get("linkPhoneList"));
                o.add("companyPhoneList", org(g).get("companyPhoneList"));
                return o;
            }
            case "getForwardChatRecordData": {
                JsonObject f = forwards.get(s(b, "forwardMsgId"));
                if (f == null) throw new Fail(404, "转发记录不存在");
                JsonArray records = new JsonArray(), ids = f.getAsJsonArray("msgIds"), summary = f.getAsJsonArray("abbreviatedMsg");
                for (int i = 0; i < ids.size(); i++) {
                    JsonObject m = messages.get(ids.get(i).getAsString());
                    if (m == null && summary != null && i < summary.size()) {
                        // A message the archive does not hold is shown by its summary line.
                        m = new JsonObject();
                        m.addProperty("msgIdClient", ids.get(i).getAsString());
                        m.addProperty("msgType", "TEXT");
                        m.addProperty("body", s(summary.get(i), "content"));
                        m.addProperty("fromNick", s(summary.get(i), "fromNick"));
                        m.addProperty("msgTimestamp", l(f, "createTime"));
                    }
                    if (m != null) records.add(m);
                }
                return records;
            }
            case "createForwardMsg":
            case "createCRMForwardMsg": return createForward(me, b.getAsJsonObject(), method.startsWith("createCRM"));
            default:
                throw new Fail(404, "未知接口 " + method);
        }
    }

    // ---- sessions, queues and routing ----

    private JsonElement establish(JsonObject me, JsonObject b) {
        String caller = s(me, "accId"), to = s(b, "to");
        long gid = l(b, "toGroupId") != 0 ? l(b, "toGroupId") : l(b, "groupId");
        JsonObject target = to == null || to.isEmpty() ? null : accounts.get(to);
        if (gid == 0 && target != null) gid = l(target, "groupId");
        for (JsonObject s : sessions) {
            if (l(s, "endTime") == 0 && caller.equals(s(s, "from")) && (gid != 0 ? l(s, "groupId") == gid : s(s, "to").equals(to))) {
                return establishData(0, "会话已存在", "");
            }
        }
        if (gid == 0) {
            if (target == null) return establishData(5, "联系人不存在", "");
            openSession(caller, to, 0, b);
            return establishData(0, "连接成功", "");
        }
        JsonObject g = groups.get(gid);
        if (g == null) return establishData(5, "客服组不存在", "");
        if (agents(gid).isEmpty()) return establishData(5, s(g, "groupShowName") + "暂无客服", "");
        JsonObject agent = target != null && l(target, "groupId") == gid && free(target) ? target : freeAgent(gid);
        if (agent != null) {
            openSession(caller, s(agent, "accId"), gid, b);
            return establishData(0, "连接成功", "");
        }
        for (JsonObject q : queues) {
            if (caller.equals(s(q, "accId")) && l(q, "groupId") == gid) {
                return establishData(4, "您已在排队中", "您已在" + s(g, "groupShowName") + "排队，当前排在第" + rank(q) + "位，是否重新排队？");
            }
        }
        JsonObject q = new JsonObject();
        q.addProperty("queueId", nextQueueId++);
        q.addProperty("accId", caller);
        q.addProperty("groupId", gid);
        q.addProperty("preferred", to);
        q.addProperty("startQueueTimeMills", System.currentTimeMillis());
        q.add("request", b);
        queues.add(q);
        return establishData(3, "客服繁忙，已为您排队", "当前排在第" + rank(q) + "位，请耐心等待");
    }

    private static JsonObject establishData(int code, String msg, String tips) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("tips", tips);
        return o;
    }

    private void openSession(String from, String to, long gid, JsonObject request) {
        JsonObject s = new JsonObject();
        s.addProperty("sessionId", nextSessionId++);
        s.addProperty("from", from);
        s.addProperty("to", to);
        s.addProperty("groupId", gid);
        s.addProperty("startTime", System.currentTimeMillis());
        s.addProperty("endTime", 0);
        s.addProperty("entryId", s(request, "entryId"));
        s.addProperty("postType", s(request, "postType"));
        sessions.add(s);
    }

    /** Hands freed agents of the group to the users queueing there, first come first served. */
    private void promote(long gid) {
        for (JsonObject q : new ArrayList<>(queues)) {
            if (l(q, "groupId") != gid) continue;
            JsonObject preferred = accounts.get(s(q, "preferred"));
            JsonObject agent = preferred != null && l(preferred, "groupId") == gid && free(preferred) ? preferred : freeAgent(gid);
            if (agent == null) return;
            queues.remove(q);
            openSession(s(q, "accId"), s(agent, "accId"), gid, q.getAsJsonObject("request"));
        }
    }

    private int rank(JsonObject q) {
        int rank = 1;
        for (JsonObject o : queues) {
            if (o == q) return rank;
            if (l(o, "groupId") == l(q, "groupId")) rank++;
        }
        return rank;
    }

    private List<JsonObject> agents(long gid) {
        return accounts.values().stream().filter(a -> gid != 0 && l(a, "groupId") == gid).collect(Collectors.toList());
    }

    private long load(String acc) {
        return sessions.stream().filter(s -> l(s, "endTime") == 0 && acc.equals(s(s, "to"))).count();
    }

    private boolean free(JsonObject agent) {
        String status = s(agent, "status");
        return ("ONLINE".equals(status) || "WORKING".equals(status)) && load(s(agent, "accId")) < Math.max(1, l(agent, "maxSessions"));
    }

    private JsonObject freeAgent(long gid) {
        return agents(gid).stream().filter(this::free).min(Comparator.comparingLong(a -> load(s(a, "accId")))).orElse(null);
    }

    private JsonObject groupData(JsonObject g, JsonElement ext) {
        JsonObject agent = freeAgent(l(g, "groupId")), org = org(g), o = new JsonObject();
        o.addProperty("accId", agent == null ? "" : s(agent, "accId"));
        o.addProperty("groupId", l(g, "groupId"));
        o.addProperty("nickName", agent == null ? null : s(agent, "name"));
        o.addProperty("userName", agent == null ? null : s(agent, "name"));
        o.addProperty("groupName", s(g, "groupName"));
        o.addProperty("organizationId", l(org, "organizationId"));
        o.addProperty("organizationName", s(org, "organizationName"));
        o.addProperty("organizationType", l(org, "organizationType"));
        o.add("ext", ext);
        return o;
    }

    private JsonElement sessionRoute(JsonObject me, JsonElement b) {
        List<JsonObject> candidates = new ArrayList<>();
        JsonObject order = null;
        if (s(b, "toAccId") != null && !s(b, "toAccId").isEmpty()) {
            if (accounts.containsKey(s(b, "toAccId"))) candidates.add(accounts.get(s(b, "toAccId")));
        } else if (l(b, "toGroupId") != 0) {
            candidates.addAll(agents(l(b, "toGroupId")));
        } else if (s(b, "toSupplierId") != null && supplierGroup(s(b, "toSupplierId")) != null) {
            candidates.addAll(agents(l(supplierGroup(s(b, "toSupplierId")), "groupId")));
        } else if (s(b, "toUserId") != null) {
            for (JsonObject a : accounts.values()) if (s(b, "toUserId").equals(s(a, "userId"))) candidates.add(a);
        } else if (s(b, "bizOrderId") != null && (order = orderById(s(b, "bizOrderId"))) != null && supplierGroup(s(order, "supplierId")) != null) {
            candidates.addAll(agents(l(supplierGroup(s(order, "supplierId")), "groupId")));
        }
        candidates.removeIf(a -> "OFFLINE".equals(s(a, "status")) || a == me);
        candidates.sort(Comparator.comparingLong(a -> load(s(a, "accId"))));
        JsonArray users = new JsonArray();
        for (JsonObject a : candidates) {
            JsonObject u = new JsonObject(), org = org(a), g = groups.get(l(a, "groupId"));
            u.addProperty("accId", s(a, "accId"));
            u.addProperty("groupId", l(a, "groupId"));
            u.addProperty("nickName", s(a, "name"));
            u.addProperty("userName", s(a, "name"));
            u.addProperty("groupName", g == null ? null : s(g, "groupName"));
            u.addProperty("organizationId", s(org, "organizationId"));
            u.addProperty("organizationName", s(org, "organizationName"));
            u.addProperty("organizationType", l(org, "organizationType"));
            if (order != null) {
                JsonObject ext = new JsonObject();
                ext.addProperty("bizOrderId", s(b, "bizOrderId"));
                ext.addProperty("orderType", s(b, "orderType"));
                u.add("ext", ext);
            }
            users.add(u);
        }
        JsonObject o = new JsonObject();
        o.addProperty("moreSelectUser", users.size() > 1);
        o.add("connectUsers", users);
        return o;
    }

    private JsonObject recentSessions(JsonObject me, String organizationName) {
        JsonArray history = new JsonArray(), current = new JsonArray();
        JsonObject names = new JsonObject();
        for (JsonElement e : sessionList(me, false)) {
            JsonObject s = e.getAsJsonObject();
            if (organizationName != null && !organizationName.isEmpty() && !organizationName.equals(s(s, "toOrganizationName"))) continue;
            (l(s, "endTime") == 0 ? current : history).add(s);
            if (l(s, "toGroupId") != 0) names.addProperty(s(s, "toGroupId"), s(s, "toOrganizationName"));
        }
        JsonObject o = new JsonObject();
        o.add("historySessions", history);
        o.add("currentSessions", current);
        o.addProperty("originationType", orgType(me));
        o.add("targetNameMap", names);
        o.addProperty("groupId", l(me, "groupId"));
        return o;
    }

    /** The caller's sessions (all, or the current ones only) as the client's SessionsDate. */
    private JsonArray sessionList(JsonObject me, boolean currentOnly) {
        String caller = s(me, "accId");
        JsonArray a = new JsonArray();
        for (JsonObject s : sessions) {
            boolean asClient = caller.equals(s(s, "from"));
            if (!asClient && !caller.equals(s(s, "to")) || currentOnly && l(s, "endTime") != 0) continue;
            JsonObject peer = account(asClient ? s(s, "to") : s(s, "from")), g = asClient ? groups.get(l(s, "groupId")) : null;
            JsonObject org = org(peer), d = new JsonObject();
            d.addProperty("sessionId", l(s, "sessionId"));
            d.addProperty("to", s(peer, "accId"));
            d.addProperty("toGroupId", g == null ? 0 : l(g, "groupId"));
            d.addProperty("startTime", l(s, "startTime"));
            d.addProperty("endTime", l(s, "endTime"));
            d.addProperty("toOrganizationName", s(org, "organizationName"));
            d.addProperty("groupShowName", g == null ? s(org, "organizationName") : s(g, "groupShowName"));
            d.addProperty("userShowName", s(peer, "name"));
            d.addProperty("toNickName", s(peer, "name"));
            d.addProperty("toGroupName", g == null ? null : s(g, "groupName"));
            d.addProperty("toOrganizationType", l(org, "organizationType"));
            d.addProperty("toImOrganizationId", g == null ? 0 : l(g, "imOrganizationId"));
            d.addProperty("toOrganizationId", s(org, "organizationId"));
            d.addProperty("orgVip", l(org, "orgVip"));
            a.add(d);
        }
        return a;
    }

    private JsonObject queueJson(JsonObject q) {
        JsonObject g = groups.get(l(q, "groupId")), org = org(g), o = new JsonObject();
        o.addProperty("queueId", l(q, "queueId"));
        o.addProperty("targetGroupId", l(g, "groupId"));
        o.addProperty("targetImOrgId", l(g, "imOrganizationId"));
        o.addProperty("targetOrgId", l(org, "organizationId"));
        o.addProperty("accId", s(q, "preferred"));
        o.addProperty("targetOrgName", s(org, "organizationName"));
        o.addProperty("targetOrgType", l(org, "organizationType"));
        o.addProperty("startQueueTime", TIME.format(java.time.Instant.ofEpochMilli(l(q, "startQueueTimeMills")).atZone(java.time.ZoneId.systemDefault())));
        o.addProperty("startQueueTimeMills", l(q, "startQueueTimeMills"));
        o.addProperty("rank", rank(q));
        o.addProperty("targetGroupName", s(g, "groupName"));
        o.addProperty("groupShowName", s(g, "groupShowName"));
        o.addProperty("orgVip", l(org, "orgVip"));
        o.addProperty("toOrganizationName", s(org, "organizationName"));
        return o;
    }

    // ---- forwarding ----

    private JsonArray targets(String caller, String keyword, boolean crmOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : accounts.values()) {
            if (l(a, "groupId") == 0 || caller.equals(s(a, "accId")) || crmOnly && orgType(a) != 2) continue;
            list.add(target(a, groups.get(l(a, "groupId"))));
        }
        return filter(list, keyword);
    }

    private JsonArray history(String caller, String keyword) {
        if (keyword != null && !keyword.isEmpty()) return targets(caller, keyword, false);
        return filter(forwardHistory.getOrDefault(caller, new ArrayList<>()), keyword);
    }

    private JsonObject target(JsonObject a, JsonObject g) {
        JsonObject t = new JsonObject(), org = org(a != null ? a : g);
        t.addProperty("otherAccId", a == null ? "" : s(a, "accId"));
        t.addProperty("otherGroupId", g == null ? "" : s(g, "groupId"));
        t.addProperty("otherOrganizationType", s(org, "organizationType"));
        t.addProperty("otherNickName", a == null ? s(g, "groupShowName") : s(a, "name"));
        t.addProperty("otherGroupName", g == null ? s(org, "organizationName") : s(g, "groupShowName"));
        return t;
    }

    private static JsonArray filter(List<JsonObject> list, String keyword) {
        JsonArray a = new JsonArray();
        for (JsonObject t : list) {
            if (keyword == null || keyword.isEmpty() || (s(t, "otherNickName") + s(t, "otherGroupName")).contains(keyword)) a.add(t);
        }
        return a;
    }

    private JsonElement createForward(JsonObject me, JsonObject b, boolean crm) {
        String caller = s(me, "accId");
        if (s(b, "target") != null && s(b, "from") != null) {
            // A transfer: the caller's current session with "from" (the peer, as the caller's
            // session list names it) moves to the target agent.
            JsonObject s = sessions.stream().filter(x -> l(x, "endTime") == 0 && (caller.equals(s(x, "to")) && s(b, "from").equals(s(x, "from"))
                    || caller.equals(s(x, "from")) && s(b, "from").equals(s(x, "to")))).findFirst().orElse(null);
            JsonObject target = accounts.get(s(b, "target"));
            if (s == null) throw new Fail(400, "会话已结束");
            if (target == null) throw new Fail(404, "转接对象不存在");
            s.addProperty("endTime", System.currentTimeMillis());
            openSession(s(s, "from"), s(target, "accId"), l(target, "groupId"), s);
        }
        String id;
        do id = "F" + nextId++; while (forwards.containsKey(id));
        b.addProperty("forwardMsgId", id);
        b.addProperty("crm", crm);
        b.addProperty("createTime", System.currentTimeMillis());
        if (!b.has("msgIds") || b.get("msgIds").isJsonNull()) b.add("msgIds", new JsonArray());
        forwards.put(id, b);
        List<JsonObject> history = forwardHistory.computeIfAbsent(caller, k -> new ArrayList<>());
        List<JsonObject> added = new ArrayList<>();
        for (String key : new String[]{"targetAccounts", "targetGroupIds"}) {
            if (!b.has(key) || !b.get(key).isJsonArray()) continue;
            for (JsonElement e : b.getAsJsonArray(key)) {
                JsonObject a = key.equals("targetAccounts") ? accounts.get(e.getAsString()) : null;
                JsonObject g = groups.get(a != null ? l(a, "groupId") : l(e.getAsString()));
                if (a == null && g == null) continue;
                JsonObject t = target(a, g);
                // A group named beside a chosen person of it is that person's, not another target.
                if (a == null && added.stream().anyMatch(x -> s(x, "otherGroupId").equals(s(t, "otherGroupId")))) continue;
                history.removeIf(h -> s(h, "otherAccId").equals(s(t, "otherAccId")) && s(h, "otherGroupId").equals(s(t, "otherGroupId")));
                added.add(t);
            }
        }
        history.addAll(0, added);
        return new JsonPrimitive(id);
    }

    // ---- lookups ----

    private JsonObject account(String accId) {
        // An account the server has not seen yet is registered as a client (a garage, type 4).
        return accounts.computeIfAbsent(accId, k -> {
            JsonObject a = new JsonObject();
            a.addProperty("accId", k);
            a.addProperty("name", k);
            a.addProperty("organizationId", 4);
            a.addProperty("groupId", 0);
            a.addProperty("status", "ONLINE");
            return a;
        });
    }

    private JsonObject group(long gid) {
        JsonObject g = groups.get(gid);
        if (g == null) throw new Fail(404, "客服组不存在");
        return g;
    }

    private JsonObject org(JsonObject accountOrGroup) {
        return orgs.get(l(accountOrGroup, "organizationId"));
    }

    private long orgType(JsonObject account) {
        return l(org(account), "organizationType");
    }

    private JsonObject supplierGroup(String supplierId) {
        for (JsonObject org : orgs.values()) {
            if (supplierId != null && supplierId.equals(s(org, "supplierId"))) {
                for (JsonObject g : groups.values()) if (l(g, "organizationId") == l(org, "organizationId")) return g;
            }
        }
        return null;
    }

    private JsonObject mySession(JsonObject me, long sessionId) {
        for (JsonObject s : sessions) {
            if (l(s, "sessionId") == sessionId && (s(me, "accId").equals(s(s, "from")) || s(me, "accId").equals(s(s, "to")))) return s;
        }
        throw new Fail(404, "会话不存在");
    }

    private JsonObject orderById(String id) {
        for (JsonElement o : seed.getAsJsonArray("orders")) if (s(o, "id").equals(id)) return o.getAsJsonObject();
        return null;
    }

    private JsonObject findOrder(JsonElement b) {
        for (String k : new String[]{"orderDetailId", "orderId", "inquiryId"}) {
            if (s(b, k) != null && orderById(s(b, k)) != null) return orderById(s(b, k));
        }
        return null;
    }

    private JsonObject order(String kind, String id, String inquiryId) {
        JsonObject o = orderById(id);
        if (o == null || !kind.equals(s(o, "kind")) || inquiryId != null && !inquiryId.equals(s(o, "inquiryId"))) throw new Fail(404, "订单不存在");
        return o;
    }

    // ---- JSON helpers ----

    private static String s(JsonElement o, String key) {
        JsonElement e = o != null && o.isJsonObject() ? o.getAsJsonObject().get(key) : null;
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long l(JsonElement o, String key) {
        return l(s(o, key));
    }

    private static long l(String v) {
        try {
            return v == null || v.isEmpty() ? 0 : new BigDecimal(v).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean b(JsonElement o, String key) {
        return "true".equals(s(o, key));
    }
}
