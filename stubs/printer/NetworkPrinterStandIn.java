/*
 * Stand-in for a network (TCP) ESC/POS ticket printer, the device the app prints to when the
 * printer connection is "IP". It listens on a TCP port of this machine, appends every byte it
 * receives to a file, and answers the real-time status requests DLE EOT n (n = 1..4) and GS r n
 * (n = 1, 2, 49, 50) as a ready printer with paper and a closed drawer does.
 *
 * Start it with: java stubs/printer/NetworkPrinterStandIn.java PORT OUTPUT_FILE
 * (e.g. 9100 target/printer.bin), set the app's printer to 127.0.0.1 and that port, and read the
 * tickets from the file. A test can run it in-process with start(port, file) and close() it.
 */
package printer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A ready ESC/POS printer on a TCP port that prints into a file.
 */
public final class NetworkPrinterStandIn implements Closeable {

    private static final int DLE = 0x10;
    private static final int EOT = 0x04;
    private static final int GS = 0x1D;

    private final ServerSocket serverSocket;
    private final OutputStream paper;

    private NetworkPrinterStandIn(ServerSocket serverSocket, OutputStream paper) {
        this.serverSocket = serverSocket;
        this.paper = paper;
    }

    /**
     * Starts the printer on the port of 127.0.0.1 (0 picks a free one, see getPort()), appending
     * what it receives to the file.
     */
    public static NetworkPrinterStandIn start(int port, File output) throws IOException {
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final NetworkPrinterStandIn printer = new NetworkPrinterStandIn(serverSocket, new FileOutputStream(output, true));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                printer.acceptLoop();
            }
        }, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return printer;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (paper) {
            paper.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread connection = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "printer-stand-in-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }

    /**
     * Prints what one connection sends until the sender closes it, answering status requests as
     * they come. A request split across reads is still recognised.
     */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int previous2 = -1;
            int previous1 = -1;
            int length;
            while ((length = in.read(buffer)) != -1) {
                synchronized (paper) {
                    paper.write(buffer, 0, length);
                    paper.flush();
                }
                for (int i = 0; i < length; i++) {
                    int b = buffer[i] & 0xff;
                    int answer = status(previous2, previous1, b);
                    if (answer >= 0) {
                        out.write(answer);
                        out.flush();
                    }
                    previous2 = previous1;
                    previous1 = b;
                }
            }
        } catch (IOException e) {
            // The sender went away; what arrived is on paper.
        }
    }

    /**
     * The answer of a ready printer to the request ending with these three bytes, or -1 when they
     * end no status request.
     */
    static int status(int b0, int b1, int n) {
        if (b0 == DLE && b1 == EOT && n >= 1 && n <= 4) {
            // Printer, offline, error and paper sensor status: only the fixed bits 1 and 4 are
            // set, i.e. online, cover closed, no error, paper present, drawer pin low.
            return 0x12;
        }
        if (b0 == GS && b1 == 'r' && (n == 1 || n == 2 || n == 49 || n == 50)) {
            // Paper sensor status (1, 49): no paper near-end or end; drawer status (2, 50): low.
            return 0x00;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/printer/NetworkPrinterStandIn.java PORT OUTPUT_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File output = new File(args[1]);
        NetworkPrinterStandIn printer = start(port, output);
        System.out.println("Printer stand-in listening on 127.0.0.1:" + printer.getPort()
                + ", printing to " + output.getAbsolutePath());
        Thread.currentThread().join();
    }
}
