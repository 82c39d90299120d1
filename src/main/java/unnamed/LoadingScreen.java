/*
 * Shows a progress bar with a message, drawn as a centred sprite or as a gradient bar, and
 * animates it from a background thread. applyConfig must run before setBounds, because setBounds
 * measures the font to place the bar, the text block and the wrapped lines. A screen id from
 * readData puts the worker in fast mode: the bar fills in large steps and command 3 for that
 * screen is dispatched. Without a screen id the bar creeps until AppConfig.progressActive or
 * navigationEnabled is set or the screen is detached. The running and threadActive flags are
 * shared between the UI thread and the worker.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen extends BaseScreen implements Runnable {
	/**
	 * In fast mode progress grows by frameStep * 5 per frame (25 by default); in slow mode it
	 * grows by frameStep every 500 ms.
	 */
	public static int frameStep;
	private int progressBarHeight;
	private Font font;
	private int textColor;
	private int barColor;
	private int progress;
	/**
	 * Cleared by the UI to ask the worker to stop; threadActive is set by the worker itself so
	 * onDetach can wait for it.
	 */
	private volatile boolean running;
	private volatile boolean threadActive;
	private String screenId;
	private String contentType;
	private String contentId;
	private Thread thread;
	private String message;
	private Image indicator;
	private String scheme;
	private int padding;
	private int alignment;
	private int verticalOffset;
	private String[] lines;
	/**
	 * Static, so a sprite loaded by one instance is also drawn by later instances until another
	 * file replaces it.
	 */
	private static Sprite sprite;
	private int barY;
	private int indicatorY;
	private int headerHeight;
	private int lineHeight;
	private int textY;
	private int textClipHeight;

	static {
		LoadingScreen.frameStep = 5;
	}

	public LoadingScreen() {
		this.threadActive = false;
		this.scheme = AppConfig.macHeaderKey;
		this.padding = 2;
		this.textY = 0;
		this.textClipHeight = 0;
	}

	/**
	 * A value of -1 in slot 3 or 5 selects the skin's menu font and colour or its highlight
	 * colour; the message is reset to the default text on every call.
	 */
	public final void applyConfig(final DataList list) {
		if (list.getShort(3) != -1) {
			this.font = AppConfig.getFont(list.getShort(3));
			this.textColor = list.getInt(4);
		} else {
			this.font = skin.menuFont();
			this.textColor = skin.menuColor();
		}
		this.message = "Connecting to Server...";
		if (list.getInt(5) != -1) {
			this.barColor = list.getInt(5);
		} else {
			this.barColor = skin.highlightColor();
		}
		this.alignment = list.getInt(6);
		try {
			this.indicator = AppConfig.loadImage("sc-indicator.png");
		} catch (ServiceException ex) {
			// the secure-connection indicator is optional
		}
	}

	/**
	 * Slots 0 to 2 become the screen request sent when the bar fills; a null list leaves every
	 * field as it was.
	 */
	public final void readData(final DataList list) {
		if (list == null) {
			return;
		}
		this.screenId = list.getString(0);
		this.contentType = list.getString(1);
		this.contentId = list.getString(2);
		final String text = list.getString(3);
		if (text != null) {
			this.message = text;
		}
		final String scheme = list.getString(4);
		if (scheme != null) {
			this.scheme = scheme;
		}
		// The name is resolved from the resource root, so "bar.png" loads "/bar.png"; a missing
		// file becomes ServiceException 301.
		if (list.getString(5) != null) {
			final String spriteFile = list.getString(5);
			try {
				LoadingScreen.sprite = new Sprite(Image.createImage("/" + spriteFile));
			} catch (IOException ex) {
				throw new ServiceException(301L, "Missing Resource :" + spriteFile, 1);
			}
		}
		if (list.getString(5) != null) {
			final String spriteFile = list.getString(5);
			try {
				LoadingScreen.sprite = new Sprite(Image.createImage("/" + spriteFile));
			} catch (IOException ex) {
				throw new ServiceException(301L, "Missing Resource :" + spriteFile, 1);
			}
		}
		this.progress = 0;
	}

	public final void paintContent(final Graphics graphics) {
		skin.paintClipped(graphics, super.x, super.y, super.width, super.height);
		// The indicator is drawn only when the scheme contains "HTTPS" and the image loaded.
		if (this.scheme.indexOf("HTTPS") >= 0 && this.indicator != null) {
			graphics.drawImage(this.indicator, super.width - 5, super.y, Graphics.TOP | Graphics.RIGHT);
			this.indicatorY += this.indicator.getHeight();
		}
		if (LoadingScreen.sprite != null) {
			// The clip limits painting to a strip as tall as the bar, starting at the sprite's
			// centred left edge.
			graphics.setClip(super.width / 2 - LoadingScreen.sprite.getWidth() / 2, this.barY, super.width, this.progressBarHeight);
			LoadingScreen.sprite.setPosition(super.width / 2 - LoadingScreen.sprite.getWidth() / 2, this.barY);
			LoadingScreen.sprite.paint(graphics);
		} else {
			graphics.setColor(0, 0, 0);
			graphics.drawRect(5, this.barY, super.width - 10, this.progressBarHeight);
			graphics.drawRect(6, this.barY + 1, super.width - 12, this.progressBarHeight - 2);
			// The colour is split into channels through its six-digit hex form, e.g. 0x3366CC
			// gives "3366cc", so red 51, green 102 and blue 204.
			final String hexPadded = toHexPadded(skin.scrollbarColor());
			int red = Integer.valueOf(hexPadded.substring(0, 2), 16);
			int green = Integer.valueOf(hexPadded.substring(2, 4), 16);
			int blue = Integer.valueOf(hexPadded.substring(4, 6), 16);
			// vertical gradient, lightening every other row
			for (int i = 0; i < this.progressBarHeight - 2; ++i) {
				graphics.setColor(red, green, blue);
				graphics.drawLine(6, this.barY + 1 + i, super.width - 6 - 1, this.barY + 1 + i);
				// Each channel gains 15 after every even row unless that would pass 255, so with
				// red 51 the rows are drawn at 51, 66, 66, 81, 81 and so on.
				if (i % 2 == 0) {
					if (red + 15 < 256) {
						red += 15;
					}
					if (green + 15 < 256) {
						green += 15;
					}
					if (blue + 15 < 256) {
						blue += 15;
					}
				}
			}
			// The fill is as wide as progress and is clipped to the inside of the frame, so
			// progress beyond the bar's width draws nothing more.
			graphics.setClip(6, this.barY + 1, super.width - 12, this.progressBarHeight - 2);
			graphics.setColor(this.barColor);
			graphics.fillRect(6, this.barY + 1, this.progress, this.progressBarHeight / 5);
			graphics.setColor(this.barColor);
			graphics.fillRect(6, this.barY + 1 + this.progressBarHeight / 5, this.progress, this.progressBarHeight / 2 - this.progressBarHeight / 5);
			graphics.setColor(this.barColor);
			graphics.fillRect(6, this.barY + 1 + this.progressBarHeight / 2, this.progress, this.progressBarHeight - 3);
		}
		graphics.setFont(this.font);
		graphics.setColor(this.textColor);
		graphics.setClip(6, this.textY - 1, super.width - 6, this.textClipHeight);
		// Text this wide uses the lines that setBounds wrapped and trimmed to fit the text area.
		if (this.font.stringWidth(this.message) >= super.width - 12) {
			if (this.alignment == 0) {
				// Draws upward from the last line, starting one line plus padding above the bar,
				// so the final line sits just over it.
				for (int j = this.barY - this.lineHeight - this.padding, k = this.lines.length - 1; k >= 0; --k) {
					graphics.drawString(this.lines[k], 6, j, Graphics.TOP | Graphics.LEFT);
					j -= this.lineHeight + this.padding;
				}
			} else if (this.alignment == 2) {
				for (int lineY = this.textY, index = 0; index < this.lines.length; ++index) {
					graphics.drawString(this.lines[index], 6, lineY, Graphics.TOP | Graphics.LEFT);
					lineY += this.lineHeight + this.padding;
				}
			} else {
				// Any other alignment shows only the first wrapped line.
				graphics.drawString(this.lines[0], 6, this.textY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			this.lines = new String[] { this.message };
			if (this.alignment == 0) {
				// For top alignment a single line is placed one line height plus padding above the
				// bar, replacing the textY set in setBounds.
				this.textY = this.barY - (this.lineHeight + this.padding);
			}
			graphics.drawString(this.lines[this.lines.length / 2], super.width / 2, this.textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Left-pads to six digits so the channel substrings line up, e.g. 0xFF gives "0000ff".
	 */
	private static String toHexPadded(final int color) {
		final StringBuffer sb = new StringBuffer("");
		final String hexString = Integer.toHexString(color);
		for (int padCount = 6 - hexString.length(), i = 0; i < padCount; ++i) {
			sb.append('0');
		}
		for (int j = 0; j < hexString.length(); ++j) {
			sb.append(hexString.charAt(j));
		}
		return sb.toString();
	}

	/**
	 * Alignment 1 centres the font inside the bar, e.g. a 16 px bar with a 12 px font gives 2; any
	 * other value returns the last stored offset.
	 */
	private int computeVerticalOffset() {
		switch (this.alignment) {
		case 0: {
			this.verticalOffset = this.font.getHeight() + 2 * this.padding;
			break;
		}
		case 1: {
			this.verticalOffset = (this.progressBarHeight - this.font.getHeight()) / 2;
			break;
		}
		case 2: {
			this.verticalOffset = 2 * this.padding;
			break;
		}
		}
		return this.verticalOffset;
	}

	public final boolean handleKey(final int key) {
		return false;
	}

	/**
	 * The finally block clears threadActive and sets AppConfig.ready on every exit, including the
	 * returns and swallowed errors.
	 */
	public final void run() {
		this.threadActive = true;
		int frame = 1;
		try {
			// Fast mode needs a screen id, no app exit in progress, and a bar not already past the
			// width.
			if (this.screenId != null && !AppConfig.exiting && this.progress <= super.width) {
				if (!this.running) {
					this.threadActive = false;
					return;
				}
				// fill the bar quickly, then request the target screen
				while (this.running && this.progress <= super.width) {
					// At 25 per 220 ms frame, a 240 px wide screen fills after 10 frames, when
					// progress reaches 250.
					this.progress += LoadingScreen.frameStep * 5;
					if (LoadingScreen.sprite != null) {
						frame = nextFrame(frame);
					}
					this.render();
					++frame;
					try {
						Thread.sleep(220L);
					} catch (InterruptedException ex) {
					}
				}
				if (!this.running) {
					return;
				}
				final Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("Screen Id", this.screenId);
				if (this.contentType != null) {
					params.put("Content Type", this.contentType);
				}
				if (this.contentId != null) {
					params.put("Content Id", this.contentId);
				}
				final DataList request = RequestSender.buildCommand(3, params);
				// Cleared before the dispatch, so a detach caused by the request does not wait on
				// this thread.
				this.threadActive = false;
				RequestSender.dispatchRequest(request);
				return;
			}
			while (true) {
				// Slow mode ends on detach or when another progress display or navigation takes
				// over; navigation first shows the bar filled to the inner width.
				if (!this.running || AppConfig.progressActive || AppConfig.navigationEnabled) {
					if (AppConfig.navigationEnabled) {
						this.progress = super.width - 12;
						this.render();
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ex) {
						}
					}
					this.threadActive = false;
					return;
				}
				try {
					Thread.sleep(500L);
				} catch (InterruptedException ex) {
				}
				// The bar stops 5 px short of AppConfig.progressTargetWidth; with a sprite it then
				// restarts from 0 so the animation keeps cycling.
				if (this.progress < AppConfig.progressTargetWidth - 5 && !AppConfig.progressActive && !AppConfig.navigationEnabled) {
					this.progress += LoadingScreen.frameStep;
					if (AppConfig.exiting) {
						this.threadActive = false;
						return;
					}
					if (LoadingScreen.sprite != null) {
						frame = nextFrame(frame);
					}
					this.render();
					++frame;
				} else if (LoadingScreen.sprite != null && !AppConfig.progressActive && !AppConfig.navigationEnabled) {
					this.progress = 0;
				}
			}
		} catch (Exception ex) {
			// state is reset in the finally block
		} catch (OutOfMemoryError error) {
			// state is reset in the finally block
		} finally {
			this.threadActive = false;
			AppConfig.ready = true;
		}
	}

	/**
	 * Frames 1 to 4 rotate the sprite by 0, 90, 180 and 270 degrees; the caller increments after
	 * each call, and 5 wraps back to 1.
	 */
	private static int nextFrame(int frame) {
		if (frame == 5) {
			frame = 1;
		}
		if (frame == 2) {
			LoadingScreen.sprite.setTransform(Sprite.TRANS_ROT90);
		} else if (frame == 3) {
			LoadingScreen.sprite.setTransform(Sprite.TRANS_ROT180);
		} else if (frame == 4) {
			LoadingScreen.sprite.setTransform(Sprite.TRANS_ROT270);
		} else if (frame == 1) {
			LoadingScreen.sprite.setTransform(Sprite.TRANS_NONE);
		}
		return frame;
	}

	/**
	 * Drawing is serialised on the display instance and skipped once the screen stops, so a late
	 * worker frame cannot paint over another screen.
	 */
	public final void render() {
		synchronized (GameDisplay.getInstance()) {
			if (AppConfig.progressActive || !this.running) {
				return;
			}
			super.render();
		}
	}

	/**
	 * Blocks the caller in 100 ms steps until the worker has left its loop.
	 */
	public final void onDetach() {
		this.running = false;
		while (this.threadActive) {
			AppConfig.sleep(100L);
		}
	}

	/**
	 * AppConfig.ready stays false until the worker's finally block sets it again.
	 */
	public final void onAttach() {
		this.thread = new Thread(this);
		this.running = true;
		AppConfig.ready = false;
		this.thread.start();
	}

	/**
	 * Only asks the worker to stop; unlike onDetach it does not wait.
	 */
	public final void onDestroy() {
		this.running = false;
	}

	/**
	 * Lays out the bar and text area from the font, then starts a worker unless one has already
	 * marked itself active.
	 */
	public final void setBounds(final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
		super.setBounds(areaX, areaY, areaWidth, areaHeight);
		if (LoadingScreen.sprite != null) {
			this.progressBarHeight = LoadingScreen.sprite.getHeight();
		} else {
			this.progressBarHeight = 14;
		}
		this.barY = areaY;
		this.indicatorY = areaY;
		this.headerHeight = this.font.getHeight() + 2 * this.padding;
		if (this.alignment == 0) {
			// The header and bar block is centred with the bar below the header, e.g. height 200,
			// bar 14 and font 12 give a header of 16, offset 85 and barY at areaY + 101.
			final int offset = (areaHeight - (this.progressBarHeight + this.headerHeight)) / 2;
			this.barY += offset + this.headerHeight;
		} else if (this.alignment == 2) {
			this.barY += (areaHeight - (this.progressBarHeight + this.headerHeight)) / 2;
		} else if (LoadingScreen.sprite != null) {
			final int offset = (areaHeight - (this.progressBarHeight + this.headerHeight)) / 2;
			this.barY += offset + this.headerHeight;
			this.alignment = 0;
		} else {
			// Without a sprite, the bar takes the height of one padded text line and is centred,
			// so the message is drawn on the bar itself.
			this.progressBarHeight = this.font.getHeight() + 2 * this.padding;
			this.barY += (areaHeight - this.progressBarHeight) / 2;
		}
		this.lineHeight = this.font.getHeight();
		switch (this.alignment) {
		case 0: {
			this.textY = this.indicatorY + this.padding;
			this.textClipHeight = this.barY - this.textY;
			break;
		}
		case 1: {
			this.barY += this.computeVerticalOffset();
			this.textY = this.barY;
			this.textClipHeight = this.progressBarHeight + 2 * this.padding;
			break;
		}
		case 2: {
			this.textY = this.barY + this.progressBarHeight + this.padding;
			this.textClipHeight = areaY + areaHeight - this.textY;
			break;
		}
		}
		if (this.font.stringWidth(this.message) >= areaWidth - 12) {
			this.lines = AppConfig.wrapText(this.message, areaWidth - 12, this.font);
			// Caps the wrapped lines to the number that fits the clip, e.g. a 60 px clip with 12
			// px lines and 2 px padding allows 4.
			int maxLines = this.textClipHeight / (this.lineHeight + this.padding);
			if (this.lines.length < maxLines) {
				maxLines = this.lines.length;
			}
			AppConfig.truncateText(maxLines, areaWidth - 12, this.lines, this.font);
			final String[] lines = new String[maxLines];
			for (int i = 0; i < maxLines; ++i) {
				lines[i] = this.lines[i];
			}
			this.lines = lines;
		}
		if (!this.threadActive) {
			this.thread = new Thread(this);
			this.running = true;
			this.thread.setPriority(Thread.NORM_PRIORITY);
			this.thread.start();
		}
	}
}
