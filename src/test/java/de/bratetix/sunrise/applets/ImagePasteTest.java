package de.bratetix.sunrise.applets;

import static org.junit.Assert.assertEquals;

import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class ImagePasteTest {

	private final Map<String, String> parameters = new HashMap<String, String>();

	private ImagePaste applet;

	/**
	 * Starts the applet as its host does: the stub hands in the parameters, the applet sits in a container, init() runs.
	 */
	private JButton start() {
		applet = new ImagePaste();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> parameters.get(args[0])));
		new JPanel().add(applet);
		applet.init();
		return (JButton) applet.getContentPane().getComponent(0);
	}

	@Test
	public void startShowsTheButton() {
		JButton button = start();
		assertEquals(1, applet.getContentPane().getComponentCount());
		assertEquals("Screenshot einfügen", button.getText());
	}
}
