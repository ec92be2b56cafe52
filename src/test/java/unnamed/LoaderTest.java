package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The loader's reading of sections and tables, as the running game reads them before the title;
 * an image it can't find.
 */
public class LoaderTest {
    @Test
    public void tablesComeFromTheirSectionsAndOffsets() throws Exception {
        GameRun run = GameRun.start();
        try {
            run.waitFor("screenMode", 2, 20000);
            // StringData: each table at its own byte offset.
            String[] ui = (String[]) run.get("GameLoader.uiTexts");
            assertEquals("No saved game", ui[30]);
            assertTrue(((String[]) run.get("GameLoader.loadingTips"))[0].endsWith("&"));
            assertEquals(8, ((String[]) run.get("GameLoader.helpLines")).length);
            // OtherData: a rows table (byte counts) at the offset its section slot gives.
            byte[][] scenes = (byte[][]) run.get("GameLoader.sceneBackgrounds");
            assertEquals(45, scenes.length);
            assertArrayEquals(new byte[] {0, -1}, scenes[0]);
            assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 4, 0}, scenes[1]);
            // An image that is not among the resources: none, and no exception.
            Class<?> loader = run.canvas.getClass().getClassLoader().loadClass("unnamed.GameLoader");
            assertNull(loader.getMethod("createImage", String.class).invoke(null, "/res/none"));
        } finally {
            run.stop();
        }
    }
}
