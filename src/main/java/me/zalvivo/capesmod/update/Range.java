/*
 * Decides whether a dotted version meets a space-separated list of bounds like ">=1.21 <1.22", and
 * reads the Minecraft range a Fabric mod jar declares. covers checks each bound through compare
 * and needs all of them to hold. Blank or unparseable input leans toward yes: covers returns true
 * and minecraftOf returns "".
 */
package me.zalvivo.capesmod.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Range {
    /**
     * An optional operator, then a number starting with a digit; with no operator the bound means
     * equality.
     */
    private static final Pattern BOUND = Pattern.compile("^(>=|<=|>|<|=)?([0-9][0-9.]*)$");

    private Range() {}

    public static boolean covers(String range, String version) {
        if (range == null || range.isBlank() || version == null || version.isBlank()) {
            return true;
        }
        for (String part : range.trim().split("\\s+")) {
            Matcher matcher = BOUND.matcher(part);
            if (!matcher.matches()) {
                // One unparseable part, such as "*" or "1.x", makes the whole range count as
                // covered, even if a later part would fail.
                return true;
            }
            // Example: version "1.21.4" against bound "1.21" pads the bound with 0, so order is 4
            // and ">=" holds.
            int order = compare(version, matcher.group(2));
            boolean ok = switch (matcher.group(1) == null ? "=" : matcher.group(1)) {
                case ">=" -> order >= 0;
                case ">" -> order > 0;
                case "<=" -> order <= 0;
                case "<" -> order < 0;
                default -> order == 0;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static int compare(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                // Pieces compare as numbers, so "1.10" against "1.9" gives 10 - 9 = 1, newer.
                return x - y;
            }
        }
        return 0;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException silly) {
            // A piece such as "4-rc1" or an empty piece from "1..2" counts as 0.
            return 0;
        }
    }

    public static String minecraftOf(byte[] jar) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Only an entry named exactly fabric.mod.json at the jar's root is read.
                if ("fabric.mod.json".equals(entry.getName())) {
                    JsonObject metadata = JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    JsonObject depends = metadata.getAsJsonObject("depends");
                    if (depends != null && depends.has("minecraft") && depends.get("minecraft").isJsonPrimitive()) {
                        return depends.get("minecraft").getAsString();
                    }
                    return "";
                }
            }
        } catch (Exception silly) {
            // Unreadable metadata gives no range.
        }
        return "";
    }
}
