import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {

	@Test
	public void startShowsTheGameCanvas() throws Exception {
		Phone phone = Phone.start();
		assertEquals("GameCanvas", phone.current().getClass().getName());
		assertTrue(phone.current() instanceof Canvas);
	}
}
