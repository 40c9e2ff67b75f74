/*
 * Draws a soft-key popup menu of up to ten commands, stacked upward from the bottom text line, and
 * turns key codes into menu actions. addItem registers each item and widens the panel to fit the
 * widest name. paint runs every frame: on a fresh press it first reads the shared keyCode, then it
 * draws. The left soft key (-6) opens and closes the list, -1 and -2 move the highlight with
 * wraparound, -5 starts the highlighted command, and the right soft key (-7) runs whatever
 * setRightKey chose.
 */
package app.filebrowser;

// ═══════════════════════════════════════════════════════════════════════════
//  CONTEXT MENU
// ═══════════════════════════════════════════════════════════════════════════

public final class ContextMenu extends BaseScreen {

    /**
     * Ten fixed slots, filled in order by addItem; itemCount is both the number filled and the
     * next free slot.
     */
    private FileCommand[] items;
    private int itemCount;
    boolean opened;
    /**
     * 1-based and counted upward from the bottom menu row, so row k shows items[k - 1]. Example:
     * with three items, 3 is the top row.
     */
    private int selectedIndex;
    /**
     * Widest item name in pixels. The panel is drawn this plus 20 wide, which leaves an 18-pixel
     * left margin before the separator line.
     */
    private int maxWidth;
    /**
     * Chooses what the right soft key (-7) does: 1 closes the tab, 2 starts action 1, 3 destroys the app,
     * 4 goes to the parent folder, 0 and any other value do nothing.
     */
    private int rightKeyAction = 0;

    ContextMenu(MainScreen screen) {
        super(screen);
        this.items = new FileCommand[10];
        this.opened = false;
        this.maxWidth = 0;
        this.itemCount = 0;
    }

    public final void setRightKey(int action, String label) {
        // A trailing "/" is always appended, so a label that already ends with "/" gets a doubled
        // separator.
        this.app.rightKeyLabel = new StringBuffer().append(label).append("/").toString();
        this.rightKeyAction = action;
    }

    /**
     * Measures with the font slot fonts[fontIndex << 1] so the panel fits the longest name. Stage
     * is set to 1, the same value the right-key action 2 sets before calling startIfReady.
     */
    final void addItem(String name, int cmd) {
        int w;
        if ((w = fonts[fontIndex << 1].stringWidth(name)) > this.maxWidth) {
            this.maxWidth = w;
        }
        this.items[this.itemCount] = new FileCommand(this.app);
        this.items[this.itemCount].name = name;
        this.items[this.itemCount].actionCode = (byte) cmd;
        this.items[this.itemCount].stage = 1;
        ++this.itemCount;
    }

