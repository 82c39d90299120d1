package unnamed;

public abstract class BoundedView extends Widget {

    private int mode;

    public BoundedView(int mode) {
        this.mode = mode;
    }

    //Load the data into the View subclass
    public void setData(DataList dataList) {
        if (dataList != null) {
            loadData(dataList);
        }
    }

    // Mode 1 shifts the view up by its current height.
    public final boolean isModeActive() {
        return mode == 1 ? true : false;
    }

    //Method handles the objects displacements and attributes within subscreens.
    public void setBounds(int x, int y, int width, int height) {

        // Runs before this.height is read below, so the shift and the bounds passed to super both
        // use the value left for this width.
        computeHeight(width);

        // The current height is kept; the passed height is not used.
        y = isModeActive() ? y - this.height : y;
        super.setBounds(x, y, width, this.height);
    }

}
