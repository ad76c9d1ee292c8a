/*
 * Tests the NordeNor Swing program by starting it through its own main and driving its File menu.
 * They check the window, the Open chooser and its filter, the counts text file and plot image
 * written after a GIF is opened, the handling of a file that is not an image, and that Exit ends a
 * separate JVM. The helpers start the program, find a menu item, wait for the chooser dialog and
 * approve a file in it. The after hook disposes every frame so that the next start picks its own
 * new window.
 */
package nordenor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NordeNorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeFrames() {
        // Frame.getFrames still lists disposed frames, so start skips them by checking
        // isDisplayable.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /** Starts the program as its main does and returns its window. */
    static JFrame start() {
        NordeNor.main(new String[0]);
        // Returns the first displayable frame and casts it, so it relies on the program's window
        // being a JFrame.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable()) {
                return (JFrame) frame;
            }
        }
        throw new AssertionError("no window");
    }

    static JMenuItem item(JFrame frame, String text) {
        // Looks only in the first menu and compares item text exactly.
        JMenu menu = frame.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getText().equals(text)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Clicks File > Open and returns the chooser that it shows. */
    static JFileChooser clickOpen(JFrame frame) throws Exception {
        // Uses invokeLater because a modal chooser blocks the click until it closes. The loop
        // polls up to 200 times, 50 ms apart, so it waits about ten seconds for a showing JDialog.
        SwingUtilities.invokeLater(item(frame, "Open")::doClick);
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Relies on the chooser being the first component of the dialog's content
                    // pane.
                    return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no chooser");
    }

    /** Opens a file through File > Open and waits until the program has handled it. */
    static void open(JFrame frame, File file) throws Exception {
        JFileChooser chooser = clickOpen(frame);
        // Selecting and approving run on the event thread, and approving closes the modal dialog
        // so the program's Open handler carries on.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Queues an empty task and waits for it, so events posted before it, including the
        // program's work after the dialog closes, have run before the assertions.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Run in a child JVM by {@link #exitEndsTheProgram}: starts the program and clicks Exit. */
    public static void main(String[] args) throws Exception {
        JFrame frame = start();
        // The parent test reads the exit value of the JVM that runs this.
        SwingUtilities.invokeAndWait(item(frame, "Exit")::doClick);
    }

    @Test
    public void startOpensTheWindow() {
        JFrame frame = start();
        assertEquals("Lumine", frame.getTitle());
        assertEquals(550, frame.getWidth());
        assertEquals(550, frame.getHeight());
        assertTrue(frame.isShowing());
        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
        JLabel label = (JLabel) layout.getLayoutComponent(BorderLayout.NORTH);
        assertEquals("解析したい画像データを開いてください。", label.getText());
        JMenu menu = frame.getJMenuBar().getMenu(0);
        assertEquals("File", menu.getText());
        assertEquals("Open", menu.getItem(0).getText());
        assertEquals("Exit", menu.getItem(1).getText());
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        // Runs this class's main in a child JVM with the same java and class path, so ending the
        // program does not end the test run. After 60 seconds the child is killed and the test
        // fails.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                NordeNorTest.class.getName()).inheritIO().start();
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly();
            throw new AssertionError("Exit did not end the program");
        }
        assertEquals(0, child.exitValue());
    }

    @Test
    public void openCountsRegionsAndPlots() throws Exception {
        // Columns 1 to 6 pixels wide, 5 high (the JDK's interlaced GIF drops the last row of
        // images 2 to 4 high): red, yellow, green, blue, magenta (the gap), black.
        int[] colours = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff, 0xff00ff, 0x000000};
        // The width is 1+2+3+4+5+6 = 21. Colour c fills c+1 columns of 5 rows, so red has 5
        // pixels, yellow 10, green 15, blue 20, magenta 25 and black 30.
        BufferedImage image = new BufferedImage(21, 5, BufferedImage.TYPE_INT_RGB);
        int x = 0;
        for (int c = 0; c < colours.length; c++) {
            for (int w = 0; w <= c; w++, x++) {
                for (int y = 0; y < 5; y++) {
                    image.setRGB(x, y, colours[c]);
                }
            }
        }
        File gif = new File(tmp.getRoot(), "bands.gif");
        ImageIO.write(image, "gif", gif);
        JFrame frame = start();

        open(frame, gif);

        // The text file drops the .gif extension, while the plot name appends Plot.png to the full
        // GIF path.
        String base = new File(tmp.getRoot(), "bands").getPath();
        String counts = new String(Files.readAllBytes(new File(base + ".txt").toPath()),
                StandardCharsets.UTF_8);
        // The expected counts are 5, 10, 15, 20 and 25. Black is not counted, and the sum is
        // 5+10+15+20+25 = 75, followed by the base path.
        assertEquals("R,Y,G,B,gap,sum\n5,10,15,20,25,\n75," + base, counts);
        BufferedImage plot = ImageIO.read(new File(gif.getPath() + "Plot.png"));
        // Pure red lands in the cell at (1000, 821); nothing is drawn at the corner.
        assertTrue(new Color(plot.getRGB(1005, 826)).getRed() < 64);
        assertTrue(new Color(plot.getRGB(5, 5)).getRed() > 192);
        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
        JLabel label = (JLabel) layout.getLayoutComponent(BorderLayout.NORTH);
        // The label reports that the file at its full path has been analysed.
        assertTrue(label.getText().contains(gif.getPath() + "の解析が終わりました。"));
    }

    @Test
    public void openShowsTheImageWhenTheCountsCannotBeWritten() throws Exception {
        File gif = new File(tmp.getRoot(), "photo.gif");
        // An all-black 8 by 8 image, which only needs to open.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // A folder in the way of photo.txt, so the counts fail and the label stays as it was.
        tmp.newFolder("photo.txt");
        JFrame frame = start();

        open(frame, gif);

        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
        Component shown = layout.getLayoutComponent(BorderLayout.CENTER);
        // The image is still placed in the centre inside a scroll pane and laid out with a height
        // above zero.
        assertTrue(shown instanceof JScrollPane && shown.getHeight() > 0);
    }

    @Test
    public void openFilterAcceptsFoldersAndImageExtensionsInAnyCase() throws Exception {
        JFileChooser chooser = clickOpen(start());
        FileFilter filter = chooser.getFileFilter();
        // The filter is read first, then the chooser is cancelled so that its modal dialog closes.
        SwingUtilities.invokeAndWait(chooser::cancelSelection);

        // Folders pass. The extension check ignores case, needs a real extension rather than a
        // suffix, and does not accept png.
        assertTrue(filter.accept(tmp.getRoot()));
        assertTrue(filter.accept(new File("A.JPG")));
        assertFalse(filter.accept(new File("photo.xjpg")));
        assertFalse(filter.accept(new File("a.png")));
    }

    @Test
    public void openOfANonImageReportsTheErrorAndKeepsRunning() throws Exception {
        File notImage = tmp.newFile("broken.jpg");
        Files.write(notImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        JFrame frame = start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirects standard output with autoflush so the program's message is captured, and the
        // finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            open(frame, notImage);
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString().contains("Error in opening image file"));
        // No counts file is written when the image cannot be read.
        assertFalse(new File(tmp.getRoot(), "broken.txt").exists());
        assertTrue(frame.isShowing());
    }
}
