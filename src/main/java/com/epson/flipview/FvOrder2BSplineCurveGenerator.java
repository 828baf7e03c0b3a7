/*
 * Turns a stream of input points into short straight segments that follow a quadratic B-spline
 * through them. queueNode keeps a sliding window of the last three points and, from the second
 * point on, samples the curve between midpoints of consecutive points, queuing each sample as a
 * segment from the previous sample. Callers drain segments with dequeueLine and call next to
 * finish a stroke, which adds the tail to the last point and empties the window. The window is
 * guarded by the object's lock and the segment queue by its own lock, which is the only one
 * dequeueLine takes.
 */
package com.epson.flipview;

import android.util.Pair;

import java.util.LinkedList;

public class FvOrder2BSplineCurveGenerator {
    /**
     * Sample spacing: each full 10 units of the window's Manhattan length adds one segment.
     */
    private static int MAX_LINE_LENGTH_XY = 10;
    private LinkedList<Pair<Float, Float> > mNodes = new LinkedList<>();
    private LinkedList<Pair<Pair<Float, Float>, Pair<Float, Float>>> mLines = new LinkedList<>();
    private float mLastX = 0.0f;
    private float mLastY = 0.0f;

    public synchronized void queueNode(Pair<Float, Float> new_node) {
        // Infinite or NaN points are dropped so they never reach the curve arithmetic.
        if (Float.isInfinite(new_node.first) || Float.isNaN(new_node.first) ||
                Float.isInfinite(new_node.second) || Float.isNaN(new_node.second)) {
            return;
        }

        // The first point fills the window three times and becomes the start of the next segment;
        // no segment is queued yet.
        if (mNodes.isEmpty()) {
            mNodes.addLast(new_node);
            mNodes.addLast(new_node);
            mNodes.addLast(new_node);
            mLastX = new_node.first;
            mLastY = new_node.second;
        } else {
            // Slides the window by one point, keeping exactly three nodes, then samples the new
            // curve piece.
            mNodes.removeFirst();
            mNodes.addLast(new_node);
            createAndQueueLines();
        }
    }
    /**
     * Returns null when no segment is queued.
     */
    public Pair<Pair<Float, Float>, Pair<Float, Float>> dequeueLine(){
        synchronized (mLines) {
            return mLines.pollFirst();
        }
    }

    public synchronized void next() {
        // Lineを作成して最終的な中点を作りIterationを完了する
        if (mNodes.isEmpty()) {
            return;
        }

        // The last point is duplicated so the curve is drawn all the way toward it, then a
        // straight segment closes the gap to the point itself.
        mNodes.removeFirst();
        Pair<Float, Float> last_node = mNodes.getLast();
        mNodes.addLast(last_node);
        createAndQueueLines();

        synchronized (mLines) {
            mLines.addLast(
                    new Pair<>(new Pair<>(mLastX, mLastY), last_node));
        }

        // Emptying the window makes the next queueNode start a fresh stroke.
        mNodes.clear();
    }

    public int nodeSize(){
        return mNodes.size();
    }

    public int linesSize(){
        return mLines.size();
    }

    public synchronized void clear(){
        mNodes.clear();
        synchronized (mLines) {
            mLines.clear();
        }
    }

    private synchronized void createAndQueueLines() {
        // Needs exactly three nodes; any other size queues nothing.
        if (mNodes.size() != 3) { return; }

        float[][] node_value = new float[3][];
        node_value[0] = new float[] {
                mNodes.get(0).first, mNodes.get(0).second};
        node_value[1] = new float[] {
                mNodes.get(1).first, mNodes.get(1).second};
        node_value[2] = new float[] {
                mNodes.get(2).first, mNodes.get(2).second};
        // Manhattan distance between the midpoint of nodes 0 and 1 and the midpoint of nodes 1 and
        // 2.
        float total_distance = Math.abs((node_value[0][0] + node_value[1][0]) / 2.f - (node_value[1][0] + node_value[2][0]) / 2.0f)
                + Math.abs((node_value[0][1] + node_value[1][1]) / 2.f - (node_value[1][1] + node_value[2][1]) / 2.0f);
        // e.g. a distance of 25 gives 1/(2 + 1), so t = 0.5, 0.833 and 1.167 and three segments;
        // any distance under 10 gives one segment.
        float delta_t = 1.0f / ((int) total_distance / MAX_LINE_LENGTH_XY + 1);

        // At t = 0.5 the weights are 0.5, 0.5 and 0, so sampling starts at the midpoint of nodes 0
        // and 1; t = 1.5, the midpoint of nodes 1 and 2, is left for the next window.
        for (float start_t = 0.5f; start_t < +1.5f; start_t += delta_t) {
            float factor1 = calcFactor(start_t, 0);
            float factor2 = calcFactor(start_t, 1);
            float factor3 = calcFactor(start_t, 2);
            float new_x = factor1 * node_value[0][0] + factor2 * node_value[1][0] + factor3 * node_value[2][0];
            float new_y = factor1 * node_value[0][1] + factor2 * node_value[1][1] + factor3 * node_value[2][1];
            synchronized (mLines) {
                mLines.addLast(
                        new Pair<>(new Pair<>(mLastX, mLastY), new Pair<>(new_x, new_y)));
            }

            mLastX = new_x;
            mLastY = new_y;
        }
    }
    /**
     * Quadratic B-spline basis weight of node n at parameter t: zero outside (n - 1.5, n + 1.5)
     * and peaking at 0.75 when t equals n.
     */
    private float calcFactor(float t, int n) {
        if (t <= n - 3.0f/2.0f) {
            return 0.0f;
        } else if (t <= n - 1.0f/2.0f) {
            return 0.5f * (t - (n - 3.0f/2.0f)) * (t - (n - 3.0f/2.0f));
        } else if (t <= n + 1.0f/2.0f) {
            return -(t - n) * (t - n) + 3.0f/4.0f;
        } else if (t <= n + 3.0f/2.0f) {
            return 0.5f * (t - (n + 3.0f/2.0f)) * (t - (n + 3.0f/2.0f));
        } else {
            return 0.0f;
        }
    }
}
