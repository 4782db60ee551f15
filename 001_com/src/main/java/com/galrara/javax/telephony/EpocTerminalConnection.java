package com.galrara.javax.telephony;

import com.galrara.javax.telephony.capabilities.EpocTerminalConnectionCapabilities;
import com.galrara.javax.telephony.events.EpocTerminalConnectionEvent;
import com.galrara.javax.telephony.mobile.EpocGsmMobileTerminal;

import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;

/**
 * A terminal connection ties one terminal to one connection. State changes raise events to the
 * call's TerminalConnectionListeners.
 */
public class EpocTerminalConnection implements javax.telephony.TerminalConnection
   {
   private javax.telephony.Provider iProvider;
   private EpocGsmMobileTerminal iTerminal;
   private EpocConnection iConnection;
   private int iState=javax.telephony.TerminalConnection.IDLE;
   
   public EpocTerminalConnection(javax.telephony.Provider aProvider, EpocConnection aConn, EpocGsmMobileTerminal aTerm)
   {
    //Create a new terminalconnection associated with the given connection and terminal
  
    iConnection=aConn;

    iTerminal=aTerm;
    iProvider=aProvider;

    // Links are made before the event, so listeners find this terminal connection on both its
    // connection and its terminal. The terminal's listeners then join the call.
    iConnection.addTC(this);       //Associate the Connection with the new TC
	iTerminal.addTC(this);         //Associate the Terminal with the new TC
    //The new TC is associated with the call listeners on the terminal
    javax.telephony.CallListener[] cl=iTerminal.getCallListeners();
    // The connection's call must be an EpocCall for this cast.
    EpocCall call=(EpocCall)iConnection.getCall();
    call.addCallListeners(cl);
    
    //Now notify the listeners of a terminalConnectionCreated event, original + new listeners 
    cl=call.getCallListeners();
    
    // No created event is sent when the call reports its listeners as null.
    if (cl!=null)
    {
        //116: terminal connection created, 100: normal cause
        EpocTerminalConnectionEvent tce=new EpocTerminalConnectionEvent(this,116,100);

        for (int i=0;i<cl.length;i++)
        {
            javax.telephony.CallListener cle=cl[i];
            if (cle instanceof javax.telephony.TerminalConnectionListener)
            {
                javax.telephony.TerminalConnectionListener obs=(javax.telephony.TerminalConnectionListener)cle;
                obs.terminalConnectionCreated(tce);
            }
        }
    }
   }

   public int getState()
   {
        return iState;
   }
    
   /**
    * Same pattern as the connection: the swap happens under the lock and events follow it. Setting
    * the current state again sends nothing.
    */
   public void setState(int aState)
   {
    //dropped is the terminal state of a TC; checks on allowed state changes
    //are done by higher levels
    int oldstate;
    synchronized(this)
    {
        oldstate=iState;
        iState=aState;
    }
    
    if (oldstate == aState)
        {
            return;  //State unchanged, no task to do
        }
        
        switch (aState)
        {
            // IDLE raises no event.
            case javax.telephony.TerminalConnection.IDLE:
                break;
            case javax.telephony.TerminalConnection.PASSIVE:
                notifyListeners(118,100);
                break;
            case javax.telephony.TerminalConnection.RINGING:
                notifyListeners(119,100);
                break;
            case javax.telephony.TerminalConnection.ACTIVE:
                notifyListeners(115,100);
                break;
            case javax.telephony.TerminalConnection.DROPPED: 
                //
                //Here we remove the the references between the callListeners on this terminalConnection's call
                //and any address or terminal associated with another connection.
                //
				iTerminal.removeTC(this);  //Disconnect the Terminal - TC relationship
				// Unlinking before the event takes this terminal connection off its connection's
				// list. The call's listeners still receive terminalConnectionDropped.
				iConnection.removeTC(this); //Disconnect the Connection - TC relationship
				//notify call listeners
                notifyListeners(117,100);

                // A listener from this terminal leaves the call only if no connection's address
                // still holds it, this connection's own address included. No other terminal
                // connection may hold it either.
                javax.telephony.CallListener[] cla=iTerminal.getCallListeners();
    
                javax.telephony.CallListener[] clc=iConnection.getCall().getCallListeners();
                
                Connection[] conns=iConnection.getCall().getConnections();
    
                if (cla != null && clc != null)      //Otherwise no listeners to remove
                    {
                    for (int i=0;i<cla.length;i++)
                    {
                        for (int j=0;j<clc.length;j++)
                        {
                            if (cla[i] == clc[j])
                            {
                                boolean found=true;
                                
                                //tests to see whether any connection still uses the call listener clc[j].
                                for (int c=0;conns!=null && c<conns.length;c++)
                                {
                                    //compare the call listener from the connection's address with the call listener from the terminal
                                    CallListener[] ccl=conns[c].getAddress().getCallListeners();
                                    if (ccl != null) 
                                        for (int k=0;k<ccl.length;k++)
                                            if (ccl[k] == clc[j])
                                            {
                                                found=false;    //Address had a matching call listener
                                            }
                                    
                                    TerminalConnection[] tcs=conns[c].getTerminalConnections();
                                    if (tcs != null)
                                    {
                                        for (int t=0;t<tcs.length;t++)
                                        {
                                            // This terminal connection is skipped in case it is
                                            // still listed.
                                            if (tcs[t] != this)
                                            {
                                                ccl=tcs[t].getTerminal().getCallListeners();
                                                if (ccl != null)
                                                    for (int k=0;k<ccl.length;k++) 
                                                        if (ccl[k]==clc[j])
                                                            found=false;
                                            }
                                        }
                                    }
                                }
                                if (found)
                                {
                                    // no other address or terminal on this call uses the listener, so remove it
                                    iConnection.getCall().removeCallListener(cla[i]);
                                }
                            }
                        }
                    }
                }            
                break;
            
            case javax.telephony.TerminalConnection.UNKNOWN:
                notifyListeners(120,101);
                break;
        }
   }

    /**
     * The id picks the callback, and ids with no case send nothing.
     */
    private void notifyListeners(int id, int cause)
    {
        javax.telephony.CallListener[] cls=iConnection.getCall().getCallListeners();
        
        if (cls!=null)
        {
            EpocTerminalConnectionEvent tce=new EpocTerminalConnectionEvent(this,id,cause);
    
            for (int i=0;i<cls.length;i++)
            {
                javax.telephony.CallListener cl=cls[i];
                if (cl instanceof javax.telephony.TerminalConnectionListener)
                {
                    javax.telephony.TerminalConnectionListener obs=(javax.telephony.TerminalConnectionListener)cl;
                    switch (id)
                    {
                        case 115:
                            obs.terminalConnectionActive(tce);
                            break;
                        case 117:
                            obs.terminalConnectionDropped(tce);
                            break;
                        case 118:
                            obs.terminalConnectionPassive(tce);
                            break;
                        case 119:
                            obs.terminalConnectionRinging(tce);
                            break;
                        case 120:
                            obs.terminalConnectionUnknown(tce);
                            break;
                    }
                }
            }
        }
    }
    
    public javax.telephony.Terminal getTerminal()
    {
        return iTerminal;
    }
    public javax.telephony.Connection getConnection()
    {
        return iConnection;
    }
    
    /**
     * Answering needs the RINGING state and an in-service provider.
     */
    public void answer() 
        throws  javax.telephony.PrivilegeViolationException,
                javax.telephony.ResourceUnavailableException,
                javax.telephony.MethodNotSupportedException,
                javax.telephony.InvalidStateException
    {
      //Answer is viewed as a Connection level action
        if (iState != javax.telephony.TerminalConnection.RINGING)
        {
            throw new javax.telephony.InvalidStateException(this, 5, iState);
        }
        if (iProvider.getState() != javax.telephony.Provider.IN_SERVICE)
        {
            throw new javax.telephony.InvalidStateException(iProvider, javax.telephony.InvalidStateException.PROVIDER_OBJECT, iProvider.getState());
        }
        EpocCall call = (EpocCall)iConnection.getCall();
        try
        {
            call.iEtelCall.answer();
        }
        catch (com.galrara.epoc.etel.EtelException ex)
        {
            // If the Etel answer fails, no state changes.
            throw new javax.telephony.ResourceUnavailableException(javax.telephony.ResourceUnavailableException.UNKNOWN, ex.getMessage());
        }
        // Setting CONNECTED turns the connection's terminal connections, this one included,
        // ACTIVE. The call must then hold at least two connections, since the second one is read
        // by index.
        iConnection.setState(javax.telephony.Connection.CONNECTED);
        
        //The second connection of the call becomes connected as well
        ((EpocConnection)call.getConnections()[1]).setState(javax.telephony.Connection.CONNECTED);
    }
    public javax.telephony.capabilities.TerminalConnectionCapabilities getCapabilities()
    {
        EpocTerminalConnectionCapabilities cap=new EpocTerminalConnectionCapabilities(this);
        return(cap);
    }
    /**
     * Always returns null.
     */
    public javax.telephony.capabilities.TerminalConnectionCapabilities getTerminalConnectionCapabilities
       (javax.telephony.Terminal terminal,javax.telephony.Address address) 
       throws javax.telephony.InvalidArgumentException,javax.telephony.PlatformException
       {
       return (null);
       }
   }
