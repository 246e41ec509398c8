/*
 * Runs ActiveMap the way a page does: each test writes a page and solid-colour images into a
 * temporary folder, opens it in the browser stand-in, drives the mouse through the applet's own
 * event path, and reads the status line, the show-document requests printed on standard output,
 * and the pixels the applet paints. Needs a display (xvfb-run).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActiveMapTest
{
  /**
   * Colours are plain 24-bit RGB values. Every read masks the alpha byte off before comparing.
   * BGCOLOR repeats the background parameter's colour, and the others are the fills of the images
   * written in setUp.
   */
  static final int BGCOLOR = 0x102030, BACK = 0x203060, ACTIVE = 0xE0C020, ON = 0x30A040, EXTRA = 0xD02020;
  /**
   * The assertions below expect the following from this page. A target of - shows a document in
   * _self, a missing target falls back to the frame parameter (main), and a status of - or a
   * missing one makes the status line show the link's URL.
   */
  static final String LINKS =
      "<param name=frame value=main>\n"
      + "<param name=background value='#102030|back.png'>\n"
      + "<param name=active_image value=active.png><param name=on_image value=on.png>\n"
      + "<param name=link1 value='20,20,120,80|one.html|-|Page one'>\n"
      + "<param name=link2 value='160,20,280,80|two.html|side|-'>\n"
      + "<param name=link3 value='20,120,280,180|three.html'>\n";

  /**
   * JUnit gives each test its own fresh folder, so map.html and the images never leak between
   * tests.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  /**
   * Some tests open several viewers, so every window is kept here until tearDown disposes it.
   */
  private Vector viewers = new Vector();
  private PrintStream stdout = System.out;
  /**
   * This collects the showDocument lines that the stub prints, so tests can search or reset them.
   */
  private ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before public void setUp() throws Exception {
    // back.png covers only the top half, so the background colour shows below it
    Png("back.png", 300, 100, BACK);
    // Both state images cover the whole 300x200 applet, so any link rectangle finds its colour
    // inside them.
    Png("active.png", 300, 200, ACTIVE);
    Png("on.png", 300, 200, ON);
    // When drawn at 130,40, this covers 130..153 by 40..63, which includes the probe pixel 140,50
    // inside link1.
    Png("extra.png", 24, 24, EXTRA);
    // Autoflush pushes each println into the buffer at once, so Printed() sees it right after the
    // click returns.
    System.setOut(new PrintStream(printed, true));
  }

  @After public void tearDown() {
    System.setOut(stdout);
    // Calling dispose does not fire windowClosing, so the viewer's System.exit handler never runs
    // and the JVM keeps running the other tests.
    for (int i = 0; i < viewers.size(); i++) { ((AppletViewer) viewers.elementAt(i)).dispose(); }
  }

  void Png(String name, int w, int h, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) { for (int x = 0; x < w; x++) { img.setRGB(x, y, rgb); } }
    ImageIO.write(img, "png", new File(dir.getRoot(), name));
  }

  /**
   * Every call overwrites the same map.html. A viewer reads its page in its constructor, so a
   * later Page call doesn't change a viewer that is already open.
   */
  File Page(String params) throws Exception {
    File page = new File(dir.getRoot(), "map.html");
    Files.writeString(page.toPath(), "<html><body>\n<applet code=ActiveMap width=300 height=200>\n"
        + params + "</applet>\n</body></html>\n");
    return page;
  }

  AppletViewer Open(String page) throws Exception {
    AppletViewer v = new AppletViewer(page);
    viewers.addElement(v);
    return v;
  }

  AppletViewer Open(File page) throws Exception { return Open(page.getPath()); }

  void Mouse(AppletViewer v, int id, int x, int y) throws Exception {
    // Running this through invokeAndWait on the event thread means the applet has handled the
    // event before the test asserts. The arguments are time 0, no modifiers and a click count of
    // 1.
    EventQueue.invokeAndWait(() -> v.applet.dispatchEvent(new MouseEvent(v.applet, id, 0L, 0, x, y, 1, false)));
  }

  void Move(AppletViewer v, int x, int y) throws Exception { Mouse(v, MouseEvent.MOUSE_MOVED, x, y); }

  /**
   * Only a press is sent, with no release, so the tests treat pressing as the click.
   */
  void Click(AppletViewer v, int x, int y) throws Exception { Mouse(v, MouseEvent.MOUSE_PRESSED, x, y); }

  /** What the applet shows, painted through its double-buffered update. */
  BufferedImage Shot(AppletViewer v) throws Exception {
    BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    // The applet paints into an off-screen Graphics, so the result does not depend on the window
    // being visible or uncovered.
    EventQueue.invokeAndWait(() -> v.applet.update(img.getGraphics()));
    return img;
  }

  int Pixel(AppletViewer v, int x, int y) throws Exception { return Shot(v).getRGB(x, y) & 0xFFFFFF; }

  /**
   * The rectangle is half-open, [x1,x2) by [y1,y2). Drawn text can't be pinned to one pixel, so
   * the test just looks for any exact match.
   */
  boolean Has(BufferedImage img, int x1, int y1, int x2, int y2, int rgb) {
    for (int y = y1; y < y2; y++) {
      for (int x = x1; x < x2; x++) { if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) return true; }
    }
    return false;
  }

  String Printed() { return printed.toString(); }

  @Test public void loadsLinksAndIsonFromThePage() throws Exception {
    // With ison=3 the third link starts on, so 30,130 inside link3 shows on.png before any mouse
    // event.
    AppletViewer v = Open(Page(LINKS + "<param name=ison value=3>\n"));
    assertEquals(ON, Pixel(v, 30, 130));
    Move(v, 30, 30);
    assertEquals("Page one", v.status.getText());
  }

  @Test public void firstMissingOrBadLinkEndsParsingAndKeepsEarlierLinks() throws Exception {
    // link4 is missing, so link5 is never read. 250,100 lies only in link5's rectangle, and the
    // status keeps link3's URL from the previous move.
    AppletViewer v = Open(Page(LINKS + "<param name=link5 value='200,85,290,115|five.html|-|Five'>\n"));
    Move(v, 30, 130);
    Move(v, 250, 100);
    assertTrue(v.status.getText().endsWith("/three.html"));

    // The x in link2 stops parsing, so link3 is never read either. Moving over 200,30 and 30,130
    // leaves the status from link1.
    v = Open(Page("<param name=link1 value='20,20,120,80|one.html|-|Page one'>\n"
        + "<param name=link2 value='160,20,x,80|two.html|-|Two'>\n"
        + "<param name=link3 value='20,120,280,180|three.html|-|Three'>\n"));
    Move(v, 30, 30);
    Move(v, 200, 30);
    Move(v, 30, 130);
    assertEquals("Page one", v.status.getText());
  }

  @Test public void pageServedFromAnotherHostShowsRegisteredScreenAndIgnoresMouse() throws Exception {
    Page(LINKS);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // Each request path is mapped straight onto the temporary folder, which serves map.html and
      // the images.
      byte[] body = Files.readAllBytes(new File(dir.getRoot(), exchange.getRequestURI().getPath()).toPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      AppletViewer v = Open("http://localhost:" + server.getAddress().getPort() + "/map.html");
      Move(v, 30, 30);
      Click(v, 30, 30);
      BufferedImage shot = Shot(v);
      // This expects a black screen with white text in the band 20..199 by 8..39, and expects the
      // earlier move and click to change nothing.
      assertEquals(0x000000, shot.getRGB(30, 30) & 0xFFFFFF);
      assertTrue(Has(shot, 20, 8, 200, 40, 0xFFFFFF));
      assertFalse(v.status.getText().equals("Page one"));
      assertFalse(Printed().contains("showDocument"));
    } finally {
      server.stop(0);
    }
  }

  @Test public void drawsBackgroundOnImageAndHighlightedLinkWithTextAndImage() throws Exception {
    // The text1 and image1 parameters appear only while link1 is highlighted. The first shot
    // checks that they are absent and the one after the hover checks that they are present.
    AppletViewer v = Open(Page(LINKS + "<param name=ison value=3>\n"
        + "<param name=text1 value='20,100|Page one|#FF00FF'>\n<param name=image1 value='130,40|extra.png'>\n"));
    BufferedImage shot = Shot(v);
    // 5,150 lies below the 100-pixel-high back.png, so only the background colour can show there.
    assertEquals(BGCOLOR, shot.getRGB(5, 150) & 0xFFFFFF);
    assertEquals(BACK, shot.getRGB(30, 30) & 0xFFFFFF);
    assertEquals(BACK, shot.getRGB(140, 50) & 0xFFFFFF);
    // The text baseline sits at y=100, so the search band 85..105 spans the glyphs.
    assertFalse(Has(shot, 20, 85, 120, 105, 0xFF00FF));

    Move(v, 30, 30);
    shot = Shot(v);
    assertEquals(ACTIVE, shot.getRGB(30, 30) & 0xFFFFFF);
    assertEquals(EXTRA, shot.getRGB(140, 50) & 0xFFFFFF);
    assertTrue(Has(shot, 20, 85, 120, 105, 0xFF00FF));

    // a link that is on shows its on image even while highlighted
    Move(v, 30, 130);
    assertEquals(ON, Pixel(v, 30, 130));
  }

  @Test public void hoverHighlightsLinkUnderPointerAndShowsStatusOrUrl() throws Exception {
    AppletViewer v = Open(Page(LINKS));
    Move(v, 30, 30);
    assertEquals("Page one", v.status.getText());
    assertEquals(ACTIVE, Pixel(v, 30, 30));
    Move(v, 200, 30);
    // link2's status is -, so the status line shows two.html resolved against the page folder as a
    // file URL.
    assertEquals(new File(dir.getRoot(), "two.html").toURI().toURL().toString(), v.status.getText());
    assertEquals(BACK, Pixel(v, 30, 30));
    assertEquals(ACTIVE, Pixel(v, 200, 30));
  }

  @Test public void clickTogglesLinkAndShowsItsDocumentInItsFrame() throws Exception {
    AppletViewer v = Open(Page(LINKS));
    Click(v, 30, 30);
    assertEquals(ON, Pixel(v, 30, 30));
    assertTrue(Printed().contains("one.html _self"));
    Click(v, 200, 30);
    assertTrue(Printed().contains("two.html side"));
    Click(v, 30, 130);
    assertTrue(Printed().contains("three.html main"));
    // Clearing the buffer here lets the last assertion prove that turning a link off shows no
    // document.
    printed.reset();
    Click(v, 30, 30);
    assertEquals(BACK, Pixel(v, 30, 30));
    // In the default style, turning link1 off leaves link2 on, so several links can be on at once.
    assertEquals(ON, Pixel(v, 200, 30));
    assertEquals("", Printed());
  }

  @Test public void stylesDecideWhatClicksAndLeavingDo() throws Exception {
    AppletViewer v = Open(Page("<param name=style value=stayon>\n" + LINKS));
    Click(v, 30, 30);
    Click(v, 30, 30);
    assertEquals(ON, Pixel(v, 30, 30));
    // indexOf differing from lastIndexOf means one.html was printed at least twice, once for each
    // click.
    assertTrue(Printed().indexOf("one.html") != Printed().lastIndexOf("one.html"));

    // With exclusive, clicking link1 turns off link3, which started on. So 30,130 falls back to
    // the background colour.
    v = Open(Page("<param name=style value=exclusive>\n<param name=ison value=3>\n" + LINKS));
    Click(v, 30, 30);
    Click(v, 30, 30);
    assertEquals(ON, Pixel(v, 30, 30));
    assertEquals(BACK, Pixel(v, 200, 30));
    assertEquals(BGCOLOR, Pixel(v, 30, 130));

    v = Open(Page("<param name=style value=stayactive>\n" + LINKS));
    Move(v, 30, 30);
    Move(v, 200, 30);
    Mouse(v, MouseEvent.MOUSE_EXITED, 299, 199);
    assertEquals(ACTIVE, Pixel(v, 30, 30));
    assertEquals(ACTIVE, Pixel(v, 200, 30));
  }

  @Test public void pointerLeavingMapClearsHighlightAndStatus() throws Exception {
    AppletViewer v = Open(Page(LINKS));
    Move(v, 30, 30);
    Mouse(v, MouseEvent.MOUSE_EXITED, 299, 199);
    assertEquals(BACK, Pixel(v, 30, 30));
    assertEquals("", v.status.getText());
  }

  @Test public void getColorReadsHexWithOrWithoutHashElseBlack() {
    assertEquals(new Color(255, 128, 0), ActiveMap.GetColor("#FF8000"));
    assertEquals(new Color(255, 128, 0), ActiveMap.GetColor("FF8000"));
    assertEquals(Color.black, ActiveMap.GetColor(null));
    assertEquals(Color.black, ActiveMap.GetColor("orange"));
  }

  @Test public void getImageReturnsLoadedCopyAtItsSizeOrNullForMalformedName() throws Exception {
    AppletViewer v = Open(Page(LINKS));
    Image img = v.applet.getImage(dir.getRoot().toURI().toURL(), "extra.png");
    assertTrue(img.getSource() instanceof MemoryImageSource);
    assertEquals(24, img.getWidth(null));
    assertEquals(24, img.getHeight(null));
    BufferedImage copy = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
    assertTrue(copy.getGraphics().drawImage(img, 0, 0, null));
    assertEquals(EXTRA, copy.getRGB(12, 12) & 0xFFFFFF);
    // The name with a nosuch: scheme can't form a URL, and the applet's getImage returns null for
    // it.
    assertNull(v.applet.getImage(dir.getRoot().toURI().toURL(), "nosuch:extra.png"));
  }
}
