/*
 * Builds an applet image map from applet parameters. init reads a style, a background color or
 * image, a master active image and an on image. It then reads numbered link, text and image
 * parameters, crops each link's rectangle out of the master images, and stores an ActiveMapLink
 * for it in links. paint fills the background and asks each link to draw itself, and update routes
 * painting through an offscreen buffer when one could be made. The mouse handlers hit-test every
 * link, change its state, then repaint, and all of this is bypassed unless init found the code
 * base host matching realHost.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class ActiveMap extends Applet 
{
  /**
   * Set only in init; while it stays false, paint shows the two host lines and every mouse handler
   * returns at once.
   */
  boolean correctHost = false;
  String realHost = "maps.acme.example";
  String thisHost = "";

  /**
   * Style codes that ActiveMapLink reads through the applet's fields; style stays cStandard when
   * the style parameter is missing or unrecognised.
   */
  int cStandard = 0;
  int cExclusive = 1;
  int cStayon = 2;
  int cStayactive = 3;
  int style = cStandard;

  private Color bgcolor = Color.black;
  private Image normal;

  /**
   * Count of links parsed, which also names the next parameter to read, so link1, link2 and so on
   * must be consecutive because the first missing number ends parsing.
   */
  private int linkTotal;
  private Vector links = new Vector(8, 2);

  private Image bufferimage;
  private Graphics bufferscreen;

  // new getImage method doesnt return till the image is loaded
  public Image getImage(URL url) {
    // Waits on a MediaTracker, then copies the pixels through a PixelGrabber into a
    // MemoryImageSource, so the returned image is memory-backed at the loaded width and height; an
    // interrupted wait or a failed grab is swallowed silently.
    Image img = super.getImage(url);
    if (img == null)
      return null;
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(img, 0);
    try { tracker.waitForID(0); } catch (InterruptedException e) {};
    int w = img.getWidth(this);
    int h = img.getHeight(this);
    int ipix[] = new int[w * h];
    PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, ipix, 0, w);
    try { grabber.grabPixels(); } catch (Exception e) {};
    return createImage(new MemoryImageSource(w, h, ipix, 0, w));
  }

  public Image getImage(URL url, String name) {
    // Resolves name against url; a malformed result yields null instead of an exception.
    try { return getImage(new URL(url, name)); }
    catch (MalformedURLException e) {return null;}
  }

  /**
   * Parsing runs in separate guarded blocks, so an exception in the first block stops loading the
   * background and master images, and one in the link loop ends link parsing but keeps the links
   * already added.
   */
  public void init() {
    // check local host
    thisHost = getCodeBase().getHost();
    // An empty host, as when the applet is loaded from a local file, counts as a match.
    if (thisHost.length() == 0) {
      thisHost = "localhost";
      correctHost = true;
    } else if (realHost.equals(thisHost)) {
      correctHost = true;
    } else if (realHost.equals("www." + thisHost)) {
      correctHost = true;
    } else if (realHost.equals("www." + thisHost + ".com")) {
      correctHost = true;
    }

    dbg("-");
    dbg("ActiveMap v1.0");
    dbg("Copyright (c) 1996 Acme Maps, Inc.");
    dbg("Authorized for \"" + realHost + "\"");
    dbg("Running on \"" + thisHost + "\"");

// initialize vars
// initialize applet parameters

    int i, x, y, w, h;
    URL url;
    String defaultframe = "-";
    String frame = "-";
    String status = "-";
    String text = "";
    String textcolor = "#000000";

    Image activeimage = null;
    Image onimage = null;
    Image linkimage = null;

    ActiveMapLink link;
    CropImageFilter filter;
    Image croppedactive;
    Image croppedon;

    int linktextx;
    int linktexty;
    int linkimagex;
    int linkimagey;

// get style
    String s;

    s = getParameter("style");
    if (s == null) { style = cStandard; }
    else if (s.equals("exclusive")) { style = cExclusive; }
    else if (s.equals("stayon")) { style = cStayon; }
    else if (s.equals("stayactive")) { style = cStayactive; }

    StringTokenizer t1;

    try {
// get default frame
      s = getParameter("frame");
      if (s != null) { defaultframe = s; }

// get default backgroundcolor and/or image
      s = getParameter("background");
      if (s == null) { s = ""; }

      // Up to two tokens split on | are read; a token containing a period is treated as an image
      // path relative to the document, anything else as a color, so "#336699|back.gif" sets both,
      // and a second token of the same kind overrides the first.
      t1 = new StringTokenizer(s, "|");

      if (t1.hasMoreTokens()) {
        s = t1.nextToken();
        i = s.indexOf('.');
        if (i != -1)
          normal = getImage(new URL(getDocumentBase(), s));
        else
          bgcolor = GetColor(s);
      }
      if (t1.hasMoreTokens()) {
        s = t1.nextToken();
        i = s.indexOf('.');
        if (i != -1)
          normal = getImage(new URL(getDocumentBase(), s));
        else
          bgcolor = GetColor(s);
      }

// now get active_image and on_image and any defaults
      s = getParameter("active_image");
      // The master images share the map's coordinate space, and each link crops its own rectangle
      // from them below.
      if (s != null) {
        url = new URL(getDocumentBase(), s);
        activeimage = getImage(url);
      }

// get default on_image
      s = getParameter("on_image");
      if (s != null) {
        url = new URL(getDocumentBase(), s);
        onimage = getImage(url);
      }

// now I've got active and on images.
// get images and wait
      showStatus("Loading images...");
      MediaTracker track = new MediaTracker(this);
      if (normal != null) { track.addImage(normal, 0); }
      if (activeimage != null) { track.addImage(activeimage, 0); }
      if (onimage != null) { track.addImage(onimage, 0); }
      track.waitForAll();
      repaint();
    } catch (Exception e) {dbg("init1: " + e.toString());}

// read each link and create an ActiveMapLink for each
// or quit out
try {
    // Each pass resets the per-link defaults so that values from the previous link never carry
    // over.
    while (true) {
      x = 0;
      y = 0;
      w = 0;
      h = 0;
      url = null;
      frame = defaultframe;
      status = "-";
      text = "";
      textcolor = "#000000";
      linkimage = null;
      linktextx = 0;
      linktexty = 0;
      linkimagex = 0;
      linkimagey = 0;

// link coords. and url
      s = getParameter("link" + (linkTotal + 1));
      if (s == null) break;
// but first, parse the value

      t1 = new StringTokenizer(s, "|");
      if (t1.hasMoreTokens())
      {
        // get coords
        String ss = t1.nextToken();
        StringTokenizer t = new StringTokenizer(ss, ",");
        if (t.hasMoreTokens())
        { ss = t.nextToken();
          x = Integer.parseInt(ss);
        }
        if (t.hasMoreTokens())
        { ss = t.nextToken();
          y = Integer.parseInt(ss);
        }
        if (t.hasMoreTokens()) 
        { ss= t.nextToken();
          w = Integer.parseInt(ss) - x;
        }
        if (t.hasMoreTokens()) 
        { ss= t.nextToken();
          h = Integer.parseInt(ss) - y;
        }
      }
      if (t1.hasMoreTokens()) {
        s = t1.nextToken();
        url = new URL(getDocumentBase(), s); 
      }
      if (t1.hasMoreTokens()) { frame = t1.nextToken(); }
      if (t1.hasMoreTokens()) { status = t1.nextToken(); }

// crop the active and on images from the master image
      filter = new CropImageFilter(x, y, w, h);
      if (activeimage == null)
        croppedactive = null;
      else 
        croppedactive = createImage(new FilteredImageSource(activeimage.getSource(), filter));

      if (onimage == null)
        croppedon = null;
      else 
        croppedon = createImage(new FilteredImageSource(onimage.getSource(), filter));

// now create the map linke w/ the images
      link = new ActiveMapLink(this, x, y, w, h);
      link.SetImages(croppedactive, croppedon);
      link.SetInfo(url, frame, status); 

// link text x,y and value and color
      s = getParameter("text" + (linkTotal + 1));
      if (s != null) {
        t1 = new StringTokenizer(s, "|");
        if (t1.hasMoreTokens())
        {
          // get coords
          String ss = t1.nextToken();
          StringTokenizer t = new StringTokenizer(ss, ",");
          if (t.hasMoreTokens())
          { ss = t.nextToken();
            linktextx = Integer.parseInt(ss);
          }
          if (t.hasMoreTokens())
          { ss = t.nextToken();
            linktexty = Integer.parseInt(ss);
          }
        }
        if (t1.hasMoreTokens()) { text = t1.nextToken(); }
        if (t1.hasMoreTokens()) { textcolor = t1.nextToken(); }
        link.SetText(linktextx, linktexty, text, GetColor(textcolor));
      }

// link image x,y and source
      s = getParameter("image" + (linkTotal + 1));
      if (s != null) {
        t1 = new StringTokenizer(s, "|");
        if (t1.hasMoreTokens())
        {
          // get coords
          String ss = t1.nextToken();
          StringTokenizer t = new StringTokenizer(ss, ",");
          if (t.hasMoreTokens())
          { ss = t.nextToken();
            linkimagex = Integer.parseInt(ss);
          }
          if (t.hasMoreTokens())
          { ss = t.nextToken();
            linkimagey = Integer.parseInt(ss);
          }
        }
        if (t1.hasMoreTokens())
        { s = t1.nextToken();

          url = new URL(getDocumentBase(), s);
          linkimage = getImage(url);
        }
        showStatus("Loading images...");
        MediaTracker t = new MediaTracker(this);
        if (linkimage != null) { t.addImage(linkimage, 0); }
        t.waitForAll();
        link.SetImage(linkimagex, linkimagey, linkimage);
        repaint();
      }

      // A link is added only after all its parameters parse, so a failing link ends the loop
      // without being counted.
      links.addElement(link);
      linkTotal++;
    }
  } catch (Exception e) {dbg("init2 : " + e.toString());}


// link that starts out on
    s = getParameter("ison");
    if (s != null) { 
      try {
        i = Integer.parseInt(s);
        i--;
        link = (ActiveMapLink) links.elementAt(i);
        if (link != null) { link.SetOn(); }
      } catch (Exception e) {dbg("init3 : " + e.toString());}
    }

    // double buffering
    try {
      // The buffer is sized to the applet as it is during init; if creation fails, update paints
      // straight to the screen.
      if (bufferimage == null) {
        bufferimage = createImage(this.size().width, this.size().height);
        bufferscreen = bufferimage.getGraphics();
      }
    } catch (Exception e) {
      bufferscreen = null;
    }

// paint the thing
    repaint();

  }


  public void paint(Graphics g) {

    if (!correctHost) { 
      g.setColor(Color.black);
      g.fillRect(0, 0, size().width, size().height);
      g.setColor(Color.white);
      g.drawString("Registered to " + realHost, 20, 20);
      g.drawString("Running on " + thisHost, 20, 36);
      return;
    }

    g.setColor(bgcolor);
    g.fillRect(0, 0, size().width, size().height);
    if (normal != null) {
      g.drawImage(normal, 0, 0, this);
    }

// now loop through all the links and have them draw themselves
    ActiveMapLink link;
    // Links draw in parameter order, so a later link's images cover an earlier one's where they
    // overlap.
    for (int i = 0; i < linkTotal; i++) {
      link = (ActiveMapLink)links.elementAt(i);
      link.Draw(g);
    }
  }

  /**
   * Painting the whole frame into the buffer and copying it in one step avoids showing partly
   * drawn frames.
   */
  public void update(Graphics g) {
    // double buffering
    if (bufferscreen != null) {
      paint(bufferscreen);              // Paint to buffer
      g.drawImage(bufferimage, 0, 0, null); // And copy to screen
    } else {
      paint(g);
    }
  }

  public boolean mouseExit(Event evt, int x, int y) {
// loop through linkTotal and call DoMouseExit on them
    if (!correctHost) { return true; }
    ActiveMapLink link;
    // Every link is told the pointer left, so under every style except stayactive none stays
    // highlighted.
    for (int i = 0; i < linkTotal; i++) {
      link = (ActiveMapLink) links.elementAt(i);
      link.DoMouseExit();
    }
    repaint();
    showStatus("");
    return true;
  }

  public boolean mouseDown(Event evt, int x, int y) {
// loop throug linkTotal
// if link hit MouseDown() else MouseUp()
    if (!correctHost) { return true; }
    ActiveMapLink link;
    // Every link is visited: hit links get DoMouseDown and all others DoMouseUp, which under the
    // exclusive style turns them off so that only the clicked link stays on; overlapping links can
    // all be hit at once.
    for (int i = 0; i < linkTotal; i++) {
      link = (ActiveMapLink) links.elementAt(i);
      if (link.MouseHit(x, y)) {
        link.DoMouseDown();
      } else {
        link.DoMouseUp();
      }
    }
    repaint();
    return true;
  }

  public boolean mouseMove(Event evt, int x, int y) {
// if link hit MouseEnter() else MouseExit()
    if (!correctHost) { return false; }
    ActiveMapLink link;
    for (int i = 0; i < linkTotal; i++) {
      link = (ActiveMapLink) links.elementAt(i);
      if (link.MouseHit(x, y)) {
        link.DoMouseEnter();
      } else {
        link.DoMouseExit();
      }
    }
    repaint();
    return false;
  }

  /**
   * Parses an optional leading # followed by hex digits into an RGB color, e.g. "#FF8000" gives
   * red 255, green 128, blue 0; null or non-hex input gives black.
   */
  public static Color GetColor(String colorstring) {
    Color color = Color.black;
    if (colorstring == null) {
      return color;
    }
    if (colorstring.startsWith("#")) {
      colorstring = colorstring.substring(1);
    }

    try {
      int i = Integer.parseInt(colorstring, 16);
      color = new Color(i);
    } catch (NumberFormatException e) {
      color = Color.black;
    }
    return color;
  }

  void dbg(String s) {System.out.println(s);}
}
