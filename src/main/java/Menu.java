import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

    public Vector itemAreas;
    public Menu parent;
    public String[] items;
    public String title;
    public int mode;
    public int selected;
    public int scrollOffset;
    /**
     * Dialog attributes
     */
    public boolean hasDialog;
    private Character dialog;
    /**
     * Menu attribute
     */
    // Number of visible rows
    public static int visibleCount;
    /**
     * Item stuff
     */
    public int[] itemIds;
    public boolean wantsAction;

    public Menu(String title, String[] items, int mode, boolean dialog) {
        this.title = title;
        this.items = items;
        this.mode = mode;
        this.hasDialog = dialog;
        if (dialog) {
            this.dialog = GameWorld.createTextBox(buildText(true),
                    (GameScreen.screenWidth / 2) << 8, (GameScreen.screenHeight / 2) << 8,
                    -1, -1, 1, 3, 3, -1);
            // The dialog is first built with every item marked, then rebuilt with only the
            // selection marked.
            this.dialog.flags[2] = true;
            // Show the text with the current item marked
            this.setSelected(this.selected);
        }
    }

    /**
     * Sets the current menu item's string to a new String
     *
     * @param theItem New item string
     */
    public final void replaceSelected(String theItem) {
        this.items[this.selected] = theItem;
    }

    public final void setItem(String theItem, int place) {
        if (place < 0 || place >= this.items.length) {
            return;
        }
        this.items[place] = theItem;
    }

    public int getItemCount() {
        return this.items.length;
    }

    public final void setSelected(int place) {
        this.selected = place;
        this.scrollOffset = 0;
        if (this.hasDialog) {
            // The second showMessage argument differs depending on whether the dialog has settled.
            if (this.dialog.isAtTarget()) {
                this.dialog.showMessage(this.buildText(false), 0);
            } else {
                this.dialog.showMessage(this.buildText(false), 1);
            }
        }
    }

    public final void update() {
        if (this.hasDialog) {
            // We work with a dialog
            this.dialog.update();
            if (!this.dialog.isAtTarget()) {
                return; // Dialog is still moving
            }
        }
        // Selection moves only after the dialog stops moving, so key presses during its animation
        // are ignored.
        if (GameView.isKeyRepeated(1)) {
            this.selected--;
            if (this.selected < 0) {
                // Mode 2 scrolls a fixed window and clamps at the top instead of wrapping.
                if (this.mode == 2) {
                    // Mode 2 does not wrap
                    this.selected = 0;
                } else {
                    // Wrap to last item
                    String last = null;
                    this.selected = this.items.length - 1;
                    // Wrapping to the last item scrolls so it is the bottom visible row, e.g. 8
                    // items and 5 visible gives offset 3.
                    this.scrollOffset = Math.max(0, (this.selected - Menu.visibleCount) + 1);
                }
            } else {
                // Check if we need to scroll the menu up
                if (this.selected < this.scrollOffset) {
                    this.scrollOffset--;
                } else if (this.mode == 2) {
                    // Only scroll the offset
                    this.scrollOffset--;
                }
            }
            if (this.hasDialog) {
                this.refreshDialog();
            }
        } else if (GameView.isKeyRepeated(2)) {
            String last = null;
            int len = this.items.length;
            this.selected++;
            if (this.mode == 2) {
                // Mode 2 scrolls the whole list
                if (this.selected > len - Menu.visibleCount) {
                    this.selected = Math.max(0, len - Menu.visibleCount);
                } else {
                    this.scrollOffset++;
                }
            } else {
                if (this.selected > len - 1) {
                    // Past the end, selection and scroll both wrap to the top.
                    this.selected = this.scrollOffset = 0;
                } else if (this.selected > (this.scrollOffset + Menu.visibleCount) - 1) {
                    this.scrollOffset++;
                }
            }

            if (this.hasDialog) {
                this.refreshDialog();
            }
        } else if (!this.hasDialog || this.dialog.isAtTarget()) {
            // Dialog is finished
            if (GameView.wasActionPressed()) {
                GameView.instance.onMenuChoice(this, this.items[this.selected]);
            } else if (this.wantsAction && GameView.isKeyPressed(128)) {
                // Resume the music and leave the menu
                GameScreen.runCommand(2);
                GameView.instance.leaveMenu();
            }
        }
    }

    /**
     * Build menu text
     *
     * @param markAll mark every item instead of only the selected one
     */
    private String buildText(boolean markAll) {
        StringBuffer stringBuffer = new StringBuffer();
        // Display menu title
        if (this.title != null) {
            stringBuffer.append(new StringBuffer().append(this.title).append("\n\n").toString());
        }

        for (int i = 0; i < this.items.length; i++) {
            // Marked items are shown as "- item -", one item per line, with no trailing newline.
            if (markAll || this.selected == i) {
                // Marked items are surrounded by dashes
                stringBuffer.append(new StringBuffer().append("- ").append(this.items[i]).append(" -").toString());
            } else {
                stringBuffer.append(this.items[i]);
            }
            if (i < this.items.length - 1) {
                stringBuffer.append("\n");
            }
        }
        return stringBuffer.toString();
    }

    public final int getDialogWidth() {
        if (this.hasDialog) {
            return this.dialog.values[2];
        }
        return 0;
    }

    public final int getDialogHeight() {
        if (this.hasDialog) {
            return this.dialog.values[3];
        }
        return 0;
    }

    public final int getItemHeight() {
        if (this.hasDialog) {
            return BitmapFontCache.lineHeights[0];
        }
        return 0;
    }

    // Refresh the dialog text with the current selection
    private void refreshDialog() {
        this.dialog.showMessage(this.buildText(false), 0);
    }

    public final void render(Graphics g) {
        if (this.wantsAction) {
            GameWorld.instance.paint(g);
        } else {
            GameView.fillClip(g, 0);
        }
        // Only a menu built with a dialog has one to draw.
        if (this.hasDialog) {
            this.dialog.render(g, 0, 0);
        }
        if (!this.hasDialog || this.dialog.isAtTarget()) {
            if (this.wantsAction) {
                GameView.drawSoftkeys(g, 3);
            } else {
                GameView.drawSoftkeys(g, 2);
            }
        }
    }
}
