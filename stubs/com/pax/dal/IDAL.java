// Stand-in for the card terminal's SDK (a device): only what this library calls.
package com.pax.dal;

public interface IDAL
{
    ISys getSys();
}
