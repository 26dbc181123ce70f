/*
 * Stand-in for the SDK server (not the publisher's code): login, register and bind routes (see
 * SdkServer). Users live in table "users" (account -> JSONObject with id, openType, account,
 * password for DRAVIZA accounts, accessToken, refreshToken ...); each login gives new tokens.
 */
package com.draviza.server;

import static com.draviza.server.SdkServer.fail;
import static com.draviza.server.SdkServer.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class AccountRoutes {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100001);

    static void register(SdkServer server) {
        Map<String, Object> users = server.table("users");

        // 510004: no such account (the SDK then registers it); 2: wrong password
        server.route("POST", "/v1/users/login", req -> {
            JSONObject user = (JSONObject) users.get(String.valueOf(req.param("account")));
            if (user == null || !user.optString("openType").equals(req.param("openType"))) {
                return fail(510004, "account does not exist");
            }
            if ("DRAVIZA".equals(user.optString("openType"))
                    && !user.optString("password").equals(req.param("password"))) {
                return fail(2, "wrong account or password");
            }
            return ok(answer(newTokens(user)));
        });
        server.route("POST", "/v1/users/register", req -> {
            String account = req.param("account");
            if (account == null || account.isEmpty() || req.param("openType") == null) {
                return fail(510001, "account and openType are required");
            }
            if (users.containsKey(account)) return fail(2, "account already exists");
            // a phone registration carries the code UserRoutes sent to that phone
            if (req.param("verifyCode") != null && !req.param("verifyCode").equals(server.table("codes").get(req.param("mobile")))) {
                return fail(3, "wrong code");
            }
            JSONObject user = new JSONObject()
                    .put("id", String.valueOf(NEXT_ID.getAndIncrement()))
                    .put("openType", req.param("openType"))
                    .put("account", account)
                    .put("password", req.param("password") == null ? "" : req.param("password"))
                    .put("mobile", req.param("mobile") == null ? "" : req.param("mobile"))
                    .put("email", "");
            users.put(account, user);
            return ok(answer(user));
        });
        // binds the token's user (a guest) to another open type and account
        server.route("POST", "/v1/users/accounts", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            String account = req.param("account");
            if (account == null || req.param("openType") == null) return fail(510001, "account and openType are required");
            if (users.containsKey(account)) return fail(510018, "account already exists");
            // a phone binding (AccountApi2.bindPhone) carries the code, the password and the phone
            if (req.param("verifyCode") != null && !req.param("verifyCode").equals(server.table("codes").get(req.param("mobile")))) {
                return fail(3, "wrong code");
            }
            users.remove(user.optString("account"));
            user.put("openType", req.param("openType")).put("account", account);
            if (req.param("password") != null) user.put("password", req.param("password"));
            if (req.param("mobile") != null) user.put("mobile", req.param("mobile"));
            users.put(account, user);
            return ok(answer(newTokens(user)));
        });
    }

    private static JSONObject newTokens(JSONObject user) throws Exception {
        return user.put("accessToken", UUID.randomUUID().toString())
                .put("refreshToken", UUID.randomUUID().toString());
    }

    /** The user as the SDK parses it, without the password. */
    private static JSONObject answer(JSONObject user) throws Exception {
        JSONObject data = new JSONObject(user.toString());
        data.remove("password");
        return data;
    }
}
