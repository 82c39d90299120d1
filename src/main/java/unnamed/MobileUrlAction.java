/*
 * Builds a URL from the configured base address, with the app id, app version and entered mobile
 * number as query parameters. It then sends command 11 with that URL and a close flag.
 */
package unnamed;

import java.util.Hashtable;

public final class MobileUrlAction implements AttributesListener
{
    @Override
    public final void onAttributes( final Hashtable attributes, final Hashtable tempAttributes )
    {
        final String url = AppConfig.udlUrl;
        final String mobileNumber = (String)tempAttributes.get( "mobileNo" );
        String mobileUrl = url + "?appId=" + AppConfig.applicationId + "&appVersion=" +
                AppConfig.midletVersion + "&mobileNumber=" + mobileNumber;
        // Extra parameters are appended verbatim with no separator added, so each value has to
        // carry its own leading separator.
        if ( attributes.get( "extraURLParam" ) != null )
        {
            mobileUrl = mobileUrl.concat( (String)attributes.get( "extraURLParam" ) );
        }
        if ( tempAttributes.get( "extraURLParamFromServer" ) != null )
        {
            mobileUrl = mobileUrl.concat( (String)tempAttributes.get( "extraURLParamFromServer" ) );
        }
        final Hashtable params = new Hashtable();
        params.put( "URL", mobileUrl );
        params.put( "SHOULD_CLOSE", "true" );
        RequestSender.sendCommand( 11 , params );
    }
}
