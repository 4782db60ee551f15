/*
 * Decides whether a connection may be disconnected. With no connection it reports the static
 * capability, true; otherwise it checks the live states of the provider and the connection.
 */
package com.galrara.javax.telephony.capabilities;

import com.galrara.javax.telephony.EpocConnection;

import javax.telephony.Connection;
import javax.telephony.Provider;
import javax.telephony.capabilities.ConnectionCapabilities;

public class EpocConnectionCapabilities implements ConnectionCapabilities
{
    private EpocConnection iConnection;

    public EpocConnectionCapabilities()
    {
        iConnection = null;
    }

    public EpocConnectionCapabilities(Connection conn)
    {
        // A non-Epoc connection fails this cast.
        iConnection = (EpocConnection)conn;
    }

    public boolean canDisconnect()
    {
        if(iConnection == null)
        {
            return true;
        }
        else
        {
            int state = iConnection.getCall().getProvider().getState();
            int connectionState = iConnection.getState();
            // Disconnecting needs an IN_SERVICE provider and an active or failed connection. For
            // example, ALERTING passes, but IDLE or DISCONNECTED gives false.
            if(state == Provider.IN_SERVICE && (connectionState == Connection.INPROGRESS ||
                                                connectionState == Connection.ALERTING ||
                                                connectionState == Connection.CONNECTED ||
                                                connectionState == Connection.FAILED))
                return true;
            else
                return false;
        }
    }
}
