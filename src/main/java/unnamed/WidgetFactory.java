package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class WidgetFactory {

	/**
	 * -1 means no child and gives null. Otherwise the parent entry is either TLV bytes, which are
	 * decoded, or a DataList, which is used as is.
	 */
	public static DataList readChild(int attId_, DataList parent) {
		DataList childData = null;
		if (attId_ != -1) {
			Object objDataToShow = parent.getObject(attId_);
			if (objDataToShow instanceof byte[]) {
				// data model is stored in byte array but we need it in DataList
				// format
				// which will hold different kind of data
				childData = TlvCodec.decode((byte[]) objDataToShow);

			} else {
				// otherwise it is already a DataList, use it directly
				childData = (DataList) objDataToShow;
			}

		}
		return childData;
	}

	/**
	 * Create UI widget for display in list item
	 * 
	 */
	public static TextPanel createWidget(ItemListScreen parent, Font font_,
			int fontColor_, Font labelFont_, int labelFontColor_,
			DataList widgetConf_, DataList byteData) {

		int widgetID = -1;
		try {
			widgetID = widgetConf_.getInt(0);

			// get the configuration related to this widget
			DataList behaviour = readChild(1, widgetConf_);
			// The model comes from byteData index 0.
			DataList dataConf = readChild(behaviour.getInt(2),
					byteData != null ? byteData.getList(0) : null);

			Hashtable constraints = new Hashtable();

			// constraints are only available when data is given
			if (byteData != null) {
				// Constraints come from byteData index 1. Without data, the panel gets null
				// constraints.
				AppConfig.copyMap(byteData.getTable(1), constraints);
			} else {
				constraints = null;
			}

			TextPanel textPanel = null;
			// read widgetConf_ and then according to the widget create widget
			// using value of widgetID
			switch (widgetID) {

			case 1:
				textPanel = new TextBlockItem(parent, font_, fontColor_,
						labelFont_, labelFontColor_);
				break;
			case 11:
				textPanel = new CheckList(parent, font_, fontColor_, labelFont_,
						labelFontColor_);
				break;
			case 0:
				textPanel = new ImageItem(parent, font_, fontColor_,
						labelFont_, labelFontColor_);
				break;
			case 12:
				textPanel = new DateItem(parent, font_, fontColor_, labelFont_,
						labelFontColor_, constraints);
				break;
			case 2:
				textPanel = new TextInputField(parent, font_, fontColor_,
						labelFont_, labelFontColor_, constraints);
				break;
			}
			// An unlisted widgetID leaves textPanel null. setup then fails and is reported as
			// Could Not Create Widget with the id.
			textPanel.setup(behaviour, dataConf);
			return textPanel;

		} catch (ServiceException e) {
			throw e.addMessage("Could Not Create Widget :" + widgetID);
		} catch (Exception e) {
			throw new ServiceException("Could Not Create Widget :" + widgetID);
		}

	}

	/**
	 * Create UI widget for display in screen
	 * 
	 */
	public static Widget createComponent(int widgetID_, int mode_) {

		// Returns null for an unlisted id. mode_ reaches only the widgets whose constructors take
		// it.
		Widget comp = null;
		// read the configuration of the component and create using factory
		switch (widgetID_) {
		case 10:
			comp = new ItemListScreen();
			break;
		case 9:
			comp = new ScrollingText(mode_);
			break;
		case 7:
			comp = new LoadingScreen();
			break;
		case 8:
			comp = new PagedTextView();
			break;
		case 6:
			comp = new LabelItem(mode_);
			break;
		case 15:
			comp = new TileMapScreen();
			break;
		case 5:
			comp = new AdBannerPanel(mode_);
			break;
		case 3:
			comp = new ImageGrid();
			break;
		case 4:
			comp = new ItemListPanel();
			break;
		case 14:
			comp = new ImageLabel(mode_);
			break;
		case 13:
			comp = new ScrollableTable();
			break;
		}
		return comp;
	}

}
