package app.filebrowser;

import java.util.Vector;

// обрабатывает переход по страницам
public final class PageNavigator extends BaseScreen
{
	public int currentPage = 1;
	public int startPage = 0;
	public int firstVisible = 0;
	public int pageSize;
	public int lastPage;
	public int scrollY;
	public int anchorPage;
	public Vector sections;
	
	public PageNavigator(MainScreen screen)
	{
		super(screen);
		sections = screen.sections;
	}
	
	public final FileCommand currentSection()
	{
		return ((FileCommand)sections.elementAt(currentPage-1));
	}
	
	public final void handleKey()
	{
        // Keys are ignored while locked or during the first ten frames of a held key.
        if (Palette.inputLocked || (heldFrames != 0 && heldFrames <= 10)) return;
			// Wrap-around on next and previous applies only on the first frame of a press.
			if (keyCode == -2)
			{
				// next page
				currentPage++;
				if ((heldFrames == 0) & (currentPage > sections.size()))
					currentPage = 1;
			}
			if (keyCode == -1)
			{
				// prev page
				currentPage--;
				if ((heldFrames == 0) & (currentPage <= 0)) 
					currentPage = sections.size();
			}
			// Page jumps by pageSize are not wrapped; the checks below clamp them.
			if (keyCode == 50 || keyCode == -3)
				currentPage -= pageSize;
			if (keyCode == 56 || keyCode == -4)
				currentPage += pageSize;

            // Keeps the selected page inside the visible window of pageSize entries without
            // running past the last page.
            if ((firstVisible >= 0)&(currentPage > 0))
            {
				// следующая страничка не должны "вылетать"
	            if (sections.size() > pageSize)
	            {
	                if (currentPage - firstVisible - 1 <= 0)
	                	firstVisible = currentPage - 1;
	                if (currentPage - firstVisible > pageSize)
	                	firstVisible = currentPage - pageSize;
	                // E.g. 30 sections, pageSize 10: firstVisible is at most 20.
	                if (firstVisible > sections.size() - pageSize)
	                	firstVisible = sections.size() - pageSize;
	            }
            	// избежать "вылета" за конец
	            if (currentPage > sections.size())
	            	currentPage = sections.size();
            }
            else
            {  // нет элементов в списке,которые видимы
                // начать сначала
                currentPage = 1;
                // A page at or below zero after a jump resets to the first entry.
                firstVisible = 0;
            }
	}
}
