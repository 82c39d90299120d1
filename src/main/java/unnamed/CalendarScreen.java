/*
 * Shows a month grid for picking a date, Monday first, with the month and year in a header band, a
 * row of weekday letters and six rows of seven day cells. The chosen date lives in calendar, and
 * setDate keeps timeMillis in step so that day moves are done as millisecond arithmetic;
 * selectedDay mirrors the day of month for painting. Layout must run before painting: the
 * constructor and onLayout call layout, which sizes the bands and cells and builds the single Ok
 * soft key. Key and pointer input both end in moveSelection, which shifts the date, fixes
 * selectedDay across month edges and repaints, while Ok, FIRE and key -7 dispatch backRequest.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CalendarScreen extends Screen{
	/**
	 * Indexed by the zero-based Calendar.MONTH value, so index 0 is January.
	 */
	private static final String[] monthNames = new String[]{
			"January", "February", "March",
			"April", "May", "June",
			"July", "August", "September",
			"October", "November", "December"};

	/**
	 * Column headings, Monday first, matching the column numbering produced by firstWeekdayOffset.
	 */
	private static final String[] dayLabels = new String[]{"M", "T", "W", "T", "F", "S", "S"};

	/**
	 * Width in pixels of each grid line and of the gap it leaves; every cell position adds it once
	 * per column or row.
	 */
	private int padding = 1;
	/**
	 * These colour and font defaults are all overwritten from the theme by the constructor before
	 * first use.
	 */
	private int gridColor = 255;
	private Font dayFont = Font.getDefaultFont();

	private int weekdayBgColor = 255;
	private int weekdayTextColor = 16777215;
	private Font headerFont = Font.getDefaultFont();
	private int headerBgColor = 255;
	private int headerTextColor = 16777215;
	private int dayTextColor = 0;
	private int selectedDayColor = 16776960;

	/**
	 * Pixel sizes computed by layout and computeCellSizes; they stay zero until layout runs.
	 */
	private int headerHeight = 0;
	private int footerHeight = 0;
	private int weekdayHeight = 0;
	private int cellWidth = 0;
	private int cellHeight = 0;
	/**
	 * Millisecond time of calendar, kept equal to it by setDate; moveSelection adds whole days to
	 * it.
	 */
	private long timeMillis = 0;
	private Calendar calendar = null;
	/**
	 * One-based day of month to highlight, compared with i + 1 in the paint loop.
	 */
	private int selectedDay = 0;
	/**
	 * Top-left of the area below the title bar; originY is refreshed from the theme on every
	 * paint.
	 */
	private int originX, originY;

	/**
	 * Command sent by Ok, FIRE and key -7; null when there was no previous screen.
	 */
	private DataList backRequest;
	/**
	 * Only checked for yyyy, to choose between four-digit and two-digit years.
	 */
	private String pattern;
	private boolean hasMenu;
	
	/**
	 * setDate must run before layout, because layout copies the day of month from calendar into
	 * selectedDay.
	 */
	public CalendarScreen(Date initialDate, UiAssets theme, String pattern, boolean hasMenu){
		super(true);
		this.name = "Calendar Screen";
		this.hasMenu = hasMenu;
		this.theme = theme;
		this.originX = 0;
		this.originY = theme.titleBarHeight();
		this.pattern = pattern;
		this.calendar = Calendar.getInstance();
		this.weekdayBgColor = theme.fieldBackColor();
		this.headerBgColor = theme.highlightColor();
		this.selectedDayColor = theme.highlightColor();
		this.headerFont = theme.menuFont();
		this.headerTextColor = theme.popupBackColor();
		this.dayFont = theme.menuFont();
		this.weekdayTextColor = theme.menuColor();
		this.dayTextColor = theme.menuColor();
		this.gridColor = theme.highlightColor();
		
		setDate(initialDate);
		layout();
	}

	private Date currentDate()
	{
		return calendar.getTime();
	}

	public final int dayOfMonth()
	{
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar months start at zero, so one is added: March gives 3.
	 */
	public final int month()
	{
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * With yyyy in the pattern the full year is returned, otherwise only its last two digits,
	 * unpadded, so a year ending in 05 gives 5.
	 */
	public final int year()
	{
		if(pattern.indexOf("yyyy") > -1){
			return calendar.get(Calendar.YEAR);
		}else{
			return calendar.get(Calendar.YEAR) % 100;
		}
	}
	
	/**
	 * Sets calendar and timeMillis together so the two never drift apart.
	 */
	private void setDate(Date date)
	{
		calendar.setTime(date);
		timeMillis = date.getTime();
	}

	private void setTimeMillis(long value)
	{
		setDate(new Date(value));
	}

	/**
	 * cellWidth leaves one padding per column: a 240-pixel width gives 240 / 7 - 1 = 33. Header
	 * and weekday rows are a font height plus a quarter of it. Without a menu the soft key bar
	 * height and one more pixel come off the usable height.
	 */
	private void layout()
	{
		cellWidth = width / 7 - padding;
		headerHeight = headerFont.getHeight() + (headerFont.getHeight() / 4);
		footerHeight = theme.softKeyBarHeight();
		height = UiAssets.screenHeight();
		if(!hasMenu){
			height = UiAssets.screenHeight() - footerHeight - 1;
		}

		weekdayHeight = dayFont.getHeight() + (dayFont.getHeight() / 4);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		computeCellSizes();
		String command = "Ok";
		DataList backCommand = null;
		DataList softkeyScreen = new DataList();
		// A back command exists only when there is a screen to return to; otherwise Ok carries
		// null.
		if (ScreenManager.instance.previousScreen != null)
		{
			backCommand = RequestSender.buildPairCommand(2, 12, null);
		}
		// The soft key list holds one pair: the label Ok and backRequest.
		DataList okPair = new DataList();
		okPair.addElement(command);
		backRequest = backCommand;
		okPair.addElement(backRequest);
		softkeyScreen.addElement(okPair);
		softKeys = new MenuScreen(this, softkeyScreen);
	}

	private void computeCellSizes()
	{
		// Six rows share what is left between the title, header and weekday rows and the footer,
		// each less one padding: height 320, originY 20, header 20, weekday 15 and footer 25 give
		// 240 / 6 - 1 = 39.
		cellHeight = ((height - originY - headerHeight - weekdayHeight) - footerHeight) / 6 - padding;
	}

	/**
	 * Takes the zero-based Calendar.MONTH value: 1 is February, 3, 5, 8 and 10 are April, June,
	 * September and November, and every other value gets 31. February applies the Gregorian leap
	 * rule to the calendar's current year, so a year divisible by 100 but not by 400 gets 28.
	 */
	private int daysInMonth(int monthValue)
	{
		switch(monthValue)
		{
		case 1:
			int year = calendar.get(Calendar.YEAR);
			if(year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
				return 29;
			else
				return 28;

		case 3:
		case 5:
		case 8:
		case 10:
			return 30;
		}
		return 31;
	}

	/**
	 * Column of the first of the month with Monday as 0: DAY_OF_WEEK runs from Sunday 1 to
	 * Saturday 7, so (d + 5) % 7 maps Monday 2 to 0 and Sunday 1 to 6, and a month starting on
	 * Wednesday (4) gives 2.
	 */
	private int firstWeekdayOffset()
	{
		Calendar firstDay = Calendar.getInstance();
		firstDay.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		firstDay.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		firstDay.set(Calendar.DAY_OF_MONTH, 1);
		return (firstDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * Key -7 dispatches backRequest, and then every key, -7 included, is also mapped to a game
	 * action; the key is always reported as handled.
	 */
	public final boolean handleKey(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
			RequestSender.dispatchRequest(backRequest);
			break;
		}

		int keyAction = GameDisplay.getInstance().getGameAction(keyCode);
		onKeyAction(keyAction);
		return true;
	}

	/**
	 * Up and down move by a week, left and right by a day, and FIRE sends backRequest like Ok.
	 */
	public final void onKeyAction(int gameAction)
	{
		switch(gameAction)
		{
		case Canvas.FIRE:
			RequestSender.dispatchRequest(backRequest);
			break;
		case Canvas.UP:
			moveSelection(-7);
			break;
		case Canvas.DOWN:
			moveSelection(7);
			break;
		case Canvas.LEFT:
			moveSelection(-1);
			break;
		case Canvas.RIGHT:
			moveSelection(1);
			break;
		}
	}

	/**
	 * If the base class does not take the press, the first row whose cell band holds py, edges
	 * excluded, decides; then the column holding px gives the cell. The cell index minus the
	 * month's first column is the day: with firstDay 2, row 0 column 4 is day 3. Leading or
	 * trailing cells give days outside the month, and moveSelection then crosses into the
	 * neighbouring month. Every press is reported as handled, even one outside all cells.
	 */
	public final boolean handlePointerPressed(int px, int py)
	{
		if(!super.handlePointerPressed(px, py))
		{
			int size = 0;
			for(int row = 0; row < 6; row++)
			{
				// Top of this row's cells: origin, header and weekday rows, the rows above, and
				// one padding for the line over the cell.
				size = ((originY + headerHeight) + weekdayHeight + (row * (cellHeight + padding))) + padding;

				if (py <= size || py >= size + cellHeight)
					continue;
				for(int col = 0; col < 7; col++)
				{
					int cx = padding + (col * (cellWidth + padding));
					if(px > cx && px < cx + cellWidth)
					{
						int firstDay = firstWeekdayOffset();
						int day = (row * 7 + col + 1) - firstDay;
						moveSelection(day - selectedDay);
						return true;
					}
				}

				return true;
			}

			return true;
		} else
		{
			return true;
		}
	}

	public final boolean handlePointerReleased(int px, int py)
	{
		super.handlePointerReleased(px, py);
		return true;
	}

	/**
	 * Shifts the date by whole days of 86,400,000 ms and keeps selectedDay as the new day of
	 * month. totalDays is read before the move, while calendar still holds the old month. Going
	 * back past the first adds the new month's length: day 3 moved by -7 is -4, plus 31 gives 27.
	 * Going forward past the end subtracts the old length: day 28 plus 7 in a 30-day month gives
	 * 35 - 30 = 5.
	 */
	private void moveSelection(int numDays)
	{
		int currentMonth = calendar.get(Calendar.MONTH);
		selectedDay += numDays;
		int totalDays = daysInMonth(currentMonth);
		setTimeMillis(timeMillis + (long)numDays * 86400000L);
		if(calendar.get(Calendar.MONTH) != currentMonth)
		{
			if(numDays <= 0)
			{
				int maxDays = daysInMonth(calendar.get(Calendar.MONTH));
				selectedDay += maxDays;
			} else
			{
				selectedDay -= totalDays;
			}
			computeCellSizes();
		}
		paint();
	}

	/**
	 * Paints in three bands: the header at originY, the weekday row after translating down by
	 * headerHeight, then the grid after a further weekdayHeight, so the grid code uses originY as
	 * its top; the final translate undoes both shifts before the soft keys are drawn.
	 */
	public final void paint()
	{
		GameDisplay display = GameDisplay.getInstance();
		Graphics graphics = display.graphics;
		theme.paintClipped(graphics, 0, 0, this.width, height);
		theme.paintTopBar(graphics);
		originY = theme.titleBarHeight();
		graphics.setClip(originX, originY, this.width, height);
		graphics.setColor(theme.titleColor());
		graphics.setFont(theme.titleFont());
		Font labelFont = AppConfig.getFont((short)3);
		// The label is centred by its width as measured in the title font.
		int labelWidth = theme.titleFont().stringWidth((new StringBuffer()).append(monthNames[calendar.get(Calendar.MONTH)]).append(" ").append(calendar.get(Calendar.YEAR)).toString());
		int xpos = (this.width - labelWidth) / 2;
		int ypos = (originY + headerHeight / 2 - labelFont.getBaselinePosition() / 2)- (headerHeight / 4);
		graphics.setColor(headerBgColor);
		graphics.fillRect(0, originY, this.width, headerHeight);
		graphics.setFont(labelFont);
		graphics.setColor(headerTextColor);
		int year = calendar.get(Calendar.YEAR);
		// A year from 1 to 9 gets a leading zero, so year 5 shows as 05.
		if(year > 0 && year < 10)
		{
			graphics.drawString((new StringBuffer()).append(monthNames[calendar.get(Calendar.MONTH)]).append(" ").append("0").append(calendar.get(Calendar.YEAR)).toString(), xpos, ypos, Graphics.TOP | Graphics.LEFT);
		} else
		{
			graphics.drawString((new StringBuffer()).append(monthNames[calendar.get(Calendar.MONTH)]).append(" ").append(calendar.get(Calendar.YEAR)).toString(), xpos, ypos, Graphics.TOP | Graphics.LEFT);
		}
		graphics.translate(0, headerHeight);
		graphics.setColor(weekdayBgColor);
		graphics.fillRect(0, originY, this.width, weekdayHeight);
		graphics.setColor(weekdayTextColor);
		graphics.setFont(dayFont);
		int yw = originY + (weekdayHeight / 2 - graphics.getFont().getBaselinePosition() / 2);
		for(int i = 0; i < 7; i++)
		{
			int xw = padding + i * (cellWidth + padding) + cellWidth / 2;
			graphics.drawString(dayLabels[i], xw, yw, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.translate(0, weekdayHeight);
		graphics.setColor(gridColor);
		int row;
		// Seven horizontal lines bound the six rows of cells.
		for(row = 0; row <= 6; row++)
		{
			graphics.fillRect(0, row * (cellHeight + padding) + originY, this.width - padding, padding);
		}

		// Nine vertical lines, one cell plus padding apart, start at originY - weekdayHeight so
		// that they also divide the weekday row.
		for(row = 0; row <= 8; row++)
		{
			graphics.fillRect(row * (cellWidth + padding), originY - weekdayHeight, padding, height - headerHeight - footerHeight - padding);
		}

		int totalDays = daysInMonth(calendar.get(Calendar.MONTH));
		int firstDay = firstWeekdayOffset();
		graphics.setColor(dayTextColor);
		graphics.setFont(dayFont);
		drawPreviousMonthDays(graphics, firstDay);
		// Day i + 1 sits at cell index i + firstDay, giving column index % 7 and row index / 7:
		// with firstDay 2, day 1 is row 0 column 2 and day 6 is row 1 column 0.
		for(int i = 0; i < totalDays; i++)
		{
			int col = (i + firstDay) % 7;
			row = (i + firstDay) / 7;
			int x = padding + (col * (cellWidth + padding)) + (cellWidth / 2);
			int y = (padding + row * (cellHeight + padding) + originY) + (cellHeight - dayFont.getSize()) / 6;
			graphics.setColor(dayTextColor);
			// The selected cell is filled before its number is drawn, so the number stays on top.
			if(i + 1 == selectedDay)
			{
				graphics.setColor(selectedDayColor);
				graphics.fillRect(padding + col * (cellWidth + padding), originY + row * (cellHeight + padding) + padding, cellWidth, cellHeight);
				graphics.setColor(dayTextColor);
			}
			graphics.drawString((new StringBuffer()).append("").append(i + 1).toString(), x, y, Graphics.TOP | Graphics.HCENTER);
			if(i + 1 == selectedDay)
			{
				graphics.setColor(dayTextColor);
			}
		}

		drawNextMonthDays(graphics, totalDays, firstDay);
		graphics.translate(0, -headerHeight - weekdayHeight);
		if(hasMenu){
			theme.paintSoftKeyBar(graphics);
			softKeys.paint();
		}
		display.flushGraphics();
	}

	/**
	 * Fills the leading cells of row 0 with the last days of the previous month. Stepping back by
	 * the day of month lands on that month's last day, whose length is read before the saved date
	 * is restored; with a 31-day previous month and firstDay 2 the cells show 30 and 31.
	 */
	private void drawPreviousMonthDays(Graphics graphics, int firstDay)
	{
		Date oldDate = currentDate();
		setTimeMillis(timeMillis - (long)calendar.get(Calendar.DAY_OF_MONTH) * 86400000L);
		int daysInPrevMonth = daysInMonth(calendar.get(Calendar.MONTH));
		int startDay = daysInPrevMonth - firstDay;
		setDate(oldDate);
		for(int i = 0; i < firstDay; i++)
		{
			int x = padding + (i * (cellWidth + padding)) + (cellWidth / 2);
			int y = (padding + (0 * (cellHeight + padding)) + originY) + (cellHeight - dayFont.getSize()) / 6;
			graphics.setColor(theme.popupBackColor());
			graphics.drawString((new StringBuffer()).append("").append(startDay + i + 1).toString(), x, y, Graphics.TOP | Graphics.HCENTER);
		}

	}

	/**
	 * Fills the cells after the last day, up to 42 (six rows of seven), with the next month's days
	 * from 1: a 30-day month starting at column 2 ends at index 31, so indices 32 to 41 show 1 to
	 * 10.
	 */
	private void drawNextMonthDays(Graphics graphics, int totalDays, int firstDay)
	{
		int day = 1;
		int totalCells = 42;
		int startIndex = totalDays + firstDay;
		for(int i = startIndex; i < totalCells; i++)
		{
			int col = i % 7;
			int x = padding + (col * (cellWidth + padding)) + (cellWidth / 2);
			int row = i / 7;
			int y = (padding + (row * (cellHeight + padding)) + originY) + (cellHeight - dayFont.getSize()) / 6;
			graphics.setColor(theme.popupBackColor());
			graphics.drawString((new StringBuffer()).append("").append(day++).toString(), x, y, Graphics.TOP | Graphics.HCENTER);
		}

	}
	@Override
	public final void collectState() {

	}

	@Override
	public final void onHide() {

	}

	@Override
	public final void onClose() {

	}

	/**
	 * Rebuilds the sizes and soft key menu and resets selectedDay to the calendar's day of month.
	 */
	@Override
	public final void onLayout() {
		layout();

	}
}
