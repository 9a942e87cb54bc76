// Stand-in for the Sunrise bug edit page that receives ImagePaste's upload: java stubs/UploadServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class UploadServer {

	private static int count;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			var part = Pattern.compile("(?s)name=\"image\"(.*?)\r\n\r\n(.*?)\r\n--" + Pattern.quote(find("boundary=(\\S+)", exchange.getRequestHeaders().getFirst("Content-Type"))))
					.matcher(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
			boolean found = part.find();
			if (found) {
				String context = find("conversationContext=([^&]*)", uri);
				File file = new File("uploads", context + "-" + ++count + ".gif");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), part.group(2).getBytes("ISO-8859-1"));
				var image = ImageIO.read(file);
				System.out.println(file + " jsessionid=" + find("jsessionid=([^?]*)", uri) + " conversationContext=" + context + " type="
						+ find("Content-Type: ([^\r]*)", part.group(1)) + " " + image.getWidth() + "x" + image.getHeight());
			}
			exchange.sendResponseHeaders(found ? 200 : 400, -1);
			exchange.close();
		});
		server.start();
	}

	private static String find(String regex, String text) {
		var matcher = Pattern.compile(regex).matcher(String.valueOf(text));
		return matcher.find() ? matcher.group(1) : "";
	}
}
