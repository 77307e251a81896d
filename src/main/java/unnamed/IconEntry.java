package unnamed;

import javax.microedition.lcdui.Image;

public final class IconEntry {
  public String hint;
  public int flags;
  public Image icon;
  public String name;

  public IconEntry(int flags, String name, String hint, Image icon) {
    this.flags = flags;
    this.hint = hint;
    this.name = name;
    this.icon = icon;
  }
  /**
   * The states in which a hint shows: MapCanvas rotates through the hints whose flags share a
   * bit with its current state. reportAhead is following without noReportAhead, that is 0xfe.
   */
  public static int never = 0;
  public static int noReportAhead = 1;
  public static int following = 0xff;
  public static int mapFetched = 0x100;
  public static int mapNotFetched = 0x200;
  public static int browsing = 0x400;
  public static int reportAhead = following & ~noReportAhead;
}
