/*
 * Builds the listing of one archive directory from the flat list of entry paths, writing into the
 * rows vector it shares with MainScreen. navigateTo clears the rows and feeds every entry to
 * addEntry. addEntry keeps direct children as files and folds deeper paths into one folder row per
 * first path component. Folder rows are inserted at insertIndex, so they stay ahead of the files,
 * in the order first seen.
 */
package app.filebrowser;

import java.util.Vector;

public final class ZipBrowser
{
	/*
	 * all files
	 */
	private Vector entries;

	 /*
	  * files in current directory
	  */
	private Vector rows;

	/*
	 * path from archive root
	 */
	public String path = "";

	/*
	 * hashes of the folders already listed
	 */
	private IntList seenHashes = new IntList();
	
	private String folderName;
	private int currentHash;
	
	private int insertIndex = 0;
	
	private MainScreen app;
	
	public ZipBrowser(Vector entries, MainScreen app)
	{
		rows = app.rows;
		this.entries = entries;
		this.app = app;
	}
	
	/* 
	 * directory switcher
	 */
	public final void navigateTo(String newPath)
	{
		try
		{
			rows.removeAllElements();
			seenHashes = new IntList();
			insertIndex = 0;
			path = newPath;
			if (path.length() > 1) app.contextMenu.setRightKey(4, "Назад");
			else app.contextMenu.setRightKey(1, "Закрыть");
			for (int i = 0; i < entries.size(); i++)
			{
				addEntry((FileCommand) entries.elementAt(i));
			}
			app.currentDir = path;
		}
		catch (Exception e)
		{
			MainScreen.showError(e);
		}
	}

	public final void addEntry(FileCommand file)
	{
		// Under path "a/", "a/x.txt" has its last '/' at 1, before 2, so it is a file named
		// "x.txt"; "a/b/c.txt" has its last '/' at 3 and becomes folder "b/" with path "a/b/".
		if (file.path.equals(path)) { return; }
		if (!file.path.startsWith(path)) { return; }

		if (file.path.lastIndexOf('/') < path.length())
		{
			file.name = file.path.substring(path.length());
			rows.addElement(file);
			
			file.classifyPath();
		}
		else
		{
			folderName = file.path.substring(path.length(), file.path.indexOf("/", path.length()));
			currentHash = folderName.hashCode();
			int index;
			for (index = 0; index < seenHashes.count && seenHashes.array[index] != currentHash; index++) {}
			if (index >= seenHashes.count)
			{
				// remember the folder so that it is listed only once
				if (seenHashes.count >= seenHashes.array.length)
				{
					int[] grown = new int[seenHashes.array.length + 32];
					System.arraycopy(seenHashes.array, 0, grown, 0, seenHashes.array.length);
					seenHashes.array = grown;
				}
				seenHashes.array[seenHashes.count++] = currentHash;
				FileCommand folder = new FileCommand(app);
				folder.name = folderName + "/";
				folder.path = path + folderName + "/";
				folder.level = 1;
				folder.displayKind = 2;
				folder.type = 5;
				folder.actionCode = 1;
				folder.stage = 1;
				
				if (rows.size() > 0) rows.insertElementAt(folder, insertIndex);
				else rows.addElement(folder);
				
				insertIndex++;
			}
		}
	}
}
