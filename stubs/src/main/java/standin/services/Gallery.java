package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import standin.services.Http.Call;
import standin.services.Http.Fail;
import standin.services.Identity.Caller;

/**
 * Stand-in for the mod's web service, its moderated half: the gallery with its submissions,
 * queue, reviews, decision log and removals; the blacklist, moderators and donors; who was seen;
 * name release; reports, blocked capes and the notices they leave; download counts.
 */
final class Gallery {
    /** Most submissions one author may have waiting. */
    private static final int MAX_WAITING = 5;
    /** Most open reports one player may have. */
    private static final int MAX_REPORTS = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Web web;
    private final Store.Data data;

    Gallery(Web web) {
        this.web = web;
        this.data = web.store.data;
        web.router
                .on("GET", "/gallery", this::gallery)
                .under("GET", "/gallery/status/", this::status)
                .on("POST", "/gallery/submit", this::submit)
                .on("POST", "/gallery/queue", this::queue)
                .on("POST", "/gallery/review", this::review)
                .on("POST", "/gallery/remove", this::remove)
                .on("POST", "/gallery/log", this::log)
                .on("POST", "/gallery/blacklist", this::blacklist)
                .on("POST", "/gallery/moderators", this::moderators)
                .on("POST", "/gallery/donors", this::donors)
                .on("POST", "/donor/claim", this::claim)
                .on("POST", "/gallery/seen", this::seen)
                .on("POST", "/release", this::release)
                .on("POST", "/report", this::report)
                .on("POST", "/gallery/reports", this::reports)
                .on("POST", "/gallery/report", this::decideReport)
                .on("POST", "/gallery/blocked", this::blocked)
                .on("POST", "/notices", this::notices)
                .on("POST", "/gallery/downloaded", this::downloaded);
    }

    // ---- the public gallery ----

    private void gallery(Call call) throws Exception {
        JsonArray capes = new JsonArray();
        for (Store.Submission s : data.gallery.values()) {
            if (!s.state.equals("approved")) continue;
            JsonObject cape = card(s);
            cape.addProperty("downloads", data.downloads.getOrDefault(s.hash, 0));
            capes.add(cape);
        }
        // The owner is staff too: the mod shows its staff pages to the names in this list.
        JsonArray moderators = new JsonArray();
        moderators.add(web.owner);
        data.moderators.values().forEach(moderators::add);
        JsonObject root = new JsonObject();
        root.add("capes", capes);
        root.add("moderators", moderators);
        root.addProperty("owner", web.owner);
        Web.tagged(call, root);
    }

    private static JsonObject card(Store.Submission s) {
        JsonObject cape = new JsonObject();
        cape.addProperty("hash", s.hash);
        cape.addProperty("title", s.title);
        cape.addProperty("author", s.author);
        cape.addProperty("at", s.at);
        cape.addProperty("kind", s.kind);
        return cape;
    }

    private void status(Call call) throws Exception {
        Store.Submission s = data.gallery.get(Http.lower(call.rest));
        JsonObject out = new JsonObject();
        out.addProperty("state", s == null ? "unknown" : s.state);
        out.addProperty("reason", s == null ? "" : s.reason);
        out.addProperty("at", s == null ? 0 : s.decidedAt > 0 ? s.decidedAt : s.at);
        call.ok(out);
    }

