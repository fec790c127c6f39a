/**
 * A touch rectangle. Kind 0 presses key code when touched; kind 1 stands for item index of group
 * (0 = a menu item, 1 = a menu page). GameView.hitTestAreas acts on it.
 */
public final class TouchArea {

    public int x;
    public int y;
    public int width;
    public int height;
    public int kind;
    public int code;
    public int group;
    public int index;

    public TouchArea(int x, int y, int width, int height, int code) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = 0;
        this.code = code;
    }

    public TouchArea(int x, int y, int width, int height, int group, int index) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = 1;
        this.group = group;
        this.index = index;
    }
}
