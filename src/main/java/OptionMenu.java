/*
 * Runs a vertical list menu drawn as a text-box Actor. The constructor lays out every item marked,
 * then select re-lays it with only the current item marked. update moves the selection on key
 * codes 1 and 2, wrapping or clamping by layout, and passes the chosen item's text to
 * GameScreen3.instance.onMenuItem. Input waits while the box is still moving to its target.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    public OptionMenu parentMenu;
    private String title;
    private String[] items;
    public int selected;
    public int layout;
    private int scrollOffset;
    public static int visibleRows;
    private Actor textBox;
    private boolean animating;
    public boolean fullScreen;

    public OptionMenu(String title, String[] items, int layout) {
        this.title = title;
        this.items = items;
        this.layout = layout;
        this.animating = true;
        this.textBox = GameScreen2.createTextBox(this.buildText(true), GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 3);
        this.textBox.flags[2] = true;
        this.select(this.selected);
    }

    public final void setItem(String text) {
        // The new text appears only after the next refreshText or select rebuilds the box text.
        this.items[this.selected] = text;
    }

    public final void select(int selected) {
        this.selected = selected;
        this.scrollOffset = 0;
        if (this.animating) {
            // layoutLabels gets 0 once the box has reached its target and 1 while it is still
            // moving.
            if (this.textBox.isAtTarget()) {
                this.textBox.layoutLabels(this.buildText(false), 0);
            } else {
                this.textBox.layoutLabels(this.buildText(false), 1);
            }
        }
    }

    public final void update() {
        if (this.animating) {
            this.textBox.update();
            if (!this.textBox.isAtTarget()) {
                return;
            }
        }
        if (GameScreen3.tryKeyPress(1)) {
            // Moving up from the first item wraps to the last and scrolls it into view; for
            // example, 10 items with 7 visible rows give selected 9 and scrollOffset 3. Layout 2
            // stops at 0 instead.
            if (--this.selected < 0) {
                if (this.layout == 2) {
                    this.selected = 0;
                } else {
                    this.selected = this.items.length - 1;
                    this.scrollOffset = Math.max(0, this.selected - OptionMenu.visibleRows + 1);
                }
            } else if (this.selected < this.scrollOffset) {
                --this.scrollOffset;
            } else if (this.layout == 2) {
                --this.scrollOffset;
            }
            if (this.animating) {
                this.refreshText();
            }
        } else if (GameScreen3.tryKeyPress(2)) {
            final int length = this.items.length;
            ++this.selected;
            // Layout 2 scrolls on every press and caps the selection at length minus visibleRows,
            // for example 3 for 10 items and 7 rows; other layouts wrap to the top, or scroll once
            // the selection passes the last visible row.
            if (this.layout == 2) {
                if (this.selected > length - OptionMenu.visibleRows) {
                    this.selected = length - OptionMenu.visibleRows;
                } else {
                    ++this.scrollOffset;
                }
            } else if (this.selected > length - 1) {
                this.selected = 0;
                this.scrollOffset = 0;
            } else if (this.selected > this.scrollOffset + OptionMenu.visibleRows - 1) {
                ++this.scrollOffset;
            }
            if (this.animating) {
                this.refreshText();
            }
        } else if (!this.animating || this.textBox.isAtTarget()) {
            if (GameScreen3.anyPressed()) {
                GameScreen3.instance.onMenuItem(this, this.items[this.selected]);
            } else if (this.fullScreen && GameScreen3.consumePress(128)) {
                GameScreen3.goBack();
            }
        }
    }

    private String buildText(final boolean highlightAll) {
        final StringBuffer sb = new StringBuffer();
        if (this.title != null) {
            sb.append(this.title + "\n\n");
        }
        for (int i = 0; i < this.items.length; ++i) {
            // The selected item is framed as "- item -"; for example, items A and B with B
            // selected give "A\n- B -", with no newline after the last item.
            if (highlightAll || this.selected == i) {
                sb.append("- " + this.items[i] + " -");
            } else {
                sb.append(this.items[i]);
            }
            if (i < this.items.length - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public final void refreshText() {
        this.textBox.layoutLabels(this.buildText(false), 0);
    }

    public final void paint(final Graphics graphics) {
        if (this.fullScreen) {
            // A full-screen menu draws the game screen behind its box; otherwise the screen is
            // cleared first.
            GameScreen2.instance.paint(graphics);
        } else {
            GameScreen3.fillScreen(graphics, 0);
        }
        this.textBox.paint(graphics, 0, 0);
        if (!this.animating || this.textBox.isAtTarget()) {
            if (this.fullScreen) {
                GameScreen3.drawSoftkeys(graphics, 3);
            } else {
                GameScreen3.drawSoftkeys(graphics, 2);
            }
        }
    }
}
