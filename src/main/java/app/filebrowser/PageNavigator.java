package app.filebrowser;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// обрабатывает переход по страницам
public final class PageNavigator extends BaseScreen
{
	public int selectedIndex = 1;
	public int startPage = 0;
	public int firstVisible = 0;
	public int pageSize;
	public int lastPage;
	public int scrollY;
	public int anchorPage;
	public Vector rows;
	
	public PageNavigator(MainScreen screen)
	{
		super(screen);
		rows = screen.rows;
	}
	
	public final FileCommand selectedRow()
	{
		return ((FileCommand)rows.elementAt(selectedIndex-1));
	}
	
	public final void handleKey()
	{
        // Keys are ignored while locked or during the first ten frames of a held key.
        if (Palette.inputLocked || (heldFrames != 0 && heldFrames <= 10)) return;
			// Wrap-around on next and previous applies only on the first frame of a press.
			if (keyCode == -2)
			{
				// next entry
				selectedIndex++;
				if ((heldFrames == 0) & (selectedIndex > rows.size()))
					selectedIndex = 1;
			}
			if (keyCode == -1)
			{
				// previous entry
				selectedIndex--;
				if ((heldFrames == 0) & (selectedIndex <= 0)) 
					selectedIndex = rows.size();
			}
			// Page jumps by pageSize are not wrapped; the checks below clamp them.
			if (keyCode == Canvas.KEY_NUM2 || keyCode == -3)
				selectedIndex -= pageSize;
			if (keyCode == Canvas.KEY_NUM8 || keyCode == -4)
				selectedIndex += pageSize;

            // Keeps the selected entry inside the visible window of pageSize entries without
            // running past the last entry.
            if ((firstVisible >= 0)&(selectedIndex > 0))
            {
				// следующая страничка не должны "вылетать"
	            if (rows.size() > pageSize)
	            {
	                if (selectedIndex - firstVisible - 1 <= 0)
	                	firstVisible = selectedIndex - 1;
	                if (selectedIndex - firstVisible > pageSize)
	                	firstVisible = selectedIndex - pageSize;
	                // E.g. 30 rows, pageSize 10: firstVisible is at most 20.
	                if (firstVisible > rows.size() - pageSize)
	                	firstVisible = rows.size() - pageSize;
	            }
            	// избежать "вылета" за конец
	            if (selectedIndex > rows.size())
	            	selectedIndex = rows.size();
            }
            else
            {  // нет элементов в списке,которые видимы
                // начать сначала
                selectedIndex = 1;
                // An index at or below zero after a jump resets to the first entry.
                firstVisible = 0;
            }
	}
}
