/**
 * One node of GameWorld's path finder (A*): tile row and column, the cost so far, the estimate to
 * the goal, their total, its state (1 open, 2 closed) and the parent node it was reached from.
 */
public class Cell {
    public Cell parent;
    public int row;
    public int col;
    public int cost;
    public int estimate;
    public int total;
    public int state;

    public Cell(Cell parent, int row, int col, int cost, int estimate, int total, int state) {
        this.parent = parent;
        this.row = row;
        this.col = col;
        this.cost = cost;
        this.estimate = estimate;
        this.total = total;
        this.state = state;
    }
}
