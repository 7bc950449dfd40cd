/*
 * Counts time in ticks on a low-priority background thread, adding one to counter every wait
 * milliseconds (400 by default), and offers helpers to measure or wait out tick and millisecond
 * spans.
 */
package lorbetia;

public class Ticker implements Runnable {

    volatile Thread thread = null;
    public volatile int counter = 0;
    public static int maxCnt = 120;
    public boolean ticked = false;

    public Ticker() {
        initProc();
    }

    public void initProc() {
        if (thread == null) {
            thread = new Thread(this, "Ticker");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }
    public static int wait = 400;

    public void run() {
        // Loops until thread is set to null; a failed sleep is reported and the loop goes on.
        while (thread != null) {
            try {
                Thread.sleep(wait);
                counter++;
                ticked = true;
            } catch (Exception e) {
                MyImage.message(e.getMessage(), 10);
                e.printStackTrace();
            }
        }
        thread = null;
    }

    public int getRelativeCnt(int time) {
        // A mark ahead of counter is read as taken before a wrap at maxCnt: mark 118 with counter
        // 3 becomes -2, giving 5 elapsed ticks.
        if (time > counter) {//kdyz je casovy ukazatel smerem vpred od konce cyklu
            time -= maxCnt;
        }
        return counter - time;
    }

    public void waitCnt(int count) {
        int start = counter;
        try {
            while (getRelativeCnt(start) < count) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            MyImage.message(e.getMessage(), 10);
            e.printStackTrace();
        }
    }

    public void waitSec(int sec) {
        try {
            // Sleeps 100 ms per unit, so waitSec(5) blocks for half a second.
            Thread.sleep(100*sec);
        } catch (Exception e) {
            MyImage.message(e.getMessage(), 10);
            e.printStackTrace();
        }
    }

    public void waitMilSec(int milSec) {
        try {
            Thread.sleep(milSec);
        } catch (Exception e) {
            MyImage.message(e.getMessage(), 10);
            e.printStackTrace();
        }
    }
}
