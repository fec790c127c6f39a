/*
 * Holds a list menu: its items, selected index and scroll window, plus an optional text-box Actor
 * that shows the title and items with the selection marked. handleInput moves the selection on up
 * (bit 1) and down (bit 2) presses and passes the chosen item to
 * GameScreen.instance.handleMenuChoice on an action key. When canGoBack is set, the right softkey
 * resumes music and calls gameOver. While the box is still moving, input is ignored and paintMenu
 * hides the softkeys.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
	public MenuScreen parent;
	public MenuScreen child;
	public int selectedIndex;
	public String title;
	private Actor dialogBox;
	public String[] items;
	public int[] itemFlags;
	public int menuType;
	public boolean canGoBack;
	public int visibleCount;
	public int scrollOffset;
	public static int maxVisibleRows;
	public int lastSelection;
	public boolean useDialog;

	public MenuScreen(String title, String[] items, int menuType, boolean useDialog) {
		this.visibleCount = 3;
		this.lastSelection = -1;
		this.title = title;
		this.items = items;
		this.menuType = menuType;
		this.useDialog = useDialog;
		if (useDialog) {
			// The box starts from text with every item marked; setSelection then rebuilds it with
			// only the selected item marked.
			this.dialogBox = GameWorld.createTextBox(buildText(true), GameCanvas.screenWidth / 2 << 8, GameCanvas.screenHeight / 2 << 8, -1, -1, 1, 3, 3, -1);
			this.dialogBox.flags[2] = true;
			setSelection(this.selectedIndex);
		}
	}

	public void setCurrentItem(String text) {
		this.items[this.selectedIndex] = text;
	}

	public void setItemAt(String text, int index) {
		// Indices outside 0..getItemCount()-1 are ignored.
		if (index >= 0 && index < this.getItemCount()) {
			this.items[index] = text;
		}
	}

	public void setSelection(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		// Any selection change resets the scroll window to the top.
		this.scrollOffset = 0;
		if (useDialog) {
			if (this.dialogBox.atTarget()) {
				this.dialogBox.setDialogue(buildText(false), 0);
			} else {
				this.dialogBox.setDialogue(buildText(false), 1);
			}
		}
	}

	public void handleInput() {
		if (this.useDialog) {
			this.dialogBox.update();
			if (!this.dialogBox.atTarget()) {
				return;
			}
		}
		if (GameScreen.consumeKeyPress(1)) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				// menuType 2 stops at the first row. Other menus wrap to the last item and scroll
				// so it is the bottom row; for example, 7 items with 3 visible rows select 6 with
				// scrollOffset 4.
				if (this.menuType == 2) {
					this.selectedIndex = 0;
				} else {
					this.selectedIndex = this.getItemCount() - 1;
					this.scrollOffset = Math.max(0, this.selectedIndex - MenuScreen.maxVisibleRows + 1);
				}
			} else if (this.selectedIndex < this.scrollOffset) {
				--this.scrollOffset;
			} else if (this.menuType == 2) {
				--this.scrollOffset;
			}
			if (this.useDialog) {
				this.refreshDialog();
			}
		} else if (GameScreen.consumeKeyPress(2)) {
			final int itemCount = this.getItemCount();
			++this.selectedIndex;
			// In menuType 2 the selection and scroll offset advance together, capped at itemCount
			// - maxVisibleRows; 10 items with 4 rows stop at 6.
			if (this.menuType == 2) {
				if (this.selectedIndex > itemCount - MenuScreen.maxVisibleRows) {
					this.selectedIndex = itemCount - MenuScreen.maxVisibleRows;
				} else {
					++this.scrollOffset;
				}
			} else if (this.selectedIndex > itemCount - 1) {
				// Moving down past the last item wraps both selection and scroll back to 0.
				this.scrollOffset = (this.selectedIndex = 0);
			} else if (this.selectedIndex > this.scrollOffset + MenuScreen.maxVisibleRows - 1) {
				++this.scrollOffset;
			}
			if (this.useDialog) {
				this.refreshDialog();
			}
		} else if (!this.useDialog || this.dialogBox.atTarget()) {
			if (GameScreen.isAnyActionPressed()) {
				GameScreen.instance.handleMenuChoice(this, this.items[this.selectedIndex]);
			} else if (this.canGoBack && GameScreen.isKeyPressed(128)) {
				GameCanvas.dispatchAction(2);
				GameScreen.instance.gameOver();
			}
		}
	}

	public String buildText(final boolean markAll) {
		final StringBuffer sb = new StringBuffer();
		if (this.title != null) {
			sb.append(new StringBuffer().append(this.title).append("\n\n").toString());
		}
		for (int i = 0; i < this.items.length; ++i) {
			// markAll true marks every item, false only the selected one.
			if (!markAll && this.selectedIndex != i) {
				sb.append(this.items[i]);
			} else {
				sb.append(new StringBuffer().append("- ").append(this.items[i]).append(" -").toString());
			}
			if (i < this.items.length - 1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	public void refreshDialog() {
		this.dialogBox.setDialogue(this.buildText(false), 0);
	}

	public void paintMenu(final Graphics graphics) {
		if (this.canGoBack) {
			GameWorld.instance.paint(graphics);
		} else {
			GameScreen.fillBackground(graphics, 0);
		}
		// dialogBox is created only when useDialog was set.
		if (this.useDialog) {
			this.dialogBox.render(graphics, 0, 0);
		}
		if (!this.useDialog || this.dialogBox.atTarget()) {
			if (this.canGoBack) {
				GameScreen.drawSoftkeys(graphics, 3);
			} else {
				GameScreen.drawSoftkeys(graphics, 2);
			}
		}
	}
}
