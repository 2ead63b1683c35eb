/*
 * Stand-in for the game's online server (the real one is not available). It is a test aid, not part of the
 * game: run `java stubs/GameServer.java [port] [game ...]` (default port 8099) and point the JAD property
 * GAME-Server-URL at http://127.0.0.1:<port>/. It listens on 127.0.0.1 only and keeps everything in memory:
 * accounts (name, password), submitted scores per board ("" or "ADVANCED"), one rating per account and the
 * list of recommended games (the arguments after the port; without them none). Every answer is computed
 * from what was sent. Requests are handled one at a time (the server's default executor). Stop it by
 * ending the process.
 *
 * Request (HTTP POST body, java.io.Data* encoding): int kind (1), UTF login, UTF password, UTF request name,
 * then, except for M7RecommendGame, int number, UTF text1, UTF text2.
 * Reply: int code, then UTF message, except M7GetScores (code 1, int n, n x (UTF name, int score), int rank)
 * and M7RecommendGame (code 1, int n, n x UTF name). Code -40 means "no account". It prints one line per
 * request and one per code-and-message reply.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    record Entry(String name, int score) {}

    static final Map<String, String> accounts = new HashMap<>();
    static final Map<String, List<Entry>> boards = new HashMap<>();
    static final Map<String, Integer> ratings = new HashMap<>();
    static List<String> games;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        games = Arrays.asList(args).subList(Math.min(args.length, 1), args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer stand-in listening on http://127.0.0.1:" + port + "/ games=" + games);
    }

    static void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            DataOutputStream out = new DataOutputStream(bytes);
            int kind = in.readInt();
            String login = in.readUTF(), password = in.readUTF(), request = in.readUTF();
            String known = password.equals(accounts.get(login)) ? login : null;
            System.out.println(request + " from " + (known == null ? "(no account)" : known));
            if (kind != 1) {
                reply(out, -1, "Unsupported request kind " + kind);
            } else if (request.equals("M7RecommendGame")) {
                out.writeInt(1);
                out.writeInt(games.size());
                for (String g : games) out.writeUTF(g);
            } else {
                answer(request, in.readInt(), in.readUTF(), in.readUTF(), known, out);
            }
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
        } catch (IOException e) {
            System.out.println("bad request: " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    static void answer(String request, int number, String text1, String text2, String known,
            DataOutputStream out) throws IOException {
        switch (request) {
            case "M7GetValue" -> {
                if (!text1.equals("nickname")) reply(out, -1, "Unknown value " + text1);
                else if (known == null) reply(out, -40, "No account");
                else reply(out, 1, known);
            }
            case "M7Register" -> {
                String stored = accounts.get(text1);
                if (text1.isEmpty()) reply(out, -41, "Please enter a name");
                else if (stored == null) {
                    accounts.put(text1, text2);
                    reply(out, 1, "Welcome, " + text1 + "! Your account is ready.");
                } else if (stored.equals(text2)) reply(out, 1, "Welcome back, " + text1 + "!");
                else reply(out, -41, "The name " + text1 + " is taken or the password is wrong.");
            }
            case "M7SubmitScore" -> {
                if (known == null) { reply(out, -40, "No account"); return; }
                List<Entry> board = boards.computeIfAbsent(text1, b -> new ArrayList<>());
                board.add(new Entry(known, number));
                board.sort((a, b) -> Integer.compare(b.score, a.score));
                int rank = 1;
                for (Entry e : board) if (e.score > number) rank++;
                reply(out, rank, "Score " + number + " received. Rank " + rank + " of " + board.size() + ".");
            }
            case "M7RateGame" -> {
                if (known == null) { reply(out, -40, "No account"); return; }
                if (number < 1 || number > 10) { reply(out, -1, "Rating must be 1 to 10"); return; }
                ratings.put(known, number);
                int sum = 0;
                for (int r : ratings.values()) sum += r;
                reply(out, 1, "Thanks! Average " + (sum * 10 / ratings.size()) / 10.0 + " from " + ratings.size());
            }
            case "M7GetScores" -> {
                List<Entry> board = boards.getOrDefault(text1, List.of());
                int n = Math.min(Math.max(number, 0), board.size()), rank = 0;
                out.writeInt(1);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    out.writeUTF(board.get(i).name);
                    out.writeInt(board.get(i).score);
                }
                for (int i = 0; i < board.size() && rank == 0; i++) {
                    if (board.get(i).name.equals(known)) rank = i + 1;
                }
                out.writeInt(rank);
            }
            default -> reply(out, -1, "Unknown request " + request);
        }
    }

    static void reply(DataOutputStream out, int code, String message) throws IOException {
        System.out.println("  -> " + code + " " + message);
        out.writeInt(code);
        out.writeUTF(message);
    }
}
