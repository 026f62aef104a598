/*
 * Stand-in for the SIGGE web backend, for runs on this machine only (not the real server).
 * Serves on 127.0.0.1 the three endpoints that the program calls, from the users and orders
 * in stubs/backend.json:
 *   POST /login, body u=..&p=..  -> {"token":"..."} (a new random token), 401 for a wrong password
 *   GET  /pedidos                -> {"success":true,"data":[{"ped_ide","ped_cod"},...]}; HEAD too
 *   GET  /imprimir/?ide=..&cod=.. -> the order's ticket as a PDF made with PDFBox, 404 if unknown
 * /pedidos and /imprimir/ answer only to "Authorization: Bearer <a token it handed out>".
 * Start it with stubs/backend.sh [port].
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    static JSONObject data;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        data = new JSONObject(Files.readString(Paths.get(args[0])));
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/login", ex -> {
            Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String password = data.getJSONObject("usuarios").optString(q.getOrDefault("u", ""), null);
            if (password == null || !password.equals(q.get("p"))) {
                reply(ex, 401, "text/plain", "usuario o clave incorrectos".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            System.out.println("Login de " + q.get("u"));
            reply(ex, 200, "application/json", new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/pedidos", ex -> {
            if (!authorized(ex)) {
                return;
            }
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("pedidos")) {
                JSONObject pedido = (JSONObject) o;
                list.put(new JSONObject().put("ped_ide", pedido.getString("ped_ide")).put("ped_cod", pedido.getString("ped_cod")));
            }
            reply(ex, 200, "application/json",
                    new JSONObject().put("success", true).put("data", list).toString().getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/imprimir/", ex -> {
            if (!authorized(ex)) {
                return;
            }
            String ide = form(ex.getRequestURI().getRawQuery()).get("ide");
            for (Object o : data.getJSONArray("pedidos")) {
                JSONObject pedido = (JSONObject) o;
                if (pedido.getString("ped_ide").equals(ide)) {
                    System.out.println("PDF del pedido " + ide);
                    reply(ex, 200, "application/pdf", ticket(pedido));
                    return;
                }
            }
            reply(ex, 404, "text/plain", ("pedido no encontrado: " + ide).getBytes(StandardCharsets.UTF_8));
        });

        server.start();
        System.out.println("Backend de prueba en http://127.0.0.1:" + port + " (/login, /pedidos, /imprimir/)");
    }

    static boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))) {
            return true;
        }
        reply(ex, 401, "text/plain", "token invalido".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // Ticket de 48 mm (el ancho que imprime un rollo de 58 mm: 384 puntos a 203 dpi).
    static byte[] ticket(JSONObject pedido) throws IOException {
        JSONArray lineas = pedido.getJSONArray("lineas");
        float width = 136, lead = 12, height = 80 + lead * lineas.length();
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 11);
                cs.setLeading(lead);
                cs.newLineAtOffset(6, height - 18);
                cs.showText("Pedido " + pedido.getString("ped_ide"));
                cs.newLine();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                cs.showText(pedido.getString("ped_cod") + " - Mesa " + pedido.optString("mesa", "-"));
                cs.newLine();
                cs.showText("------------------------------");
                for (Object o : lineas) {
                    JSONObject linea = (JSONObject) o;
                    cs.newLine();
                    cs.showText(linea.getInt("cant") + " x " + linea.getString("item"));
                }
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
