/*
 * Stand-in for the account service (and the push-state report) of the game's SDK: routes of
 * ServiceStandIn, answering as com.syvitia.sdk.account.IGGSession and IGGLogin parse them, from
 * in-memory accounts, access tokens with lifetimes, platform bindings, e-mails, phone numbers and
 * verification codes. Not project code.
 *
 * Codes: 910 unknown or expired token; 12204 platform account bound to another IGG id (data
 * {"bound_iggid"}); 12203 the account already has another platform account of that type;
 * 12104 e-mail bound to another account; 12301 wrong verification code; ServiceStandIn's
 * ERROR_MISSING_FIELD / ERROR_BAD_FIELD (password not an MD5).
 * Test helpers (static): createAccount, issueToken, expireToken, setLifecycleSeconds,
 * bindPlatform, issueVerificationCode, emailPasswordOf, emailOf; the push report is read with
 * ServiceStandIn.lastParams(PUSH_STATE_PATH) / requestCount(PUSH_STATE_PATH).
 */
package standin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountRoutes {
    public static final String PUSH_STATE_PATH = "/push/message/state";
    public static final long DEFAULT_LIFECYCLE_SECONDS = 7L * 24 * 3600;

    public static final int ERROR_TOKEN = 910;
    public static final int ERROR_EMAIL_BOUND_ELSEWHERE = 12104;
    public static final int ERROR_TYPE_ALREADY_BOUND = 12203;
    public static final int ERROR_BOUND_ELSEWHERE = 12204;
    public static final int ERROR_VERIFICATION_CODE = 12301;

    private static class Account {
        String email = "";
        String emailPassword = "";
        String phone = "";
        /** platform type -> platform account id ("type:token") */
        final Map<String, String> bindings = new LinkedHashMap<String, String>();
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Map<String, String> guestAccounts = new HashMap<String, String>();
    /** platform account id -> IGG id */
    private static final Map<String, String> platformAccounts = new HashMap<String, String>();
    /** access token -> {IGG id, expiry millis} */
    private static final Map<String, Object[]> tokens = new HashMap<String, Object[]>();
    /** e-mail or phone number -> code */
    private static final Map<String, String> verificationCodes = new HashMap<String, String>();
    private static final Random random = new Random();
    private static long nextIggId = 100000001L;
    private static long lifecycleSeconds = DEFAULT_LIFECYCLE_SECONDS;

    static void register() {
        ServiceStandIn.register("/client/guest/login", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String device = ServiceStandIn.require(p, "device_id");
                String iggId = guestAccounts.get(device);
                if (iggId == null) {
                    iggId = createAccount();
                    guestAccounts.put(device, iggId);
                }
                return login(iggId, "");
            }
        });
        ServiceStandIn.register("/client/platform/login", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String type = ServiceStandIn.require(p, "type");
                String platformId = type + ":" + ServiceStandIn.require(p, "platform_token");
                String iggId = platformAccounts.get(platformId);
                if (iggId == null) {
                    iggId = createAccount();
                    bindPlatform(iggId, type, p.get("platform_token"));
                }
                return login(iggId, platformId);
            }
        });
        ServiceStandIn.register("/client/access_token", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String token = ServiceStandIn.require(p, "access_token");
                String iggId = owner(p);
                tokens.put(token, new Object[]{iggId, System.currentTimeMillis() + lifecycleSeconds * 1000});
                return ServiceStandIn.obj("iggid", iggId, "lifecycle", lifecycleSeconds);
            }
        });
        ServiceStandIn.register("/client/member", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String iggId = owner(p);
                Account a = accounts.get(iggId);
                return ServiceStandIn.obj("iggid", iggId, "bound_email", a.email, "bound_phone_no", a.phone,
                        "bindings", bindingList(a, null));
            }
        });
        ServiceStandIn.register("/client/member/binding", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                return bindingList(accounts.get(owner(p)), p.get("type"));
            }
        });
        ServiceStandIn.register("/client/binding/platform", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String iggId = owner(p);
                String type = ServiceStandIn.require(p, "type");
                String platformId = type + ":" + ServiceStandIn.require(p, "platform_token");
                String boundTo = platformAccounts.get(platformId);
                if (boundTo != null && !boundTo.equals(iggId)) {
                    throw new ServiceStandIn.Failure(ERROR_BOUND_ELSEWHERE, ServiceStandIn.obj("bound_iggid", boundTo));
                }
                String current = accounts.get(iggId).bindings.get(type);
                if (current != null && !current.equals(platformId)) {
                    throw new ServiceStandIn.Failure(ERROR_TYPE_ALREADY_BOUND);
                }
                bindPlatform(iggId, type, p.get("platform_token"));
                return ServiceStandIn.obj("iggid", iggId);
            }
        });
        ServiceStandIn.register("/client/email/binding", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String iggId = owner(p);
                String email = ServiceStandIn.require(p, "email");
                String password = ServiceStandIn.require(p, "password");
                if (!password.matches("[0-9a-f]{32}")) {
                    throw new ServiceStandIn.Failure(ServiceStandIn.ERROR_BAD_FIELD);
                }
                return bindEmail(iggId, email, password);
            }
        });
        ServiceStandIn.register("/client/email/new", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String iggId = owner(p);
                String email = ServiceStandIn.require(p, "email");
                String password = ServiceStandIn.require(p, "password");
                checkCode(email, p.get("verification_code"));
                return bindEmail(iggId, email, password);
            }
        });
        ServiceStandIn.register("/client/phone_no/binding", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                Account a = accounts.get(owner(p));
                String phone = ServiceStandIn.require(p, "phone_no");
                checkCode(phone, p.get("verification_code"));
                a.phone = phone;
                return ServiceStandIn.obj("bound_phone_no", phone);
            }
        });
        ServiceStandIn.register("/client/phone_no/changing_current", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                Account a = accounts.get(owner(p));
                checkCode(a.phone, p.get("verification_code"));
                return null;
            }
        });
        ServiceStandIn.register("/client/phone_no/changing_confirm", new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                String iggId = owner(p);
                String phone = ServiceStandIn.require(p, "phone_no");
                checkCode(phone, p.get("verification_code"));
                accounts.get(iggId).phone = phone;
                tokens.remove(p.get("access_token"));
                return ServiceStandIn.obj("access_token", issueToken(iggId), "bound_phone_no", phone);
            }
        });
        ServiceStandIn.register(PUSH_STATE_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                ServiceStandIn.require(p, "message_id");
                ServiceStandIn.require(p, "state");
                return null;
            }
        });
    }

    private static Map<String, Object> login(String iggId, String platformId) {
        return ServiceStandIn.obj("iggid", iggId, "access_token", issueToken(iggId),
                "lifecycle", lifecycleSeconds, "platform_id", platformId);
    }

    /** The IGG id of the request's access token; 910 when it is unknown or expired. */
    private static String owner(Map<String, String> p) throws ServiceStandIn.Failure {
        Object[] t = tokens.get(p.get("access_token"));
        if (t == null || (Long) t[1] <= System.currentTimeMillis()) {
            throw new ServiceStandIn.Failure(ERROR_TOKEN);
        }
        return (String) t[0];
    }

    private static List<Object> bindingList(Account a, String type) {
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, String> e : a.bindings.entrySet()) {
            if (type == null || type.length() == 0 || type.equals(e.getKey())) {
                list.add(ServiceStandIn.obj("type", e.getKey(), "platform_id", e.getValue()));
            }
        }
        return list;
    }

    private static Object bindEmail(String iggId, String email, String password) throws ServiceStandIn.Failure {
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (email.equals(e.getValue().email) && !e.getKey().equals(iggId)) {
                throw new ServiceStandIn.Failure(ERROR_EMAIL_BOUND_ELSEWHERE);
            }
        }
        Account a = accounts.get(iggId);
        a.email = email;
        a.emailPassword = password;
        return ServiceStandIn.obj("bound_email", email);
    }

    private static void checkCode(String target, String code) throws ServiceStandIn.Failure {
        if (code == null || code.length() == 0) {
            throw new ServiceStandIn.Failure(ServiceStandIn.ERROR_MISSING_FIELD);
        }
        if (!code.equals(verificationCodes.get(target))) {
            throw new ServiceStandIn.Failure(ERROR_VERIFICATION_CODE);
        }
        verificationCodes.remove(target);
    }

    // ---- helpers for tests (and the routes) ----

    /** A new account without bindings; returns its IGG id. */
    public static String createAccount() {
        synchronized (ServiceStandIn.LOCK) {
            String iggId = "" + nextIggId++;
            accounts.put(iggId, new Account());
            return iggId;
        }
    }

    /** A new access token of the account, valid for the current lifecycle. */
    public static String issueToken(String iggId) {
        synchronized (ServiceStandIn.LOCK) {
            String token = "tok-" + iggId + "-" + Long.toHexString(random.nextLong());
            tokens.put(token, new Object[]{iggId, System.currentTimeMillis() + lifecycleSeconds * 1000});
            return token;
        }
    }

    public static void expireToken(String token) {
        synchronized (ServiceStandIn.LOCK) {
            tokens.remove(token);
        }
    }

    /** The lifetime of tokens issued or renewed from now on. */
    public static void setLifecycleSeconds(long seconds) {
        synchronized (ServiceStandIn.LOCK) {
            lifecycleSeconds = seconds;
        }
    }

    /** Binds the platform account (type, platform token) to the IGG account. */
    public static void bindPlatform(String iggId, String type, String platformToken) {
        synchronized (ServiceStandIn.LOCK) {
            String platformId = type + ":" + platformToken;
            accounts.get(iggId).bindings.put(type, platformId);
            platformAccounts.put(platformId, iggId);
        }
    }

    /** Sends (here: returns) a fresh verification code for the e-mail address or phone number. */
    public static String issueVerificationCode(String target) {
        synchronized (ServiceStandIn.LOCK) {
            String code = String.format("%06d", random.nextInt(1000000));
            verificationCodes.put(target, code);
            return code;
        }
    }

    /** The password the service keeps for the e-mail (as sent), or null. */
    public static String emailPasswordOf(String email) {
        synchronized (ServiceStandIn.LOCK) {
            for (Account a : accounts.values()) {
                if (email.equals(a.email)) {
                    return a.emailPassword;
                }
            }
            return null;
        }
    }

    /** The e-mail bound to the account ("" when none). */
    public static String emailOf(String iggId) {
        synchronized (ServiceStandIn.LOCK) {
            Account a = accounts.get(iggId);
            return a == null ? null : a.email;
        }
    }
}
