package unnamed;

import javax.microedition.lcdui.Image;

public final class IconEntry {
  public String hint;
  public int id;
  public Image icon;
  public String name;

  public IconEntry(int id, String name, String hint, Image icon) {
    this.id = id;
    this.hint = hint;
    this.name = name;
    this.icon = icon;
  }
  /**
   * Bit flags; maskByteNoBit0 is 0xff without bit 0, that is 0xfe.
   */
  public static int flagNone = 0;
  public static int flagBit0 = 1;
  public static int maskByte = 0xff;
  public static int flagWide = 0x100;
  public static int flagExtra = 0x200;
  public static int flagLarge = 0x400;
  public static int maskByteNoBit0 = maskByte & ~flagBit0;
}
