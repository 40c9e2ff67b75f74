/*
 * Holds one entry of the file list and runs the command chosen for it. classifyPath turns the
 * entry's path into an actionCode and a displayKind. startIfReady then runs the command on a new
 * thread, but only once stage and actionCode allow it. run first serves a pendingAction set on
 * this row by another command. Otherwise it opens archive entries when type is 5, then dispatches
 * on actionCode. The commands navigate, construct a FileTransfer, request the hex view, start a
 * rename, save the hex viewer's bytes back, or exit. Any Throwable is reported through
 * MainScreen.showError.
 */
package app.filebrowser;

import java.io.OutputStream;

public class FileCommand extends BaseScreen implements Runnable {
	public String name, path, comment;

	/**
	 * stage gates startIfReady: values of 0 or below, and the value 3, keep the command from
	 * running. The rename command sets it to 1.
	 */
	public byte type, rowHeight,actionCode, stage;
	public byte pendingAction;
	public TextField renameField;
	public int displayKind;
	public byte maxValue;
	public int fileCount;
	public int priority;
	public int[] colors;
	public ArchiveEntry entryInfo;
	public int colorIndex;
	public int fileSize;
	public boolean checked;
	private SeekableInputStream stream;
	public byte minValue, value, level;


	public FileCommand(MainScreen app) {
		super(app);
	}



	/**
	 * A trailing slash marks a directory, giving codes 2 and 2, so "docs/" navigates into the
	 * directory. Otherwise the FileTransfer kinds are tried in the order 0, 1, 2, 3, 6, 7, 8, and
	 * the first match gives codes 3, 4, 5, 6, 8, 9 or 10. A path matching none falls back to
	 * displayKind 2000 and actionCode 19, which requests the hex view.
	 */
	public final void classifyPath() {
		if (this.path.endsWith("/")) {
			this.displayKind = 2;
			this.actionCode = 2;
			return;
		}
		if (FileTransfer.matchesKind(0, this.path)) {
			this.actionCode = 3;
			this.displayKind = 3;
		} else if (FileTransfer.matchesKind(1, this.path)) {
			this.actionCode = 4;
			this.displayKind = 4;
		} else if (FileTransfer.matchesKind(2, this.path)) {
			this.actionCode = 5;
			this.displayKind = 5;
		} else if (FileTransfer.matchesKind(3, this.path)) {
			this.actionCode = 6;
			this.displayKind = 6;
		} else if (FileTransfer.matchesKind(6, this.path)) {
			this.actionCode = 8;
			this.displayKind = 8;
		} else if (FileTransfer.matchesKind(7, this.path)) {
			this.actionCode = 9;
			this.displayKind = 9;
		} else if (FileTransfer.matchesKind(8, this.path)) {
			this.actionCode = 10;
			this.displayKind = 10;
		} else {
			this.displayKind = 2000;
			this.actionCode = 19;
		}
	}

	final void startIfReady() {
		// The non-short-circuit | evaluates all three tests, and any true one returns before a
		// thread is made.
		if (this.stage <= 0 | this.actionCode <= 0 | this.stage == 3) {
			return;
		}
		new Thread(this).start();
	}

	public void run() {
		try {
			String dir = this.app.currentDir;
			// A pending action takes priority over actionCode. It is cleared only after the
			// FileTransfer constructor returns, so the next run falls back to actionCode.
			if (this.pendingAction > 0) {
				new FileTransfer(this.pendingAction, dir, this.path, this.stream, this);
				this.pendingAction = 0;
				return;
			}
			heldFrames = 1;
			// When type is 5, a path ending in "/" or an empty path switches the navigator to
			// index 1 and browses the archive folder. Any other path opens a stream from
			// entryInfo, which the FileTransfer cases below receive.
			if (this.type == 5) {
				if (this.path.endsWith("/") | this.path.length() <= 0) {
					this.app.navigator.selectedIndex = 1;
					this.app.transfer.folder.navigateTo(this.path);
					return;
				}
				this.stream = this.app.transfer.archive.openStream(this.entryInfo);
			}
			switch (this.actionCode) {
				case 1:
					FileTransfer.navigate(Palette.parentPath(dir));
					break;
				case 2:
					FileTransfer.navigate(dir + this.path);
					return;
				case 3:
					new FileTransfer(3, dir, this.path, this.stream, this);
					break;
				case 4:
					new FileTransfer(4, dir, this.path, this.stream, this);
					break;
				case 5:
					new FileTransfer(5, dir, this.path, this.stream, this);
					break;
				case 6:
					new FileTransfer(6, dir, this.path, this.stream, this);
					break;
				case 7:
					new FileTransfer(7, dir, this.path, this.stream, this);
					break;
				case 8:
					new FileTransfer(8, dir, this.path, this.stream, this);
					break;
				case 9:
					new FileTransfer(9, dir, this.path, this.stream, this);
					break;
				case 10:
					new FileTransfer(10, dir, this.path, this.stream, this);
					break;
				case 18:
					break;
				case 19:
					app.hexRequested = 1;
					return;
				// Forwards the command to the selected row as its pending action. That row's own
				// stage and actionCode still decide whether its thread starts.
				case 56:
					FileCommand selected = this.app.navigator.selectedRow();
					selected.pendingAction = 56;
					selected.startIfReady();
					return;
				case 20:
					currentTab = Palette.settings.app;
					tabs.insertElementAt(currentTab, ++tabIndex);
					return;
				case 21:
					FileTransfer.navigate(this.app.currentDir);
					return;
				case 22:
					this.app.hexRequested = 1;
					keyCode = 0;
					return;
				case 23:
					MainMidlet.instance.destroyApp(false);
					break;
				case 25:
					FileCommand item = this.app.navigator.selectedRow();
					// Renaming is refused while currentDir is shorter than two characters.
					// Otherwise a TextField seeded with the row's name gets focus, and the row's
					// stage becomes 1.
					if (this.app.currentDir.length()<2){
						return;
					}
					item.renameField = new TextField(item.app, item.name, item.level);
					item.stage = 1;
					Palette.editing = true;
					item.renameField.focused = true;
					return;
				case 30:
					HexViewer viewer = this.app.transfer.hexViewer;
					// Saving needs the viewer's source to have a connection, otherwise an error is
					// shown. Resetting changes and selectionStart afterwards clears the blue
					// highlights in the viewer.
					if (viewer.source.connection != null) {
						OutputStream out = viewer.source.connection.openOutputStream();
						// Writes the count bytes and cuts the file there, so deleted bytes are gone.
						out.write(viewer.data.buf, 0, viewer.data.count);
						out.flush();
						out.close();
						viewer.source.connection.truncate(viewer.data.count);
						viewer.changes = new ByteArrayStream();
						viewer.selectionStart = -1;
					} else {
						MainScreen.showError(new Exception("Файл вне Jsr-75"));
					}
					return;
				case 31:
					// Cases 31 and 32 hand FileTransfer a fresh empty ByteArrayStream instead of
					// this entry's stream.
					new FileTransfer(31, dir, this.path, new ByteArrayStream(), this);
					break;
				case 32:
					new FileTransfer(32, dir, this.path, new ByteArrayStream(), this);
					break;
				default:
					Palette.notifier.show("\u041d\u0435 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430");
					break;
			}
		} catch (Throwable err) {
			MainScreen.showError(err);
		}
	}
}
