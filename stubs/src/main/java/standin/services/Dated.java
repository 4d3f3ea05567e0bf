package standin.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in plumbing for the season tests ({@code --today YYYY-MM-DD}): the web service's port is
 * served through a relay that dates every answer to that day, since the mod reads today's date
 * off the service's Date header and the JDK's server always writes the machine's clock there.
 * Bytes pass through unchanged but for the date in the header, which keeps its length.
 */
final class Dated {
    private static final byte[] HEADER = "\r\nDate: ".getBytes(StandardCharsets.ISO_8859_1);

    private Dated() {
    }

    /** Relays {@code port} on the address to the service on {@code behind}, each answer dated {@code today}. */
    static int relay(InetAddress address, int port, int behind, LocalDate today) throws IOException {
        // Noon, so the day is the same in every time zone the client may read it in.
        byte[] date = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .format(today.atTime(12, 0).atOffset(ZoneOffset.UTC)).getBytes(StandardCharsets.ISO_8859_1);
        ServerSocket front = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    Socket service = new Socket(address, behind);
                    pump(client.getInputStream(), service.getOutputStream(), null, client, service);
                    pump(service.getInputStream(), client.getOutputStream(), date, client, service);
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Dated relay");
        acceptor.setDaemon(true);
        acceptor.start();
        return front.getLocalPort();
    }

    /** Copies one direction on a thread of its own; with a date, the Date header's value is replaced. */
    private static void pump(InputStream from, OutputStream to, byte[] date, Socket... both) {
        Thread thread = new Thread(() -> {
            try (InputStream in = new BufferedInputStream(from); OutputStream out = new BufferedOutputStream(to)) {
                int matched = 0;
                int replacing = 0;
                for (int b; (b = in.read()) >= 0; ) {
                    if (replacing > 0) {
                        b = date[date.length - replacing--];
                    } else if (date != null) {
                        matched = b == HEADER[matched] ? matched + 1 : b == HEADER[0] ? 1 : 0;
                        if (matched == HEADER.length) {
                            matched = 0;
                            replacing = date.length;
                        }
                    }
                    out.write(b);
                    if (in.available() == 0) out.flush();
                }
            } catch (IOException ended) {
                // one side closed
            } finally {
                for (Socket socket : both) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // closing anyway
                    }
                }
            }
        }, "Dated relay");
        thread.setDaemon(true);
        thread.start();
    }
}
