package me.zalvivo.capesmod.sync;

/** Today's date, read off the Date header of service responses rather than the machine. Falls back to the machine clock until a service has answered. */
public final class ServiceClock {

    /** The last server date, and the moment we saw it, so it can be aged forwards. */
    private static volatile long serviceMillis;
    private static volatile long seenAt;
    private static volatile boolean known;

    /** The date we last answered with, and when, so asking every frame does not recompute it. */
    private static volatile java.time.LocalDate cachedDay;
    private static volatile long cachedAt;
    private static volatile boolean cachedKnown;

    private ServiceClock() {}

    /** Learns the date from any response that carries one. An unparseable header is ignored, the clock just keeps the last good reading. */
    public static void remember(java.net.http.HttpResponse<?> response) {
        if (response == null) return;
        String header = response.headers().firstValue("Date").orElse("");
        if (header.isEmpty()) return;
        try {
            long epoch = java.time.ZonedDateTime
                    .parse(header, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            // nanoTime is monotonic, so changing the machine clock does not move the aged service
            // time.
            seenAt = System.nanoTime();
            serviceMillis = epoch;
            known = true;
        } catch (RuntimeException ignored) { }
    }

    /** Whether a service has answered, otherwise the date is only as good as the machine's clock. */
    public static boolean known() {
        return known;
    }

    /** The calendar date now, on the service's time. Cached for a second, so it is cheap to call every frame. */
    public static java.time.LocalDate today() {
        long now = System.nanoTime();
        java.time.LocalDate cached = cachedDay;
        // The cached date is reused for under a second, and only while known has not flipped. That
        // way the first service answer takes effect at once.
        if (cached != null && now - cachedAt < 1_000_000_000L && cachedKnown == known) return cached;

        java.time.LocalDate day;
        if (!known) {
            day = java.time.LocalDate.now();
        } else {
            // The elapsed nanoseconds become milliseconds, so 2.5 s adds 2500 to the service time.
            long sinceMillis = (now - seenAt) / 1_000_000L;
            day = java.time.Instant.ofEpochMilli(serviceMillis + sinceMillis)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDate();
        }
        cachedDay = day;
        cachedAt = now;
        cachedKnown = known;
        return day;
    }
}
