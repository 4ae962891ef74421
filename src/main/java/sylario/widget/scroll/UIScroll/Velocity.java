/*
 * Estimates speed from timestamped position samples kept for the last 40 ms, dividing the change
 * between the oldest and newest samples by the time between them.
 */
package sylario.widget.scroll.UIScroll;

import java.util.ArrayList;

public class Velocity {

    public Velocity() {

    }

    private ArrayList<Integer> positionQueue = new ArrayList<>();
    private ArrayList<Long> timeQueue = new ArrayList<>();

    public void reset() {
        timeQueue.clear();
        positionQueue.clear();
    }

    public void pruneQueue(int maxLen) {
        long now = System.currentTimeMillis();

        // Samples older than maxLen ms are dropped from the front, and both lists stay aligned
        // index by index.
        while (timeQueue.size() != 0 && timeQueue.get(0) < now - maxLen) {

            timeQueue.remove(0);
            positionQueue.remove(0);
        }
    }

    public void updatePosition(int pos) {
        System.out.println("VELOCITY:UPDATE:POS:" + pos);
        positionQueue.add(pos);
        timeQueue.add(System.currentTimeMillis());
        pruneQueue(40);
    }

    public int getVelocity() {
        pruneQueue(40);

        int testLen = timeQueue.size();
        if (testLen < 2) {
            return 0;
        } else {
            // Samples of -200 and then -300, taken 20 ms apart, give -100 / 0.02 = -5000 per
            // second; a pause over 40 ms before asking leaves fewer than two samples and returns
            // 0.
            int len = positionQueue.get(testLen - 1) - positionQueue.get(0);
            float time = (timeQueue.get(testLen - 1) - timeQueue.get(0)) / 1000f;
            // Samples within one millisecond give no measurable speed.
            if (time == 0)
                return 0;

            return Math.round(len / time);
        }
    }
}
