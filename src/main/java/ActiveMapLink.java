/*
 * Holds one rectangular hot spot of the map: its highlighted and selected images, target URL,
 * frame and status, plus optional text and an extra image shown while the spot is active. Two
 * flags drive drawing: active follows the pointer and on follows clicks, and each changes
 * according to the owning applet's style. The applet creates a link, fills it through the Set
 * methods, then calls Draw and the Do methods from its paint and mouse handlers.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

class ActiveMapLink
{
  private ActiveMap applet;

  private Image highlighted;
  private Image selected;
  private int x;
  private int y;
  private int width;
  private int height;

  private URL url;
  private String frame;
  private String status;

  private int textx;
  private int texty;
  private String text;
  private Color textcolor;

  private int imagex;
  private int imagey;
  private Image image;

  private boolean active;
  private boolean on;

  public ActiveMapLink(ActiveMap applet, int x, int y, int width, int height) {
    status = "";
    text = "";
    textcolor = Color.black;

    active = false;
    on = false;

    this.applet = applet;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void SetImages(Image highlighted, Image selected) {
    this.highlighted = highlighted;
    this.selected = selected;
  }

  public void SetInfo(URL url, String frame, String status)
  {
    this.url = url;

    this.frame = frame;
    // The string - means no frame, so showDocument opens the URL in the current window; frame must
    // not be null here.
    if (this.frame.equals("-"))
    { this.frame = null; }

    this.status = status;
    // With a - or null status, the URL is shown as the status text, or an empty string when there
    // is no URL.
    if (this.status.equals("-")) { this.status = null; }
    if (this.status == null) {
      if (this.url != null) { this.status = this.url.toString(); }
      else { this.status = ""; }
    }
  }

  public void SetText(int textx, int texty, String text, Color textcolor) {
    this.textx = textx;
    this.texty = texty;
    this.text = text;
    this.textcolor = textcolor;
    if (this.text == null) { this.text = ""; }
  }

  public void SetImage(int imagex, int imagey, Image image) {
    this.imagex = imagex;
    this.imagey = imagey;
    this.image = image;
  }

  public void SetOn() {
    on = true;
  }

  public void Draw(Graphics g) {
    // The selected image takes precedence over the highlighted one; text and the extra image
    // appear only while active, even when the link is on.
    if (on && (selected != null)) {
      g.drawImage(selected, x, y, applet);
    } else if (active && (highlighted != null)) {
      g.drawImage(highlighted, x, y, applet);
    }

    if (active) {
      g.setColor(textcolor);
      g.drawString(text, textx, texty);
    }

    if (active && (image != null)) {
      g.drawImage(image, imagex, imagey, applet);
    }
  }

  public void DoMouseDown() {
    // Under stayon and exclusive a click always turns the link on; under the other styles each
    // click toggles it, and navigation happens only when the click leaves it on.
    if (applet.style == applet.cStayon) {
      on = true;
    } else if (applet.style == applet.cExclusive) {
      on = true;
    } else {
      on = !on;
    }
    applet.repaint();
    if (on && (url != null)) {
      if (frame != null) {
        applet.getAppletContext().showDocument(url, frame);
      } else {
        applet.getAppletContext().showDocument(url);
      }
    }
  }

  public void DoMouseUp() {
    if (applet.style == applet.cExclusive) {
      on = false;
    }
  }

  public void DoMouseEnter() {
    active = true;
    applet.showStatus(status);
  }

  public void DoMouseExit() {
    if (applet.style != applet.cStayactive) {
      active = false;
    }
  }

  public boolean MouseHit(int mx, int my) {
    // Edges are inclusive, so a link 100 wide at x 10 matches mx from 10 through 110.
    if ((mx >= x) &&
        (mx <= x + width) &&
        (my >= y) &&
        (my <= y + height)) {
        return true;
    } else {
      return false;
    }
  }

}
