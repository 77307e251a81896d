/*
 * Draws a full-screen GPS road-report view into an off-screen image and handles keys and menu
 * commands for it. update() copies the latest fix from the shared gpsData object, recentres the
 * BufferedMap and looks up the nearest report. paint() composes header icons, speed, map, points,
 * overlay and a rotating hint bubble into the buffer, then copies it to the screen, optionally
 * turned by 90 degrees. sizeChanged() owns the buffer and the map instance, so it must have run
 * before update() or paint(). Keys select map modes, zoom, pan in browsing mode and send reports
 * on background threads, and several timestamps limit how often hints, reports and alarms fire.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.MediaException;

import midlet.InfoDrogowe;

/**
 * Acts as its own CommandListener, so every menu command arrives in commandAction and is told
 * apart only by its label text.
 */
public final class MapCanvas extends BaseCanvas {

    /**
     * commandAction compares these labels by text, so each one must stay unique.
     */
    private static String pauseLabel = "Uśpij";
    private static String minimizeLabel = "Zminimalizuj";
    private static String gpsSettingsLabel = "Ustawienia GPS...";
    private static String appSettingsLabel = "Ustawienia aplikacji...";
    private static String clearCacheLabel = "Wyczyść cache";
    private static String notifyFriendLabel = "Powiadom znajomego...";
    private static String helpLabel = "Pomoc";
    private static String restartLabel = "Restartuj program";
    private static String exitLabel = "Zakończ program";

    /**
     * When true the buffer has the screen's width and height swapped and is drawn turned by 90
     * degrees.
     */
    private boolean rotated;
    /**
     * While false, setViewMode refuses to return to tracking mode 0.
     */
    private boolean autoScroll;
    private Image buffer;
    /**
     * Map mode 0, 1 or 2, cycled by a short press of key 0; together with viewMode and loadState
     * it picks which render call paint makes and which header icon is drawn.
     */
    private int displayMode;
    /**
     * 0 follows the GPS fix through moveToTarget and allows reports; 1 lets the number and arrow
     * keys pan the map.
     */
    private int viewMode;
    /**
     * Bit mask of the current state, tested against each hint entry's flags; update sets the
     * report bits, then paint adds one map bit or replaces the whole mask with the browsing bit.
     */
    private int menuFlags;
    /**
     * Set on every key press, so isKeyIdle called from keyReleased measures how long the key was
     * held.
     */
    private long lastKeyTime;
    /**
     * Time of the last key 7 press; a report key pressed within 10 s of it sends the saved
     * position. Report keys push it 30 s back to close that window early.
     */
    private long lastReportTime;
    /**
     * Start of the current hint; it is drawn for 5 s and replaced after 10 s.
     */
    private long lastMessageTime;
    /**
     * Last key 0 action or switch to browsing; isAutoCycleDue needs more than 30 s since this
     * time.
     */
    private long lastTabTime;
    /**
     * Time of the last report sent; keys 1 to 4 wait more than 5 s after it.
     */
    private long lastSendTime;
    private long lastAlertTime;
    private Vector menuItems;
    /**
     * menuIndex points into menuItems; several places set it directly to 10 through 15, so the
     * order of entries built in the constructor matters.
     */
    private int menuCount;
    private int menuIndex;
    /**
     * Size of the off-screen buffer, swapped relative to the screen while rotated.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * speed and heading are copied from gpsData in update; the saved variants are the snapshot
     * taken on key 7.
     */
    private int speed;
    private int savedSpeed;
    private int heading;
    private int savedHeading;
    /**
     * 'A' enables reports and shows the OK icon, 'E' shows the error icon, and any other value
     * shows the wait icon.
     */
    private char gpsStatus;
    private Coordinate latitude;
    private Coordinate longitude;
    private Coordinate savedLatitude;
    private Coordinate savedLongitude;
    /**
     * Replaced in sizeChanged whenever the buffer is rebuilt; update, paint and the pan keys use
     * it directly, so it must not be null when they run.
     */
    private BufferedMap mapView;
    /**
     * Result of the last lookup in update; a null source means no report nearby.
     */
    private Reading nearestReport;
    /**
     * Non-null only while keep-backlight is on.
     */
    private DeviceControl2 backlight;
    private Graphics bufferGraphics;
    /**
     * Read only in paint here, where a value above 1 keeps display mode 1 on render(true).
     */
    public int loadState;

