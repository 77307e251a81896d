package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import midlet.InfoDrogowe;

/**
 * Singleton timing thread that drives update and repaint of the current BaseCanvas,
 * framesPerSecond times a second.
 */
public final class AnimationThread extends Thread {

    private boolean stopped = false;
    private static AnimationThread instance = null;
    public long lastFrameTime = System.currentTimeMillis();
    public long elapsedTime = 0;

    public static AnimationThread getInstance() {
        if (instance == null) {
            instance = new AnimationThread();
            instance.start();
        }

        return instance;
    }

    public static boolean isRunning() {
        if (instance != null)
            return true;
        else
            return false;
    }

    public final void requestStop() {
        stopped = true;
        // Clearing instance lets getInstance start a new thread while this one finishes its
        // current loop.
        instance = null;
    }

    private AnimationThread() {
    }

    public final void run() {
        long lastGc = System.currentTimeMillis();
        System.out.println("Animation start");
        while (!stopped) {
            try {
                Displayable current = Display.getDisplay(InfoDrogowe.getInstance()).getCurrent();
                // A framesPerSecond of 0 means the canvas is not animated; it is also the divisor
                // below, so this check avoids division by zero.
                if (current != null && current instanceof BaseCanvas && ((BaseCanvas) current).framesPerSecond != 0) {
                    // collect garbage at most once a minute, when there is time left before the next frame
                    if (System.currentTimeMillis() < lastFrameTime + 500 / ((BaseCanvas) current).framesPerSecond) {
                        if (System.currentTimeMillis() > lastGc + 60000) {
                            System.gc();
                            lastGc = System.currentTimeMillis();
                        }
                    }
                    while (System.currentTimeMillis() < lastFrameTime + 1000 / ((BaseCanvas) current).framesPerSecond) {
                        // Sleeps a quarter of a frame period per step until the frame is due.
                        Thread.sleep(250 / ((BaseCanvas) current).framesPerSecond);
                        Thread.yield();
                    }
                    // Integer division, so elapsedTime counts whole units: framesPerSecond times elapsed
                    // seconds, e.g. framesPerSecond 2 after 1500ms adds 3.
                    elapsedTime += ((BaseCanvas) current).framesPerSecond * (System.currentTimeMillis() - lastFrameTime) / 1000;
                    lastFrameTime = System.currentTimeMillis();
                    ((BaseCanvas) current).update();
                    ((BaseCanvas) current).repaint();
                } else {
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("KONIEC Animation!!!!");
    }

}
