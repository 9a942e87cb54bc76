/*
 * Applet that reads an image from the system clipboard when its button is clicked or Ctrl+V is
 * pressed, encodes it as GIF and uploads it in a multipart HTTP POST. init reads three applet
 * parameters, falling back to defaults, and registers the applet as listener on itself and on the
 * button. Both triggers call send(image()), and each step returns quietly on null, so a clipboard
 * without a usable image sends nothing.
 */
package de.bratetix.sunrise.applets;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JButton;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest ein Bild aus der Zwischenablage und sendet es als GIF per HTTP-POST, ausgeloest durch ctrl/v oder die Schaltflaeche.
 * 
 */
public class ImagePaste extends JApplet implements KeyListener, ActionListener {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(ImagePaste.class);

	/**
	 * Base address of the upload; url() appends the session and conversation parts.
	 */
	private String requestURL;

	private String sessionId;

	private String conversationContextId;

	@Override
	public void init() {
		super.init();
		// Registering on both applet and button catches Ctrl+V whichever of them holds keyboard
		// focus.
		addKeyListener(this);
		this.requestURL = parameter("requestURL", "http://localhost:8080/sunrise/pages/bug/bugs/edit.jsf");
		this.sessionId = parameter("sessionId", "SESSION_ID_PLACEHOLDER");
		this.conversationContextId = parameter("conversationContextId", "1");
		Container cp = getContentPane();
		cp.setLayout(new GridLayout());
		JButton button = new JButton("Screenshot einfügen");
		cp.add(button);
		button.addActionListener(this);
		button.addKeyListener(this);
		cp.setBackground(Color.WHITE);
	}

	/**
	 * Falls back to defaultValue only when getParameter yields null, meaning the parameter is
	 * absent.
	 */
	private String parameter(String name, String defaultValue) {
		String parameter = getParameter(name);
		if (parameter == null) {
			return defaultValue;
		}
		return parameter;
	}

	private RenderedImage image() {
		Clipboard clipboard = getParent().getToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		// An empty clipboard or non-image content such as text yields null instead of an
		// exception.
		if (contents == null || !contents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			return null;
		}
		Object object;
		try {
			object = contents.getTransferData(DataFlavor.imageFlavor);
		} catch (UnsupportedFlavorException e) {
			LOG.error(e.getMessage(), e);
			return null;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		// Only images that also implement RenderedImage can be handed to ImageIO; any other image
		// type is dropped.
		if (object instanceof RenderedImage) {
			return (RenderedImage) object;
		}
		return null;
	}

	private void send(RenderedImage image) {
		if (image == null) {
			return;
		}
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(url());
		byte[] bytes = bytes(image);
		if (bytes == null) {
			return;
		}
		// Single form field "image" with file name "Screenshot" and content type image/gif.
		Part[] parts = { new FilePart("image", new ByteArrayPartSource("Screenshot", bytes), "image/gif", "UTF-8") };
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		// Cookies are ignored because the session travels as jsessionid in the URL.
		post.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
		try {
			// The status is only logged, so an error response is not treated as failure.
			int status = client.executeMethod(post);
			LOG.debug("status " + status);
		} catch (HttpException e) {
			LOG.error(e.getMessage(), e);
			return;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return;
		} finally {
			// Runs after success and after both exceptions, so the connection is always returned.
			post.releaseConnection();
		}
	}

	private String url() {
		// With requestURL "/edit.jsf", sessionId "abc" and context "1" this gives
		// "/edit.jsf;jsessionid=abc?conversationContext=1"; the values are not URL-encoded.
		return this.requestURL + ";jsessionid=" + this.sessionId + "?conversationContext=" + this.conversationContextId;
	}

	private byte[] bytes(RenderedImage image) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false when no GIF writer accepts the image, leaving the result
			// null.
			if (ImageIO.write(image, "gif", outputStream)) {
				return outputStream.toByteArray();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		// A failed write yields null, and send posts nothing.
		return null;
	}

	public void actionPerformed(ActionEvent event) {
		send(image());
	}

	public void keyPressed(KeyEvent event) {
		// Reacts only to the V key pressed while Ctrl is held.
		if (event.getKeyCode() == KeyEvent.VK_V && event.isControlDown()) {
			send(image());
		}
	}

	/**
	 * Required by KeyListener; releases and typed characters need no handling.
	 */
	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
