/*
 * Holds parallel arrays of page start and end offsets together with a count; the arrays are stored
 * as given.
 */
package app.ui;

public final class PageOffsets {
    public final int[] starts;
    public final int[] ends;
    public final int count;

    public PageOffsets(int[] starts, int[] ends, int count) {
        this.starts = starts;
        this.ends = ends;
        this.count = count;
    }
}
