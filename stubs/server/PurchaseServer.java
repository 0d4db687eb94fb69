// ゲームの購入サーバーの代役（スタブ）。127.0.0.1 の空きポートで動き、受け取った本文をセッションIDの先頭16文字でAES復号し、
// 「署名 空白 購入JSON」なら OK、そうでなければ NG と答える
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PurchaseServer {
	final HttpServer server;
	final String key;
	public volatile String received;

	public PurchaseServer(String sessionId) throws IOException {
		key = sessionId.substring(0, 16);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] answer = (check(ex.getRequestBody()) ? "OK" : "NG").getBytes();
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
	}

	boolean check(InputStream body) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			received = new String(c.doFinal(Base64.getDecoder().decode(new Scanner(body).useDelimiter("\\A").next())));
			String[] parts = received.split(" ", 2);
			Base64.getDecoder().decode(parts[0]);
			new JSONObject(parts[1]);
			return !parts[0].isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/purchase";
	}

	public void stop() {
		server.stop(0);
	}
}
