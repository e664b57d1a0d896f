/*
 * Stand-in for the feed server at http://www.feed-portal.example/feed/, which can't be reached here.
 * It serves an RSS 2.0 feed file on a loopback port the way the real server answers the app:
 * "s" keeps the items whose title, description or content hold the keyword (any case), "paged=N"
 * gives the N-th page of 10 items, and a page past the end answers 404. Any other path serves the
 * image of that file name from the folder "images" beside the feed file. The app reaches it through
 * its HTTP clients' proxy setting, so it also takes absolute request URIs.
 *
 * Start: java -cp target/test-classes feedserver.FeedServer stubs/sample/feed.xml 8080
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class FeedServer {

    public static final int PAGE_SIZE = 10;

    private final Document mFeed;
    private final Path mImages;
    private final HttpServer mServer;

    public FeedServer(Path feedFile, int port) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        mFeed = factory.newDocumentBuilder().parse(feedFile.toFile());
        mImages = feedFile.resolveSibling("images");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/feed/") || path.equals("/feed")) {
                serveFeed(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                Path image = mImages.resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(image))
                    send(exchange, 200, URLConnection.guessContentTypeFromName(image.toString()), Files.readAllBytes(image));
                else
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFeed(HttpExchange exchange, Map<String, String> query) throws Exception {
        String keyword = query.get("s");
        int page = query.containsKey("paged") ? Integer.parseInt(query.get("paged")) : 1;

        Document feed = (Document) mFeed.cloneNode(true);
        NodeList nodes = feed.getElementsByTagName("item");
        List<Element> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            items.add((Element) nodes.item(i));

        List<Element> matching = new ArrayList<>();
        for (Element item : items) {
            item.getParentNode().removeChild(item);
            if (keyword == null || searchableText(item).contains(keyword.toLowerCase(Locale.ROOT)))
                matching.add(item);
        }

        int from = (page - 1) * PAGE_SIZE;
        if (page > 1 && from >= matching.size()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Node channel = feed.getElementsByTagName("channel").item(0);
        for (Element item : matching.subList(from, Math.min(from + PAGE_SIZE, matching.size())))
            channel.appendChild(item);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(feed), new StreamResult(body));
        send(exchange, 200, "application/rss+xml; charset=UTF-8", body.toByteArray());
    }

    /** The lower-cased text of the item's title, description and content. */
    private static String searchableText(Element item) {
        StringBuilder text = new StringBuilder();
        NodeList children = item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            String name = children.item(i).getLocalName();
            if ("title".equals(name) || "description".equals(name) || "encoded".equals(name))
                text.append(children.item(i).getTextContent()).append('\n');
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        FeedServer server = new FeedServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Feed stand-in on 127.0.0.1:" + server.getPort() + "/feed/");
    }
}
