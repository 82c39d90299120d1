/*
 * Base for screens that draw scroll arrows as their focus frame: gaining focus calls paintArrows
 * and losing it calls paintBar. Loading data through loadData or setData, or moving the bounds,
 * clears the four static arrow flags that subclasses set before painting.
 */
package unnamed;

public abstract class BaseScreen extends Widget {

    public void drawFocusFrame() {
        paintArrows();
    }

    public void clearFocusFrame() {
        paintBar();
    }

    public static void resetFlags() {
        showUpArrow = false;
        showDownArrow = false;
        showLeftArrow = false;
        showRightArrow = false;
    }

    public final void computeHeight(int w) {
    }

    public final void setup(DataList applyConfig, DataList loadData) {
        super.setup(applyConfig, loadData);
        if (loadData == null) {
            loadData(loadData);
        }
    }

    public final void loadData(DataList arg) {
        super.loadData(arg);
        resetFlags();
    }

    public void setData(DataList list) {
        loadData(list);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        resetFlags();
    }
}
