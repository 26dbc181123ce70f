/*
 * Stand-in for the SDK server (not the publisher's code): the customer-service routes (see
 * SdkServer): questions ("complaints"), their replies ("replications") and the upload credentials
 * ("filesToken"). Questions live in table "questions" (id -> JSONObject with account, type,
 * content ...), replies in table "replies" (id -> JSONObject with questionId, content, fromUser,
 * star); a test adds the customer-service side's replies there. The caller is the user whose
 * accessToken the request carries (UserRoutes.userByToken); an unknown token answers 110013.
 */
package com.draviza.server;

import org.json.JSONArray;
import static com.draviza.server.SdkServer.fail;
import static com.draviza.server.SdkServer.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

class ServiceRoutes {

    static void register(SdkServer server) {
        Map<String, JSONObject> questions = server.table("questions");
        Map<String, JSONObject> replies = server.table("replies");

        // listQuestions: the caller's questions, oldest first.
        server.route("GET", "/v1/complaints", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            JSONArray list = new JSONArray();
            for (JSONObject question : sorted(questions).values()) {
                if (owns(user, question)) list.put(question);
            }
            return ok(new JSONObject().put("list", list));
        });
        // submitQuestion (no id) and fetchQuestion (id in the path: marks it read).
        server.route("POST", "/v1/complaints", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            if (req.rest.isEmpty()) {
                if (req.param("content") == null || req.param("type") == null) return fail(400, "type and content required");
                long id = nextId(questions, replies);
                JSONObject question = new JSONObject(req.body.toString())
                        .put("id", id).put("account", user.optString("account")).put("read", false);
                questions.put(String.valueOf(id), question);
                return ok(null);
            }
            JSONObject question = questions.get(req.rest.substring(1));
            if (question == null || !owns(user, question)) return fail(404, "no such question");
            question.put("read", true);
            return ok(null);
        });
        // postQuestionReply.
        server.route("POST", "/v1/complaints/replications", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            JSONObject question = questions.get(String.valueOf(req.param("questionId")));
            if (question == null || !owns(user, question)) return fail(404, "no such question");
            long id = nextId(questions, replies);
            replies.put(String.valueOf(id), new JSONObject().put("id", id).put("questionId", question.optLong("id"))
                    .put("content", req.param("content")).put("fromUser", req.param("fromUser")).put("star", 0));
            return ok(null);
        });
        // fetchReplies: the question's replies, oldest first.
        server.route("GET", "/v1/complaints/replications/", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            JSONObject question = questions.get(req.rest);
            if (question == null || !owns(user, question)) return fail(404, "no such question");
            JSONArray list = new JSONArray();
            for (JSONObject reply : sorted(replies).values()) {
                if (reply.optLong("questionId") == question.optLong("id")) list.put(reply);
            }
            return ok(new JSONObject().put("list", list));
        });
        // rateReply.
        server.route("PUT", "/v1/complaints/replications/", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            JSONObject reply = replies.get(req.rest);
            if (reply == null) return fail(404, "no such reply");
            reply.put("star", Integer.parseInt(req.param("star")));
            return ok(null);
        });
        // deleteQuestion, with its replies.
        server.route("DELETE", "/v1/complaints/", req -> {
            JSONObject user = UserRoutes.userByToken(server, req);
            if (user == null) return fail(110013, "invalid token");
            JSONObject question = questions.get(req.rest);
            if (question == null || !owns(user, question)) return fail(404, "no such question");
            questions.remove(req.rest);
            replies.values().removeIf(reply -> reply.optLong("questionId") == question.optLong("id"));
            return ok(null);
        });
        // fetchCredentials: short-lived upload credentials.
        server.route("GET", "/v1/system/client/filesToken", req -> {
            if (UserRoutes.userByToken(server, req) == null) return fail(110013, "invalid token");
            return ok(new JSONObject().put("credentials", new JSONObject()
                    .put("accessKeyId", "local-key").put("accessKeySecret", "local-secret")
                    .put("securityToken", "local-token").put("expiration", System.currentTimeMillis() + 3600000L)));
        });
    }

    private static boolean owns(JSONObject user, JSONObject question) {
        return user.optString("account").equals(question.optString("account"));
    }

    /** One above every question and reply id, so rows a test adds keep their order. */
    private static synchronized long nextId(Map<String, JSONObject> questions, Map<String, JSONObject> replies) {
        long max = 0;
        for (String id : questions.keySet()) max = Math.max(max, Long.parseLong(id));
        for (String id : replies.keySet()) max = Math.max(max, Long.parseLong(id));
        return max + 1;
    }

    private static Map<Long, JSONObject> sorted(Map<String, JSONObject> table) {
        Map<Long, JSONObject> byId = new TreeMap<>();
        for (JSONObject row : table.values()) byId.put(row.optLong("id"), row);
        return byId;
    }
}
