// Stand-in, not the real service: part of the replacement server in stubs/ for the app's server,
// YouTube's Data API and the payment gateways, which can't be had here (see README.md).
package com.zennono.onlinetv.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.zennono.onlinetv.stubs.StandInServer.error;
import static com.zennono.onlinetv.stubs.StandInServer.obj;
import static com.zennono.onlinetv.stubs.StandInServer.str;

/**
 * The accounts of the stand-in server, in memory: OTPs, registration, sign-in with its audit,
 * password changes, the profile and contact messages. Passwords are kept as the MD5 hex of what
 * the app sends (the plain text typed), the form ProfilePasswordChange compares with.
 */
final class Accounts {

    private static final String[] PROFILE_FIELDS = {"name", "country_code", "mobile", "address1", "address2",
            "country", "state", "city", "zipcode"};
    private static final DateTimeFormatter AUDIT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private final StandInServer server;
    /**
     * Accounts by lower-case e-mail.
     */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> audit = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    Accounts(StandInServer server, JsonObject data) {
        this.server = server;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            users.put(str(user, "email_id").toLowerCase(Locale.ROOT), user);
            lastId = Math.max(lastId, Integer.parseInt(str(user, "id")));
        }
    }

    JsonObject byId(String id) {
        for (JsonObject user : users.values()) {
            if (str(user, "id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject byEmail(String email) {
        return users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * otp.php: a fresh OTP for an e-mail not yet registered.
     */
    StandInServer.Reply otp(StandInServer.Request r) {
        String email = r.get("email_id").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return StandInServer.Reply.json(error("Please enter a valid email"));
        }
        if (byEmail(email) != null) {
            return StandInServer.Reply.json(error("Email already registered"));
        }
        return StandInServer.Reply.json(obj("error", false, "email", email, "OTP", newOtp(),
                "message", "OTP sent to " + email));
    }

    /**
     * register_app.php: stores a new account, refusing an e-mail already held.
     */
    StandInServer.Reply register(StandInServer.Request r) {
        String email = r.get("email_id").trim();
        if (byEmail(email) != null) {
            return StandInServer.Reply.json(error("Email already registered"));
        }
        String problem = email.isEmpty() ? "Email is required" : checkProfile(r);
        if (problem == null) {
            problem = checkPassword(r.get("password"));
        }
        if (problem != null) {
            return StandInServer.Reply.json(error(problem));
        }
        JsonObject user = obj("id", String.valueOf(++lastId), "email_id", email, "password", md5(r.get("password")));
        setProfile(user, r);
        users.put(email.toLowerCase(Locale.ROOT), user);
        return StandInServer.Reply.json(obj("error", false, "message", "Registered successfully", "id", str(user, "id")));
    }

    /**
     * login.php: checks the password and records the sign-in with the ip the app sent.
     */
    StandInServer.Reply login(StandInServer.Request r) {
        JsonObject user = byEmail(r.get("email"));
        if (user == null || !md5(r.get("password")).equals(str(user, "password"))) {
            return StandInServer.Reply.json(error("Invalid email or password"));
        }
        audit.add(obj("userid", str(user, "id"), "name", str(user, "name"),
                "logindatetime", LocalDateTime.now().format(AUDIT_TIME), "ipaddress", r.get("ip")));
        JsonObject details = user.deepCopy();
        details.addProperty("totaldonated", server.payments.donated(str(user, "id")));
        JsonArray list = new JsonArray();
        list.add(details);
        return StandInServer.Reply.json(obj("error", false, "redirect", false, "User_details", list,
                "donationlink", server.contentString("donation_link"), "bookLink", server.contentString("book_link")));
    }

    /**
     * resetpassword.php: a fresh OTP for a registered e-mail.
     */
    StandInServer.Reply resetPassword(StandInServer.Request r) {
        JsonObject user = byEmail(r.get("email_id"));
        if (user == null) {
            JsonObject reply = error("Email not registered");
            reply.addProperty("message", "Email not registered");
            return StandInServer.Reply.json(reply);
        }
        return StandInServer.Reply.json(obj("error", false, "email", str(user, "email_id"), "OTP", newOtp(),
                "message", "OTP sent to " + str(user, "email_id")));
    }

    /**
     * profilepasswordchange.php: sets the new password of that e-mail.
     */
    StandInServer.Reply changePassword(StandInServer.Request r) {
        JsonObject user = byEmail(r.get("email"));
        String problem = user == null ? "Email not registered" : checkPassword(r.get("password"));
        if (problem != null) {
            return StandInServer.Reply.json(error(problem));
        }
        user.addProperty("password", md5(r.get("password")));
        return StandInServer.Reply.json(obj("error", false, "message", "Password changed successfully"));
    }

    /**
     * profileupdate.php: stores the profile of that id and answers it as now held.
     */
    StandInServer.Reply updateProfile(StandInServer.Request r) {
        JsonObject user = byId(r.get("id"));
        String problem = user == null ? "Unknown user" : checkProfile(r);
        if (problem != null) {
            return StandInServer.Reply.json(error(problem));
        }
        setProfile(user, r);
        JsonObject details = user.deepCopy();
        details.remove("password");
        JsonArray list = new JsonArray();
        list.add(details);
        return StandInServer.Reply.json(obj("error", false, "message", "Profile updated", "profile_user_details", list));
    }

    /**
     * loginaudit.php: that user's sign-ins, newest first. A successful answer has no "error" key,
     * as LoginOverviewFragment reads rows only then.
     */
    StandInServer.Reply loginAudit(StandInServer.Request r) {
        if (byId(r.get("userid")) == null) {
            return StandInServer.Reply.json(error("Unknown user"));
        }
        JsonArray rows = new JsonArray();
        for (int i = audit.size() - 1; i >= 0; i--) {
            if (str(audit.get(i), "userid").equals(r.get("userid"))) {
                rows.add(audit.get(i));
            }
        }
        return StandInServer.Reply.json(obj("loginaudit", rows));
    }

    /**
     * contactus_app.php: keeps the message; user_id is empty for a guest.
     */
    StandInServer.Reply contactUs(StandInServer.Request r) {
        String name = r.get("name").trim();
        String problem = name.isEmpty() ? "Please enter your name"
                : !r.get("email_id").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid email"
                : r.get("message").trim().isEmpty() ? "Please enter your message" : null;
        if (problem != null) {
            JsonObject reply = error(problem);
            reply.addProperty("message", problem);
            return StandInServer.Reply.json(reply);
        }
        messages.add(obj("user_id", r.get("user_id"), "name", name, "mobile_number", r.get("mobile_number"),
                "email_id", r.get("email_id").trim(), "message", r.get("message").trim(),
                "received", LocalDateTime.now().format(AUDIT_TIME)));
        return StandInServer.Reply.json(obj("error", false,
                "message", "Thank you " + name + ", we have received your message."));
    }

    private String checkProfile(StandInServer.Request r) {
        if (r.get("name").trim().isEmpty()) {
            return "Name is required";
        }
        // Kept as digits: ProfileUpdateFragment parses the session's country code as a number.
        if (!r.get("country_code").trim().matches("\\d{1,4}")) {
            return "Please select the country code";
        }
        if (!r.get("mobile").trim().matches("\\d{6,15}")) {
            return "Please enter a valid mobile number";
        }
        return null;
    }

    private static String checkPassword(String password) {
        return password.trim().length() < 6 ? "Password must be atleast 6 characters" : null;
    }

    private static void setProfile(JsonObject user, StandInServer.Request r) {
        for (String field : PROFILE_FIELDS) {
            user.addProperty(field, r.get(field).trim());
        }
    }

    private String newOtp() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /**
     * Lower-case MD5 hex, as ProfilePasswordChange.md5 writes it.
     */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
