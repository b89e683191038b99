// Stand-in for the news, topics, search, image and sign-in servers the app names (futurezone.at,
// news.example, search.example, media.example, app.news.example): one small server on 127.0.0.1:80
// and :443 that builds every answer from stubs/data/articles.json. JVM settings (stubs/hosts,
// stubs/tls) point the app's host names at it; no app code changes for it.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NewsServer {

    static class Article {
        int id, image;
        Integer sponsor;
        String section, category, slug, title, teaser, body, author, date;
        boolean featured;
        List<String> topics = new ArrayList<>();
        List<Slideshow> slideshows = new ArrayList<>();

        String link() {
            return "https://futurezone.at/" + section + "/" + slug;
        }
    }

    static class Slideshow {
        int id;
        List<Slide> images;
    }

    static class Slide {
        int id;
        String copyright;
    }

    static class Topic {
        String title, url, teaser;
        int image;
    }

    static class Data {
        List<Article> articles;
        List<Topic> topics;
    }

    private static final String IMAGE_URL = "http://media.example/image/";
    private static Data data;
    private static final Set<Integer> images = new HashSet<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    /** Starts both servers once per JVM (Robolectric may load this class in more than one sandbox). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.running") != null) {
            return;
        }
        data = new Gson().fromJson(new FileReader("stubs/data/articles.json", StandardCharsets.UTF_8), Data.class);
        for (Article a : data.articles) {
            images.add(a.image);
            if (a.sponsor != null) images.add(a.sponsor);
            Matcher m = Pattern.compile("spunQ:Image id=\"(\\d+)\"").matcher(a.body);
            while (m.find()) images.add(Integer.parseInt(m.group(1)));
            for (Slideshow s : a.slideshows) for (Slide i : s.images) images.add(i.id);
        }
        for (Topic t : data.topics) images.add(t.image);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/tls/server.p12"), "standin".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers.add(https);
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        for (HttpServer server : servers) {
            server.createContext("/", NewsServer::handle);
            server.start();
        }
        System.setProperty("standin.running", "true");
    }

    /** Stops both servers, as when the app is offline. */
    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        System.clearProperty("standin.running");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (host.equals("futurezone.at") && path.endsWith("/xml/rssd")) {
                feed(ex, path.substring(1, path.length() - "/xml/rssd".length()));
            } else if (host.equals("news.example") && path.equals("/powered/xml/rss-powered")) {
                topics(ex);
            } else if (host.equals("search.example") && path.equals("/inapp/news/cmis/all/query")) {
                search(ex, query);
            } else if (host.equals("media.example") && path.matches("/image/\\d+")
                    && images.contains(Integer.parseInt(path.substring(7)))) {
                image(ex, Integer.parseInt(path.substring(7)));
            } else if (host.equals("app.news.example") && path.equals("/api/token")) {
                token(ex, query);
            } else if (host.equals("app.news.example") && path.equals("/api/user") && tokens.containsKey(query.get("access_token"))) {
                String user = tokens.get(query.get("access_token"));
                // The profile is made up from the user name: the id is its hash code and the
                // e-mail address is built from it, whereas a real account service returns stored
                // data.
                send(ex, 200, "application/json", new Gson().toJson(Map.of("id", String.valueOf(user.hashCode()), "username", user, "email", user + "@news.example")));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** desktop-ticker: all articles; featured: the featured ones; else an article's own feed, a section or a topic. */
    private static void feed(HttpExchange ex, String name) throws IOException {
        List<Article> found = new ArrayList<>();
        for (Article a : data.articles) {
            if (name.equals("desktop-ticker") || (name.equals("featured") && a.featured) || a.link().endsWith("/" + name)
                    || a.section.equals(name) || a.topics.contains(name)) {
                found.add(a);
            }
        }
        if (found.isEmpty() && data.topics.stream().noneMatch(t -> t.url.endsWith("/" + name))) {
            send(ex, 404, "text/plain", "no feed " + name);
            return;
        }
        StringBuilder rss = rss();
        for (Article a : found) {
            rss.append("<item><title>").append(esc(a.title)).append("</title><link>").append(a.link())
                    .append("</link><guid>").append(a.link()).append("</guid><description>").append(esc(a.teaser))
                    .append("</description><content:encoded>").append(esc(a.body)).append("</content:encoded><author>")
                    .append(esc(a.author)).append("</author><category>").append(esc(a.category)).append("</category><pubDate>")
                    .append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date.from(Instant.parse(a.date))))
                    .append("</pubDate>");
            if (a.image != 0) rss.append("<enclosure url=\"").append(IMAGE_URL).append(a.image).append("\" type=\"image/png\"/>");
            if (a.sponsor != null) rss.append("<media:content url=\"").append(IMAGE_URL).append(a.sponsor).append("\"/>");
            for (Slideshow s : a.slideshows) {
                rss.append("<slideshow id=\"").append(s.id).append("\">");
                for (Slide i : s.images) rss.append("<image id=\"").append(i.id).append("\" copyright=\"").append(esc(i.copyright)).append("\"/>");
                rss.append("</slideshow>");
            }
            rss.append("</item>");
        }
        send(ex, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    private static void topics(HttpExchange ex) throws IOException {
        StringBuilder rss = rss();
        for (Topic t : data.topics) {
            rss.append("<item><title>").append(esc(t.title)).append("</title><link>").append(t.url).append("</link><description>")
                    .append(esc(t.teaser)).append("</description><enclosure url=\"").append(IMAGE_URL).append(t.image)
                    .append("\" type=\"image/png\"/></item>");
        }
        send(ex, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    /** Atom entries of the articles whose title, teaser or body holds q, from skipCount, at most maxItems. */
    private static void search(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int skip = Integer.parseInt(query.getOrDefault("skipCount", "0"));
        int max = Integer.parseInt(query.getOrDefault("maxItems", "20"));
        StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Suche</title><id>urn:search</id><updated>2026-12-17T00:00:00Z</updated>");
        int match = 0;
        for (Article a : data.articles) {
            if ((a.title + " " + a.teaser + " " + a.body).toLowerCase(Locale.ROOT).contains(q) && match++ >= skip && match <= skip + max) {
                atom.append("<entry><title>").append(esc(a.title)).append("</title><link href=\"").append(a.link())
                        .append("\"/><id>").append(a.link()).append("</id><updated>").append(a.date).append("</updated><summary>")
                        .append(esc(a.teaser)).append("</summary></entry>");
            }
        }
        send(ex, 200, "application/atom+xml", atom.append("</feed>").toString());
    }

    /** A plain image of one colour per id. */
    private static void image(HttpExchange ex, int id) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        int rgb = new Random(id).nextInt(0xFFFFFF);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** The sign-in service: a token for a non-empty user and password sent with the app's credentials. */
    private static void token(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = query.get("username"), password = query.get("password");
        // Only the presence of an Authorization header is checked, not its value, and any
        // non-empty password is accepted, whereas a real sign-in service checks both against its
        // accounts.
        if (ex.getRequestHeaders().getFirst("Authorization") == null || user == null || user.isEmpty() || password == null || password.isEmpty()) {
            send(ex, 401, "text/plain", "unauthorized");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        send(ex, 200, "application/json", new Gson().toJson(Map.of("access_token", token)));
    }

    private static StringBuilder rss() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>futurezone</title>");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
