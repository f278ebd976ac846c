// Stand-in, not the real service: part of the replacement server in stubs/ for the app's server,
// YouTube's Data API and the payment gateways, which can't be had here (see README.md).
package com.zennono.onlinetv.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.zennono.onlinetv.stubs.StandInServer.obj;
import static com.zennono.onlinetv.stubs.StandInServer.str;

/**
 * Stand-in for YouTube's Data API v3: playlists and playlistItems of one channel, from
 * youtube.json, paged by maxResults (default 5, at most 50) with pageToken, nextPageToken and
 * pageInfo.totalResults. Only the parts asked for (snippet, contentDetails) are included. A video
 * titled "Private video" is answered as the API answers a private one: no thumbnails and no
 * publish time.
 */
final class YouTube {

    private final StandInServer server;
    private final JsonObject channel;

    YouTube(StandInServer server, JsonObject channel) {
        this.server = server;
        this.channel = channel;
    }

    StandInServer.Reply playlists(StandInServer.Request r) {
        // One channel here, whatever channelId the app names.
        return page(r, "playlist", channel.getAsJsonArray("playlists"), list -> {
            JsonArray videos = list.getAsJsonArray("videos");
            // The playlist shows its first video's picture, as YouTube does.
            JsonObject first = videos.size() == 0 ? list : videos.get(0).getAsJsonObject();
            return item(r, "playlist", str(list, "id"), snippet(str(list, "title"), str(first, "id"), str(first, "at")),
                    obj("itemCount", videos.size()));
        });
    }

    StandInServer.Reply playlistItems(StandInServer.Request r) {
        for (JsonElement e : channel.getAsJsonArray("playlists")) {
            final JsonObject list = e.getAsJsonObject();
            if (str(list, "id").equals(r.get("playlistId"))) {
                return page(r, "playlistItem", list.getAsJsonArray("videos"), video -> {
                    boolean hidden = !video.has("at");
                    JsonObject snippet = snippet(str(video, "title"), hidden ? null : str(video, "id"), str(video, "at"));
                    snippet.addProperty("playlistId", str(list, "id"));
                    snippet.add("resourceId", obj("kind", "youtube#video", "videoId", str(video, "id")));
                    JsonObject details = obj("videoId", str(video, "id"));
                    if (!hidden) {
                        details.addProperty("videoPublishedAt", str(video, "at"));
                    }
                    return item(r, "playlistItem", str(list, "id") + "." + str(video, "id"), snippet, details);
                });
            }
        }
        return failure(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
    }

    private interface Shape {
        JsonObject of(JsonObject entry);
    }

    private StandInServer.Reply page(StandInServer.Request r, String kind, JsonArray all, Shape shape) {
        if (r.get("key").isEmpty()) {
            return failure(403, "forbidden", "The request is missing a valid API key.");
        }
        int max;
        int offset = 0;
        try {
            max = r.get("maxResults").isEmpty() ? 5 : Integer.parseInt(r.get("maxResults"));
            if (!r.get("pageToken").isEmpty()) {
                String token = new String(Base64.getUrlDecoder().decode(r.get("pageToken")), StandardCharsets.UTF_8);
                offset = Integer.parseInt(token.substring(token.indexOf(':') + 1));
            }
        } catch (RuntimeException e) {
            return failure(400, "invalidParameter", "Invalid maxResults or pageToken.");
        }
        if (max < 0 || max > 50 || offset < 0 || offset > all.size()) {
            return failure(400, "invalidParameter", "Invalid maxResults or pageToken.");
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + max); i++) {
            items.add(shape.of(all.get(i).getAsJsonObject()));
        }
        JsonObject reply = obj("kind", "youtube#" + kind + "ListResponse");
        if (offset + max < all.size()) {
            reply.addProperty("nextPageToken", token(offset + max));
        }
        if (offset > 0) {
            reply.addProperty("prevPageToken", token(Math.max(0, offset - max)));
        }
        reply.add("pageInfo", obj("totalResults", all.size(), "resultsPerPage", max));
        reply.add("items", items);
        return StandInServer.Reply.json(reply);
    }

    private static String token(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject item(StandInServer.Request r, String kind, String id, JsonObject snippet, JsonObject details) {
        JsonObject item = obj("kind", "youtube#" + kind, "id", id);
        if (r.get("part").contains("snippet")) {
            item.add("snippet", snippet);
        }
        if (r.get("part").contains("contentDetails")) {
            item.add("contentDetails", details);
        }
        return item;
    }

    /**
     * Title, channel and thumbnails (served by this server) of a playlist or video; a null picture
     * gives no thumbnails, as for a private video.
     */
    private JsonObject snippet(String title, String picture, String publishedAt) {
        JsonObject thumbnails = new JsonObject();
        if (picture != null) {
            String url = server.url() + "/images/yt/" + picture + ".png";
            thumbnails.add("default", obj("url", url, "width", 120, "height", 90));
            thumbnails.add("medium", obj("url", url, "width", 320, "height", 180));
            thumbnails.add("high", obj("url", url, "width", 480, "height", 360));
        }
        return obj("publishedAt", publishedAt, "channelId", str(channel, "channelId"), "title", title,
                "description", picture == null ? "This video is private." : "", "thumbnails", thumbnails,
                "channelTitle", str(channel, "channelTitle"));
    }

    private static StandInServer.Reply failure(int code, String reason, String message) {
        JsonArray errors = new JsonArray();
        errors.add(obj("reason", reason, "message", message));
        return StandInServer.Reply.json(code, obj("error", obj("code", code, "message", message, "errors", errors)));
    }
}