    /**
     * Sets defaults, builds the hint list and the menu commands, applies rotation and backlight,
     * and finally calls sizeChanged, which creates the buffer and the map that paint and update
     * need.
     */
    public MapCanvas(int width, int height, boolean rotated, boolean keepBacklight) {
        super(1);
        // rotated is given its real value only just before sizeChanged, which reads it to decide
        // whether to swap the sizes.
        this.rotated = false;
        autoScroll = true;
        displayMode = 1;
        viewMode = 0;
        menuFlags = IconEntry.noReportAhead;
        lastMessageTime = 0L;
        lastTabTime = 0L;
        lastSendTime = 0L;
        lastAlertTime = 0L;
        viewWidth = getWidth();
        viewHeight = getHeight();
        mapView = null;
        backlight = null;
        bufferGraphics = null;
        loadState = 1;
        // Entry order fixes the indices used elsewhere: 10 and 11 are the browsing and tracking
        // hints, 12 to 14 the three map modes picked by 12 + displayMode, and 15 the report-sent
        // message. Each entry carries a flag mask, two strings and an optional icon. The automatic
        // rotation in paint shows only entries whose mask shares a bit with menuFlags.
        Vector items = new Vector();
        items.addElement(new IconEntry(IconEntry.mapFetched, "0", "Zmień tryb mapy tła", null));
        items.addElement(new IconEntry(IconEntry.following | IconEntry.mapNotFetched, "0", "Pobierz mapę", null));
        items.addElement(new IconEntry(IconEntry.following, "1", "Fotoradar", Resources.getSpeedCameraIcon()));
        items.addElement(new IconEntry(IconEntry.following, "2", "Korek", Resources.getJamIcon()));
        items.addElement(new IconEntry(IconEntry.following, "3", "Kontrola drogowa", Resources.getRoadCheckIcon()));
        items.addElement(new IconEntry(IconEntry.following, "5", "Przełącz tryb pracy", null));
        items.addElement(new IconEntry(IconEntry.following, "7", "Inny raport...", Resources.getOtherDangerIcon()));
        items.addElement(new IconEntry(IconEntry.reportAhead, "9", "Brak zagrożenia", Resources.getNoDangerIcon()));
        items.addElement(new IconEntry(IconEntry.following, "*", "Oddal mapę", null));
        items.addElement(new IconEntry(IconEntry.following, "#", "Przybliż mapę", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Tryb przeglądania mapy", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Tryb odczytu pozycji", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Zawsze pobieraj mapę tła", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Pobieraj mapę tła na żądanie", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Nie pobieraj mapy tła", null));
        items.addElement(new IconEntry(IconEntry.never, "", "Raport złożony. Dziękujemy.", null));
        items.addElement(new IconEntry(IconEntry.browsing, "", "", Resources.getMapKeysIcon()));
        // Starting 30 s in the past makes isAutoCycleDue true right away and leaves no report
        // window open; lastSendTime starts at now, so report keys 1 to 4 stay blocked for the
        // first 5 s.
        lastTabTime = System.currentTimeMillis() - 30000L;
        lastReportTime = System.currentTimeMillis() - 30000L;
        lastSendTime = System.currentTimeMillis();
        menuItems = items;
        menuCount = items.size();
        addCommand(new Command(minimizeLabel, Command.SCREEN, 1));
        addCommand(new Command(gpsSettingsLabel, Command.SCREEN, 2));
        addCommand(new Command(appSettingsLabel, Command.SCREEN, 3));
        addCommand(new Command(clearCacheLabel, Command.SCREEN, 4));
        // The notify-friend command is added only when Resources reports SMS support.
        if (Resources.isSmsAvailable()) {
            addCommand(new Command(notifyFriendLabel, Command.SCREEN, 5));
        }
        addCommand(new Command(helpLabel, Command.SCREEN, 6));
        addCommand(new Command(exitLabel, Command.SCREEN, 7));
        setFullScreenMode(true);
        this.rotated = rotated;
        setKeepBacklight(keepBacklight);
        sizeChanged(width, height);
        setCommandListener(this);
    }

    /**
     * Refreshes position state and the nearest-report lookup, and does nothing while the
     * application is paused. It calls mapView directly, so sizeChanged must have created the map
     * first.
     */
    public final void update() {
        if (InfoDrogowe.getInstance().isPaused()) {
            return;
        }

        // Synchronizing on the shared gpsData object reads all five fields together, while no
        // other block synchronized on it can change them.
        synchronized (InfoDrogowe.getInstance().gpsData) {
            longitude = InfoDrogowe.getInstance().gpsData.longitude;
            latitude = InfoDrogowe.getInstance().gpsData.latitude;
            speed = InfoDrogowe.getInstance().gpsData.speed;
            heading = InfoDrogowe.getInstance().gpsData.course;
            gpsStatus = InfoDrogowe.getInstance().gpsData.status;
        }

        mapView.setCenter(latitude, longitude);
        mapView.rotation = heading;
        mapView.speed = speed;
        if (viewMode == 0) {
            mapView.moveToTarget();
        }

        // Here drawPoints gets no Graphics and is used only for the Reading it returns, which must
        // be non-null because its source is read next.
        nearestReport = mapView.drawPoints(null, 1, 19);
        // These assignments drop any map or browsing bits; paint adds them back on its next run.
        if (nearestReport.source != null) {
            menuFlags = IconEntry.reportAhead;
        } else {
            menuFlags = IconEntry.noReportAhead;
        }

        // Sound the alarm at most every 10 s while a report is nearby and the speed is above 45 km/h
        if (nearestReport.source != null && System.currentTimeMillis() - lastAlertTime > 10000L && speed > 45) {
            lastAlertTime = System.currentTimeMillis();
            try {
                Resources.getAlarmPlayer(InfoDrogowe.getInstance()).start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Browsing mode 1 is always accepted. Tracking mode 0 is accepted only while autoScroll is on,
     * so with autoScroll off the view mode is left unchanged.
     */
    public final void setViewMode(int viewMode) {
        if (viewMode != 0 || autoScroll) {
            this.viewMode = viewMode;
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Draws a white bubble with a black border, centred horizontally 5 px above the bottom edge,
     * holding an optional image above a bold name followed by the hint in plain font. Width is 10
     * px plus the text widths when the hint is not empty, widened to the image width plus 2 if the
     * image is wider. Height is 4 px plus one bold line for a non-empty hint, plus the image
     * height. An empty hint and a 40 by 30 image give a 42 by 34 box whose top is 39 px above the
     * bottom.
     */
    private void drawMessage(Graphics graphics, String name, String hint, Image image) {
        int boxWidth = 10;
        int boxHeight = 4;
        if (hint.compareTo("") != 0) {
            boxWidth = 10 + (Resources.getBoldFont().stringWidth("    " + hint) + Resources.getPlainFont().stringWidth(name));
        }
        if (hint.compareTo("") != 0) {
            boxHeight = 4 + Resources.getBoldFont().getHeight();
        }
        if (image != null && image.getWidth() > boxWidth) {
            boxWidth = image.getWidth() + 2;
        }
        if (image != null) {
            boxHeight += image.getHeight();
        }
        int boxX = (viewWidth - boxWidth) / 2;
        int boxY = viewHeight - boxHeight - 5;
        graphics.setGrayScale(255);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setGrayScale(0);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        // With an image, the text line moves down by the image height plus 2 px; the hint starts
        // at the bold name's width, so the two read as one line.
        if (image != null) {
            graphics.drawImage(image, viewWidth / 2, boxY + 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(Resources.getBoldFont());
            graphics.drawString(name, boxX + 5, boxY + 2 + image.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Resources.getPlainFont());
            graphics.drawString("    " + hint, boxX + 5 + Resources.getBoldFont().stringWidth(name), boxY + 2 + image.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setFont(Resources.getBoldFont());
            graphics.drawString(name, boxX + 5, boxY + 2, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Resources.getPlainFont());
            graphics.drawString("    " + hint, boxX + 5 + Resources.getBoldFont().stringWidth(name), boxY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Does nothing while paused. Everything is drawn into the off-screen buffer first and copied
     * to the screen last, so the picture changes in one step. Header icons sit at y 9, speed and
     * distance text at y 19, and the map at (1, 64), matching the map height set in sizeChanged.
     */
    public final void paint(Graphics graphics) {
        if (InfoDrogowe.getInstance().isPaused()) {
            return;
        }

        // Present only while keep-backlight is enabled, and activate is called once per frame.
        if (backlight != null) {
            backlight.activate();
        }
        bufferGraphics.setGrayScale(255);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
        bufferGraphics.drawImage(Resources.getBlueLogoSmall(), viewWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // Icons are centred at x = viewWidth - 26 for GPS, viewWidth - 10 for status and viewWidth
        // - 48 for the map mode; on a 240 px buffer that is 214, 230 and 192.
        bufferGraphics.drawImage(Resources.getGpsMiniIcon(), viewWidth - 36 + 10, 9, Graphics.HCENTER | Graphics.VCENTER);
        if (displayMode == 0) {
            bufferGraphics.drawImage(Resources.getMapOverlayIcon(), viewWidth - 48, 9, Graphics.HCENTER | Graphics.VCENTER);
        } else if (displayMode == 1) {
            bufferGraphics.drawImage(Resources.getMapRequestIcon(), viewWidth - 48, 9, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (gpsStatus == 'E') {
            bufferGraphics.drawImage(Resources.getErrorIcon(), viewWidth - 36 + 26, 9, Graphics.HCENTER | Graphics.VCENTER);
        } else if (gpsStatus == 'A') {
            bufferGraphics.drawImage(Resources.getOkIcon(), viewWidth - 36 + 26, 9, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            bufferGraphics.drawImage(Resources.getWaitIcon(), viewWidth - 36 + 26, 9, Graphics.HCENTER | Graphics.VCENTER);
        }

        // With a report nearby, the header shows its distance on the right and the speed on the
        // left. Distance is multiplied by 10 before the m suffix, so 35 shows as 350m. Otherwise
        // only the speed is shown, in the larger font and centred.
        if (nearestReport != null && nearestReport.source != null) {
            Resources.getBigFont().drawText(bufferGraphics, nearestReport.distance * 10 + "m", viewWidth, 19, Graphics.TOP | Graphics.RIGHT);
            Resources.getBigFont().drawText(bufferGraphics, speed + "km/h", 1, 19, Graphics.TOP | Graphics.LEFT);
        } else {
            Resources.getHugeFont().drawText(bufferGraphics, speed + "km/h", viewWidth / 2, 19, Graphics.TOP | Graphics.HCENTER);
        }

        // render(false) is used for display mode 2, and for mode 1 only while loadState is at most
        // 1 and more than 30 s have passed since the last key 0 action. Mode 0, browsing mode and
        // every other mode 1 case use render(true). The matching map bit is set and the other one
        // cleared, while browsing replaces the whole mask with IconEntry.browsing.
        if (displayMode != 0 && (displayMode != 1 || loadState <= 1 && isAutoCycleDue()) && viewMode != 1) {
            mapView.render(false);
            mapView.paint(bufferGraphics, 1, 64);
            menuFlags = (menuFlags | IconEntry.mapNotFetched) & ~IconEntry.mapFetched;
        } else {
            mapView.render(true);
            mapView.paint(bufferGraphics, 1, 64);
            menuFlags = (menuFlags | IconEntry.mapFetched) & ~IconEntry.mapNotFetched;
            if (viewMode == 1) {
                menuFlags = IconEntry.browsing;
            }
        }

        // Points and overlay are drawn after the map, so they lie on top of it.
        mapView.drawPoints(bufferGraphics, 1, 64);
        mapView.drawOverlay(bufferGraphics, 1, 64, autoScroll);
        bufferGraphics.setGrayScale(0);
        bufferGraphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
        bufferGraphics.setFont(Resources.getPlainFont());
        // Traffic counters are shown in whole kilobytes by integer division, so 3000 bytes reads
        // as 2.
        bufferGraphics.drawString("~ " + InfoDrogowe.getInstance().getUploadedBytes() / 1024 + " / " + InfoDrogowe.getInstance().getDownloadedBytes() / 1024 + " kb", viewWidth - 3, viewHeight - Resources.getPlainFont().getHeight() - 3, Graphics.TOP | Graphics.RIGHT);
        isKeyIdle();
        // During the 10 s after key 7, the more-icon replaces the hint bubble; its y is (19 +
        // viewHeight + 45) / 2, which is 192 for a 320 px buffer.
        if (isReportCooldown()) {
            bufferGraphics.drawImage(Resources.getMoreIcon(), (viewWidth + 1) / 2, (19 + viewHeight + 45) / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // A hint is drawn for 5 s after lastMessageTime, nothing is drawn between 5 and 10 s,
            // and after 10 s the index moves on. Code that sets menuIndex and lastMessageTime
            // together gets that entry drawn at once, whatever its flags.
            if (System.currentTimeMillis() - lastMessageTime < 5000L) {
                String hint = ((IconEntry) menuItems.elementAt(menuIndex)).hint;
                String name = ((IconEntry) menuItems.elementAt(menuIndex)).name;
                Image icon = ((IconEntry) menuItems.elementAt(menuIndex)).icon;
                drawMessage(bufferGraphics, name, hint, icon);
            }
            if (System.currentTimeMillis() - lastMessageTime > 10000L) {
                menuIndex++;
                lastMessageTime = System.currentTimeMillis();
                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                }

                // Advance to the next hint whose flags match the current state
                while (menuIndex < menuCount &&
                        (menuFlags & ((IconEntry) menuItems.elementAt(menuIndex)).flags) == 0) {
                    // The index wraps to 0, so the loop ends only at an entry whose flags share a
                    // bit with menuFlags; the increment above already moved past the entry just
                    // shown.
                    menuIndex++;
                    if (menuIndex >= menuCount) {
                        menuIndex = 0;
                    }
                }

            }
        }
        // While rotated, the buffer was allocated with swapped sizes, so TRANS_ROT90 turns it to
        // fit the screen.
        if (rotated) {
            graphics.drawRegion(buffer, 0, 0, viewWidth, viewHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Commands are matched by label text. Settings, SMS, exit and restart run on new threads, so
     * the event thread that delivered the command is not held while they run.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().compareTo(gpsSettingsLabel) == 0) {
            (new Thread(new Runnable() {

                // GPS reception stops while its settings are shown and restarts after showSettings
                // returns. The view is then set back to tracking mode, which setViewMode accepts
                // only while autoScroll is on, and full-screen mode is applied again.
                public final void run() {
                    InfoDrogowe.getInstance().stopGpsReceiver();
                    InfoDrogowe.getInstance().gpsSettings.showSettings(Display.getDisplay(InfoDrogowe.getInstance()));
                    InfoDrogowe.getInstance().startGpsReceiver();
                    setViewMode(0);
                    setFullScreenMode(true);
                }
            })).start();
        } else if (command.getLabel().compareTo(appSettingsLabel) == 0) {
            (new Thread(new Runnable() {

                // After showSettings returns, the chosen map mode, backlight and rotation are
                // copied onto this canvas; setRotated rebuilds the buffer and the map through
                // sizeChanged.
                public final void run() {
                    InfoDrogowe.getInstance().midletSettings.showSettings(Display.getDisplay(InfoDrogowe.getInstance()));
                    setDisplayMode(InfoDrogowe.getInstance().midletSettings.mapMode);
                    setKeepBacklight(InfoDrogowe.getInstance().midletSettings.keepBacklight);
                    setRotated(InfoDrogowe.getInstance().midletSettings.rotateScreen);
                    setFullScreenMode(true);
                }
            })).start();
        } else if (command.getLabel().compareTo(notifyFriendLabel) == 0) {
            (new Thread(new Runnable() {

                public final void run() {
                    ScreenFactory.createScreen().show(Display.getDisplay(InfoDrogowe.getInstance()));
                }
            })).start();
        } else if (command.getLabel().compareTo(exitLabel) == 0) {
            (new Thread(new Runnable() {

                public final void run() {
                    InfoDrogowe.getInstance().exitApp();
                }
            })).start();
        } else if (command.getLabel().compareTo(clearCacheLabel) == 0) {
            // purgeOldRecords receives 0 here but 100 in sizeChanged; both in-memory caches are
            // then cleared as well.
            BufferedMap.purgeOldRecords(0);
            BufferedMap.getInstance().clearPoiCache();
            BufferedMap.getInstance().clearTileCache();
        } else if (command.getLabel().compareTo(minimizeLabel) == 0) {
            // Under MIDP, setCurrent(null) asks for the application to be moved to the background.
            Display.getDisplay(InfoDrogowe.getInstance()).setCurrent(null);
        } else if (command.getLabel().compareTo(pauseLabel) == 0) {
            // Same as minimize, but pauseApp is also called.
            Display.getDisplay(InfoDrogowe.getInstance()).setCurrent(null);
            InfoDrogowe.getInstance().pauseApp();
        } else if (command.getLabel().compareTo(restartLabel) == 0) {
            (new Thread(new Runnable() {

                public final void run() {
                    InfoDrogowe.restart();
                }
            })).start();
        } else if (command.getLabel().compareTo(helpLabel) == 0) {
            // The help form is built again on each use and embeds the label fields, so its text
            // follows any change to them; its Back command returns to the canvas from
            // getMainCanvas.
            Form form = new Form("Pomoc");
            form.append(new ImageItem("", Resources.getBlueLogoLarge(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
            form.append("Program służy do informowania o sytuacji drogowej w Twojej okolicy. \n" +
                    "Sterowanie programem odbywa się z użyciem klawiszy numerycznych (0-9, *, #) oraz odpowiednich opcji w menu. \n\n" +
                    "Opcje menu: \n" +
                    minimizeLabel + " - (opcja nie dziala na niektórych urządzeniach) program przechodzi do pracy w tle, ogranicza zużycie sieci jednak " +
                    "nadal namierza pozycję i wydaje komunikaty głosowe. Pozwala to na współpracę z systemem nawigacji w niektórych urządzeniach. \n" +
                    gpsSettingsLabel + " - wyświetla ustawnieia odbiornika GPS. \n" +
                    appSettingsLabel + " - wyświetla ustawienia aplikacji. \n" +
                    clearCacheLabel + " - czyści pamięć podręczną. \n" +
                    notifyFriendLabel + " - pozwala wysłać wiadomość SMS z informacją o programie. \n" +
                    helpLabel + " - wyświetla pomoc. \n" +
                    exitLabel + " - kończy działanie aplikacji. \n" +
                    "Klawisze numeryczne w trybie śledzenia pozycji: \n" +
                    "1 - wysyła raport o fotoradarze. \n" +
                    "2 - wysyła raport o korku. \n" +
                    "3 - wysyła raport o kontroli. \n" +
                    "5 - przełącza w tryb przeglądania mapy. \n" +
                    "7 - wysyła raport o innym niebezpieczeństwie. \n" +
                    "9 - wysyła raport o braku zagrożenia. \n" +
                    "* - oddala mapę. \n" +
                    "0 - pobiera mapę/zmienia tryb pobierania mapy. \n" +
                    "# - przybliża mapę. \n\n" +
                    "Klawisze numeryczne w trybie przeglądania: \n" +
                    "2 - Góra. \n" +
                    "4 - Lewo. \n" +
                    "5 - przełącza w tryb śledzenia pozycji. \n" +
                    "6 - Prawo. \n" +
                    "8 - Dół. \n" +
                    "* - oddala mapę. \n" +
                    "# - przybliża mapę. \n\n" +
                    "Więcej informacji i pomocu na stronach http://m.roadreports.example/ i http://roadreports.example/ \n\n" +
                    "Używając programu przestrzegaj przepisów drogowych i jeździj bezpiecznie. \n\n" +
                    "Program udostępniony pod określonymi w licencji i regulaminie warunkami. \n\n" +
                    "Wszelkie prawa zastrzeżone.\n");
            form.addCommand(new Command("Zamknij", Command.BACK, 0));
            form.setCommandListener(new CommandListener() {

                public final void commandAction(Command command, Displayable displayable) {
                    if (command.getCommandType() == Command.BACK) {
                        Display.getDisplay(InfoDrogowe.getInstance()).setCurrent(InfoDrogowe.getInstance().getMainCanvas());
                    }
                }
            });
            Display.getDisplay(InfoDrogowe.getInstance()).setCurrent(form);
        }
    }

    /**
     * Only records the time. All actions happen in keyReleased and keyRepeated, and keyReleased
     * compares against this time to tell a press held over 2 s from a short one.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * True when more than 2 s have passed since the last key press. Called from keyReleased, this
     * means the key was held longer than 2 s, for example pressed at 1000 ms and released at 3500
     * ms.
     */
    private boolean isKeyIdle() {
        if (System.currentTimeMillis() - lastKeyTime > 2000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in display mode 1 and more than 30 s after lastTabTime.
     */
    private boolean isAutoCycleDue() {
        if (System.currentTimeMillis() - lastTabTime > 30000L && displayMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for 10 s after key 7; report keys set lastReportTime 30 s back to close the window at
     * once.
     */
    private boolean isReportCooldown() {
        if (System.currentTimeMillis() - lastReportTime < 10000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts on the released key. Report keys need tracking mode and a GPS status of 'A', and keys 1
     * to 4 also need more than 5 s since the last send. Browsing-mode keys 2, 4, 6 and 8 move the
     * map origin by 2 * 2^(18 - zoom) world units, since the shift binds looser than the
     * subtraction; at zoom 15 that is 16.
     */
    public final void keyReleased(int keyCode) {
        // Checked in order. While isAutoCycleDue holds, the press only restarts the 30 s timer and
        // shows hint 0, which also makes paint use render(true) in mode 1. A press held over 2 s
        // clears both map caches. A short press cycles displayMode 0, 1, 2 and back, and shows
        // entry 12 + displayMode, so mode 2 shows entry 14.
        if (keyCode == KEY_NUM0) {
            if (isAutoCycleDue()) {
                lastTabTime = System.currentTimeMillis();
                menuIndex = 0;
                lastMessageTime = System.currentTimeMillis();
                return;
            }
            if (isKeyIdle()) {
                BufferedMap.getInstance().clearTileCache();
                BufferedMap.getInstance().clearPoiCache();
            } else {
                displayMode++;
                if (displayMode > 2) {
                    displayMode = 0;
                }
                menuIndex = 12 + displayMode;
                lastMessageTime = System.currentTimeMillis();
                repaint();
            }
            lastTabTime = System.currentTimeMillis();
            return;
        }
        // Held over 2 s, # sends the application to the background like minimize; a short press
        // zooms in.
        if (keyCode == KEY_POUND) {
            if (isKeyIdle()) {
                Display.getDisplay(InfoDrogowe.getInstance()).setCurrent(null);
            } else {
                BufferedMap.getInstance().zoomIn();
                repaint();
            }
            return;
        }
        if (keyCode == KEY_STAR) {
            BufferedMap.getInstance().zoomOut();
            repaint();
            return;
        }
        if (keyCode == KEY_NUM1) {
            // While the key 7 window is open, the saved position, heading and speed are sent with
            // one type code and the window is then closed. Otherwise the live gpsData values are
            // sent with another code. Each thread reads its values when it runs and does nothing
            // when gpsMode is 4.
            if (System.currentTimeMillis() - lastSendTime > 5000L && viewMode == 0 && gpsStatus == 'A') {
                if (isReportCooldown()) {
                    (new Thread(new Runnable() {

                        // Runs on its own thread so the request does not block key handling. The
                        // URL carries the token, position, course, speed and type code, and the
                        // session id is passed as the second argument.
                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + savedLongitude.toString() + "&la=" + savedLatitude.toString() + "&c=" + savedHeading + "&s=" + savedSpeed + "&t=WPDK&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                    lastReportTime = System.currentTimeMillis() - 30000L;
                } else {
                    (new Thread(new Runnable() {

                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + InfoDrogowe.getInstance().gpsData.longitude.toString() + "&la=" + InfoDrogowe.getInstance().gpsData.latitude.toString() + "&c=" + InfoDrogowe.getInstance().gpsData.course + "&s=" + InfoDrogowe.getInstance().gpsData.speed + "&t=FRAD&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                }
                // Entry 15 is drawn at once, and the 5 s gap before the next report starts now.
                menuIndex = 15;
                lastMessageTime = System.currentTimeMillis();
                lastSendTime = System.currentTimeMillis();
                repaint();
            }
            return;
        }
        // In browsing mode this moves the origin up by the pan step; in tracking mode it reports
        // like key 1, with its own pair of type codes.
        if (keyCode == KEY_NUM2) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX, mapView.worldY - 2 * (1 << 18 - mapView.zoom));
                repaint();
            } else if (System.currentTimeMillis() - lastSendTime > 5000L && viewMode == 0 && gpsStatus == 'A') {
                if (isReportCooldown()) {
                    (new Thread(new Runnable() {

                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + savedLongitude.toString() + "&la=" + savedLatitude.toString() + "&c=" + savedHeading + "&s=" + savedSpeed + "&t=RDRG&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                    lastReportTime = System.currentTimeMillis() - 30000L;
                } else {
                    (new Thread(new Runnable() {

                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + InfoDrogowe.getInstance().gpsData.longitude.toString() + "&la=" + InfoDrogowe.getInstance().gpsData.latitude.toString() + "&c=" + InfoDrogowe.getInstance().gpsData.course + "&s=" + InfoDrogowe.getInstance().gpsData.speed + "&t=KREK&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                }
                menuIndex = 15;
                lastMessageTime = System.currentTimeMillis();
                lastSendTime = System.currentTimeMillis();
                repaint();
            }
            return;
        }
        // Same pattern as key 1, with its own pair of type codes.
        if (keyCode == KEY_NUM3) {
            if (System.currentTimeMillis() - lastSendTime > 5000L && viewMode == 0 && gpsStatus == 'A') {
                if (isReportCooldown()) {
                    (new Thread(new Runnable() {

                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + savedLongitude.toString() + "&la=" + savedLatitude.toString() + "&c=" + savedHeading + "&s=" + savedSpeed + "&t=INBP&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                    lastReportTime = System.currentTimeMillis() - 30000L;
                } else {
                    (new Thread(new Runnable() {

                        public final void run() {
                            if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                                return;
                            }
                            Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + InfoDrogowe.getInstance().gpsData.longitude.toString() + "&la=" + InfoDrogowe.getInstance().gpsData.latitude.toString() + "&c=" + InfoDrogowe.getInstance().gpsData.course + "&s=" + InfoDrogowe.getInstance().gpsData.speed + "&t=PKON&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                        }
                    })).start();
                }
                menuIndex = 15;
                lastMessageTime = System.currentTimeMillis();
                lastSendTime = System.currentTimeMillis();
                repaint();
            }
            return;
        }
        // Pans left in browsing mode. In tracking mode it sends only inside the key 7 window,
        // using the saved position, and has no live-position branch.
        if (keyCode == KEY_NUM4) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX - 2 * (1 << 18 - mapView.zoom), mapView.worldY);
                repaint();
                return;
            }
            if (System.currentTimeMillis() - lastSendTime > 5000L && viewMode == 0 && gpsStatus == 'A' && isReportCooldown()) {
                (new Thread(new Runnable() {

                    public final void run() {
                        if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                            return;
                        }
                        Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + savedLongitude.toString() + "&la=" + savedLatitude.toString() + "&c=" + savedHeading + "&s=" + savedSpeed + "&t=INBS&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                    }
                })).start();
                lastReportTime = System.currentTimeMillis() - 30000L;
                menuIndex = 15;
                lastMessageTime = System.currentTimeMillis();
                lastSendTime = System.currentTimeMillis();
                repaint();
            }
            return;
        }
        // Toggles between tracking and browsing and shows hint 10 or 11. Entering browsing also
        // resets lastTabTime. The way back goes through setViewMode, so with autoScroll off the
        // mode stays at browsing.
        if (keyCode == KEY_NUM5) {
            if (viewMode == 0) {
                setViewMode(1);
                menuIndex = 10;
                lastMessageTime = System.currentTimeMillis();
                lastTabTime = System.currentTimeMillis();
                repaint();
            } else {
                setViewMode(0);
                menuIndex = 11;
                lastMessageTime = System.currentTimeMillis();
                repaint();
            }
            return;
        }
        // Pans right in browsing mode only.
        if (keyCode == KEY_NUM6) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX + 2 * (1 << 18 - mapView.zoom), mapView.worldY);
                repaint();
            }
            return;
        }
        if (keyCode == KEY_NUM7) {
            // Remember the current position for a delayed report
            lastReportTime = System.currentTimeMillis();
            // New Coordinate objects are built from the current ones, and heading and speed are
            // stored next to them. For the next 10 s, keys 1 to 4 send these values instead of the
            // live fix, and paint shows the more-icon.
            savedLongitude = new Coordinate(longitude);
            savedLatitude = new Coordinate(latitude);
            savedHeading = heading;
            savedSpeed = speed;
            repaint();
            return;
        }
        // Pans down in browsing mode; in tracking mode it only repaints.
        if (keyCode == KEY_NUM8) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX, mapView.worldY + 2 * (1 << 18 - mapView.zoom));
                repaint();
            } else {
                repaint();
            }
            return;
        }
        // Sends a live-position report. Unlike keys 1 to 4, it does not wait for the 5 s gap since
        // the last send, but it still shows entry 15 and updates lastSendTime.
        if (keyCode == KEY_NUM9 && viewMode == 0 && gpsStatus == 'A') {
            (new Thread(new Runnable() {

                public final void run() {
                    if (InfoDrogowe.getInstance().gpsSettings.gpsMode == 4) {
                        return;
                    }
                    Resources.fetchLines("http://roadreports.example/a/s.php?i=" + InfoDrogowe.getInstance().midletSettings.token + "&lo=" + InfoDrogowe.getInstance().gpsData.longitude.toString() + "&la=" + InfoDrogowe.getInstance().gpsData.latitude.toString() + "&c=" + InfoDrogowe.getInstance().gpsData.course + "&s=" + InfoDrogowe.getInstance().gpsData.speed + "&t=BZAG&", "p=" + InfoDrogowe.getInstance().midletSettings.sessionId);
                }
            })).start();
            menuIndex = 15;
            lastMessageTime = System.currentTimeMillis();
            lastSendTime = System.currentTimeMillis();
        }
    }

    /**
     * Held keys pan ten times farther than a single press, 20 * 2^(18 - zoom) world units per
     * repeat, so 80 at zoom 16. The arrow game actions work as well, and nothing happens outside
     * browsing mode.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX + 20 * (1 << 18 - mapView.zoom), mapView.worldY);
                repaint();
            }
            return;
        }
        if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX - 20 * (1 << 18 - mapView.zoom), mapView.worldY);
                repaint();
            }
            return;
        }
        if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
            if (viewMode == 1) {
                mapView.setOrigin(mapView.worldX, mapView.worldY - 20 * (1 << 18 - mapView.zoom));
                repaint();
            }
            return;
        }
        if ((keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) && viewMode == 1) {
            mapView.setOrigin(mapView.worldX, mapView.worldY + 20 * (1 << 18 - mapView.zoom));
            repaint();
        }
    }

    /**
     * Rebuilds the buffer and the map only when the size really changed, or when no BufferedMap is
     * active. The new map keeps the old zoom, or 5 when none was active, and is viewWidth - 2 by
     * viewHeight - 65, leaving a 1 px border and the 63 px header. A 240 by 320 buffer gives a 238
     * by 255 map painted at (1, 64).
     */
    public final void sizeChanged(int width, int height) {
        System.out.println("InfoCanvas.sizeChanged");
        setFullScreenMode(true);
        // Not rotated, the first group is true only when the width or height differs. Rotated, it
        // is true only when the sizes are not simply swapped, so a 320 by 240 view on a 240 by 320
        // screen skips the rebuild while a map is active.
        if ((rotated || viewWidth != width || viewHeight != height) && (!rotated || viewWidth != height || viewHeight != width) || !BufferedMap.isActive()) {
            viewWidth = width;
            viewHeight = height;
            if (rotated) {
                viewWidth = height;
                viewHeight = width;
            }
            buffer = Image.createImage(viewWidth, viewHeight);
            bufferGraphics = buffer.getGraphics();
            byte zoomLevel = 5;
            // The old map's zoom is read before shutdown so the replacement starts at the same
            // level.
            if (BufferedMap.isActive()) {
                zoomLevel = mapView.zoom;
                mapView.shutdown();
            }
            mapView = BufferedMap.create(viewWidth - 2, viewHeight - 2 - 18 - 45);
            BufferedMap.purgeOldRecords(100);
            mapView.setZoom(zoomLevel);
            // update needs the new mapView, so it runs after create. moveToTarget is called here
            // as well, which also covers update returning early while the application is paused.
            update();
            mapView.moveToTarget();
            Resources.clearBackground();
        }
    }

    /**
     * Turning it off releases the control from DeviceControlHolder. Turning it on calls getControl
     * only while none is held, so repeated calls do not request it twice.
     */
    public final void setKeepBacklight(boolean keepBacklight) {
        if (!keepBacklight) {
            DeviceControlHolder.releaseControl();
            backlight = null;
        } else if (backlight == null) {
            backlight = DeviceControlHolder.getControl();
        }
    }

    /**
     * sizeChanged reads the new flag and swaps the buffer sizes; it is given the screen size from
     * getWidth and getHeight.
     */
    public final void setRotated(boolean rotated) {
        this.rotated = rotated;
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Turning autoScroll off while tracking switches to browsing first, because setViewMode would
     * later refuse to return to tracking.
     */
    public final void setAutoScroll(boolean autoScroll) {
        if (!autoScroll && viewMode == 0) {
            setViewMode(1);
        }
        this.autoScroll = autoScroll;
    }

    /**
     * Stored as given; paint and key 0 work with the values 0, 1 and 2.
     */
    public final void setDisplayMode(int mode) {
        displayMode = mode;
    }
}
