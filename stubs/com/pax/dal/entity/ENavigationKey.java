// Stand-in for the card terminal's SDK (a device): only what this library calls.
package com.pax.dal.entity;

public enum ENavigationKey
{
    BACK,
    HOME,
    RECENT
}
