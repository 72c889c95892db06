import java.util.Random;

/**
 * A wander path: its own thread picks a new target inside the area now and then, and the owner
 * walks toward it through Role.followPath.
 */
public final class Path implements Runnable {
    public Role owner;
    // shortest and longest wait before the next target, in milliseconds
    public long startTime = 1500;
    public long endTime = 4000;
    public Point2 target;
    private Rect area;
    private Thread thread;
    private boolean running;
    private static Random random = new Random();

    public Path(Rect area, Point2 start) {
        this.area = area;
        this.target = start;
    }

    public void start() {
        // A target is picked before the thread starts, so one is set at once; owner should be set
        // by then.
        pickTarget();
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void release() {
        running = false;
        if (thread != null) {
            // interrupt wakes the sleep, so the thread ends now and not after up to endTime.
            thread.interrupt();
            thread = null;
        }
    }

    public void run() {
        while (running) {
            try {
                // The wait is uniform from startTime to endTime inclusive; endTime below startTime
                // makes nextInt throw and ends the thread.
                Thread.sleep(startTime + random.nextInt((int) (endTime - startTime) + 1));
            } catch (InterruptedException e) {
                return;
            }
            // Checked again, since release may come during the sleep.
            if (running) {
                pickTarget();
            }
        }
    }

    /**
     * Targets keep the owner's whole frame inside the area, so each one can be reached.
     */
    private void pickTarget() {
        int halfWidth = owner == null ? 0 : owner.frameWidth / 2;
        int top = owner == null ? 0 : owner.frameHeight;
        // max(1, …) keeps nextInt's bound positive when the frame is wider than the area. An area
        // 100 wide with a frame 40 wide gives x from area.x+20 to area.x+79.
        int w = Math.max(1, area.width - 2 * halfWidth);
        int h = Math.max(1, area.height - top);
        target = new Point2(area.x + halfWidth + random.nextInt(w), area.y + top + random.nextInt(h));
    }
}
