/*
 * Datagram endpoint address; toString is redeclared as its only member.
 */
package javax.net.datagram;

public interface Address {
	
    public String toString();
}
