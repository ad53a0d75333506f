import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Emulator phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startShowsTheMainMenuInTheSkin() throws Exception {
        phone = new Emulator(tmp.getRoot()).start();
        assertSame(phone.app.mainCanvas, phone.app.display.getCurrent());
        assertEquals("KD Player v0.8.1", Emulator.text(phone.app.controller.topLeftLabel));
        assertEquals(8, phone.rows().size());
        javax.imageio.ImageIO.write(phone.screenshot(), "png", new java.io.File("/tmp/t1.png"));
    }
}
