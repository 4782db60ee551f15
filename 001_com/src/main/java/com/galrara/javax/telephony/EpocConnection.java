/*
 * Models one party's leg of a call: it ties an address to a call, holds that leg's terminal
 * connections, and turns each state change into events for the call's listeners. The constructor
 * and setState both send events through the call's listener list, so listeners gathered from an
 * address or a terminal hear about every leg of the call. setState drives the terminal connections
 * below it to ringing, active or dropped, and on disconnect it tears the call down one connection
 * at a time. disconnect hangs up through the call and then enters the disconnected state.
 */
package com.galrara.javax.telephony;

import com.galrara.javax.telephony.capabilities.EpocConnectionCapabilities;
import com.galrara.javax.telephony.events.EpocConnectionEvent;
import com.galrara.javax.telephony.mobile.EpocGsmMobileProvider;

import java.util.Vector;

public class EpocConnection implements javax.telephony.Connection
   {
   private EpocGsmMobileProvider iProvider;
   /**
    * Starts IDLE, is read by disconnect to decide whether a hangup is allowed, and changes only
    * through setState.
    */
   private int iState=javax.telephony.Connection.IDLE;
   private EpocAddress iAddress;
   private EpocCall iCall;
   /**
    * Holds this leg's EpocTerminalConnection objects; addTC and removeTC fill and empty it as
    * terminal connections are created and dropped.
    */
   private Vector iTerminalConnections=new Vector();

   public EpocConnection(EpocGsmMobileProvider aProvider,EpocAddress aAddress,EpocCall aCall)
   {
        //Associate the connnection with the call,address and provider given,then notify listeners  
        iAddress=aAddress;
        iCall=aCall;
        iProvider=aProvider;
        
        iAddress.addConnection(this);  //Associate the connection with the relevant address
        iCall.addConnection(this);     //Associate the connection with the relevant call                             
        
        //Any new connnection is associated with any CallListeners listening on the address
        iCall.addCallListeners(iAddress.getCallListeners());     

        //Now notify the listeners of a connectionCreated event, original + new listeners
        javax.telephony.CallListener cls[]=iCall.getCallListeners();                 

        // A null array means the call has no listeners, and then no event is built.
        if (cls!=null)
        {
            //106: connection created, 100: normal cause
            EpocConnectionEvent ce=new EpocConnectionEvent(this,106,100);
            // One event object is shared by every listener, and listeners that are not
            // ConnectionListeners get nothing.
            for (int i=0;i<cls.length;i++)
            {
                javax.telephony.CallListener cl=cls[i];
                if (cl instanceof javax.telephony.ConnectionListener)
                {
                    javax.telephony.ConnectionListener obs=(javax.telephony.ConnectionListener)cl;
                    obs.connectionCreated(ce);
                }
            }
        }
    }
    
    public int getState()
    {
        return iState;
    }
    /**
     * Stores the new state and then sends the matching event, with no check that the change is
     * legal, so callers decide which changes are allowed. IDLE, and any state the switch does not
     * list, is stored without an event.
     */
    public void setState(int aState) 
    {
        
        int oldstate;
        //disconnected is a terminal state, we should
		//probably throw an exception if we try to
        //change the state of a disconnected connection.
        //Checking of state changes will be done at a higher level
        synchronized(this)
        {
            // The swap is locked so two threads setting the same state cannot both see a change;
            // events are sent after the lock is released.
            oldstate=iState;
            iState=aState;
        }
        
        // This early return also stops a second DISCONNECTED or FAILED from running the teardown
        // below again.
        if (oldstate == aState)
        {
            return;  //State unchanged, no task to do
        }
        
        switch (aState)
        {
            case javax.telephony.Connection.INPROGRESS:
                notifyListeners(109,100);
                break;
            
    		case javax.telephony.Connection.ALERTING:
                // Listeners hear connectionAlerting before any terminal connection moves to
                // RINGING, so the connection event always comes first.
                notifyListeners(104,100);
                
                //Propagate state change to next level
                for (int i=0;i<iTerminalConnections.size();i++)
                {
                    ((EpocTerminalConnection)iTerminalConnections.elementAt(i)).setState(javax.telephony.TerminalConnection.RINGING);
                    
                }
                break;
            
			case javax.telephony.Connection.CONNECTED:
                notifyListeners(105,100);
                 //Propagate state change to next level
                for (int i=0;i<iTerminalConnections.size();i++)
                {
                    ((EpocTerminalConnection)iTerminalConnections.elementAt(i)).setState(javax.telephony.TerminalConnection.ACTIVE);
                }
                break;
            
            case javax.telephony.Connection.DISCONNECTED:
                //
                //Here we scan through the call listeners on the address here and on the Call's connections and remove callListeners that are not any way 
                //associated (via TCs or addresses) with any the remaining connections.
                //
                synchronized(iCall)
                    {
                    // found stays true only while no remaining address or terminal is seen to hold
                    // the listener, and true means the listener is removed from the call.
                    boolean found;

                    // Unlinking comes first so getConnections below lists only the other legs, and
                    // those legs decide which listeners stay.
                    iAddress.removeConnection(this);
			        iCall.removeConnection(this);

                    //notify call listeners  disconnected
                    notifyListeners(107,100);
            
                    //Now remove call listeners that are no longer registered with any connection or terminal on this connection's call
                    javax.telephony.CallListener[] cla=iAddress.getCallListeners();
                    javax.telephony.CallListener[] clc=iCall.getCallListeners();
                    // conns holds only the other legs. Its first entry is disconnected at the end,
                    // which runs this same teardown for that leg and so on, until a leg finds none
                    // left and invalidates the call. The lock on the call is reentrant, so these
                    // nested calls on one thread do not block.
                    javax.telephony.Connection[] conns=iCall.getConnections();
        
                    if (cla != null && clc != null)      //Otherwise no listeners to remove
                    {
                        for (int i=0;i<cla.length;i++)
                        {
                            for (int j=0;j<clc.length;j++)
                            {
                                // Only listeners registered on this connection's address can be
                                // removed; listeners the call got from elsewhere are left alone.
                                if (cla[i] == clc[j])
                                {
                                    found=true;
                                    //tests to see whether any remaining connection still uses the call listener clc[j].
                                    for (int c=0;conns!=null && c<conns.length;c++)
                                    {
                                        javax.telephony.CallListener[] ccl;
                                        //compare the call listeners from other addresses with the call listener from this address
                                        javax.telephony.Address addr=conns[c].getAddress();
                                        // This address is skipped because its listeners are the
                                        // candidates, so another connection on the same address
                                        // does not keep them.
                                        if (addr != iAddress)
                                        {
                                            ccl=addr.getCallListeners();
                                            if (ccl != null) 
                                                for (int k=0;k<ccl.length;k++)
                                                    if (ccl[k] == clc[j])
                                                    {
                                                        found=false;    //Address had a matching call listener
                                                    }
                                        }
                                        // Terminals of the remaining legs also keep a listener,
                                        // since a terminal connection adds its terminal's
                                        // listeners to the call.
                                        javax.telephony.TerminalConnection[] tcs=conns[c].getTerminalConnections();
                                        if (tcs != null)
                                            for (int t=0;t<tcs.length;t++)
                                            {
                                                ccl=tcs[t].getTerminal().getCallListeners();
                                                if (ccl != null)
                                                    for (int k=0;k<ccl.length;k++) 
                                                        if (ccl[k]==clc[j])
                                                            found=false;
                                            }
                                    }
                                    // Example: L is on this address and on the call, and the other
                                    // leg's address lacks L but its terminal has it, so found
                                    // turns false and L stays; if neither holds L, it is removed.
                                    if (found)
                                    {
                                        iCall.removeCallListener(cla[i]);
                                    }
                                }
                            }
                        }
                    }
                    // Each DROPPED change on the first element makes that terminal connection call
                    // removeTC here, which shrinks the vector; the loop ends only because of that.
                    while(iTerminalConnections.size() != 0)
                    {
                        ((EpocTerminalConnection)iTerminalConnections.firstElement()).setState(javax.telephony.TerminalConnection.DROPPED);
                    }
                    //Disconnect the remaining connection too, or invalidate the call when none is left
                    if (conns!=null)
                        ((EpocConnection)conns[0]).setState(javax.telephony.Connection.DISCONNECTED);
                    else
                    {
                        // Reached when getConnections gave null, meaning this was the last leg;
                        // the check avoids setting INVALID twice.
                        if (iCall.getState()!=javax.telephony.Call.INVALID)
                            iCall.setState(javax.telephony.Call.INVALID);  
                    }
                }
                break;

            // FAILED reports cause 103 and drops the terminal connections, but the connection
            // stays linked to its address and call.
            case javax.telephony.Connection.FAILED:
                notifyListeners(108,103);
                while(iTerminalConnections.size() != 0)
                {
                    ((EpocTerminalConnection)iTerminalConnections.firstElement()).setState(javax.telephony.TerminalConnection.DROPPED);
                }
                break;
            
            case javax.telephony.Connection.UNKNOWN:
                notifyListeners(110,101);
                break;
    		}
   }

    /**
     * Sends one event with the given id and cause to each ConnectionListener on the call; the id
     * picks the callback, and an id with no case, such as 106, sends nothing.
     */
    private void notifyListeners(int id,int cause)
    {
        //notify call listeners
        javax.telephony.CallListener cls[]=iCall.getCallListeners();
        if (cls!=null)
        {
            EpocConnectionEvent ce=new EpocConnectionEvent(this,id,cause);
            for (int i=0;i<cls.length;i++)
            {
                javax.telephony.CallListener cl=cls[i];
                if (cl instanceof javax.telephony.ConnectionListener)
                {
                    javax.telephony.ConnectionListener obs=(javax.telephony.ConnectionListener)cl;
                    switch (id)
                    {
                        case 104:
                            obs.connectionAlerting(ce);
                            break;
                        case 105:
                            obs.connectionConnected(ce);
                            break;
                        case 107:
                            obs.connectionDisconnected(ce);
                            break;
                        case 108:
                            obs.connectionFailed(ce);
                            break;
                        case 109:
                            obs.connectionInProgress(ce);
                            break;
                        case 110:
                            obs.connectionUnknown(ce);
                            break;
                    }
                }
            }
        }
    }
    
    public javax.telephony.Call getCall()
    {
        return iCall;
    }
    
    public javax.telephony.Address getAddress()
    {
        return iAddress;
    }

    /**
     * Returns null rather than an empty array when there are none; otherwise it returns a new
     * array, so later addTC or removeTC calls leave it unchanged.
     */
    public javax.telephony.TerminalConnection[] getTerminalConnections()
    {
        int tcs=iTerminalConnections.size();
        if (tcs == 0)
            return null;
        javax.telephony.TerminalConnection[] retval=new javax.telephony.TerminalConnection[tcs];
        iTerminalConnections.copyInto(retval);
        return retval;
    }
    
    /**
     * Called when an EpocTerminalConnection is created; removeTC is called when one is dropped,
     * and the drop loops in setState depend on it.
     */
    final void addTC(EpocTerminalConnection aTC)
    {
        iTerminalConnections.addElement(aTC);
    }
    
    final void removeTC(EpocTerminalConnection aTC)
    {
        iTerminalConnections.removeElement(aTC);
    }
    
    /**
     * A hangup is sent only from INPROGRESS, ALERTING or CONNECTED, and those cases fall through
     * into FAILED so each allowed path ends in setState(DISCONNECTED). A FAILED connection is
     * disconnected without a hangup, and any other state throws InvalidStateException with the
     * state unchanged.
     */
    public void disconnect()
        throws javax.telephony.PrivilegeViolationException,
             javax.telephony.ResourceUnavailableException,
     		javax.telephony.MethodNotSupportedException,
			javax.telephony.InvalidStateException 
    {
       switch(iState)
       {
            case javax.telephony.Connection.INPROGRESS:
            case javax.telephony.Connection.ALERTING:
            case javax.telephony.Connection.CONNECTED:
                try
                    {
                    iCall.hangup();
                    }
                catch (com.galrara.epoc.etel.EtelException ex)
                {
                    // A failed hangup throws before setState runs, so the connection keeps its old
                    // state.
                    throw new javax.telephony.ResourceUnavailableException(javax.telephony.ResourceUnavailableException.UNKNOWN, ex.getMessage());
                }
            case javax.telephony.Connection.FAILED:
                break;
            default:
				throw new javax.telephony.InvalidStateException(this, 2, iState);
       }
       setState(javax.telephony.Connection.DISCONNECTED);
    }
    
    /**
     * Builds a new capabilities object on each call.
     */
    public javax.telephony.capabilities.ConnectionCapabilities getCapabilities()
    {
        EpocConnectionCapabilities ecc = new EpocConnectionCapabilities(this);
        return(ecc);
    }
    
    public javax.telephony.capabilities.ConnectionCapabilities getConnectionCapabilities(javax.telephony.Terminal terminal, javax.telephony.Address address)   
        throws javax.telephony.InvalidArgumentException,  
               javax.telephony.PlatformException
    {
        // Always returns null, whatever terminal and address are given.
        return (null);
    }
}
