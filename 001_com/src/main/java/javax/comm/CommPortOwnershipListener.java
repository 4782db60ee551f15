/*
 * Receives port ownership changes as one of the three event codes below.
 */
package javax.comm;

public interface CommPortOwnershipListener 
{
	public final static int PORT_OWNED 			= 1;
	public final static int PORT_UNOWNED 		= 2;
	public final static int PORT_OWNERSHIP_REQUESTED = 3;
		
	public void ownershipChange( int type );
}
