/*
 * Stand-in for the SDK server (not the publisher's code): the user routes other than login,
 * register and bind (see SdkServer): roles, token refresh, role reports, phone and email codes and
 * bindings, password change and resets. Users live in table "users" (account -> JSONObject with
 * accessToken, refreshToken, password, mobile, email ...); codes sent to a phone or mailbox in
 * table "codes" (mobile or email -> code), read by a test in place of the player.
 */
package com.draviza.server;

import static com.draviza.server.SdkServer.fail;
import static com.draviza.server.SdkServer.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

class UserRoutes {

    static void register(SdkServer server) {
        Map<String, Object> users = server.table("users");
        Map<String, Object> roles = server.table("roles");
        Map<String, Object> reports = server.table("reports");
        Map<String, Object> codes = server.table("codes");
        Map<String, Object> validated = server.table("validatedTokens");

        server.route("POST", "/v1/users/roles", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            // by the user's id, which a bind keeps (it replaces the account)
            String key = user.optString("id") + "|" + req.param("serverId") + "|" + req.param("roleId");
            boolean isCreate = !roles.containsKey(key);
            roles.put(key, new JSONObject(req.body.toString()));
            return ok(new JSONObject().put("isCreate", isCreate));
        });
        server.route("GET", "/v1/users/refresh_token", req -> {
            for (Object value : users.values()) {
                JSONObject user = (JSONObject) value;
                if (user.optString("refreshToken").equals(req.header("refreshToken"))) {
                    user.put("accessToken", UUID.randomUUID().toString());
                    user.put("refreshToken", UUID.randomUUID().toString());
                    return ok(new JSONObject().put("accessToken", user.get("accessToken"))
                            .put("refreshToken", user.get("refreshToken")));
                }
            }
            return fail(110013, "invalid refresh token");
        });
        server.route("POST", "/v1/users/exppackages/report", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            reports.put(String.valueOf(reports.size()), new JSONObject(req.body.toString()).put("account", user.optString("account")));
            return ok(null);
        });

        // codes: POST /v1/users/mobiles/{mobile}, /v1/users/emails/{email}/verifications,
        // /v2/users/sendBindMobileValidateCode, /v2/users/sendBindEmailValidateCode
        server.route("POST", "/v1/users/mobiles/", req -> ok(null).put("desc", send(codes, req.rest)));
        server.route("POST", "/v1/users/emails/", req -> {
            if (userByToken(server, req) == null) return fail(110013, "invalid token");
            return ok(null).put("desc", send(codes, req.rest.replace("/verifications", "")));
        });
        server.route("POST", "/v2/users/sendBindMobileValidateCode", req -> {
            if (userByToken(server, req) == null) return fail(110013, "invalid token");
            return ok(null).put("desc", send(codes, req.param("mobile")));
        });
        server.route("POST", "/v2/users/sendBindEmailValidateCode", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            return ok(null).put("desc", send(codes, user.optString("email")));
        });

        // bind information and the checks that give a validated token
        server.route("GET", "/v2/users/getBindPhoneStatus", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            return ok(new JSONObject().put("mobile", user.optString("mobile"))
                    .put("oldPhoneValidatedToken", validate(validated, user)));
        });
        server.route("GET", "/v2/users/getBindEmailStatus", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            return ok(new JSONObject().put("email", user.optString("email")));
        });
        server.route("PUT", "/v2/users/validateBindMobile", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (!codeMatches(codes, req.param("mobile"), req.param("verifyCode"))) return fail(3, "wrong code");
            return ok(new JSONObject().put("oldPhoneValidatedToken", validate(validated, user)));
        });
        server.route("PUT", "/v2/users/validateBindEmail", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (!codeMatches(codes, user.optString("email"), req.param("verifyCode"))) return fail(3, "wrong code");
            return ok(new JSONObject().put("oldPhoneValidatedToken", validate(validated, user)));
        });

        // new bindings: PUT /v2/users/mobiles/{mobile}/verifications, POST /v2/users/emails
        server.route("PUT", "/v2/users/mobiles/", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            String mobile = req.rest.replace("/verifications", "");
            if (!codeMatches(codes, mobile, req.param("verifyCode"))) return fail(3, "wrong code");
            if (!user.optString("mobile").isEmpty() && !validatedFor(validated, user, req)) return fail(4, "old phone not validated");
            user.put("mobile", mobile);
            return ok(null).put("desc", "mobile bound");
        });
        server.route("POST", "/v2/users/emails", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (!codeMatches(codes, req.param("email"), req.param("code"))) return fail(3, "wrong code");
            if (!user.optString("email").isEmpty() && !validatedFor(validated, user, req)) return fail(4, "old email not validated");
            user.put("email", req.param("email"));
            return ok(null).put("desc", "email bound");
        });

        // passwords: POST /v2/users/ciphercodes (change), /v1/users/ciphercodes/retrieves (mail),
        // /v1/users/mobiles/retrieves (reset with a phone code)
        server.route("POST", "/v2/users/ciphercodes", req -> {
            JSONObject user = userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (!user.optString("password").equals(req.param("password"))) return fail(2, "wrong password");
            user.put("password", req.param("newPassword"));
            return ok(null).put("desc", "password changed");
        });
        server.route("POST", "/v1/users/ciphercodes/retrieves", req -> {
            JSONObject user = (JSONObject) users.get(String.valueOf(req.param("account")));
            if (user == null || user.optString("email").isEmpty() || !user.optString("email").equals(req.param("email"))) {
                return fail(510004, "account and email do not match");
            }
            return ok(null).put("desc", "a new password was sent to " + user.optString("email"));
        });
        server.route("POST", "/v1/users/mobiles/retrieves", req -> {
            JSONObject user = (JSONObject) users.get(String.valueOf(req.param("account")));
            if (user == null || !user.optString("mobile").equals(req.param("mobile"))) {
                return fail(510004, "account and mobile do not match");
            }
            if (!codeMatches(codes, req.param("mobile"), req.param("verifyCode"))) return fail(3, "wrong code");
            user.put("password", req.param("password"));
            return ok(null).put("desc", "password reset");
        });
    }

    /** The stored user whose access token the request carries, or null. */
    static JSONObject userByToken(SdkServer server, SdkServer.Request req) {
        String token = req.header("accessToken");
        for (Object value : server.<Object>table("users").values()) {
            if (value instanceof JSONObject && token != null && token.equals(((JSONObject) value).optString("accessToken"))) {
                return (JSONObject) value;
            }
        }
        return null;
    }

    private static String send(Map<String, Object> codes, String target) {
        codes.put(target, String.format("%06d", new Random().nextInt(1000000)));
        return "code sent";
    }

    private static boolean codeMatches(Map<String, Object> codes, String target, String code) {
        return target != null && code != null && code.equals(codes.get(target));
    }

    private static String validate(Map<String, Object> validated, JSONObject user) {
        String token = UUID.randomUUID().toString();
        validated.put(token, user.optString("account"));
        return token;
    }

    private static boolean validatedFor(Map<String, Object> validated, JSONObject user, SdkServer.Request req) {
        String token = req.param("oldPhoneValidatedToken");
        return token != null && user.optString("account").equals(validated.remove(token));
    }
}
