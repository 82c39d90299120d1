/*
 * Represents one tile of an ImageGrid: it keeps its screen position and the index of the grid
 * image it shows. It draws that image with an optional label beneath, reading the images, font,
 * color and width from the owning grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridCell
{
	public int imageIndex;
	public int posX;
	public int posY;
	private final ImageGrid owner;

	public GridCell(ImageGrid owner, int posX, int posY, int imageIndex) {
		this.owner = owner;
		this.posX = posX;
		this.posY = posY;
		this.imageIndex = imageIndex;
	}

	public final void draw(Graphics graphics) {
		graphics.drawImage(ImageGrid.getImages(this.owner)[this.imageIndex], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
		int imageWidth = ImageGrid.getImages(this.owner)[this.imageIndex].getWidth();
		int imageHeight = ImageGrid.getImages(this.owner)[this.imageIndex].getHeight();
		if(this.owner.labels != null) {
			graphics.setFont(ImageGrid.getFont(this.owner));
			graphics.setColor(ImageGrid.getFontColor(this.owner));
			// reference string giving the longest label that is drawn in full
			String sample = new String();

			// The sample is gridLabelLength copies of "g", and its pixel width is the space
			// allowed for a label.
			for(int i = 0; i < AppConfig.gridLabelLength; ++i) {
				sample = sample + "g";
			}

			int sampleWidth = ImageGrid.getFont(this.owner).stringWidth(sample);
			String label = this.owner.labels[this.imageIndex];
			int labelWidth = ImageGrid.getFont(this.owner).stringWidth(label);
			// A label with at least as many characters as the sample, or wider than it, is cut to
			// two characters fewer than the sample and followed by "..". For example, a sample of
			// 8 shows the first 6 characters and then "..". The x offset adds a quarter of the
			// label's width, or a sixteenth when the label is wider than the whole grid.
			if(label.length() >= sample.length() || labelWidth > sampleWidth) {
				String shortLabel = this.owner.labels[this.imageIndex].substring(0, Math.min(label.length(), sample.length() - 2)) + "..";
				int divisor = 4;
				if(labelWidth > ImageGrid.getAreaWidth(this.owner)) {
					divisor = 16;
				}

				graphics.drawString(shortLabel, this.posX + (imageWidth - sampleWidth + labelWidth / divisor) / 2, this.posY + imageHeight + 3, Graphics.TOP | Graphics.LEFT);
			} else {
				// Shorter labels are centered under the image using their own width, 3 pixels
				// below it.
				String fullLabel = this.owner.labels[this.imageIndex];
				graphics.drawString(fullLabel, this.posX + (imageWidth - ImageGrid.getFont(this.owner).stringWidth(this.owner.labels[this.imageIndex])) / 2, this.posY + imageHeight + 3, Graphics.TOP | Graphics.LEFT);
			}
		}

	}
}
