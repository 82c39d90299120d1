/*
 * For action id 522, loads a screen definition and builds a three-row summary of a stored payee
 * from its instrument record. It then navigates to that screen with the summary; other ids do
 * nothing. The screen is read from the "screen" record store under a hash of its id, falling back
 * to AppConfig.loadScreen.
 */
package unnamed;

import java.util.Hashtable;

public final class PayeeScreenAction implements AttributesListener
{
    public int actionId;

    public PayeeScreenAction( final int actionId )
    {
        this.actionId = actionId;
    }

    @Override
    public final void onAttributes( final Hashtable attributes, final Hashtable tempAttributes )
    {
    switch ( this.actionId )
    {
        case 522 :
        {
            final String screenId = (String) tempAttributes.get( "Screen Id" );
            final String contentType = (String) attributes.get( "Content Type" );
            DataList screenList = RecordStoreManager.loadRecord( RecordStoreManager.detachStore( "screen" ), AppConfig.hashKey( screenId ) );
            if(screenList == null)
            {
                screenList = AppConfig.loadScreen( screenId );
            }
            if (!attributes.containsKey("DeletePayee"))
            {
                screenList.getList(2).removeElementAt(0);
            }
            DataList state = new DataList();
            DataList panel = new DataList();
            DataList box = new DataList();
            DataList widget = new DataList();
            // Table 13 of the instrument holds the payee fields read below.
            final DataList instrument = InstrumentStore.loadInstrument((String) attributes.get( "instrumentID" ));
            final Hashtable payeeTable = instrument.getTable(13);
            final DataList nameRow = new DataList();
            nameRow.addElement( payeeTable.get( "Payee_Name" ) );
            nameRow.addElement( null );
            final DataList accountRow = new DataList();
            accountRow.addElement( payeeTable.get( "DISPLAY_ACCOUNT_NO" ) );
            accountRow.addElement( null );
            final DataList typeRow = new DataList();
            // Content Type must be present, since equals is called on it. Only "localinterpayee"
            // yields Inter Payee; every other value yields Intra Payee.
            if ( contentType.equals( "localinterpayee" ) )
            {
                typeRow.addElement( "Inter Payee" );
                typeRow.addElement( null );
            }
            else
            {
                typeRow.addElement( "Intra Payee" );
                typeRow.addElement( null );
            }
            // Resulting nesting: the panel holds one box, and the box holds the widget and a null.
            // The widget holds three rows, each a label text followed by null.
            widget.addElement( nameRow );
            widget.addElement( accountRow );
            widget.addElement( typeRow );
            box.addElement( widget );
            box.addElement( null );
            panel.addElement( box );
            // State layout: two nulls, then the int 2, then the panel at index 3.
            state.addElement( null );
            state.addElement( null );
            state.addInt( 2 );
            state.addElement( panel );
            ScreenManager.instance.navigate( screenList, state );
        }
        default :
        {
            break;
        }
    }
    }
}
