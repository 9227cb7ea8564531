// Stand-in for the chat-completion API (POST /v1/chat/completions) that ChalkData.getOpenAi_byMessages
// calls, which cannot be had here. Not part of the app: it answers from the messages it is sent,
// quoting the last user message and counting the turns.
package chalkstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

final class ChatCompletion {
    private ChatCompletion() {
    }

    static ChalkServer.Reply answer(String body, String authorization) {
        // Any key after "Bearer " passes in this stub, while the real chat-completion API answers
        // 401 to a key it does not know.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return error(401, "Authorization: Bearer <key> is required");
        }
        String model;
        int maxTokens;
        int users = 0;
        int assistants = 0;
        String last = null;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonArray messages = request.getAsJsonArray("messages");
            if (messages == null || messages.isEmpty()) return error(400, "messages is required");
            model = request.has("model") ? request.get("model").getAsString() : "stub";
            maxTokens = request.has("max_tokens") ? request.get("max_tokens").getAsInt() : 0;
            for (JsonElement e : messages) {
                JsonObject m = e.getAsJsonObject();
                String role = m.get("role").getAsString();
                if (role.equals("user")) {
                    users++;
                    last = m.get("content").getAsString();
                } else if (role.equals("assistant")) {
                    assistants++;
                }
            }
        } catch (RuntimeException e) {
            return error(400, "the body must be JSON with a messages array of {role, content}");
        }
        String content = last == null
                ? "ご質問をどうぞ。（ユーザーからのメッセージはまだありません）"
                : String.format("「%s」について承りました。この会話であなたのメッセージは%d件目、私の返答は%d件目です。",
                        last, users, assistants + 1);
        // This stub cuts the reply by code points, not tokens, and finish_reason stays "stop"; the
        // real API counts tokens and reports "length" when max_tokens cuts the reply.
        if (maxTokens > 0 && content.codePointCount(0, content.length()) > maxTokens) {
            content = content.substring(0, content.offsetByCodePoints(0, maxTokens));
        }
        return ChalkServer.json(200, ChalkServer.map("object", "chat.completion",
                "created", System.currentTimeMillis() / 1000, "model", model,
                "choices", List.of(ChalkServer.map("index", 0,
                        "message", ChalkServer.map("role", "assistant", "content", content), "finish_reason", "stop"))));
    }

    private static ChalkServer.Reply error(int status, String message) {
        return ChalkServer.json(status, ChalkServer.map("error",
                ChalkServer.map("message", message, "type", "invalid_request_error")));
    }
}