    protected final void paint() {
        try {
            // Keys are acted on only on the frame of the press (heldFrames 0), so a held key does
            // not keep toggling the menu or moving the highlight.
            if (BaseScreen.heldFrames == 0) {
                try {
                    if (keyCode != 0 & !Palette.inputLocked) {
                        switch (keyCode) {
                            case -6:
                                if (this.itemCount > 0) {
                                    this.opened = !this.opened;
                                }

                                // Opening or closing always puts the highlight on the top row,
                                // index itemCount.
                                this.selectedIndex = this.itemCount;
                                break;
                            case -5:
                            default:
                                if (this.opened) {
                                    // -1 moves the highlight up one row and wraps from the top
                                    // (itemCount) to the bottom (1); -2 does the reverse. Example:
                                    // with 4 items, index 4 plus -1 becomes 1.
                                    if (keyCode == -1) {
                                        if (this.selectedIndex < this.itemCount) {
                                            ++this.selectedIndex;
                                        } else {
                                            this.selectedIndex = 1;
                                        }
                                    } else if (keyCode == -2) {
                                        if (this.selectedIndex > 1) {
                                            --this.selectedIndex;
                                        } else {
                                            this.selectedIndex = this.itemCount;
                                        }
                                    } else if (keyCode == -5) {
                                        byte code;
                                        // These commands are disabled while a folder is selected
                                        if ((((code = this.items[this.selectedIndex - 1].actionCode) == 22 || code == 56 || code == 25) && this.app.navigator.selectedRow().path.endsWith("/"))) {
                                            // Leaves the menu open and the command unstarted.
                                            break;
                                        }

                                        this.items[this.selectedIndex - 1].startIfReady();
                                        this.opened = false;
                                    } else {
                                        // Any other key closes the menu without running anything.
                                        this.opened = false;
                                    }
                                }
                                break;
                            case -7:
                                switch (this.rightKeyAction) {
                                    case 1:
                                        this.app.closeTab();
                                        break;
                                    case 2: {
                                        FileCommand command;
                                        (command = new FileCommand(this.app)).stage = 1;
                                        command.actionCode = 1;
                                        command.startIfReady();
                                        break;
                                    }
                                    case 0:
                                    default:
                                        break;
                                    case 3:
                                        MainMidlet.instance.destroyApp(false);
                                        break;
                                    case 4: {
                                        // Resets the list selection to row 1 before the folder
                                        // reloads with its parent path.
                                        this.app.navigator.selectedIndex = 1;
                                        ZipBrowser folder = this.app.transfer.folder;
                                        folder.navigateTo(Palette.parentPath(folder.path));
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Drawing happens on every call, including frames where a key is held, and uses the
            // full-screen clip.
            Palette.setColor(0);
            graphics.setClip(0, 0, width, height);
            if (this.itemCount > 0) {
                if (this.opened) {
                    MainScreen.drawString("Закрыть/", 2, height - lineHeight, 0);
                } else {
                    MainScreen.drawString("Меню/", 2, height - lineHeight, 0);
                }
            }

            if (this.opened) {
                Palette.setColor(240, 240, 240);
                // The panel sits directly above the soft-key line. With height 320, lineHeight 16
                // and 3 items it spans y 256 to 304, and the highlight for index 3 starts at 256.
                graphics.fillRect(0, height - lineHeight - this.itemCount * lineHeight, this.maxWidth + 20, this.itemCount * lineHeight);
                Palette.setColor(151, 151, 151);
                graphics.drawRect(0, height - lineHeight - this.itemCount * lineHeight, this.maxWidth + 20, this.itemCount * lineHeight);
                Palette.setColor(189, 212, 235);
                MainScreen.fillTranslucent(0, height - lineHeight - this.selectedIndex * lineHeight, this.maxWidth + 20, lineHeight, 175);
                Palette.setColor(102, 167, 232);
                graphics.drawRect(0, height - lineHeight - this.selectedIndex * lineHeight, this.maxWidth + 20, lineHeight);
                Palette.setColor(151, 151, 151);
                graphics.drawLine(18, height - lineHeight - this.itemCount * lineHeight, 18, height - lineHeight);
                Palette.setColor(0);

                for (int i = 0; i < 10; ++i) {
                    byte code;
                    // Commands 22, 56 and 25 are grayed when the list is empty or a folder is
                    // selected, matching the -5 check above. Command 25 is also grayed whenever
                    // currentDir is shorter than two characters, whatever is selected.
                    if (((code = this.items[i].actionCode) == 22 || code == 56 || code == 25) & !(code == 25 & this.app.currentDir.length() < 2)) {
                        if (this.app.navigator.rows.size() > 0) {
                            if (this.app.navigator.selectedRow().path.endsWith("/")) {
                                Palette.setColor(151, 151, 151);
                            } else {
                                Palette.setColor(0);
                            }
                        } else {
                            Palette.setColor(151, 151, 151);
                        }
                    } else if ((this.items[i].actionCode == 25 & this.app.currentDir.length() < 2)) {
                        Palette.setColor(151, 151, 151);
                    } else {
                        Palette.setColor(0);
                    }

                    int w;
                    // Widths are rechecked while drawing, so the panel grows on the next frame if
                    // a name has become wider.
                    if ((w = fonts[fontIndex << 1].stringWidth(this.items[i].name)) > this.maxWidth) {
                        this.maxWidth = w;
                    }

                    MainScreen.drawString(this.items[i].name, 19, height - lineHeight - (i + 1) * lineHeight, 0);
                }
            }

        } catch (Exception e) {
        }
    }
}
