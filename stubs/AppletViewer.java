/*
 * A plain stand-in for the web browser with a Java plug-in that hosts the applet; it is not a
 * browser and renders no HTML. It reads a page (a file path or a URL), takes its first <applet>
 * tag and that tag's <param> tags, creates the class the tag names, and acts as the applet's stub
 * and context: document base is the page's URL, code base the page's folder or the tag's codebase
 * resolved against it, images load through the AWT toolkit, status text goes to a line under the
 * applet, and each show-document request is printed on standard output where a browser would
 * navigate. Usage: java -cp target/classes AppletViewer PAGE
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
  static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)(</applet>|$)",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  Applet applet;
  Label status = new Label();
  private URL documentBase;
  private URL codeBase;
  private Hashtable params = new Hashtable();

  /** Opens the page, shows the applet at the tag's size, then calls init and start. */
  public AppletViewer(String page) throws Exception {
    super(page);
    if (page.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) { documentBase = new URL(page); }
    else { documentBase = new File(page).getAbsoluteFile().toURI().toURL(); }

    StringWriter html = new StringWriter();
    try (Reader r = new InputStreamReader(documentBase.openStream(), "UTF-8")) { r.transferTo(html); }
    Matcher tag = APPLET.matcher(html.toString());
    if (!tag.find()) { throw new IllegalArgumentException("no <applet> tag in " + page); }
    Hashtable attributes = Attributes(tag.group(1));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find()) {
      Hashtable p = Attributes(param.group(1));
      if (p.get("name") != null && p.get("value") != null) { params.put(((String) p.get("name")).toLowerCase(), p.get("value")); }
    }

    String codebase = (String) attributes.get("codebase");
    codeBase = new URL(documentBase, codebase == null ? "." : codebase);
    String code = ((String) attributes.get("code")).replaceFirst("\\.class$", "");
    int width = Integer.parseInt((String) attributes.get("width"));
    int height = Integer.parseInt((String) attributes.get("height"));

    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(width, height));
    add(applet, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        dispose();
        System.exit(0);
      }
    });
    pack();
    setVisible(true);
    applet.init();
    applet.start();
  }

  /** Attribute names in lower case, as HTML compares them. */
  static Hashtable Attributes(String s) {
    Hashtable a = new Hashtable();
    Matcher m = ATTRIBUTE.matcher(s);
    while (m.find()) {
      String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
      a.put(m.group(1).toLowerCase(), value);
    }
    return a;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: java AppletViewer PAGE");
      System.exit(2);
    }
    new AppletViewer(args[0]);
  }

  // AppletStub
  public boolean isActive() { return isShowing(); }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return null; }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) {
    System.out.println("showDocument " + url + " " + target);
  }
  public void showStatus(String s) { status.setText(s); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return null; }
}
