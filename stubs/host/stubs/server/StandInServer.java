// Stand-in for the app's REST server (AugustApi), for tests and the start only.
// A JDK HttpServer on 127.0.0.1 with its data in memory; it serves only the endpoints the app calls.
// It also stands in for Nest's service (sign-in codes, structures, thermostats), which the app reaches
// only through this server and Nest's sign-in page.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

  /** Builds the lock handshake packets; the lock stand-in supplies it, since it shares each lock's key. */
  public interface Handshake {
    /** The 18 bytes for handshake 1, sent to the lock as they are. */
    byte[] packet(String lockId, byte[] lockKey, int mRand1, int mRand2);

    /** lRand1 and lRand2 read from the lock's 18-byte reply to handshake 1. */
    int[] lockRands(String lockId, byte[] lockKey, byte[] lockResponse);
  }

  static final String JSON = "application/json";
  static final String[] ROLES = {"limited", "user", "manager", "superuser"};
  static final DateTimeFormatter RULE_TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  static class User {
    String id, first, last, email, phone, password, imageUrl, nest;
    boolean eula;
    Set<String> installs = new HashSet<>();
    Set<String> pushTokens = new HashSet<>();
    Map<Long, byte[]> logDumps = new LinkedHashMap<>();
  }

  static class House {
    String id, name, owner, imageUrl, nestId, nestName;
    List<JSONObject> guestbook = new ArrayList<>();
  }

  /** A structure of a Nest account (Nest's own service, outside this server): away state and thermostats (ambient °F). */
  static class Structure {
    String id, name, account, away = "home";
    int[] thermostats;
  }

  static class Member {
    String role, notification = "both";
    List<String> rules = new ArrayList<>();
  }

  static class Rule {
    String id, lockId, who, start, recurrence;
    long duration;
  }

  static class Lock {
    String id, name, houseId, serial, state = "kAugLockState_Locked";
    byte[] key;
    JSONObject bridge;
    Map<String, Member> members = new LinkedHashMap<>();
    List<JSONObject> log = new ArrayList<>(), lockData = new ArrayList<>();
    JSONObject params = new JSONObject();
    Long clockError;
    JSONArray loaded = new JSONArray(), created = new JSONArray(), deleted = new JSONArray();
  }

  static class Call {
    String method, contentType;
    String[] seg;
    byte[] raw;
    JSONObject body, claims;

    boolean is(String m, String pattern) {
      String[] p = pattern.substring(1).split("/");
      if (!method.equals(m) || p.length != seg.length) return false;
      for (int i = 0; i < p.length; i++) {
        if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
      }
      return true;
    }
  }

  static class Reply {
    int code = 200;
    Object body;
    String type = JSON, token;
    byte[] bytes;

    Reply(Object body) { this.body = body; }
  }

  static class Fail extends RuntimeException {
    final int code;
    final JSONObject body = new JSONObject();

    Fail(int code, String message, String errorCode) {
      super(message);
      this.code = code;
      put(body, "message", message);
      put(body, "code", errorCode);
    }
  }

  final SecureRandom random = new SecureRandom();
  final byte[] secret = new byte[32];
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, House> houses = new LinkedHashMap<>();
  final Map<String, Lock> locks = new LinkedHashMap<>();
  final Map<String, Rule> rules = new HashMap<>();
  final Map<String, Structure> structures = new LinkedHashMap<>();
  final Map<String, String> nestCodes = new HashMap<>();
  final Map<String, byte[]> images = new HashMap<>();
  final Map<String, String> imageTypes = new HashMap<>();
  final Map<String, String[]> pendingCodes = new HashMap<>();
  final Map<String, String> lastCodes = new HashMap<>();
  final Set<Integer> versionsNotOk = new HashSet<>();
  final JSONObject features = new JSONObject();
  /** Firmware images offered to the locks, by chip ("ARM", "TI") and version. */
  final Map<String, Map<String, byte[]>> firmware = new HashMap<>();
  /** The bridges (mfgBridgeID) connected to the server; remote operation goes only through one of them. */
  final Set<String> bridgesOnline = new HashSet<>();
  Handshake handshake;
  HttpServer http;
  ExecutorService executor;
  int port;

  public StandInServer(int port) throws IOException {
    random.nextBytes(secret);
    put(features, "nest", false);
    put(features, "autounlock", false);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.port = http.getAddress().getPort();
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(executor);
    http.createContext("/", this::handle);
  }

  /** Starts a server on 127.0.0.1:port (0 picks a free port). */
  public static StandInServer start(int port) throws IOException {
    StandInServer s = new StandInServer(port);
    s.http.start();
    System.out.println("[stand-in server] listening on " + s.url());
    return s;
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
  }

  public int port() { return port; }

  public String url() { return "http://127.0.0.1:" + port; }

  // ---- for tests --------------------------------------------------------------------------

  /** The last code "sent" to an identifier such as "email:a@b.c" or "phone:+15551234567". */
  public synchronized String lastCode(String identifier) {
    return lastCodes.get(identifier);
  }

  public synchronized void setVersionNotOk(int versionCode) { versionsNotOk.add(versionCode); }

  public synchronized void setFeature(String name, Object value) { put(features, name, value); }

  public synchronized void setHandshake(Handshake h) { handshake = h; }

  /** The push registration ids the app posted for a user (POST /apns/devtoken, without "gcm:"). */
  public synchronized Set<String> pushTokens(String userId) { return new HashSet<>(users.get(userId).pushTokens); }

  /** The log archives a user uploaded (POST /log-dump/{userId}/{ms}), by their timestamps. */
  public synchronized Map<Long, byte[]> logDumps(String userId) { return new LinkedHashMap<>(users.get(userId).logDumps); }

  /** An existing account (EULA accepted); email or phone may be null. Returns the UserID. */
  public synchronized String addUser(String first, String last, String email, String phone, String password) {
    User u = new User();
    u.id = newId();
    u.first = first;
    u.last = last;
    u.email = email == null ? null : email.toLowerCase();
    u.phone = phone;
    u.password = password;
    u.eula = true;
    if ((u.email != null && findUser("email:" + u.email) != null) || (phone != null && findUser("phone:" + phone) != null)) {
      throw new IllegalArgumentException("email or phone already used");
    }
    users.put(u.id, u);
    return u.id;
  }

  /** A structure in a Nest account, with its thermostats' ambient temperatures in °F. Returns its id. */
  public synchronized String addNestStructure(String account, String name, int... thermostatsF) {
    Structure st = new Structure();
    st.id = newId();
    st.name = name;
    st.account = account;
    st.thermostats = thermostatsF;
    structures.put(st.id, st);
    return st.id;
  }

  /** Nest's sign-in page, signed in as this account: the URL it redirects to, whose code the app hands to PUT /nest/authtoken. */
  public synchronized String nestSignIn(String account) {
    String code = newId();
    nestCodes.put(code, account);
    return url() + "/nest/authorized?state=august&code=" + code;
  }

  /** The away state ("home" or "away") of a Nest structure. */
  public synchronized String nestAway(String structureId) { return structures.get(structureId).away; }

  /** New terms: the user has to accept the EULA again (GET /users/me/legal answers approved:false). */
  public synchronized void newTerms(String userId) { users.get(userId).eula = false; }

  /** The token of a user who signed in on this install before (password and install verified). */
  public synchronized String signedIn(String userId, String installId) {
    users.get(userId).installs.add(installId);
    JSONObject claims = obj("userId", userId);
    put(claims, "installId", installId);
    put(claims, "vPassword", true);
    put(claims, "vEmail", false);
    put(claims, "vPhone", false);
    put(claims, "vInstallId", true);
    return issue(claims);
  }

  public synchronized String addHouse(String ownerUserId, String name) {
    House h = new House();
    h.id = newId();
    h.name = name;
    h.owner = ownerUserId;
    houses.put(h.id, h);
    return h.id;
  }

  /** A lock in a house; the house owner becomes its superuser. */
  public synchronized String addLock(String houseId, String lockId, String name) {
    House h = houses.get(houseId);
    newLock(lockId, name, h.id).members.put(h.owner, member("superuser"));
    return lockId;
  }

  /** A lock from the factory, not yet set up: the server knows its key, it is in no house (GET /locks/{id} answers 404). */
  public synchronized String addNewLock(String lockId) {
    newLock(lockId, null, null);
    return lockId;
  }

  /** Gives a user a role (superuser, manager, user, limited) on a lock. */
  public synchronized void shareLock(String lockId, String userId, String role) {
    locks.get(lockId).members.put(userId, member(role));
  }

  /** A bridge set up on the lock, as POST /bridges leaves it, and online; returns the bridge's _id. */
  public synchronized String addBridge(String lockId, String mfgBridgeID) {
    bridgesOnline.add(mfgBridgeID);
    return bridge(locks.get(lockId), mfgBridgeID).optString("bridgeID");
  }

  /** A bridge has connected to the server (the stand-in bridge does once it is on its home network). */
  public synchronized void bridgeConnected(String mfgBridgeID) { bridgesOnline.add(mfgBridgeID); }

  /** The lock's state as the server holds it, e.g. kAugLockState_Locked. */
  public synchronized String lockState(String lockId) {
    return locks.get(lockId).state;
  }

  /** The lock's own key (slot 0), shared with the lock stand-in. */
  public synchronized byte[] lockKey(String lockId) {
    return locks.get(lockId).key.clone();
  }

  /** The lock's name; null once the lock is removed. */
  public synchronized String lockName(String lockId) {
    return locks.containsKey(lockId) ? locks.get(lockId).name : null;
  }

  /**
   * A firmware image for a chip ("ARM" or "TI"), offered to locks that run an older version. An image
   * carries its version in its first three bytes (major, minor, patch), where a lock reads it; this
   * returns the image as served.
   */
  public synchronized byte[] addFirmware(String chip, String version, byte[] image) {
    byte[] served = image.clone();
    String[] v = version.split("\\.");
    for (int i = 0; i < 3; i++) served[i] = (byte) versionPart(v, i);
    firmware.computeIfAbsent(chip, k -> new HashMap<>()).put(version, served);
    return served.clone();
  }

  /** A parameter the app is to set on the lock (GET /locks/{id} "parametersToSet"), e.g. "AUG_PARAM_RELOCK_SEC". */
  public synchronized void setLockParameter(String lockId, String name, int value) {
    put(locks.get(lockId).params, name, value);
  }

  /** The parameters still to be set (not yet acknowledged). */
  public synchronized JSONObject lockParameters(String lockId) { return copy(locks.get(lockId).params); }

  /** The actions in the lock's log, oldest first (lock, unlock, add, ...). */
  public synchronized List<String> lockActions(String lockId) {
    List<String> a = new ArrayList<>();
    for (JSONObject e : locks.get(lockId).log) a.add(e.optString("action"));
    return a;
  }

  /** The events the app uploaded from the lock's own log (POST /locks/log/{id}/lockdata). */
  public synchronized List<JSONObject> lockData(String lockId) { return new ArrayList<>(locks.get(lockId).lockData); }

  /** How far the lock's clock was off (ms) when the app last set it, or null. */
  public synchronized Long clockError(String lockId) { return locks.get(lockId).clockError; }

  /** The lock's offline keys by state: "loaded", "created" or "deleted". */
  public synchronized JSONArray offlineKeys(String lockId, String state) {
    Lock l = locks.get(lockId);
    return copy(obj("keys", state.equals("loaded") ? l.loaded : state.equals("created") ? l.created : l.deleted)).optJSONArray("keys");
  }

  /** Adds a new offline key for a user to the lock's "created" list; returns it as 32 hex digits. */
  public synchronized String createOfflineKey(String lockId, String userId) {
    Lock l = locks.get(lockId);
    Set<Integer> used = new HashSet<>();
    for (JSONArray a : new JSONArray[]{l.loaded, l.created}) {
      for (int i = 0; i < a.length(); i++) used.add(a.optJSONObject(i).optInt("slot"));
    }
    int slot = 1;
    while (used.contains(slot)) slot++;
    byte[] key = new byte[16];
    random.nextBytes(key);
    JSONObject k = new JSONObject();
    put(k, "UserID", userId);
    put(k, "slot", slot);
    put(k, "key", hex(key));
    l.created.put(k);
    return hex(key);
  }

  /** A schedule for a user on a lock, set by the lock's owner (epoch ms; recurrence as RRULE or null). Returns the RuleID. */
  public synchronized String addRule(String lockId, String userId, long start, long end, String recurrence) {
    Lock l = locks.get(lockId);
    return rule(l, users.get(houses.get(l.houseId).owner), resolve(userId), start, end, recurrence);
  }

  /** A user's photo (its bytes and image/* type), as an upload would store it. */
  public synchronized void setUserImage(String userId, byte[] image, String type) {
    users.get(userId).imageUrl = storeImage(image, type);
  }

  /** An entry in a lock's activity log (lock, unlock, add, remove, ...); otherUserId may be null. */
  public synchronized void addLogEntry(String lockId, String action, String userId, String otherUserId, long at) {
    addLog(locks.get(lockId), action, users.get(userId), otherUserId, at, null);
  }

  /** A comment in a house's guestbook. */
  public synchronized void addGuestbookEntry(String houseId, String userId, String text, long at) {
    JSONObject e = obj("snippet", text);
    put(e, "author", userRef(users.get(userId)));
    put(e, "date", at);
    houses.get(houseId).guestbook.add(e);
  }

  /** The role of a user (or an identifier without an account) on a lock; null without access. */
  public synchronized String role(String lockId, String who) {
    Member m = locks.get(lockId).members.get(resolve(who));
    return m == null ? null : m.role;
  }

  /** A user's rule ids on a lock. */
  public synchronized List<String> rules(String lockId, String who) {
    Member m = locks.get(lockId).members.get(resolve(who));
    return m == null ? new ArrayList<>() : new ArrayList<>(m.rules);
  }

  /** A rule as the lock reports it: startTime, duration, recurrence. */
  public synchronized JSONObject ruleJson(String ruleId) {
    Rule r = rules.get(ruleId);
    JSONObject j = obj("startTime", r.start);
    put(j, "duration", r.duration);
    put(j, "recurrence", r.recurrence);
    return j;
  }

  public synchronized String houseName(String houseId) { return houses.get(houseId).name; }

  public synchronized int guestbookSize(String houseId) { return houses.get(houseId).guestbook.size(); }

  // ---- HTTP -------------------------------------------------------------------------------

  void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      Call c = new Call();
      c.method = ex.getRequestMethod();
      c.contentType = ex.getRequestHeaders().getFirst("content-type");
      String path = ex.getRequestURI().getRawPath();
      String[] parts = path.replaceAll("^/+|/+$", "").split("/");
      c.seg = new String[parts.length];
      for (int i = 0; i < parts.length; i++) c.seg[i] = URLDecoder.decode(parts[i], "UTF-8");
      try (InputStream in = ex.getRequestBody()) {
        c.raw = in.readAllBytes();
      }
      c.body = new JSONObject();
      String text = new String(c.raw, StandardCharsets.UTF_8).trim();
      if ((c.contentType == null || !c.contentType.startsWith("image/")) && text.startsWith("{")) {
        try {
          c.body = new JSONObject(text);
        } catch (JSONException e) {
          throw new Fail(400, "The body is not JSON.", "BadRequest");
        }
      }
      c.claims = verify(ex.getRequestHeaders().getFirst("x-august-access-token"));
      synchronized (this) {
        reply = route(c);
      }
    } catch (Fail f) {
      reply = new Reply(f.body);
      reply.code = f.code;
    } catch (NumberFormatException e) {
      reply = new Reply(obj("message", "Bad number in the path."));
      put((JSONObject) reply.body, "code", "BadRequest");
      reply.code = 400;
    } catch (Exception e) {
      e.printStackTrace();
      reply = new Reply(obj("message", String.valueOf(e)));
      reply.code = 500;
    }
    byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("content-type", reply.type);
    if (reply.token != null) ex.getResponseHeaders().set("x-august-access-token", reply.token);
    ex.sendResponseHeaders(reply.code, bytes.length);
    try (var out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  Reply route(Call c) {
    String[] s = c.seg;
    if (c.is("GET", "/ping")) return ok(obj("message", "pong"));
    if (c.is("GET", "/version")) return ok(obj("version", "stand-in-1.0"));
    if (c.is("GET", "/augustappversionok/android/*")) {
      boolean bad = versionsNotOk.contains(Integer.valueOf(s[2]));
      return ok(obj("message", bad ? "upgrade required" : "ok"));
    }
    if (c.is("GET", "/appfeatures/android/*")) return ok(copy(features));
    if (c.is("GET", "/images/*")) return image(s[1]);
    if (c.is("POST", "/session")) return createSession(c);
    if (c.is("POST", "/users")) return createUser(c);
    if (c.is("POST", "/validation/*")) return requestValidation(c, s[1]);
    if (c.is("POST", "/validate/*")) return validate(c, s[1]);

    User me = me(c);
    if (c.is("GET", "/users/me/legal")) return ok(obj("approved", me.eula));
    if (c.is("PUT", "/users/me/legal")) {
      me.eula = c.body.optBoolean("approved", false);
      return ok(obj("approved", me.eula));
    }
    if (c.is("GET", "/users/locks/mine")) return myLocks(me);
    if (c.is("GET", "/users/houses/mine")) return myHouses(me);
    if (c.is("GET", "/users/*")) return getUser(me, s[1]);
    if (c.is("PUT", "/users")) return updateUser(c, me);
    if (c.is("POST", "/users/*/image")) {
      if (!s[1].equals(me.id) && !s[1].equals("me")) throw new Fail(403, "Not your account.", "NotAuthorized");
      me.imageUrl = storeImage(c);
      return ok(obj("imageInfo", imageInfo(me)));
    }
    if (s[0].equals("houses")) return houses(c, me);
    if (s[0].equals("locks")) return locks(c, me);
    if (c.is("POST", "/rules/rulewithuser/*/*")) return addRule(c, me, s[2], s[3]);
    if (c.is("DELETE", "/rules/*")) return deleteRule(me, s[1]);
    if (c.is("POST", "/bridges")) return addBridge(c, me);
    if (c.is("DELETE", "/bridges/*")) return deleteBridge(me, s[1]);
    if (c.is("PUT", "/remoteoperate/*/*")) return remoteOperate(me, s[1], s[2]);
    if (c.is("PUT", "/nest/authtoken/*")) {
      String account = s[2].equals("deleted") ? null : nestCodes.remove(s[2]);
      if (account == null && !s[2].equals("deleted")) throw new Fail(400, "The Nest code is not valid.", "BadRequest");
      me.nest = account;
      return ok(obj("tokens", userJson(me).optJSONArray("tokens")));
    }
    if (c.is("GET", "/nest/structures")) {
      JSONObject o = new JSONObject();
      for (Structure st : structures.values()) {
        if (st.account.equals(nestAccount(me))) put(o, st.id, structureJson(st));
      }
      return ok(o);
    }
    if (c.is("POST", "/apns/devtoken")) {
      String token = c.body.optString("apnstoken", "");
      if (!token.startsWith("gcm:") || token.length() == 4) throw new Fail(400, "apnstoken is required.", "BadRequest");
      me.pushTokens.add(token.substring(4));
      return ok(obj("apnstoken", token));
    }
    if (c.is("POST", "/log-dump/*/*")) {
      if (!s[1].equals(me.id)) throw new Fail(403, "Not your account.", "NotAuthorized");
      me.logDumps.put(Long.valueOf(s[2]), c.raw);
      return ok(obj("received", c.raw.length));
    }
    throw new Fail(404, "No such endpoint: " + c.method + " /" + String.join("/", s), "NotFound");
  }

  // ---- sessions, accounts, validation ----------------------------------------------------

  Reply createSession(Call c) {
    String installId = c.body.optString("installId", null);
    if (installId == null) throw new Fail(400, "installId is required.", "BadRequest");
    JSONObject claims = new JSONObject();
    put(claims, "installId", installId);
    String identifier = c.body.optString("identifier", null);
    User u = identifier == null ? null : findUser(identifier);
    String password = c.body.optString("password", null);
    put(claims, "userId", u == null ? "" : u.id);
    put(claims, "vPassword", u != null && password != null && password.equals(u.password));
    put(claims, "vEmail", false);
    put(claims, "vPhone", false);
    put(claims, "vInstallId", u != null && u.installs.contains(installId));
    Reply r = ok(obj("userId", u == null ? "" : u.id));
    r.token = issue(claims);
    return r;
  }

  Reply createUser(Call c) {
    JSONObject claims = session(c);
    if (!claims.optString("userId").isEmpty()) throw new Fail(400, "This session already has an account.", "BadRequest");
    String first = c.body.optString("FirstName").trim(), last = c.body.optString("LastName").trim();
    String password = c.body.optString("password");
    if (first.isEmpty() || last.isEmpty()) throw new Fail(400, "First and last name are required.", "BadRequest");
    if (password.length() < 8) throw new Fail(409, "The password is not secure enough.", "InsecurePassword");
    User u = new User();
    u.id = newId();
    u.first = first;
    u.last = last;
    u.password = password;
    u.installs.add(claims.optString("installId"));
    users.put(u.id, u);
    put(claims, "userId", u.id);
    put(claims, "vPassword", true);
    put(claims, "vInstallId", true);
    Reply r = ok(userJson(u));
    r.token = issue(claims);
    return r;
  }

  Reply requestValidation(Call c, String type) {
    JSONObject claims = session(c);
    checkType(type);
    User u = users.get(claims.optString("userId"));
    String value = c.body.optString("value", null);
    if (value == null) value = u == null ? null : type.equals("email") ? u.email : u.phone;
    if (value == null) throw new Fail(400, "There is no " + type + " on file.", "BadRequest");
    if (type.equals("email")) value = value.trim().toLowerCase();
    if (type.equals("email") ? !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !value.matches("\\+\\d{6,15}")) {
      throw new Fail(400, "That " + type + " is not valid.", "BadRequest");
    }
    String identifier = type + ":" + value;
    User other = findUser(identifier);
    if (other != null && u != null && other != u) throw new Fail(409, "That " + type + " belongs to another account.", "IdentifierConflict");
    String code = String.format("%06d", random.nextInt(1000000));
    pendingCodes.put(claims.optString("installId") + "|" + type, new String[]{identifier, code});
    lastCodes.put(identifier, code);
    System.out.println("[stand-in server] code for " + identifier + " = " + code);
    return ok(obj(type, value));
  }

  Reply validate(Call c, String type) {
    JSONObject claims = session(c);
    checkType(type);
    String key = claims.optString("installId") + "|" + type;
    String[] pending = pendingCodes.get(key);
    if (pending == null) throw new Fail(400, "No code was sent for this " + type + ".", "BadRequest");
    String value = c.body.optString(type, null);
    if (value != null && !(type + ":" + (type.equals("email") ? value.trim().toLowerCase() : value)).equals(pending[0])) {
      throw new Fail(400, "The code was sent to another " + type + ".", "BadRequest");
    }
    String flag = type.equals("email") ? "vEmail" : "vPhone";
    Reply r = ok(obj(type, pending[0].substring(type.length() + 1)));
    if (!pending[1].equals(c.body.optString("code").trim())) {
      put(claims, flag, false);
      put((JSONObject) r.body, "message", "The code is not valid.");
      r.token = issue(claims);
      return r;
    }
    User u = users.get(claims.optString("userId"));
    if (u != null) {
      User other = findUser(pending[0]);
      if (other != null && other != u) throw new Fail(409, "That " + type + " belongs to another account.", "IdentifierConflict");
      if (type.equals("email")) u.email = pending[0].substring(6);
      else u.phone = pending[0].substring(6);
      claimInvitations(u, pending[0]);
    }
    pendingCodes.remove(key);
    put(claims, flag, true);
    if (u != null && factors(claims) >= 2) u.installs.add(claims.optString("installId"));
    r.token = issue(claims);
    return r;
  }

  Reply getUser(User me, String id) {
    User u = id.equals("me") ? me : id.contains(":") ? findUser(id) : users.get(id);
    if (u == null) throw new Fail(404, "No such user.", "UserNotFound");
    return ok(userJson(u));
  }

  Reply updateUser(Call c, User me) {
    if (c.body.has("password")) {
      String password = c.body.optString("password");
      if (password.length() < 8) throw new Fail(409, "The password is not secure enough.", "InsecurePassword");
      me.password = password;
    }
    if (!c.body.optString("FirstName").trim().isEmpty()) me.first = c.body.optString("FirstName").trim();
    if (!c.body.optString("LastName").trim().isEmpty()) me.last = c.body.optString("LastName").trim();
    return ok(userJson(me));
  }

  /** Invitations sent to an identifier become the account's own places on those locks. */
  void claimInvitations(User u, String identifier) {
    for (Lock l : locks.values()) {
      Member m = l.members.remove(identifier);
      if (m == null) continue;
      if (!l.members.containsKey(u.id)) l.members.put(u.id, m);
      for (String ruleId : m.rules) rules.get(ruleId).who = u.id;
    }
  }

  // ---- houses -----------------------------------------------------------------------------

  Reply myHouses(User me) {
    JSONArray a = new JSONArray();
    for (House h : houses.values()) {
      String role = houseRole(me, h);
      if (role == null) continue;
      JSONObject o = obj("HouseID", h.id);
      put(o, "HouseName", h.name);
      put(o, "type", role);
      if (h.imageUrl != null) put(o, "imageInfo", obj("url", h.imageUrl));
      if (h.nestId != null) {
        JSONObject nest = obj("StructureID", h.nestId);
        put(nest, "StructureName", h.nestName);
        put(o, "nestEnabled", nest);
      }
      a.put(o);
    }
    return ok(a);
  }

  Reply houses(Call c, User me) {
    String[] s = c.seg;
    if (c.is("POST", "/houses")) {
      String name = c.body.optString("HouseName").trim();
      if (name.isEmpty()) throw new Fail(400, "HouseName is required.", "BadRequest");
      String id = addHouse(me.id, name);
      JSONObject o = obj("HouseID", id);
      put(o, "HouseName", name);
      return ok(o);
    }
    House h = houses.get(s[1]);
    if (h == null) throw new Fail(404, "No such house.", "HouseNotFound");
    String role = houseRole(me, h);
    if (role == null) throw new Fail(403, "You have no access to this house.", "NotAuthorized");
    if (c.is("GET", "/houses/*/guestbookentries/count")) return ok(obj("count", h.guestbook.size()));
    if (c.is("GET", "/houses/*/guestbookentries/*/*")) {
      int count = Integer.parseInt(s[3]), start = Math.max(0, Integer.parseInt(s[4]));
      JSONArray a = new JSONArray();
      for (int i = start; i < Math.min(h.guestbook.size(), start + count); i++) a.put(h.guestbook.get(i));
      return ok(a);
    }
    if (c.is("POST", "/houses/*/guestbook")) {
      String content = c.body.optString("content").trim();
      if (content.isEmpty()) throw new Fail(400, "The entry is empty.", "BadRequest");
      addGuestbookEntry(h.id, me.id, content, System.currentTimeMillis());
      return ok(h.guestbook.get(h.guestbook.size() - 1));
    }
    if (c.is("GET", "/houses/*/nestawaystatus")) return ok(obj("away", linked(h).away));
    if (c.is("GET", "/houses/*/temperature")) {
      JSONArray a = new JSONArray();
      for (int f : h.nestId == null ? new int[0] : linked(h).thermostats) {
        JSONObject t = obj("scale", "F");
        put(t, "farenheit", f);
        put(t, "celsius", Math.round((f - 32) * 5 / 9f));
        a.put(t);
      }
      return ok(a);
    }
    if (!role.equals("superuser")) throw new Fail(403, "Only the owner may change this house.", "NotAuthorized");
    if (c.is("PUT", "/houses/*")) {
      String name = c.body.optString("HouseName").trim();
      if (name.isEmpty()) throw new Fail(400, "HouseName is required.", "BadRequest");
      h.name = name;
      return ok(obj("HouseName", name));
    }
    if (c.is("DELETE", "/houses/*")) {
      for (Lock l : locks.values()) {
        if (h.id.equals(l.houseId)) throw new Fail(409, "The house still has locks.", "HouseNotEmpty");
      }
      houses.remove(h.id);
      return ok(obj("HouseID", h.id));
    }
    if (c.is("PUT", "/houses/*/image")) {
      h.imageUrl = storeImage(c);
      return ok(obj("imageInfo", obj("url", h.imageUrl)));
    }
    if (c.is("PUT", "/houses/*/nestawaystatus/*")) {
      if (!s[3].equals("home") && !s[3].equals("away")) throw new Fail(400, "home or away.", "BadRequest");
      Structure st = linked(h);
      st.away = s[3];
      return ok(obj("away", st.away));
    }
    if (c.is("PUT", "/houses/*/neststructure/*")) {
      Structure st = structures.get(s[3]);
      if (st == null || !st.account.equals(nestAccount(me))) throw new Fail(404, "No such Nest structure.", "NotFound");
      h.nestId = st.id;
      h.nestName = c.body.optString("StructureName", st.name);
      return ok(obj("StructureID", h.nestId));
    }
    if (c.is("DELETE", "/houses/*/neststructure/*")) {
      if (!s[3].equals(h.nestId)) throw new Fail(404, "The house is not linked to this structure.", "NotFound");
      h.nestId = h.nestName = null;
      return ok(new JSONObject());
    }
    throw new Fail(404, "No such endpoint.", "NotFound");
  }

  /** The Nest account whose token the user handed over; 403 without one. */
  String nestAccount(User me) {
    if (me.nest == null) throw new Fail(403, "No Nest account is linked.", "NestNotLinked");
    return me.nest;
  }

  /** The Nest structure linked to a house; 409 for a house without one. */
  Structure linked(House h) {
    Structure st = h.nestId == null ? null : structures.get(h.nestId);
    if (st == null) throw new Fail(409, "The house has no Nest structure.", "NoNestStructure");
    return st;
  }

  JSONObject structureJson(Structure st) {
    JSONObject o = obj("structure_id", st.id);
    put(o, "name", st.name);
    put(o, "away", st.away);
    return o;
  }

  String houseRole(User u, House h) {
    if (u.id.equals(h.owner)) return "superuser";
    String best = null;
    for (Lock l : locks.values()) {
      Member m = h.id.equals(l.houseId) ? l.members.get(u.id) : null;
      if (m != null && (best == null || rank(m.role) > rank(best))) best = m.role;
    }
    return best;
  }

  // ---- locks ------------------------------------------------------------------------------

  Reply myLocks(User me) {
    JSONObject o = new JSONObject();
    for (Lock l : locks.values()) {
      Member m = l.members.get(me.id);
      if (m == null) continue;
      JSONObject e = obj("LockName", l.name);
      put(e, "HouseID", l.houseId);
      put(e, "HouseName", houses.containsKey(l.houseId) ? houses.get(l.houseId).name : null);
      put(e, "UserType", m.role);
      put(o, l.id, e);
    }
    return ok(o);
  }

  Reply locks(Call c, User me) {
    String[] s = c.seg;
    if (c.is("GET", "/locks/log/before/*/*/*")) {
      Lock l = lockFor(me, s[3], false);
      long before = Long.parseLong(s[4]);
      int count = Integer.parseInt(s[5]);
      JSONArray a = new JSONArray();
      for (int i = l.log.size() - 1; i >= 0 && a.length() < count; i--) {
        if (l.log.get(i).optLong("dateTime") <= before) a.put(l.log.get(i));
      }
      return ok(a);
    }
    if (c.is("PUT", "/locks/usage/*")) {
      Lock l = lockFor(me, s[2], false);
      String action = c.body.optString("action");
      if ("success".equals(c.body.optString("mechanical")) && (action.equals("lock") || action.equals("unlock"))) {
        l.state = action.equals("lock") ? "kAugLockState_Locked" : "kAugLockState_Unlocked";
        long at = c.body.optLong("timestamp", System.currentTimeMillis() / 1000) * 1000;
        addLog(l, action, me, null, at, null);
      }
      return ok(obj("status", l.state));
    }
    if (c.is("PUT", "/locks/timeadustment/*/*/*")) {
      Lock l = lockFor(me, s[2], false);
      l.clockError = Long.parseLong(s[4]) * 1000 - Long.parseLong(s[3]);
      return ok(obj("offset", l.clockError));
    }
    if (c.is("PUT", "/locks/initiatecomm/*")) {
      Lock l = lockFor(me, s[2], false);
      if (handshake == null) throw new Fail(409, "No handshake is set up for this lock.", "NoHandshake");
      byte[] p = handshake.packet(l.id, l.key, c.body.optInt("mRand1"), c.body.optInt("mRand2"));
      return ok(obj("packet", hex(p)));
    }
    if (c.is("PUT", "/locks/getlockrands/*")) {
      Lock l = lockFor(me, s[2], false);
      if (handshake == null) throw new Fail(409, "No handshake is set up for this lock.", "NoHandshake");
      int[] r = handshake.lockRands(l.id, l.key, unhex(c.body.optString("LockResponse")));
      JSONObject o = obj("lRand1", r[0]);
      put(o, "lRand2", r[1]);
      return ok(o);
    }
    if (c.is("PUT", "/locks/adduser/*/*/*")) return setUserType(me, s[2], s[3], s[4]);
    if (c.is("PUT", "/locks/acknowledgeparamupdate/*")) {
      Lock l = lockFor(me, s[2], false);
      for (Iterator<String> it = c.body.keys(); it.hasNext(); ) l.params.remove(it.next());
      return ok(copy(l.params));
    }
    if (c.is("POST", "/locks/setnotification/*/*/*")) {
      Lock l = lockFor(me, s[2], true);
      if (!s[4].equals("both") && !s[4].equals("neither")) throw new Fail(400, "both or neither.", "BadRequest");
      Member m = l.members.get(resolve(s[3]));
      if (m == null) throw new Fail(404, "That user has no access to this lock.", "UserNotFound");
      m.notification = s[4];
      return ok(obj("notification", m.notification));
    }
    if (c.is("POST", "/locks/log/*/lockdata") || c.is("POST", "/locks/log/*/lockoperatedata")) {
      Lock l = lockFor(me, s[2], false);
      if (s[3].equals("lockdata")) l.lockData.add(c.body);
      return ok(obj("received", c.body.length()));
    }
    if (c.is("GET", "/locks/*/firmware/*")) {
      lockFor(me, s[1], false);
      return ok(obj("updateInfo", updates(s[3])));
    }
    if (c.is("GET", "/locks/*/firmware/*/*")) {
      lockFor(me, s[1], false);
      Reply r = new Reply(null);
      r.bytes = firmware.getOrDefault(s[3], Map.of()).get(s[4]);
      if (r.bytes == null) throw new Fail(404, "No such firmware.", "NotFound");
      r.type = "application/octet-stream";
      return r;
    }
    if (c.is("PUT", "/locks/*/offlinekeys/*")) return offlineKeyStatus(c, me, s[1], s[3]);
    if (c.is("PUT", "/locks/*/*/*")) return setUserType(me, s[1], s[2], s[3]);
    if (c.is("DELETE", "/locks/*/*")) {
      Lock l = lockFor(me, s[1], true);
      String who = resolve(s[2]);
      Member m = l.members.get(who);
      if (m == null) throw new Fail(404, "That user has no access to this lock.", "UserNotFound");
      ownerOnly(l, me, m.role.equals("superuser"));
      removeMember(l, who);
      addLog(l, "remove", me, who, System.currentTimeMillis(), null);
      return ok(obj("removed", who));
    }
    if (c.is("GET", "/locks/*")) return ok(lockJson(lockFor(me, s[1], false), me));
    if (c.is("PUT", "/locks/*")) {
      Lock l = lockFor(me, s[1], true);
      String name = c.body.optString("LockName").trim();
      if (name.isEmpty()) throw new Fail(400, "LockName is required.", "BadRequest");
      l.name = name;
      return ok(obj("LockName", name));
    }
    if (c.is("DELETE", "/locks/*")) {
      Lock l = lockFor(me, s[1], true);
      ownerOnly(l, me, true);
      for (String ruleId : new ArrayList<>(rules.keySet())) {
        if (rules.get(ruleId).lockId.equals(l.id)) rules.remove(ruleId);
      }
      locks.remove(l.id);
      return ok(obj("LockID", l.id));
    }
    if (c.is("POST", "/locks/*")) {
      House h = houses.get(s[1]);
      if (h == null) throw new Fail(404, "No such house.", "HouseNotFound");
      if (!"superuser".equals(houseRole(me, h))) throw new Fail(403, "Only the owner may add locks.", "NotAuthorized");
      String lockId = c.body.optString("LockID").trim();
      if (lockId.isEmpty() || !lockId.matches("[A-Za-z0-9_-]+")) throw new Fail(400, "A valid LockID is required.", "BadRequest");
      Lock l = locks.get(lockId);
      if (l != null && l.houseId != null) throw new Fail(409, "This lock already belongs to someone.", "LockConflict");
      if (l == null) l = newLock(lockId, null, null);
      l.name = c.body.optString("LockName", lockId);
      l.houseId = h.id;
      l.members.put(me.id, member("superuser"));
      return ok(lockJson(l, me));
    }
    throw new Fail(404, "No such endpoint.", "NotFound");
  }

  Lock newLock(String lockId, String name, String houseId) {
    Lock l = new Lock();
    l.id = lockId;
    l.name = name;
    l.houseId = houseId;
    l.key = new byte[16];
    random.nextBytes(l.key);
    l.serial = "S" + hex(l.key).substring(0, 9).toUpperCase();
    locks.put(l.id, l);
    return l;
  }

  /** The lock, if the user may read it (or manage it); 404 for an unknown lock, 403 for someone else's. */
  Lock lockFor(User me, String lockId, boolean manage) {
    Lock l = locks.get(lockId);
    if (l == null || l.houseId == null) throw new Fail(404, "No such lock.", "LockNotFound");
    Member m = l.members.get(me.id);
    if (m == null || (manage && rank(m.role) < rank("manager"))) {
      throw new Fail(403, "You are not authorized for this lock.", "NotAuthorized");
    }
    return l;
  }

  void ownerOnly(Lock l, User me, boolean needed) {
    if (needed && !"superuser".equals(l.members.get(me.id).role)) throw new Fail(403, "Only an owner may do this.", "NotAuthorized");
  }

  JSONObject lockJson(Lock l, User me) {
    JSONObject o = obj("LockID", l.id);
    put(o, "LockName", l.name);
    put(o, "HouseID", l.houseId);
    put(o, "HouseName", houses.containsKey(l.houseId) ? houses.get(l.houseId).name : null);
    put(o, "UserType", l.members.get(me.id).role);
    put(o, "SerialNumber", l.serial);
    put(o, "Bridge", l.bridge);
    JSONObject us = new JSONObject();
    JSONArray invitations = new JSONArray();
    for (Map.Entry<String, Member> e : l.members.entrySet()) {
      Member m = e.getValue();
      User u = users.get(e.getKey());
      if (u == null) {
        JSONObject inv = obj("identifier", e.getKey().replaceFirst("^phone:", "tel:"));
        put(inv, "type", m.role);
        invitations.put(inv);
        continue;
      }
      JSONObject j = userJson(u);
      j.remove("tokens");
      j.remove("UserID");
      put(j, "UserType", m.role);
      put(j, "rules", new JSONArray(m.rules));
      put(j, "notification", m.notification);
      put(us, u.id, j);
    }
    put(o, "users", us);
    put(o, "invitations", invitations);
    JSONObject ruleHash = new JSONObject();
    for (Rule r : rules.values()) {
      if (!r.lockId.equals(l.id)) continue;
      JSONObject j = ruleJson(r.id);
      put(j, "RuleID", r.id);
      put(ruleHash, r.id, j);
    }
    put(o, "ruleHash", ruleHash);
    JSONObject keys = obj("loaded", l.loaded);
    put(keys, "created", l.created);
    put(keys, "deleted", l.deleted);
    put(o, "OfflineKeys", keys);
    put(o, "parametersToSet", copy(l.params));
    return o;
  }

  Reply setUserType(User me, String lockId, String identity, String role) {
    Lock l = lockFor(me, lockId, true);
    if (rank(role) < 0) throw new Fail(400, "Unknown user type " + role + ".", "InvalidUserType");
    String who = resolve(identity);
    Member m = l.members.get(who);
    ownerOnly(l, me, role.equals("superuser") || (m != null && m.role.equals("superuser")));
    if (m != null && m.role.equals(role)) throw new Fail(409, "The user already has this access.", "UserLockConflict");
    if (m == null) l.members.put(who, member(role));
    else m.role = role;
    addLog(l, m == null ? "add" : "privilegechange", me, who, System.currentTimeMillis(), null);
    JSONObject o = obj(users.containsKey(who) ? "UserID" : "identifier", who);
    put(o, "UserType", role);
    return ok(o);
  }

  void removeMember(Lock l, String who) {
    Member m = l.members.remove(who);
    for (String ruleId : m.rules) rules.remove(ruleId);
    JSONArray keep = new JSONArray();
    for (int i = 0; i < l.loaded.length(); i++) {
      JSONObject k = l.loaded.optJSONObject(i);
      (who.equals(k.optString("UserID")) ? l.deleted : keep).put(k);
    }
    l.loaded = keep;
    keep = new JSONArray();
    for (int i = 0; i < l.created.length(); i++) {
      if (!who.equals(l.created.optJSONObject(i).optString("UserID"))) keep.put(l.created.optJSONObject(i));
    }
    l.created = keep;
  }

  Reply offlineKeyStatus(Call c, User me, String lockId, String action) {
    Lock l = lockFor(me, lockId, false);
    JSONArray from = action.equals("loaded") ? l.created : action.equals("deleted") ? l.deleted : null;
    if (from == null) throw new Fail(404, "loaded or deleted.", "NotFound");
    JSONArray keep = new JSONArray();
    for (int i = 0; i < from.length(); i++) {
      JSONObject k = from.optJSONObject(i);
      boolean same = k.optString("UserID").equals(c.body.optString("UserID")) && k.optInt("slot") == c.body.optInt("slot", -1);
      if (!same) keep.put(k);
      else if (action.equals("loaded")) l.loaded.put(k);
    }
    if (action.equals("loaded")) l.created = keep;
    else l.deleted = keep;
    return ok(obj("status", action));
  }

  // ---- rules ------------------------------------------------------------------------------

  Reply addRule(Call c, User me, String lockId, String identity) {
    Lock l = lockFor(me, lockId, true);
    String who = resolve(identity);
    long start, end;
    try {
      start = OffsetDateTime.parse(c.body.optString("startTime")).toInstant().toEpochMilli();
      end = OffsetDateTime.parse(c.body.optString("endTime")).toInstant().toEpochMilli();
    } catch (Exception e) {
      throw new Fail(400, "startTime and endTime must be ISO times.", "BadRequest");
    }
    if (end <= start) throw new Fail(400, "endTime must follow startTime.", "BadRequest");
    return ok(obj("RuleID", rule(l, me, who, start, end, c.body.optString("recurrence"))));
  }

  String rule(Lock l, User me, String who, long start, long end, String recurrence) {
    Rule r = new Rule();
    r.id = newId();
    r.lockId = l.id;
    r.who = who;
    r.start = RULE_TIME.format(Instant.ofEpochMilli(start));
    r.duration = end - start;
    r.recurrence = recurrence == null || recurrence.trim().isEmpty() ? null : recurrence.trim();
    rules.put(r.id, r);
    Member m = l.members.get(who);
    if (m == null) l.members.put(who, m = member("limited"));
    m.rules.add(r.id);
    addLog(l, "addtorule", me, who, System.currentTimeMillis(), null);
    return r.id;
  }

  Reply deleteRule(User me, String ruleId) {
    Rule r = rules.get(ruleId);
    if (r == null) throw new Fail(404, "No such rule.", "RuleNotFound");
    Lock l = lockFor(me, r.lockId, true);
    rules.remove(ruleId);
    Member m = l.members.get(r.who);
    if (m != null) {
      m.rules.remove(ruleId);
      if (m.role.equals("limited") && m.rules.isEmpty()) {
        removeMember(l, r.who);
        addLog(l, "remove", me, r.who, System.currentTimeMillis(), null);
      }
    }
    return ok(obj("RuleID", ruleId));
  }

  // ---- bridges and remote operation -------------------------------------------------------

  Reply addBridge(Call c, User me) {
    Lock l = lockFor(me, c.body.optString("LockID"), true);
    String mfg = c.body.optString("mfgBridgeID").trim();
    if (mfg.isEmpty()) throw new Fail(400, "mfgBridgeID is required.", "BadRequest");
    return ok(bridge(l, mfg));
  }

  JSONObject bridge(Lock l, String mfg) {
    byte[] auth = new byte[16];
    random.nextBytes(auth);
    l.bridge = obj("_id", newId());
    put(l.bridge, "mfgBridgeID", mfg);
    put(l.bridge, "deviceModel", "stand-in");
    put(l.bridge, "firmwareVersion", "1.0.0");
    JSONObject o = obj("bridgeID", l.bridge.optString("_id"));
    put(o, "bridgeAuthToken", hex(auth));
    put(o, "bridgeModel", "stand-in");
    put(o, "serialNumber", mfg);
    put(o, "firmwareVersion", "1.0.0");
    put(o, "bluetoothStatus", "connected");
    return o;
  }

  Reply deleteBridge(User me, String id) {
    for (Lock l : locks.values()) {
      if (l.bridge != null && (id.equals(l.bridge.optString("_id")) || id.equals(l.bridge.optString("mfgBridgeID")))) {
        lockFor(me, l.id, true);
        l.bridge = null;
        return ok(obj("deleted", id));
      }
    }
    throw new Fail(404, "No such bridge.", "BridgeNotFound");
  }

  Reply remoteOperate(User me, String lockId, String op) {
    Lock l = lockFor(me, lockId, false);
    if (l.bridge == null) throw new Fail(409, "The lock has no bridge.", "NoBridge");
    if (!bridgesOnline.contains(l.bridge.optString("mfgBridgeID"))) throw new Fail(409, "The bridge is not online.", "BridgeOffline");
    if (op.equals("lock") || op.equals("unlock")) {
      l.state = op.equals("lock") ? "kAugLockState_Locked" : "kAugLockState_Unlocked";
      addLog(l, op, me, null, System.currentTimeMillis(), obj("remote", true));
    } else if (!op.equals("status")) {
      throw new Fail(404, "status, lock or unlock.", "NotFound");
    }
    return ok(obj("status", l.state));
  }

  // ---- helpers ----------------------------------------------------------------------------

  void addLog(Lock l, String action, User caller, String other, long at, JSONObject info) {
    JSONObject e = obj("action", action);
    put(e, "dateTime", at);
    put(e, "callingUser", userRef(caller));
    if (other != null) {
      User u = users.get(other);
      JSONObject ref = u != null ? userRef(u) : obj("UserID", other);
      if (u == null) {
        put(ref, "FirstName", other.substring(other.indexOf(':') + 1));
        put(ref, "LastName", "");
      }
      put(e, "otherUser", ref);
    }
    put(e, "info", info);
    int i = l.log.size();
    while (i > 0 && l.log.get(i - 1).optLong("dateTime") > at) i--;
    l.log.add(i, e);
  }

  JSONObject userJson(User u) {
    JSONObject o = obj("UserID", u.id);
    put(o, "FirstName", u.first);
    put(o, "LastName", u.last);
    put(o, "Email", u.email);
    put(o, "PhoneNo", u.phone);
    JSONArray ids = new JSONArray();
    if (u.phone != null) ids.put("phone:" + u.phone);
    if (u.email != null) ids.put("email:" + u.email);
    put(o, "identifiers", ids);
    put(o, "imageInfo", imageInfo(u));
    put(o, "tokens", u.nest == null ? new JSONArray() : new JSONArray().put(obj("type", "nest")));
    return o;
  }

  JSONObject userRef(User u) {
    JSONObject o = obj("UserID", u.id);
    put(o, "FirstName", u.first);
    put(o, "LastName", u.last);
    put(o, "imageInfo", imageInfo(u));
    return o;
  }

  JSONObject imageInfo(User u) {
    if (u.imageUrl == null) return null;
    JSONObject o = obj("original", obj("url", u.imageUrl));
    put(o, "thumbnail", obj("url", u.imageUrl));
    return o;
  }

  String storeImage(Call c) {
    if (c.contentType == null || !c.contentType.startsWith("image/") || c.raw.length == 0) {
      throw new Fail(400, "An image body is required.", "BadRequest");
    }
    return storeImage(c.raw, c.contentType);
  }

  String storeImage(byte[] bytes, String type) {
    String id = newId();
    images.put(id, bytes);
    imageTypes.put(id, type);
    return url() + "/images/" + id;
  }

  Reply image(String id) {
    byte[] bytes = images.get(id);
    if (bytes == null) throw new Fail(404, "No such image.", "NotFound");
    Reply r = new Reply(null);
    r.bytes = bytes;
    r.type = imageTypes.get(id);
    return r;
  }

  /** A UserID, or a "phone:"/"email:" identifier, to the key of a lock member: a UserID, or the identifier of someone without an account. */
  String resolve(String identity) {
    if (users.containsKey(identity)) return identity;
    if (identity.startsWith("phone:") || identity.startsWith("email:")) {
      User u = findUser(identity);
      if (u != null) return u.id;
      return identity.startsWith("email:") ? identity.toLowerCase() : identity;
    }
    throw new Fail(404, "No such user.", "UserNotFound");
  }

  User findUser(String identifier) {
    String id = identifier.trim();
    if (!id.contains(":")) id = (id.contains("@") ? "email:" : "phone:") + id;
    for (User u : users.values()) {
      if (id.equalsIgnoreCase("email:" + u.email) || id.equals("phone:" + u.phone)) return u;
    }
    return null;
  }

  void checkType(String type) {
    if (!type.equals("email") && !type.equals("phone")) throw new Fail(404, "email or phone.", "NotFound");
  }

  static Member member(String role) {
    Member m = new Member();
    m.role = role;
    return m;
  }

  static int rank(String role) {
    for (int i = 0; i < ROLES.length; i++) {
      if (ROLES[i].equals(role)) return i;
    }
    return -1;
  }

  // ---- tokens -----------------------------------------------------------------------------

  static int factors(JSONObject claims) {
    int n = 0;
    for (String f : new String[]{"vPassword", "vEmail", "vPhone", "vInstallId"}) n += claims.optBoolean(f) ? 1 : 0;
    return n;
  }

  /** The caller's verified claims; 401 without a valid token. */
  JSONObject session(Call c) {
    if (c.claims == null) throw new Fail(401, "A session is required.", "NotAuthenticated");
    return c.claims;
  }

  /** The caller's account; 401 unless the session has a user and two verified factors. */
  User me(Call c) {
    JSONObject claims = session(c);
    User u = users.get(claims.optString("userId"));
    if (u == null || factors(claims) < 2) throw new Fail(401, "Sign in first.", "NotAuthenticated");
    return u;
  }

  String issue(JSONObject claims) {
    User u = users.get(claims.optString("userId"));
    put(claims, "hasPassword", u != null);
    put(claims, "hasEmail", u != null && u.email != null);
    put(claims, "hasPhone", u != null && u.phone != null);
    put(claims, "hasInstallId", true);
    put(claims, "iat", System.currentTimeMillis() / 1000);
    Base64.Encoder b64 = Base64.getEncoder();
    String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String body = b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    return head + "." + body + "." + sign(head + "." + body);
  }

  JSONObject verify(String token) {
    if (token == null) return null;
    String[] p = token.split("\\.");
    if (p.length != 3 || !MessageDigest.isEqual(sign(p[0] + "." + p[1]).getBytes(), p[2].getBytes())) return null;
    try {
      return new JSONObject(new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  String sign(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      return Base64.getEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The newest image of each chip newer than what the lock runs; versions is "<git hash>-<ARM>-<TI (BLE)>". */
  JSONArray updates(String versions) {
    String[] v = versions.split("-"), chips = {"ARM", "TI"};
    JSONArray a = new JSONArray();
    for (int i = 0; i < chips.length; i++) {
      String newest = v.length > i + 1 ? v[i + 1] : "", offer = null;
      for (String version : firmware.getOrDefault(chips[i], Map.of()).keySet()) {
        if (compareVersions(version, newest) > 0) newest = offer = version;
      }
      if (offer == null) continue;
      JSONObject u = obj("chip", chips[i]);
      put(u, "version", offer);
      a.put(u);
    }
    return a;
  }

  /** Dotted versions compared part by part as numbers; a part that is no number counts as -1. */
  static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int d = Integer.compare(versionPart(x, i), versionPart(y, i));
      if (d != 0) return d;
    }
    return 0;
  }

  static int versionPart(String[] parts, int i) {
    try {
      return i < parts.length ? Integer.parseInt(parts[i]) : 0;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  // ---- small utilities --------------------------------------------------------------------

  static Reply ok(Object body) { return new Reply(body); }

  static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

  static JSONObject obj(String key, Object value) {
    JSONObject o = new JSONObject();
    put(o, key, value);
    return o;
  }

  static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static JSONObject copy(JSONObject o) {
    try {
      return new JSONObject(o.toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02X", x));
    return sb.toString();
  }

  static byte[] unhex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
