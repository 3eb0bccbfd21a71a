// Stand-in for the card terminal's SDK (a device): only what this library calls.
package com.pax.dal;

import com.pax.dal.entity.ENavigationKey;

public interface ISys
{
    boolean isNavigationKeyEnabled( ENavigationKey key );

    void enableNavigationKey( ENavigationKey key, boolean enable );

    void enableNavigationBar( boolean enable );

    void showNavigationBar( boolean show );

    boolean isNavigationBarVisible();
}
