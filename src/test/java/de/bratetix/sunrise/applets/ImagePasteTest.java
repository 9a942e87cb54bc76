/*
 * Tests the ImagePaste applet against an in-process HTTP server on a free localhost port, which
 * records each request's URI and body. setUp starts the server, fills the applet parameters with
 * its URL, session and conversation values, and puts this test object on the system clipboard as
 * the image source. start() builds the applet with a proxy stub that answers parameter lookups
 * from that map, runs init, and returns the button. Each test then clicks or keys the button and
 * checks the recorded requests or the log messages.
 */
package de.bratetix.sunrise.applets;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Implementing Transferable lets the test object itself be the clipboard content that the applet
 * reads.
 */
public class ImagePasteTest implements Transferable {

	private final Properties parameters = new Properties();

	/**
	 * The server handler runs on HttpServer's own thread while the test reads on its own, so the
	 * list must tolerate concurrent access.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
			// Length -1 sends the 200 with no response body; the request is recorded before this,
			// so a client that waited for the response finds it in the list.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		parameters.put("requestURL", "http://localhost:" + server.getAddress().getPort() + "/edit.jsf");
		parameters.put("sessionId", "S1");
		parameters.put("conversationContextId", "7");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(this, null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) {
		return new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
	}

	private JButton start() {
		ImagePaste applet = new ImagePaste();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> parameters.get(args[0])));
		new JPanel().add(applet);
		applet.init();
		// Assumes the button is the first child of the content pane.
		return (JButton) applet.getContentPane().getComponent(0);
	}

	@Test
	public void startShowsTheButton() {
		assertEquals("Screenshot einfügen", start().getText());
	}

	@Test
	public void buttonPostsTheClipboardImageAsGif() throws Exception {
		start().doClick();
		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request.startsWith("/edit.jsf;jsessionid=S1?conversationContext=7\n"));
		assertTrue(request.contains("name=\"image\"; filename=\"Screenshot\"\r\nContent-Type: image/gif"));
		// Decoding starts at the "GIF8" signature, skipping the URI and multipart headers before
		// it.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(request.substring(request.indexOf("GIF8")).getBytes(ISO_8859_1)));
		assertEquals("30x20", image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void missingParameterTakesItsDefaultEmptyOneIsKept() {
		parameters.remove("conversationContextId");
		parameters.put("sessionId", "");
		start().doClick();
		// A removed conversationContextId becomes 1, while an empty sessionId stays empty in the
		// URL.
		assertTrue(requests.get(0).startsWith("/edit.jsf;jsessionid=?conversationContext=1\n"));
	}

	@Test
	public void clipboardWithoutImageSendsNothing() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("text"), null);
		start().doClick();
		assertEquals(0, requests.size());
	}

	@Test
	public void missingServerIsLoggedAndTheAppletCarriesOn() {
		List<String> logged = new CopyOnWriteArrayList<>();
		// List.add returns true, so the filter records each message and still lets it be logged.
		Logger.getLogger(ImagePaste.class.getName()).setFilter(record -> logged.add(record.getMessage()));
		server.stop(0);
		start().doClick();
		assertTrue(logged.get(0).contains("Connection refused"));
	}

	@Test
	public void ctrlVOnTheButtonPostsPlainVDoesNot() {
		JButton button = start();
		for (int modifiers : new int[] { 0, KeyEvent.CTRL_DOWN_MASK }) {
			for (KeyListener listener : button.getKeyListeners()) {
				// Listeners are called directly, so no focus or event queue is needed; the first
				// pass (no modifier) expects 0 requests, the Ctrl pass expects 1.
				listener.keyPressed(new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_V, 'v'));
			}
			assertEquals(modifiers == 0 ? 0 : 1, requests.size());
		}
	}
}
