// Stand-in for the game's outside HTTP servers, served on 127.0.0.1: the time server
// (http://time.pipes-game.example/php/time.php, DailyReward.timeUrl), the games catalog
// (https://www.games-catalog.example/php/more_games_DB.php, HousingConfig.url) with its pictures,
// and the country look-up (http://ip-api.com/json, CountryDetector.url).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer
{
    public static final String TIME_PATH = "/php/time.php";
    public static final String GAMES_PATH = "/php/more_games_DB.php";
    public static final String COUNTRY_PATH = "/json";
    public static final String PICTURES_PATH = "/pictures/";
    /** Folder of games.json and pictures/, read when they are not on the class path. */
    private static String dataDir = "stubs/servers";

    private static final Pattern TABLE_NAME = Pattern.compile("\"table_name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TABLE = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\[");
    private static final Pattern PICTURE = Pattern.compile("\"(" + PICTURES_PATH + "[^\"]*)\"");

    private final HttpServer server;

    private StandInServer(HttpServer server)
    {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(TIME_PATH, exchange -> answer(exchange, "application/json",
                ("{\"time\": " + System.currentTimeMillis() + "}\n").getBytes(StandardCharsets.UTF_8)));
        // The country is the default locale's country name in English, not one looked up from the
        // caller's address, and it is the only field sent, unlike the real look-up service, whose
        // answer carries more fields; a locale without a country gives an empty name.
        server.createContext(COUNTRY_PATH, exchange -> answer(exchange, "application/json",
                ("{\"country\": \"" + Locale.getDefault().getDisplayCountry(Locale.ENGLISH) + "\"}\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext(GAMES_PATH, StandInServer::games);
        server.createContext(PICTURES_PATH, StandInServer::picture);
        server.start();
        return new StandInServer(server);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, to put before the paths above. */
    public String baseUrl()
    {
        return "http://127.0.0.1:" + port();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Answers {"game_images":[...]} with the games of the asked table (of every table when none is asked). */
    private static void games(HttpExchange exchange) throws IOException
    {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher asked = TABLE_NAME.matcher(request);
        String table = asked.find() ? asked.group(1) : null;
        String data = new String(read("games.json"), StandardCharsets.UTF_8);
        StringBuilder games = new StringBuilder();
        Matcher tables = TABLE.matcher(data);
        while (tables.find())
        {
            if (table == null || table.equals(tables.group(1)))
            {
                String list = data.substring(tables.end(), data.indexOf(']', tables.end())).trim();
                if (!list.isEmpty())
                {
                    games.append(games.length() > 0 ? "," : "").append(list);
                }
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        String body = "{\"game_images\":[" + games.toString().replaceAll("\\s*\n\\s*", "") + "]}\n";
        body = PICTURE.matcher(body).replaceAll(Matcher.quoteReplacement("\"" + base) + "$1\"");
        answer(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void picture(HttpExchange exchange) throws IOException
    {
        try
        {
            answer(exchange, "image/png", read("pictures/" + Paths.get(exchange.getRequestURI().getPath()).getFileName()));
        }
        catch (NoSuchFileException e)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static byte[] read(String name) throws IOException
    {
        try (InputStream in = StandInServer.class.getResourceAsStream(name))
        {
            return in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get(dataDir, name));
        }
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + server.baseUrl() + " (" + TIME_PATH + ", " + GAMES_PATH + ", "
                + COUNTRY_PATH + ", " + PICTURES_PATH + "<name>.png)");
    }
}
