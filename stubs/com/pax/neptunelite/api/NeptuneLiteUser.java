// Stand-in for the card terminal's SDK (a device): one terminal whose navigation keys and bar
// keep the state they are set to; a new terminal starts locked (keys disabled, bar hidden).
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;

import java.util.EnumSet;

public class NeptuneLiteUser
{
    private static final NeptuneLiteUser instance = new NeptuneLiteUser();

    private final EnumSet<ENavigationKey> enabledKeys = EnumSet.noneOf( ENavigationKey.class );
    private boolean barEnabled;
    private boolean barShown;

    private final ISys sys = new ISys()
    {
        public boolean isNavigationKeyEnabled( ENavigationKey key )
        {
            return enabledKeys.contains( key );
        }

        public void enableNavigationKey( ENavigationKey key, boolean enable )
        {
            if ( enable )
                enabledKeys.add( key );
            else
                enabledKeys.remove( key );
        }

        public void enableNavigationBar( boolean enable )
        {
            barEnabled = enable;
        }

        public void showNavigationBar( boolean show )
        {
            barShown = show;
        }

        public boolean isNavigationBarVisible()
        {
            return barEnabled && barShown;
        }
    };

    public static NeptuneLiteUser getInstance()
    {
        return instance;
    }

    public IDAL getDal( Context context ) throws Exception
    {
        return new IDAL()
        {
            public ISys getSys()
            {
                return sys;
            }
        };
    }
}
