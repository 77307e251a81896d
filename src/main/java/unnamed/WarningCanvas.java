/*
 * A full-screen start-up canvas that scrolls a fixed block of icon, logo and text upwards above a
 * one-line status. The constructor pre-renders the whole block once into image frames, each one
 * screen high. paint draws only the frames overlapping the scroll position, which it derives from
 * the AnimationThread's elapsedTime, so update has nothing to do. setStatus replaces the bottom
 * line and repaints just that strip.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.InfoDrogowe;

public final class WarningCanvas extends BaseCanvas {

    private String status = "";
    private String warning = "Zamień telefon w detektor korków i utrudnień!\n";
    private String info = "Antyradar w telefonie! \nUnikaj forotadarów i kontroli drogowych!\nNie stój w korkach!\nOmijaj remonty i utrudnienia!\nDowiedz się więcej o Swojej trasie!";
    private Image[] frames;
    private int totalHeight;
    private int width;

    public WarningCanvas() {
        super(1);
        setFullScreenMode(true);
        width = getWidth() - 2;
        // The sum of content heights plus margins. It sets how many frames are needed and how far
        // the block scrolls.
        totalHeight = 20 + Resources.getBlueLogoLarge().getHeight() + 10 + Resources.getGpsIcon().getHeight() + 5 + TextWrapper.measureWrappedHeight(Resources.getBoldFont(),warning, width - 4)  + Resources.getBoldFont().getHeight() + TextWrapper.measureWrappedHeight(Resources.getPlainFont(),info, width - 4) + 40;
        // One frame per screen height, plus one. For example, totalHeight 700 on a 320-pixel
        // screen gives 700/320+1 = 3 frames covering 960 pixels.
        frames = new Image[totalHeight / getHeight() + 1];
        for (int i = 0; i < totalHeight / getHeight() + 1; i++) {
            frames[i] = Image.createImage(width, getHeight());
            Graphics g = frames[i].getGraphics();
            // Drawing with offset -i*height puts slice i of the block into frame i.
            renderFrame(g, -i * getHeight());
        }
    }

    public final void update() {
    }

    private void renderFrame(Graphics g, int dy) {
        g.setGrayScale(255);
        g.fillRect(0, 0, width, totalHeight);
        g.setGrayScale(0);
        int y = dy;
        // Draw GPS icon
        g.drawImage(Resources.getGpsIcon(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += Resources.getGpsIcon().getHeight() + 5;
        // Draw Logo
        g.drawImage(Resources.getBlueLogoLarge(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += Resources.getBlueLogoLarge().getHeight() + 10;
        // Draw warning
        g.setFont(Resources.getBoldFont());
        y = TextWrapper.drawWrapped(g, warning, width / 2, y, Graphics.TOP | Graphics.HCENTER, width - 4);
        y += Resources.getBoldFont().getHeight();
        // Draw info
        g.setFont(Resources.getPlainFont());
        TextWrapper.drawWrapped(g, info, width / 2, y, Graphics.TOP | Graphics.HCENTER, width - 4);
    }

    public final void paint(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth()-1, getHeight()-1);
        g.setGrayScale(0);
        g.drawRect(0, 0, getWidth()-1, getHeight()-1);
        g.setFont(Resources.getBoldFont());
        g.setGrayScale(255);
        g.setGrayScale(0);
        g.drawString(status, getWidth() / 2, getHeight() - 1 - Resources.getBoldFont().getHeight() - 3, Graphics.TOP | Graphics.HCENTER);

        g.setClip(1, 1, getWidth() - 2, getHeight() - 2 - Resources.getBoldFont().getHeight() - 4);
        int height = totalHeight - getHeight() + 2;
        // Integer division happens before the multiply. For example, totalHeight 700 on a
        // 320-pixel screen gives height 382 and 382/5 = 76, so the offset starts at 76 and grows
        // by 76 per elapsedTime unit. getInstance also starts the animation thread if none is
        // running.
        int elapsedPixels = height / 5 * ((int)AnimationThread.getInstance().elapsedTime + 1);
        // When the block is shorter than the screen, height is negative; for example, totalHeight
        // 200 on 320 gives -118, so the offset is clamped to 0.
        if (elapsedPixels < 0)
            elapsedPixels = 0;

        int firstFrame = elapsedPixels / getHeight();
        // At most two frames overlap the visible area. lastFrame is capped at the frame count, so
        // the loop never indexes past frames.
        int lastFrame = elapsedPixels / getHeight() + 2;
        if (lastFrame >= totalHeight / getHeight() + 1)
            lastFrame = totalHeight / getHeight() + 1;

        for (int i = firstFrame; i < lastFrame; i++)
            g.drawImage(frames[i], 2, 2 - elapsedPixels + i * getHeight(), Graphics.TOP | Graphics.LEFT);
    }


    public final void setStatus(String status) {
        this.status = status;
        // Repaints only the strip holding the status line.
        repaint(0, getHeight() - 5 - Resources.getBoldFont().getHeight() - 5, getWidth(), getHeight());
    }

    public final void commandAction(Command cmd, Displayable disp) {
        switch (cmd.getCommandType()) {
        case Command.EXIT:
            InfoDrogowe.getInstance().destroyApp(true);
            InfoDrogowe.getInstance().notifyDestroyed();
            break;
        }
    }
}
