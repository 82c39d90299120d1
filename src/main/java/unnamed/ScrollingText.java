/*
 * Draws one line of text in a box. When the text is wider than the box, a separate thread scrolls
 * it by rotating characters every scrollDelay ms and repainting. scrolling asks the thread to stop
 * and running shows it is still alive; onDetach, onDestroy and setBounds clear scrolling and then
 * poll running until the loop exits. applyConfig must run before setText, which measures the text
 * with the configured font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends BoundedView implements Runnable {

	private Font font;

	public String text;

	public int textWidth = 0;

	public String visibleText;

	private StringBuffer scrollBuffer;

	public String alignment = "CENTER";

	private int textX;

	private volatile boolean running = false;

	private volatile boolean scrolling;

	private Thread scrollThread;

	private int foreColor;

	private int backColor;

	public static int scrollDelay = 100;

	public ScrollingText(int mode) {
		super(mode);
	}
	
	public void applyConfig(DataList config) {
		// A font id of -1 means the skin's menu font and color; the config color at 4 is read only
		// with an explicit font. A background of -1 likewise falls back to the skin.
		short fontId = config.getShort(3);
		if (fontId != -1) {
			this.font = AppConfig.getFont(fontId);
			this.foreColor = config.getInt(4);
		} else {
			this.font = skin.menuFont();
			this.foreColor = skin.menuColor();
		}
		if (config.getInt(5) != -1) {
			this.backColor = config.getInt(5);
		} else {
			this.backColor = skin.fieldBackColor();
		}
	}

	public void computeHeight(int mode) {
		if (this.text == null || this.text.length() == 0) {
			return;
		}
		// The 4 extra pixels cover the 2-pixel top offset used when drawing plus a matching bottom
		// margin. Empty text keeps the old height.
		this.height = (this.font.getHeight() + 4);
	}

	public void readData(DataList data) {
		setText(data.getString(0));
	}

	public void paintContent(Graphics g) {
		if ((this.text == null) || (this.text.length() == 0)) {
			return;
		}
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(this.backColor);
		g.fillRect(this.x, this.y, this.width, this.height);
		if (this.visibleText != null) {
			g.setColor(this.foreColor);
			g.setFont(this.font);
			g.setClip(this.x + 2, this.y, this.width - 2, this.height);
			// Overflowing text is always left-aligned so scrolling starts at the edge. For width
			// 100 and text 60 wide, centered draws at x+20 and RIGHT at x+38.
			if ((this.textWidth > this.width) || (this.alignment.equals("LEFT"))) {
				this.textX = (this.x + 2);
			} else if (this.alignment.equals("RIGHT")) {
				this.textX = (this.x + this.width - this.textWidth - 2);
			} else {
				this.textX = (this.x + (this.width - this.textWidth) / 2);
			}
			g.drawString(this.visibleText, this.textX, this.y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean handleKey(int key) {
		return false;
	}

	public void run() {
		this.running = true;
		try {
			// Continues from the current rotation if there is one; otherwise five spaces separate
			// the end of the text from its restart.
			if (this.visibleText != null) {
				this.scrollBuffer = new StringBuffer(this.visibleText);
			} else {
				this.scrollBuffer = new StringBuffer(this.text + "     ");
			}
			// Padding to at least the box width keeps the rotating string filling the box.
			while (this.font.stringWidth(this.scrollBuffer.toString()) < this.width) {
				this.scrollBuffer.append(" ");
			}
			while (this.scrolling) {
				// Moves the first character to the end: "ab c" becomes "b ca".
				char c = this.scrollBuffer.charAt(0);
				this.scrollBuffer.deleteCharAt(0);
				this.scrollBuffer.append(c);
				this.visibleText = this.scrollBuffer.toString();
				try {
					Thread.sleep(scrollDelay);
				} catch (InterruptedException e) {
				}
				// Skips repainting during a key event or after a stop request.
				if ((this.scrolling) && (!GameDisplay.getInstance().inKeyEvent)) {
					render();
				}
			}
			if (!this.scrolling) {
				this.running = false;
			}
		} catch (Exception e) {
			this.running = false;
		} catch (OutOfMemoryError e) {
			this.running = false;
		}
	}

	public void onDetach() {
		this.scrolling = false;
		// Returns at once if no thread was ever started.
		if (this.scrollThread != null) {
			while (this.running) {
				AppConfig.sleep(100L);
			}
		}
	}

	public void onAttach() {
		// Starts only for text that overflows and is not already scrolling.
		if ((this.text != null) && (this.textWidth > this.width) && (!this.scrolling)) {
			startScroll();
		}
	}

	private void startScroll() {
		this.scrollThread = new Thread(this);
		// scrolling is set before start so the loop condition holds when the thread begins.
		this.scrolling = true;
		this.running = false;
		this.scrollThread.start();
	}

	public void onResume() {
		// Clearing text makes painting and height computation skip until setText runs again.
		this.text = null;
	}

	public void onDestroy() {
		this.scrolling = false;
		if (this.scrollThread != null) {
			while (this.running) {
				AppConfig.sleep(100L);
			}
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// A running scroll is stopped and waited for, then restarted if the text still overflows
		// the new width; otherwise the full text is shown.
		if (this.scrolling) {
			onDetach();
		}
		if ((this.textWidth > width) && (!this.scrolling)) {
			startScroll();
		} else {
			this.visibleText = this.text;
		}
	}

	public void setText(String text) {
		this.text = text;
		// Does not start or stop scrolling; that happens on the next setBounds or onAttach.
		this.textWidth = this.font.stringWidth(text);
	}
}