    private void submit(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body).proof();
        Store.Barred barred = data.blacklist.get(caller.id());
        if (barred != null) {
            JsonObject refusal = Http.json("error", "blacklisted");
            refusal.addProperty("by", barred.by);
            refusal.addProperty("at", barred.at);
            refusal.addProperty("reason", barred.reason);
            throw new Fail(403, refusal);
        }
        String hash = Http.lower(Http.str(body, "capeId"));
        String kind = Http.str(body, "kind").isEmpty() ? "cape" : Http.str(body, "kind");
        if (!kind.equals("cape") && !kind.equals("back")) throw new Fail(400, "bad kind");
        if (!data.capes.containsKey(hash)) throw new Fail(404, "not found");
        Store.Submission s = data.gallery.get(hash);
        if (s != null && s.state.equals("rejected")) throw new Fail(409, "rejected");
        if (s != null && (s.state.equals("pending") || s.state.equals("approved"))) {
            call.ok(offer(s.state));
            return;
        }
        long waiting = data.gallery.values().stream().filter(o -> o.authorId.equals(caller.id()) && o.state.equals("pending")).count();
        if (waiting >= MAX_WAITING) throw new Fail(429, "too many waiting");
        s = new Store.Submission();
        s.hash = hash;
        s.title = Http.str(body, "title").strip();
        if (s.title.length() > 40) s.title = s.title.substring(0, 40);
        s.kind = kind;
        s.author = caller.name();
        s.authorId = caller.id();
        s.at = System.currentTimeMillis();
        data.gallery.remove(hash);
        data.gallery.put(hash, s);
        // Staff need nobody's approval.
        if (web.isStaff(caller)) decide(s, "approved", "", caller.name());
        call.ok(offer(s.state));
    }

    private static JsonObject offer(String state) {
        JsonObject out = Http.ok();
        out.addProperty("state", state);
        return out;
    }

    private void decide(Store.Submission s, String state, String reason, String by) {
        s.state = state;
        s.reason = reason;
        s.by = by;
        s.decidedAt = System.currentTimeMillis();
        Store.Decision decision = new Store.Decision();
        decision.at = s.decidedAt;
        decision.decision = switch (state) {
            case "approved" -> "approve";
            case "rejected" -> "reject";
            default -> "remove";
        };
        decision.by = by;
        decision.title = s.title;
        decision.author = s.author;
        decision.reason = reason;
        data.log.add(decision);
    }

    private void queue(Call call) throws Exception {
        web.staff(call.json());
        JsonArray capes = new JsonArray();
        for (Store.Submission s : data.gallery.values()) {
            if (!s.state.equals("pending")) continue;
            JsonObject cape = card(s);
            cape.addProperty("authorId", s.authorId);
            capes.add(cape);
        }
        JsonObject out = new JsonObject();
        out.add("capes", capes);
        call.ok(out);
    }

    private void review(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.staff(body);
        Store.Submission s = data.gallery.get(Http.lower(Http.str(body, "hash")));
        if (s == null) throw new Fail(404, "not found");
        if (!s.state.equals("pending")) throw new Fail(409, "not pending");
        String reason = Http.str(body, "reason").strip();
        switch (Http.str(body, "decision")) {
            case "approve" -> {
                if (data.blacklist.containsKey(s.authorId)) {
                    decide(s, "rejected", "author blacklisted", caller.name());
                    throw new Fail(409, "author blacklisted");
                }
                decide(s, "approved", reason, caller.name());
            }
            case "reject" -> {
                if (reason.isEmpty()) throw new Fail(400, "reason required");
                decide(s, "rejected", reason, caller.name());
            }
            default -> throw new Fail(400, "bad decision");
        }
        call.ok(Http.ok());
    }

    private void remove(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.staff(body);
        Store.Submission s = data.gallery.get(Http.lower(Http.str(body, "hash")));
        if (s == null || !s.state.equals("approved")) throw new Fail(404, "not found");
        decide(s, "removed", Http.str(body, "reason"), caller.name());
        call.ok(Http.ok());
    }

    private void log(Call call) throws Exception {
        web.staff(call.json());
        JsonArray entries = new JsonArray();
        for (int i = data.log.size() - 1; i >= 0; i--) {
            Store.Decision d = data.log.get(i);
            JsonObject entry = new JsonObject();
            entry.addProperty("at", d.at);
            entry.addProperty("decision", d.decision);
            entry.addProperty("by", d.by);
            entry.addProperty("title", d.title);
            entry.addProperty("author", d.author);
            entry.addProperty("reason", d.reason);
            entries.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("entries", entries);
        call.ok(out);
    }

    // ---- staff lists ----

    private void blacklist(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.staff(body);
        if (body.has("add")) {
            String id = id(Http.str(body, "add"));
            if (web.isProtected(id)) throw new Fail(403, "protected");
            Store.Barred barred = new Store.Barred();
            barred.id = id;
            barred.name = Http.str(body, "name");
            barred.reason = Http.str(body, "reason");
            barred.by = caller.name();
            barred.at = System.currentTimeMillis();
            data.blacklist.put(id, barred);
            // What the author still has waiting leaves the queue with the bar.
            for (Store.Submission s : data.gallery.values()) {
                if (s.authorId.equals(id) && s.state.equals("pending")) decide(s, "rejected", "author blacklisted", caller.name());
            }
            call.ok(Http.ok());
        } else if (body.has("remove")) {
            if (data.blacklist.remove(id(Http.str(body, "remove"))) == null) throw new Fail(404, "not found");
            call.ok(Http.ok());
        } else {
            JsonArray entries = new JsonArray();
            for (Store.Barred barred : data.blacklist.values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", barred.id);
                entry.addProperty("name", barred.name);
                entry.addProperty("reason", barred.reason);
                entry.addProperty("by", barred.by);
                entry.addProperty("at", barred.at);
                entries.add(entry);
            }
            JsonObject out = new JsonObject();
            out.add("entries", entries);
            call.ok(out);
        }
    }

    /** A Mojang account id as the lists keep it: 32 lower-case hex digits. */
    private static String id(String given) {
        String id = Http.lower(given.replace("-", ""));
        if (!id.matches("[0-9a-f]{32}")) throw new Fail(400, "bad id");
        return id;
    }

    private void moderators(Call call) throws Exception {
        JsonObject body = call.json();
        web.owner(body);
        if (body.has("add")) data.moderators.put(id(Http.str(body, "add")), Http.str(body, "name"));
        else if (body.has("remove")) data.moderators.remove(id(Http.str(body, "remove")));
        else throw new Fail(400, "add or remove");
        call.ok(Http.ok());
    }

    private void donors(Call call) throws Exception {
        JsonObject body = call.json();
        if (body.has("add") || body.has("remove")) {
            Caller caller = web.owner(body);
            if (body.has("add")) {
                Store.Donor donor = new Store.Donor();
                donor.id = id(Http.str(body, "add"));
                donor.name = Http.str(body, "name");
                donor.at = System.currentTimeMillis();
                donor.by = caller.name();
                data.donors.put(donor.id, donor);
                // What this name gave is assigned now.
                for (JsonObject donation : donations()) {
                    if (Http.str(donation, "name").equalsIgnoreCase(donor.name)) data.donationsDone.add(Http.str(donation, "key"));
                }
            } else {
                data.donors.remove(id(Http.str(body, "remove")));
            }
            web.store.changed();
            call.ok(Http.ok());
            return;
        }
        web.staff(body);
        JsonArray pending = new JsonArray();
        for (JsonObject donation : donations()) {
            if (data.donationsDone.contains(Http.str(donation, "key"))) continue;
            donation.remove("key");
            pending.add(donation);
        }
        JsonArray entries = new JsonArray();
        for (Store.Donor donor : data.donors.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", donor.id);
            entry.addProperty("name", donor.name);
            entry.addProperty("at", donor.at);
            entry.addProperty("by", donor.by);
            entries.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("pending", pending);
        out.add("entries", entries);
        call.ok(out);
    }

    /** The donations the grants file records, each with a key of its own. */
    private List<JsonObject> donations() {
        List<JsonObject> out = new ArrayList<>();
        JsonObject grants = web.store.grants();
        if (!grants.has("donations") || !grants.get("donations").isJsonArray()) return out;
        for (JsonElement element : grants.getAsJsonArray("donations")) {
            if (!element.isJsonObject()) continue;
            JsonObject given = element.getAsJsonObject();
            JsonObject donation = new JsonObject();
            donation.addProperty("name", Http.str(given, "name"));
            donation.addProperty("amount", given.has("amount") ? given.get("amount").getAsDouble() : 0);
            donation.addProperty("at", given.has("at") ? given.get("at").getAsLong() : 0);
            donation.addProperty("from", Http.str(given, "from"));
            donation.addProperty("message", Http.str(given, "message"));
            donation.addProperty("key", Http.sha256Hex(given.toString()));
            out.add(donation);
        }
        return out;
    }

    /** A donation recorded under the caller's name makes them a donor. */
    private void claim(Call call) throws Exception {
        Caller caller = web.identity.of(call.json()).proof();
        for (JsonObject donation : donations()) {
            String key = Http.str(donation, "key");
            if (!Http.str(donation, "name").equalsIgnoreCase(caller.name()) || data.donationsDone.contains(key)) continue;
            data.donationsDone.add(key);
            Store.Donor donor = data.donors.computeIfAbsent(caller.id(), id -> new Store.Donor());
            donor.id = caller.id();
            donor.name = caller.name();
            donor.at = System.currentTimeMillis();
            donor.by = "claim";
            web.store.changed();
        }
        JsonObject out = new JsonObject();
        out.addProperty("donor", web.isDonor(true, caller.id()));
        call.ok(out);
    }

    private void seen(Call call) throws Exception {
        web.staff(call.json());
        JsonArray entries = new JsonArray();
        data.seen.values().stream().sorted(Comparator.comparingLong((Store.Seen s) -> s.at).reversed()).forEach(s -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", s.name);
            entry.addProperty("at", s.at);
            entry.addProperty("build", s.build);
            entries.add(entry);
        });
        JsonObject out = new JsonObject();
        out.add("entries", entries);
        out.addProperty("count", data.seen.size());
        call.ok(out);
    }

    /** Frees a name: whoever held it, and what they announced under it, is forgotten. */
    private void release(Call call) throws Exception {
        JsonObject body = call.json();
        web.staff(body);
        String name = Http.lower(Http.str(body, "name"));
        boolean released = data.holds.remove(name) != null | data.entries.remove(name) != null;
        if (released) web.store.changed();
        JsonObject out = Http.ok();
        out.addProperty("released", released);
        call.ok(out);
    }

    // ---- reports and blocked capes ----

    private void report(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.identity.of(body).account();
        if (body.has("list")) {
            JsonArray reports = new JsonArray();
            for (Store.Report r : data.reports) {
                if (!r.reporterKey.equals(caller.key())) continue;
                JsonObject report = new JsonObject();
                report.addProperty("id", r.id);
                report.addProperty("target", r.target);
                report.addProperty("kind", r.kind);
                report.addProperty("capeId", r.capeId);
                report.addProperty("at", r.at);
                report.addProperty("seen", r.seen);
                reports.add(report);
            }
            JsonObject out = new JsonObject();
            out.add("reports", reports);
            call.ok(out);
            return;
        }
        if (body.has("cancel")) {
            Store.Report r = data.reports.stream().filter(o -> o.id.equals(Http.str(body, "cancel"))
                    && o.reporterKey.equals(caller.key())).findFirst().orElse(null);
            if (r == null) throw new Fail(404, "not found");
            if (r.seen) throw new Fail(409, "already seen");
            data.reports.remove(r);
            call.ok(Http.ok());
            return;
        }
        if (caller.proven() && data.blacklist.containsKey(caller.id())) throw new Fail(403, "blacklisted");
        String target = Http.lower(Http.str(body, "target"));
        String kind = Http.str(body, "kind");
        String capeId = Http.str(body, "capeId");
        if (target.isEmpty() || !Web.KINDS.contains(kind)) throw new Fail(400, "bad report");
        if (data.blocked.containsKey(Web.blockKey(kind, capeId))) throw new Fail(409, "already blocked");
        for (Store.Report r : data.reports) {
            if (r.reporterKey.equals(caller.key()) && r.target.equals(target) && !r.seen) throw new Fail(409, "already reported");
        }
        if (data.reports.stream().filter(r -> r.reporterKey.equals(caller.key()) && !r.seen).count() >= MAX_REPORTS) {
            throw new Fail(429, "too many reports");
        }
        Store.Report r = new Store.Report();
        byte[] id = new byte[6];
        RANDOM.nextBytes(id);
        r.id = HexFormat.of().formatHex(id);
        r.reporter = caller.name();
        r.reporterId = caller.id();
        r.reporterKey = caller.key();
        r.target = target;
        r.targetId = Http.lower(Http.str(body, "targetId"));
        r.kind = kind;
        r.capeId = capeId;
        r.at = System.currentTimeMillis();
        data.reports.add(r);
        JsonObject out = Http.ok();
        out.addProperty("id", r.id);
        call.ok(out);
    }

    private void reports(Call call) throws Exception {
        web.staff(call.json());
        JsonArray reports = new JsonArray();
        for (Store.Report r : data.reports) {
            if (r.seen) continue;
            JsonObject report = new JsonObject();
            report.addProperty("id", r.id);
            report.addProperty("reporter", r.reporter);
            report.addProperty("reporterId", r.reporterId);
            report.addProperty("target", r.target);
            report.addProperty("targetId", r.targetId);
            report.addProperty("kind", r.kind);
            report.addProperty("capeId", r.capeId);
            report.addProperty("at", r.at);
            report.addProperty("seen", r.seen);
            Store.Entry now = data.entries.get(r.target);
            boolean worn = now != null && now.kind.equals(r.kind) && now.capeId.equalsIgnoreCase(r.capeId);
            report.addProperty("why", worn ? "" : "no longer worn");
            reports.add(report);
        }
        JsonObject out = new JsonObject();
        out.add("reports", reports);
        call.ok(out);
    }

    private void decideReport(Call call) throws Exception {
        JsonObject body = call.json();
        Caller caller = web.staff(body);
        Store.Report r = data.reports.stream().filter(o -> o.id.equals(Http.str(body, "id"))).findFirst().orElse(null);
        if (r == null) throw new Fail(404, "not found");
        String reason = Http.str(body, "reason").strip();
        switch (Http.str(body, "decision")) {
            case "block" -> {
                if (reason.isEmpty()) throw new Fail(400, "reason required");
                String key = Web.blockKey(r.kind, r.capeId);
                if (key.isEmpty()) throw new Fail(400, "this cape cannot be blocked");
                Store.Blocked blocked = new Store.Blocked();
                blocked.key = key;
                blocked.kind = r.kind;
                blocked.capeId = r.capeId;
                blocked.reason = reason;
                blocked.by = caller.name();
                blocked.at = System.currentTimeMillis();
                blocked.target = r.target;
                data.blocked.put(key, blocked);
                // Every report of the same cape is settled with it.
                for (Store.Report other : data.reports) {
                    if (Web.blockKey(other.kind, other.capeId).equals(key)) other.seen = true;
                }
                web.store.changed();
            }
            case "dismiss" -> r.seen = true;
            default -> throw new Fail(400, "bad decision");
        }
        call.ok(Http.ok());
    }

    private void blocked(Call call) throws Exception {
        JsonObject body = call.json();
        web.staff(body);
        if (body.has("remove")) {
            String key = Http.lower(Http.str(body, "remove"));
            Store.Submission rejected = data.gallery.get(key);
            if (data.blocked.remove(key) != null) {
                web.store.changed();
            } else if (rejected != null && rejected.state.equals("rejected")) {
                // Forgetting the rejection lets the cape be offered again.
                data.gallery.remove(key);
            } else {
                throw new Fail(404, "not found");
            }
            call.ok(Http.ok());
            return;
        }
        JsonArray entries = new JsonArray();
        for (Store.Blocked b : data.blocked.values()) {
            entries.add(blockedJson(b.key, b.kind, b.capeId, b.reason, b.by, b.at, b.target, false));
        }
        JsonArray rejected = new JsonArray();
        for (Store.Submission s : data.gallery.values()) {
            if (s.state.equals("rejected")) rejected.add(blockedJson(s.hash, "CUSTOM", s.hash, s.reason, s.by, s.decidedAt, s.author, true));
        }
        JsonObject out = new JsonObject();
        out.add("entries", entries);
        out.add("rejected", rejected);
        call.ok(out);
    }

    private static JsonObject blockedJson(String key, String kind, String capeId, String reason, String by, long at,
                                          String target, boolean rejected) {
        JsonObject entry = new JsonObject();
        entry.addProperty("key", key);
        entry.addProperty("kind", kind);
        entry.addProperty("capeId", capeId);
        entry.addProperty("reason", reason);
        entry.addProperty("by", by);
        entry.addProperty("at", at);
        entry.addProperty("target", target);
        entry.addProperty("rejected", rejected);
        return entry;
    }

    /** The capes of this player that staff blocked; only to the machine that holds the name. */
    private void notices(Call call) throws Exception {
        JsonObject body = call.json();
        String name = Http.lower(Http.str(body, "name"));
        String fp = Http.str(body, "secret").isEmpty() ? "" : Http.sha256Hex(Http.str(body, "secret"));
        String holder = web.fpOf(name);
        if (fp.isEmpty() || !holder.isEmpty() && !holder.equals(fp)) throw new Fail(403, "unauthorized");
        JsonArray notices = new JsonArray();
        for (Store.Blocked b : data.blocked.values()) {
            if (!b.target.equals(name)) continue;
            JsonObject notice = new JsonObject();
            notice.addProperty("type", "cape_blocked");
            notice.addProperty("kind", b.kind);
            notice.addProperty("capeId", b.capeId);
            notice.addProperty("reason", b.reason);
            notice.addProperty("by", b.by);
            notice.addProperty("at", b.at);
            notices.add(notice);
        }
        JsonObject out = new JsonObject();
        out.add("notices", notices);
        call.ok(out);
    }

    private void downloaded(Call call) throws Exception {
        String hash = Http.lower(Http.str(call.json(), "hash"));
        if (!hash.matches("[0-9a-f]{64}")) throw new Fail(400, "bad hash");
        data.downloads.merge(hash, 1, Integer::sum);
        call.ok(Http.ok());
    }
}
