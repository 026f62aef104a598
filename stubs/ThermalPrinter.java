/*
 * Stand-in for a thermal ticket printer, for runs on this machine only (no printer is attached here).
 * A raw TCP printer on 127.0.0.1:<port> (9100 is the usual raw port): each connection is one job,
 * whose bytes it writes to a file of its own in <folder>, then says how many bytes arrived.
 * Usage: java stubs/ThermalPrinter.java <port> <folder>   (stubs/printers.sh starts two of them)
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ThermalPrinter {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get(args[1]));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Impresora de prueba en 127.0.0.1:" + port);
            for (int n = 1; ; n++) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    Path job = folder.resolve("job-" + port + "-" + System.currentTimeMillis() + "-" + n + ".bin");
                    long bytes = Files.copy(in, job);
                    System.out.println("Trabajo recibido: " + bytes + " bytes -> " + job);
                }
            }
        }
    }
}
