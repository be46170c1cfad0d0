/*
 * Writes a JAD with a SiteURL and boots the MIDlet with those properties, then swaps the emulator
 * for a proxy that refuses every platformRequest. Choosing More games must then show the URL in an
 * alert, and fire must return to the main menu with the game still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// the job of the More games item, with a site URL in the application's properties
public class MoreGamesTest {
	@After
	public void close() throws Exception {
		Phone.close();
	}

	@Test
	public void moreGamesShowsTheUrlWhenThePhoneCantOpenIt() throws Exception {
		// Phone.boot deletes only the .microemulator folder, so this file stays.
		File jad = new File(System.getProperty("user.home"), "site.jad");
		jad.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(jad);
		writer.write("SiteURL: http://localhost/games\n");
		writer.close();
		Phone.boot(true, "--propertiesjad", jad.getPath());
		final TetrisCanvas game = Phone.game;
		Phone.waitForStartLine();
		Phone.press(-5);
		Phone.waitForAudioQuestion();
		Phone.choose("Off");
		// a phone that refuses every platform request
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// Every other call goes through to the real emulator.
		InvocationHandler refusing = (proxy, method, args) -> {
			if (method.getName().equals("platformRequest")) {
				throw new IllegalStateException("no browser");
			}
			return method.invoke(phone, args);
		};
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{MicroEmulator.class}, refusing));
		Phone.choose("More games");
		assertTrue(game.menuScreen.alertVisible);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < game.menuScreen.alertLines.length; i++) {
			text.append(game.menuScreen.alertLines[i]);
		}
		assertTrue(text.toString(), text.toString().indexOf("http://localhost/games") >= 0);
		// Fire is pressed only once the alert takes keys, so it closes the alert.
		Phone.waitFor("the alert to take keys", () -> game.menuScreen.alertReady);
		Phone.press(-5);
		assertEquals(1, Phone.menu());
		assertTrue(game.running);
	}
}
