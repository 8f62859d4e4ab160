// プッシュサーバー（GCM/regist.php）の差し替えと GCM 送信 API のスタンドイン
package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PushServer {
	public final List<Map<String, String>> registrations = new Vector<>();
	public final List<Map<String, String>> messages = new Vector<>();
	public final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

	public PushServer() throws IOException {
		server.createContext("/GCM/regist.php", ex -> record(ex, registrations, ex.getRequestURI().getRawQuery()));
		// Any Authorization value is accepted and recorded, unlike GCM, which rejects an unknown
		// key.
		server.createContext("/gcm/send", ex -> record(ex, messages, new String(ex.getRequestBody().readAllBytes(), "UTF-8")
				+ "&Authorization=" + ex.getRequestHeaders().getFirst("Authorization")));
		server.start();
	}

	// フォームの値を記録し、200 と ID を返す
	private static void record(HttpExchange _ex, List<Map<String, String>> _list, String _form) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String pair : _form.split("&")) {
			String[] kv = pair.split("=", 2);
			values.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		_list.add(values);
		_ex.sendResponseHeaders(200, 0);
		_ex.getResponseBody().write(("id=" + _list.size()).getBytes());
		_ex.close();
	}
}
