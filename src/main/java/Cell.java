/**
 * Plain holder of one frame cell: position, size, display duration, its index and an optional
 * parent cell.
 */
public class Cell {
    public Cell parent;
    public int index;
    public int x;
    public int y;
    public int width;
    public int height;
    public int duration;

    public Cell(Cell parent, int index, int x, int y, int width, int height, int duration) {
        this.parent = parent;
        this.index = index;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }
}
